/*
 * Checks how bitmap commands turn into GS v 0 raster blocks. It covers placement on the paper by
 * alignment, printing at the bitmap's own width, dithering, a threshold that prints any non-white
 * pixel, several bitmaps in one send, and scaling to a narrower paper. Each test decodes the
 * returned block with dots() or compares its bytes directly.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.util.Arrays;

import app.command.PrintCommand;

public class RasterTest extends PrinterTestBase {
    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private byte[] print(int number, Bitmap bitmap) {
        PrintCommand command = command(number);
        command.bitmap = bitmap;
        return thread.process(command);
    }

    private static int dotCount(byte[] block) {
        int count = 0;
        for (boolean[] row : dots(block)) {
            for (boolean dot : row) {
                count += dot ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void bitmapPrintsDarkPixelsOnThePaperAndAsGiven() throws Exception {
        Bitmap bitmap = filled(16, 2, Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.DKGRAY);
        bitmap.setPixel(10, 1, Color.LTGRAY);
        byte[] onPaper = print(21, bitmap);
        // Command 21 widens the 16-pixel bitmap to the 384-dot paper: 48 bytes per row, 2 rows.
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 48, 0, 2, 0}, Arrays.copyOf(onPaper, 8));
        assertEquals(8 + 48 * 2, onPaper.length);
        assertEquals((byte) 0x80, onPaper[8]);
        // Pixel 9 of row 1 falls in byte 1 at bit 6 (0x40). The light grey pixel 10 prints
        // nothing, leaving 2 dots.
        assertEquals(0x40, onPaper[8 + 48 + 1]);
        assertEquals(2, dotCount(onPaper));

        byte[] asGiven = print(27, bitmap);
        // Command 27 keeps the bitmap's own 16-pixel width: 2 bytes per row and no padding.
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 2, 0, 2, 0, (byte) 0x80, 0, 0, 0x40}, asGiven);
        assertTrue(printer.received(asGiven));
    }

    @Test
    public void alignmentPlacesTheBitmap() {
        process(4, 1);
        boolean[] row = dots(print(21, filled(16, 1, Color.BLACK)))[0];
        // Centred gives (384 - 16) / 2 = 184, so dots 184..199 are black. Right-aligned gives 384
        // - 16 = 368.
        assertTrue(row[184] && row[199] && !row[183] && !row[200]);
        process(4, 2);
        row = dots(print(21, filled(16, 1, Color.BLACK)))[0];
        assertTrue(row[368] && row[383] && !row[367]);
    }

    @Test
    public void ditheringPrintsGreyAsAboutHalfTheDots() {
        int grey = dotCount(print(34, filled(64, 64, Color.rgb(128, 128, 128))));
        // Mid grey must dither to between 40% and 60% of the 4096 dots; black must set all of them
        // and white none.
        assertTrue("grey dots: " + grey, grey > 64 * 64 * 4 / 10 && grey < 64 * 64 * 6 / 10);
        assertEquals(64 * 64, dotCount(print(34, filled(64, 64, Color.BLACK))));
        assertEquals(0, dotCount(print(34, filled(64, 64, Color.WHITE))));
    }

    @Test
    public void thresholdPrintsEveryPixelThatIsNotWhite() {
        Bitmap bitmap = filled(8, 1, Color.WHITE);
        bitmap.setPixel(1, 0, 0xFFFEFEFE);
        bitmap.setPixel(7, 0, Color.BLACK);
        // Command 26 sets a dot for any pixel that is not pure white, so pixels 1 and 7 give 0x40
        // | 0x01 = 0x41.
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 1, 0, 1, 0, 0x41}, print(26, bitmap));
    }

    @Test
    public void severalBitmapsAreOneBlockEachInOneSend() throws Exception {
        PrintCommand command = command(22);
        command.bitmaps = Arrays.asList(filled(8, 1, Color.BLACK), filled(8, 2, Color.BLACK));
        byte[] sent = thread.process(command);
        // Each block has an 8-byte header plus 48 bytes per row: 56 for the one-row bitmap and 104
        // for the two-row one, which starts at offset 56.
        assertEquals(8 + 48 + 8 + 96, sent.length);
        assertEquals(1, dots(sent).length);
        assertEquals(2, dots(Arrays.copyOfRange(sent, 56, sent.length)).length);
        assertTrue(printer.received(sent));
    }

    @Test
    public void paperWidthScalesWiderBitmapsDown() {
        // Command 13 sets the paper width to 200. The 400x10 bitmap is scaled by half to 200x5,
        // which is 25 bytes per row with every dot black.
        process(13, 200);
        byte[] block = print(27, filled(400, 10, Color.BLACK));
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 25, 0, 5, 0}, Arrays.copyOf(block, 8));
        assertEquals(200 * 5, dotCount(block));
    }
}
