/*
 * Tests the path from PrinterThread.process through PrinterService's job queue to the fake printer
 * socket. It covers byte order, query answers reaching a Handler, switching printers through
 * connectType, and recovery after a failed connection. query() gives each command its own
 * HandlerThread, whose handler copies every Message into answers, because a Message is recycled
 * once handled.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.command.PrintCommand;
import app.queue.PrintQueue;

public class PrinterServiceTest extends PrinterTestBase {
    private final LinkedBlockingQueue<Message> answers = new LinkedBlockingQueue<>();

    private PrintCommand query(int number, byte[] data) {
        HandlerThread looper = new HandlerThread("answers");
        looper.start();
        PrintCommand command = command(number);
        command.data = data;
        command.handler = new Handler(looper.getLooper(), message -> answers.add(Message.obtain(message)));
        return command;
    }

    private PrintCommand raw(byte... data) {
        PrintCommand command = command(3);
        command.data = data;
        return command;
    }

    @Test
    public void loopProcessesPendingInOrderAndRemovesThem() throws Exception {
        // The loop never ends by itself; a command that throws an Error stops its thread.
        PrintCommand stop = new PrintCommand() {
            @Override
            public String toString() {
                // With debugLevel 1 the loop logs each command it processes, which calls toString.
                // stop therefore throws while it is being processed, and the Error ends the
                // thread.
                throw new AssertionError("stop the loop");
            }
        };
        PrintQueue.pending.add(raw((byte) 0xA1, (byte) 0xA2));
        PrintQueue.pending.add(raw((byte) 0xA3, (byte) 0xA4));
        PrintQueue.pending.add(stop);
        PrintQueue.debugLevel = 1;
        Thread loop = new Thread(new PrinterThread());
        loop.start();
        // The timeout keeps the test from hanging if the loop does not stop.
        loop.join(10000);
        PrintQueue.debugLevel = 0;
        // The two raw commands were removed but stop was not, which shows a command leaves pending
        // only after it has been processed.
        assertSame(stop, PrintQueue.pending.poll());
        assertTrue(PrintQueue.pending.isEmpty());
        assertTrue(printer.received(new byte[]{(byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4}));
    }

    @Test
    public void resetRawBytesAndCodePageReachThePrinter() throws Exception {
        process(1, 0);
        thread.process(raw((byte) 0xB1, (byte) 0xB2));
        process(5, 17);
        // The printer must see the three commands' bytes back to back and in queue order.
        assertTrue(printer.received(new byte[]{0x1B, 0x40, (byte) 0xB1, (byte) 0xB2, 0x1B, 't', 17}));
    }

    @Test
    public void queryAnswersReachTheHandler() throws Exception {
        // The fake replies 0x16 once it receives the query bytes.
        printer.answer(new byte[]{0x10, 0x04, 0x01}, new byte[]{0x16});
        thread.process(query(80, new byte[]{0x10, 0x04, 0x01}));
        Message status = answers.poll(10, TimeUnit.SECONDS);
        // Command 80's answer arrives with what 8, and command 82's below arrives with what 10.
        assertEquals(8, status.what);
        assertArrayEquals(new byte[]{0x16}, (byte[]) status.obj);

        printer.answer(new byte[]{0x1D, 0x49, 0x43}, new byte[]{'_', 'P', 0});
        thread.process(query(82, new byte[]{0x1D, 0x49, 0x43}));
        Message read = answers.poll(10, TimeUnit.SECONDS);
        assertEquals(10, read.what);
        assertArrayEquals(new byte[]{'_', 'P', 0}, (byte[]) read.obj);
    }

    @Test
    public void connectTypeSendsLaterJobsToThatPrinter() throws Exception {
        FakePrinter second = new FakePrinter();
        System.setProperty("printer.1", "localhost:" + second.port);
        // Command 12 with 1 switches connectType, so the writer reconnects to the second fake
        // before the next job.
        process(12, 1);
        thread.process(raw((byte) 0xC1, (byte) 0xC2));
        assertTrue(second.received(new byte[]{(byte) 0xC1, (byte) 0xC2}));
    }

    @Test
    public void bitmapAtOnceGoesThroughJobQueue() throws Exception {
        PrintCommand command = command(33);
        command.bitmap = Bitmap.createBitmap(16, 3, Bitmap.Config.ARGB_8888);
        command.bitmap.eraseColor(Color.BLACK);
        byte[] block = thread.process(command);
        // 16 black pixels give 2 bytes per row over 3 rows. The header carries width bytes 2 and
        // height 3, low byte first, followed by 0xFF data (-1 as a byte).
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 2, 0, 3, 0, -1, -1}, java.util.Arrays.copyOf(block, 10));
        assertTrue(printer.received(block));
    }

    @Test
    public void unreachablePrinterGivesAnEmptyAnswerAndTheNextJobConnectsAgain() throws Exception {
        // Binding and then closing a ServerSocket leaves a local port that refuses connections.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("printer.2", "localhost:" + closed.getLocalPort());
        process(12, 2);
        thread.process(query(80, new byte[]{0x10, 0x04, 0x01}));
        Message status = answers.poll(10, TimeUnit.SECONDS);
        assertEquals(8, status.what);
        // The failed connect still calls back, with zero bytes.
        assertEquals(0, ((byte[]) status.obj).length);

        // Returns to connectType 0. The failure cleared the socket, so this job reconnects to the
        // first fake.
        process(12, 0);
        thread.process(raw((byte) 0xD1, (byte) 0xD2));
        assertTrue(printer.received(new byte[]{(byte) 0xD1, (byte) 0xD2}));
    }
}
