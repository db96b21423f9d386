/*
 * Shows an app printing a receipt from start to finish: it runs PrinterThread on a daemon thread,
 * adds commands to PrintQueue.pending, then queues a status query and waits for the answer on a
 * Handler. Each command carries only its number and the fields that number reads. It needs a
 * printer listening at the address in the printer.0 property, or localhost:9100 by default.
 */
package app.example;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.command.PrintCommand;
import app.printer.PrinterThread;
import app.queue.PrintQueue;

/**
 * What an app does to print a receipt: run PrinterThread, queue commands, wait for the status
 * answer. Start the printer stand-in first: java stubs/Printer.java
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    private static PrintCommand command(int number) {
        PrintCommand command = new PrintCommand();
        command.command = number;
        return command;
    }

    @Test
    public void printReceipt() throws Exception {
        // A daemon, so the endless loop does not keep the JVM running after the test.
        Thread printer = new Thread(new PrinterThread());
        printer.setDaemon(true);
        printer.start();

        PrintQueue.pending.add(command(1));
        PrintCommand centre = command(4);
        // Alignment 1 centres the output that follows.
        centre.alignment = 1;
        PrintQueue.pending.add(centre);
        PrintCommand title = command(29);
        title.text = "Corner Cafe\nReceipt 2041";
        PrintQueue.pending.add(title);
        PrintCommand row = command(15);
        row.columnTexts = new String[]{"Tea x2", "5.00"};
        // Relative widths give the item 3/4 of the paper and the price 1/4; align 2 puts the price
        // at the opposite edge.
        row.columnWidths = new int[]{3, 1};
        row.columnAligns = new int[]{0, 2};
        row.columnSizes = new int[]{24, 24};
        PrintQueue.pending.add(row);
        PrintCommand barcode = command(16);
        barcode.text = "2041";
        // Type 8 is CODE128 in PrinterService's barcode type order.
        barcode.intValue = 8;
        PrintQueue.pending.add(barcode);
        PrintCommand qr = command(17);
        qr.text = "https://cafe.example/r/2041";
        // Each QR module becomes 4 by 4 dots.
        qr.intValue = 4;
        PrintQueue.pending.add(qr);
        PrintCommand logo = command(21);
        logo.bitmap = Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888);
        logo.bitmap.eraseColor(Color.BLACK);
        PrintQueue.pending.add(logo);

        // The handler counts this latch down on the answers looper thread, which lets the test
        // thread block until the reply arrives.
        CountDownLatch answered = new CountDownLatch(1);
        HandlerThread looper = new HandlerThread("answers");
        looper.start();
        PrintCommand status = command(80);
        // Command 80 sends these bytes, and its answer comes back as the Message's obj.
        status.data = new byte[]{0x10, 0x04, 0x01};
        status.handler = new Handler(looper.getLooper(), message -> {
            System.out.println("printer status (what " + message.what + "): " + Arrays.toString((byte[]) message.obj));
            answered.countDown();
            return true;
        });
        PrintQueue.pending.add(status);
        // Waits at most 30 s; the await result is not checked, so a missing answer does not fail
        // the test.
        answered.await(30, TimeUnit.SECONDS);
    }
}
