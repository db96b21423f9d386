package app.util;

import app.callback.StatusCallback;
import app.command.PrintCommand;

/**
 * The answer path for reads from the printer (command 82).
 */
public class ReadCallback extends StatusCallback {
    public ReadCallback(int what, PrintCommand command) {
        super(what, command);
    }
}
