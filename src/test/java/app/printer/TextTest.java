/*
 * Drives text printing through the printer thread and checks the raster bytes it returns, not
 * exact pixels. Each test builds a PrintCommand with command(number), sets its text or column
 * fields and passes it to thread.process; ink() then reduces the returned bytes to a bounding box
 * and dot count to compare. Commands sent earlier change how later text prints, so tests take a
 * plain result first and undo earlier settings where a later assertion needs the plain result.
 */
package app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;

import java.util.Arrays;

import app.command.PrintCommand;
import app.util.FontRegistry;

public class TextTest extends PrinterTestBase {
    private byte[] print(int number, String text) {
        PrintCommand command = command(number);
        command.text = text;
        return thread.process(command);
    }

    private byte[] printColumns(int number, String... texts) {
        PrintCommand command = command(number);
        command.columnTexts = texts;
        // Both columns get an equal share, because the widths are 1 and 1.
        command.columnWidths = new int[]{1, 1};
        command.columnAligns = new int[]{0, 0};
        command.columnSizes = new int[]{24, 24};
        return thread.process(command);
    }

    /** The ink's left, right, top and bottom dot, and how many dots it has. */
    private static int[] ink(byte[] block) {
        boolean[][] dots = dots(block);
        // The sentinels let the first dot found set every bound; a block with no dots keeps them
        // and a count of 0. For example, dots at (3,5) and (7,2) give {3, 7, 2, 5, 2}.
        int[] ink = {Integer.MAX_VALUE, -1, Integer.MAX_VALUE, -1, 0};
        for (int y = 0; y < dots.length; y++) {
            for (int x = 0; x < dots[y].length; x++) {
                if (dots[y][x]) {
                    ink = new int[]{Math.min(ink[0], x), Math.max(ink[1], x), Math.min(ink[2], y), Math.max(ink[3], y), ink[4] + 1};
                }
            }
        }
        return ink;
    }

    @Test
    public void textPrintsInkAndEmptyTextSendsNothing() throws Exception {
        byte[] text = print(29, "Total 12.50");
        assertTrue(ink(text)[4] > 50);
        assertTrue(printer.received(text));
        assertTrue(ink(print(30, "Total 12.50"))[4] > 50);
        // Empty text produces no bytes at all, not a blank block.
        assertEquals(0, print(29, "").length);
        assertEquals(0, print(30, "").length);
        PrintCommand empty = command(29);
        empty.text = "";
        empty.handler = new Handler(Looper.getMainLooper());
        thread.process(empty);
        // Even when nothing is sent, the handler still gets a message whose what is -1.
        assertTrue(empty.handler.hasMessages(-1));
    }

    @Test
    public void registeredFontPrintsAndAnEmptyRegistrySendsNothing() {
        // Command 31 prints nothing until the registry holds a font.
        assertEquals(0, print(31, "Thanks").length);
        FontRegistry.fonts.add(Typeface.MONOSPACE);
        assertTrue(ink(print(31, "Thanks"))[4] > 50);
    }

    @Test
    public void linesAreOneBlockEach() {
        byte[] lines = printColumns(18, "first", "second");
        // A block is an 8-byte header followed by 48 bytes per row. So if the first block has 30
        // rows, the second starts at byte 8 + 1440 = 1448.
        int first = 8 + 48 * dots(lines).length;
        assertTrue(ink(lines)[4] > 20);
        assertTrue(ink(Arrays.copyOfRange(lines, first, lines.length))[4] > 20);
        // Two blocks must fill the output exactly, one per column text.
        assertEquals(lines.length, first + 8 + 48 * dots(Arrays.copyOfRange(lines, first, lines.length)).length);
    }

    @Test
    public void columnsKeepTheirInkInTheirShare() {
        int[] both = ink(printColumns(15, "Tea", "Tea"));
        int[] left = ink(printColumns(15, "Tea", ""));
        int[] right = ink(printColumns(15, "", "Tea"));
        // 192 is half of the 48-byte (384-dot) width, so each column's ink must stay inside its
        // own half.
        assertTrue(left[1] < 192 && right[0] >= 192);
        // The same text sits at the same offset inside each half, and the dot counts of the two
        // halves add up.
        assertEquals(right[0] - 192, left[0]);
        assertEquals(left[4] + right[4], both[4]);
    }

    @Test
    public void alignmentScaleAndBoldChangeTheText() {
        int[] plain = ink(print(29, "Hi"));
        process(4, 2);
        // After process(4, 2), the left edge of the ink moves beyond dot 300.
        assertTrue(ink(print(29, "Hi"))[0] > 300);
        process(4, 0);
        PrintCommand scale = command(8);
        scale.floatValue = 2;
        thread.process(scale);
        // Scaling by 2 must push the bottom edge past 1.5 times the plain one.
        assertTrue(ink(print(29, "Hi"))[3] > plain[3] * 3 / 2);
        scale.floatValue = 0;
        // The scale is cleared before the bold check, because the final assertEquals expects
        // exactly the plain dot count.
        thread.process(scale);
        process(9, 0);
        assertTrue(ink(print(29, "Hi"))[4] > plain[4]);
        process(10, 0);
        assertEquals(plain[4], ink(print(29, "Hi"))[4]);
    }

    @Test
    public void spacingTypefaceAndStyleChangeTheText() {
        // Two lines are printed so that line spacing can move the bottom edge.
        int[] plain = ink(print(29, "Hi\nHi"));
        PrintCommand lineSpacing = command(11);
        lineSpacing.floatValue = 2;
        thread.process(lineSpacing);
        assertTrue(ink(print(29, "Hi\nHi"))[3] > plain[3]);
        process(14, 10);
        assertTrue(ink(print(29, "Hi\nHi"))[1] > plain[1] + 5);

        byte[] sans = print(29, "Receipt");
        PrintCommand typeface = command(6);
        typeface.typeface = Typeface.SERIF;
        thread.process(typeface);
        byte[] serif = print(29, "Receipt");
        // The raw bytes are compared, because a typeface or style only has to change the output,
        // not grow it.
        assertFalse(Arrays.equals(sans, serif));
        process(7, Typeface.ITALIC);
        assertFalse(Arrays.equals(serif, print(29, "Receipt")));
    }
}
