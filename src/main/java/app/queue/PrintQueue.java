package app.queue;

import java.util.concurrent.ConcurrentLinkedQueue;

import app.command.PrintCommand;

/**
 * The commands waiting for PrinterThread, in the order that the app added them.
 */
public final class PrintQueue {
    public static final ConcurrentLinkedQueue<PrintCommand> pending = new ConcurrentLinkedQueue<>();
    /** 1 logs each command that is processed. */
    public static int debugLevel = 0;
}
