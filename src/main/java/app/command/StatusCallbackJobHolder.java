package app.command;

import app.callback.StatusCallback;

/**
 * One job for PrinterService's writer thread: the bytes to write and, for a query, where the
 * printer's answer is read into and who gets it.
 */
public class StatusCallbackJobHolder {
    public boolean ready;
    public boolean flush;
    public byte[] data;
    public byte[] answer;
    public StatusCallback callback;
}
