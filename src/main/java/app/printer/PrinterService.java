/*
 * Turns print settings and content into printer bytes and bitmaps, and delivers bytes to the
 * printer over a TCP socket. send() and query() wrap bytes in a StatusCallbackJobHolder and offer
 * it to the static jobQueue. A single daemon thread, started by the first getInstance(), takes
 * jobs one at a time, connects when there is no socket or connectType has changed, writes the
 * bytes, and for a query reads one answer and hands it to the job's StatusCallback. The public
 * text settings are shared mutable state that TextRenderer and BitmapLayout read each time they
 * render. The barcode, QR and column methods return bitmaps and send nothing.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import app.callback.StatusCallback;
import app.command.StatusCallbackJobHolder;
import app.render.TextRenderer;
import app.util.ArrayUtil;

/**
 * Owns the connection to the printer and the text settings. One writer thread sends every job of
 * jobQueue, in order, to the printer at the system property printer.&lt;connectType&gt;
 * (host:port, default localhost:9100) and reads the answers to queries.
 */
public final class PrinterService {
    private static final String TAG = "PrinterService";
    /**
     * Used as both the connect timeout and the read timeout, so a query whose answer takes longer
     * than 3 s throws in writeJobs and its callback gets an empty answer.
     */
    private static final int TIMEOUT_MS = 3000;
    /**
     * Height in dots requested from the barcode writer; the requested width is paperWidth.
     */
    private static final int BARCODE_HEIGHT = 80;
    /** ESC/POS's own order of barcode types. */
    private static final BarcodeFormat[] BARCODE_FORMATS = {
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.CODE_39, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128};
    /**
     * Indexed by a column's align value: 0 normal, 1 centre, 2 opposite. A value outside 0..2
     * throws ArrayIndexOutOfBoundsException in printColumnsText.
     */
    private static final Layout.Alignment[] ALIGNMENTS = {
            Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_CENTER, Layout.Alignment.ALIGN_OPPOSITE};

    /**
     * Dots per printed line. Full-width bitmaps are made this wide, and 384 dots give 48 bytes per
     * raster row.
     */
    public static int paperWidth = 384;
    /**
     * Picks the system property printer.<connectType> that holds the address. The writer compares
     * it with socketType before each job, so changing it makes the next job reconnect to the new
     * address.
     */
    public static int connectType = 0;
    /**
     * Unbounded and static. Only the writer thread drains it, in FIFO order, so bytes reach the
     * printer in the order they were offered.
     */
    public static final LinkedBlockingQueue<StatusCallbackJobHolder> jobQueue = new LinkedBlockingQueue<>();
    private static PrinterService instance;

    public Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    public Typeface typeface = Typeface.DEFAULT;
    public int fontStyle = Typeface.NORMAL;
    /**
     * Base paint that TextRenderer and printColumnsText copy before setting colour and size, so
     * bold and letter spacing set here carry into every later rendering.
     */
    public TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Multiplies the 24-dot base text size in TextRenderer.init; for example, 1.5 gives 36-dot
     * text.
     */
    public float textScale = 1;
    /** A multiplier of the line height. */
    public float lineSpacing = 1;

    private Socket socket;
    private OutputStream out;
    /**
     * The connectType that the open socket was made for, kept to detect a switch.
     */
    private int socketType;

    /**
     * Synchronized, so concurrent first calls create one instance and one writer thread. The
     * thread is a daemon so it does not keep the process alive.
     */
    public static synchronized PrinterService getInstance() {
        if (instance == null) {
            instance = new PrinterService();
            Thread writer = new Thread(instance::writeJobs, "PrinterService writer");
            writer.setDaemon(true);
            writer.start();
        }
        return instance;
    }

    /**
     * Has no callback, so the writer only writes, and flushes once the queue is empty.
     */
    public void send(byte[] data) {
        StatusCallbackJobHolder job = new StatusCallbackJobHolder();
        // The writer skips any job whose ready flag is false.
        job.ready = true;
        job.data = data;
        jobQueue.offer(job);
    }

    /** Sends data, then reads the printer's answer into answer and hands it to callback. */
    public void query(byte[] answer, byte[] data, StatusCallback callback) {
        StatusCallbackJobHolder job = new StatusCallbackJobHolder();
        job.ready = true;
        // Forces an immediate flush, because the answer is read right after the write.
        job.flush = true;
        job.data = data;
        // The caller's buffer length caps how many answer bytes the single read can take.
        job.answer = answer;
        job.callback = callback;
        jobQueue.offer(job);
    }

    /** ESC t n */
    public void setCodePage(int n) {
        // Goes through the job queue, so the printer receives it after everything sent earlier.
        send(new byte[]{0x1B, 't', (byte) n});
    }

    public void enableBold() {
        paint.setFakeBoldText(true);
    }

    public void disableBold() {
        paint.setFakeBoldText(false);
    }

    public void setLineSpacing(float spacing) {
        lineSpacing = spacing;
    }

    /** Extra dots between characters, at the normal text size. */
    public void setCharSpacing(int dots) {
        // Letter spacing is measured in ems, and dividing by 24, the base text size, turns dots
        // into ems. For example, 6 dots gives 0.25 em.
        paint.setLetterSpacing(dots / 24f);
    }

    public static Bitmap createTextBitmap(String text) {
        return TextRenderer.renderText(text, connectType);
    }

    /** Each line rendered and made a GS v 0 block, joined. */
    public byte[] buildRasterBytes(String[] texts) {
        // Starting empty means a zero-length texts array yields zero bytes. Each line is rendered
        // and converted on its own, so each becomes its own block.
        byte[] result = new byte[0];
        for (String text : texts) {
            result = ArrayUtil.concat(result, PrinterThread.getRasterBytesAlt(createTextBitmap(text)));
        }
        return result;
    }

    /** One row: column i takes widths[i] of the sum of widths, its text sizes[i] dots high. */
    public Bitmap printColumnsText(String[] texts, int[] widths, int[] aligns, int[] sizes) {
        // Widths are relative weights. With paperWidth 384 and widths {3, 1}, total is 4, so
        // column 0 is 384*3/4 = 288 dots wide and column 1 is 96.
        int total = 0;
        for (int width : widths) {
            total += width;
        }
        StaticLayout[] columns = new StaticLayout[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // Each column copies the shared paint so its size and colour stay out of other columns
            // and later text.
            TextPaint columnPaint = new TextPaint(paint);
            columnPaint.setColor(Color.BLACK);
            columnPaint.setTextSize(sizes[i]);
            columns[i] = TextRenderer.layout(texts[i], columnPaint, paperWidth * widths[i] / total, ALIGNMENTS[aligns[i]]);
        }
        // draw shifts each layout by the previous layout's width and makes the bitmap as tall as
        // the tallest column.
        return TextRenderer.draw(paperWidth, columns);
    }

    /** type 0..8: UPC-A, UPC-E, EAN-13, EAN-8, CODE39, ITF, CODABAR, CODE93, CODE128. */
    public Bitmap printBarcode(String text, int type) throws WriterException {
        // Content the format refuses makes encode throw WriterException. A type outside 0..8
        // throws ArrayIndexOutOfBoundsException.
        return toBitmap(new MultiFormatWriter().encode(text, BARCODE_FORMATS[type], paperWidth, BARCODE_HEIGHT), 1);
    }

    /** size dots for each module. */
    public Bitmap printQrCode(String text, int size) throws WriterException {
        // Width and height 0 request the matrix at its natural size. toBitmap then makes each cell
        // size by size dots, so the bitmap height is always a multiple of size.
        return toBitmap(new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0), size);
    }

    private static Bitmap toBitmap(BitMatrix matrix, int scale) {
        int w = matrix.getWidth() * scale;
        int h = matrix.getHeight() * scale;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixel (x, y) reads cell (x/scale, y/scale). With scale 4, pixels 0..3 all read
                // cell 0, which enlarges each cell into a 4x4 square.
                pixels[y * w + x] = matrix.get(x / scale, y / scale) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Loops until interrupted. Each job's failures are caught on their own, so one failed job
     * closes the socket and the next job reconnects.
     */
    private void writeJobs() {
        while (true) {
            StatusCallbackJobHolder job;
            try {
                job = jobQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (!job.ready) {
                continue;
            }
            // Stays empty if connecting, writing or reading fails, so a query's callback still
            // runs, with zero bytes, when the printer is unreachable.
            byte[] answer = new byte[0];
            try {
                if (socket == null || socketType != connectType) {
                    connect();
                }
                out.write(job.data);
                // Plain sends stay in the buffered stream while more jobs wait and are flushed
                // when the queue runs empty, so a burst goes out in few writes.
                if (job.flush || jobQueue.isEmpty()) {
                    out.flush();
                }
                if (job.callback != null) {
                    int n = socket.getInputStream().read(job.answer);
                    // read returns -1 at end of stream, and Math.max turns that into an empty
                    // answer. Otherwise the answer is the first n bytes of the buffer.
                    answer = Arrays.copyOf(job.answer, Math.max(n, 0));
                }
            } catch (Exception e) {
                // Logs and closes instead of rethrowing, so the thread keeps serving later jobs.
                Log.i(TAG, "job dropped: " + e);
                close();
            }
            // Placed outside the try so the callback runs whether or not the job failed.
            if (job.callback != null) {
                job.callback.onAnswer(answer);
            }
        }
    }

    private void connect() throws IOException {
        // Drops any old socket first, then records the connectType this socket serves.
        close();
        socketType = connectType;
        String address = System.getProperty("printer." + socketType, "localhost:9100");
        // The address is split at its last colon; localhost:9100 gives host localhost and port
        // 9100.
        int colon = address.lastIndexOf(':');
        Socket s = new Socket();
        s.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), TIMEOUT_MS);
        s.setSoTimeout(TIMEOUT_MS);
        // Writes are buffered, which is why writeJobs flushes explicitly.
        out = new BufferedOutputStream(s.getOutputStream());
        // socket is set only after connect succeeds, so a failed connect leaves it null and the
        // next job tries again.
        socket = s;
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        // Clearing socket is what makes the next job call connect(); errors while closing are
        // ignored.
        socket = null;
    }
}
