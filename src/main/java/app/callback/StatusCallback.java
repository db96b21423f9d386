package app.callback;

import android.os.Message;

import app.command.PrintCommand;

/**
 * Hands the printer's answer to a query on to the command's handler, as a Message with this
 * what and the answer bytes as obj.
 */
public class StatusCallback {
    private final int what;
    private final PrintCommand command;

    public StatusCallback(int what, PrintCommand command) {
        this.what = what;
        this.command = command;
    }

    public void onAnswer(byte[] answer) {
        if (command.handler != null) {
            Message.obtain(command.handler, what, answer).sendToTarget();
        }
    }
}
