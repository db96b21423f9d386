/*
 * Shared base for the printer tests. One FakePrinter listens on a loopback port for the whole run,
 * and before each test the printer.0 property points at it and every static and PrinterService
 * setting returns to its default. Tests call PrinterThread.process directly. They then check
 * either the returned bytes, decoded with dots(), or what the fake received.
 */
package app.printer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.command.PrintCommand;
import app.util.FontRegistry;

/** Runs PrinterThread against a printer socket that the tests open on localhost. */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {
    /**
     * Static, so one server thread serves every test; clear() in resetSettings keeps earlier
     * tests' bytes out of received.
     */
    static final FakePrinter printer = new FakePrinter();
    final PrinterThread thread = new PrinterThread();

    @Before
    public void resetSettings() {
        // Set before any job, so a reconnect reaches this fake printer.
        System.setProperty("printer.0", "localhost:" + printer.port);
        PrinterService.paperWidth = 384;
        PrinterService.connectType = 0;
        PrinterService service = PrinterService.getInstance();
        service.alignment = Layout.Alignment.ALIGN_NORMAL;
        service.typeface = Typeface.DEFAULT;
        service.fontStyle = Typeface.NORMAL;
        // A fresh paint drops bold or letter spacing that an earlier test set.
        service.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        service.textScale = 1;
        service.lineSpacing = 1;
        FontRegistry.fonts.clear();
        // A null reply turns answering off.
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
        // Both fields get the same value, so one helper serves commands that read intValue and
        // commands that read alignment.
        command.intValue = command.alignment = intValue;
        return thread.process(command);
    }

    /** The dots of the first GS v 0 block in bytes, [row][column]. */
    static boolean[][] dots(byte[] bytes) {
        // Header bytes 4-5 hold the width in bytes and bytes 6-7 the height, each low byte first.
        // Bytes 0 and 2 give 2 bytes, which is 16 dots.
        int widthBytes = (bytes[4] & 0xFF) + (bytes[5] & 0xFF) * 256;
        boolean[][] dots = new boolean[(bytes[6] & 0xFF) + (bytes[7] & 0xFF) * 256][widthBytes * 8];
        for (int y = 0; y < dots.length; y++) {
            for (int x = 0; x < widthBytes * 8; x++) {
                // Data starts at offset 8, and bit 7 of each byte is the leftmost dot, as in
                // toRasterData.
                dots[y][x] = (bytes[8 + y * widthBytes + x / 8] & (0x80 >> (x % 8))) != 0;
            }
        }
        return dots;
    }

    /** A printer on localhost that keeps what it receives and answers a given query. */
    static final class FakePrinter extends Thread {
        final ServerSocket server;
        final int port;
        private final StringBuilder received = new StringBuilder();
        private String query = "";
        private String reply;

        FakePrinter() {
            try {
                // Port 0 picks any free port, and the backlog of 5 lets connections queue while
                // one is being served.
                server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            port = server.getLocalPort();
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            while (true) {
                // Serves one connection at a time; when the writer closes its socket, the next one
                // is accepted.
                try (Socket socket = server.accept()) {
                    byte[] chunk = new byte[4096];
                    for (int n; (n = socket.getInputStream().read(chunk)) > 0; ) {
                        synchronized (this) {
                            // ISO-8859-1 maps each byte to one char, so byte sequences can be
                            // searched as strings.
                            received.append(new String(chunk, 0, n, ISO_8859_1));
                            // Replies only when a read ends exactly with the query bytes, and
                            // replies again each time that happens.
                            if (reply != null && received.toString().endsWith(query)) {
                                socket.getOutputStream().write(reply.getBytes(ISO_8859_1));
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }

        synchronized void clear() {
            received.setLength(0);
        }

        synchronized void answer(byte[] query, byte[] reply) {
            this.query = new String(query, ISO_8859_1);
            this.reply = reply == null ? null : new String(reply, ISO_8859_1);
        }

        /** Waits up to 5 s for expected to arrive, in one piece. */
        boolean received(byte[] expected) throws InterruptedException {
            // 100 tries 50 ms apart make the 5 s limit. indexOf needs the expected bytes to be
            // contiguous in what was received.
            for (int i = 0; i < 100; i++) {
                synchronized (this) {
                    if (received.indexOf(new String(expected, ISO_8859_1)) >= 0) {
                        return true;
                    }
                }
                Thread.sleep(50);
            }
            return false;
        }
    }
}
