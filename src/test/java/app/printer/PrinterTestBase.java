package app.printer;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import app.command.PrintCommand;
import app.util.FontRegistry;

/** Runs PrinterThread against a printer socket that the tests open on localhost. */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {
    static final FakePrinter printer = new FakePrinter();
    final PrinterThread thread = new PrinterThread();

    @Before
    public void resetSettings() {
        System.setProperty("printer.0", "localhost:" + printer.port);
        PrinterService.paperWidth = 384;
        PrinterService.connectType = 0;
        PrinterService service = PrinterService.getInstance();
        service.alignment = Layout.Alignment.ALIGN_NORMAL;
        service.typeface = Typeface.DEFAULT;
        service.fontStyle = Typeface.NORMAL;
        service.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        service.textScale = 1;
        service.lineSpacing = 1;
        FontRegistry.fonts.clear();
        printer.answer(new byte[0], null);
        printer.clear();
    }

    static PrintCommand command(int number) {
        PrintCommand command = new PrintCommand();
        command.command = number;
        return command;
    }

    byte[] process(int number, int intValue) {
        PrintCommand command = command(number);
        command.intValue = command.alignment = intValue;
        return thread.process(command);
    }

    /** The dots of the first GS v 0 block in bytes, [row][column]. */
    static boolean[][] dots(byte[] bytes) {
        int widthBytes = (bytes[4] & 0xFF) + (bytes[5] & 0xFF) * 256;
        boolean[][] dots = new boolean[(bytes[6] & 0xFF) + (bytes[7] & 0xFF) * 256][widthBytes * 8];
        for (int y = 0; y < dots.length; y++) {
            for (int x = 0; x < widthBytes * 8; x++) {
                dots[y][x] = (bytes[8 + y * widthBytes + x / 8] & (0x80 >> (x % 8))) != 0;
            }
        }
        return dots;
    }

    /** A printer on localhost that keeps what it receives and answers a given query. */
    static final class FakePrinter {
        final ServerSocket server;
        final int port;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private byte[] query = {};
        private byte[] reply;

        FakePrinter() {
            try {
                server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            port = server.getLocalPort();
            daemon(() -> {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                }
            });
        }

        private void serve(Socket socket) throws IOException {
            InputStream in = socket.getInputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                synchronized (this) {
                    received.write(chunk, 0, n);
                    byte[] all = received.toByteArray();
                    if (reply != null && all.length >= query.length
                            && Arrays.equals(query, Arrays.copyOfRange(all, all.length - query.length, all.length))) {
                        socket.getOutputStream().write(reply);
                    }
                }
            }
        }

        synchronized void clear() {
            received.reset();
        }

        synchronized void answer(byte[] query, byte[] reply) {
            this.query = query;
            this.reply = reply;
        }

        /** Waits up to 5 s for expected to arrive, in one piece. */
        boolean received(byte[] expected) throws InterruptedException {
            for (int i = 0; i < 100; i++) {
                byte[] all;
                synchronized (this) {
                    all = received.toByteArray();
                }
                for (int start = 0; start + expected.length <= all.length; start++) {
                    if (Arrays.equals(expected, Arrays.copyOfRange(all, start, start + expected.length))) {
                        return true;
                    }
                }
                Thread.sleep(50);
            }
            return false;
        }

        interface Task {
            void run() throws IOException;
        }

        private static void daemon(Task task) {
            Thread t = new Thread(() -> {
                try {
                    task.run();
                } catch (IOException ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }
}
