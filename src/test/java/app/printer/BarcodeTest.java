/*
 * Checks that barcode and QR commands print symbols that a scanner can read. Each returned raster
 * block is turned back into pixels and decoded with the same barcode library. It also checks that
 * refused content and an unknown type produce no bytes.
 */
package app.printer;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

import app.command.PrintCommand;

public class BarcodeTest extends PrinterTestBase {
    private byte[] print(int number, String text, int intValue) {
        PrintCommand command = command(number);
        command.text = text;
        command.intValue = intValue;
        return thread.process(command);
    }

    /** Reads the printed block back as a scanner would. */
    private static Result scan(byte[] block) throws Exception {
        // dots() takes the width and height from the block header, so only the first block is
        // scanned.
        boolean[][] dots = dots(block);
        int width = dots[0].length;
        int[] pixels = new int[width * dots.length];
        for (int y = 0; y < dots.length; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = dots[y][x] ? Color.BLACK : Color.WHITE;
            }
        }
        // Black dots become black pixels for the binarizer. decode throws if no symbol is found,
        // which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, dots.length, pixels))));
    }

    @Test
    public void barcodesScanBack() throws Exception {
        // Type 8 must come back as CODE_128 and type 2 as EAN_13, which pins the type order.
        Result code128 = scan(print(16, "Order-2041", 8));
        assertEquals(BarcodeFormat.CODE_128, code128.getBarcodeFormat());
        assertEquals("Order-2041", code128.getText());
        Result ean13 = scan(print(16, "5901234123457", 2));
        assertEquals(BarcodeFormat.EAN_13, ean13.getBarcodeFormat());
        assertEquals("5901234123457", ean13.getText());
    }

    @Test
    public void qrCodeScansBack() throws Exception {
        byte[] qr = print(17, "https://shop.example/r/2041", 4);
        // With module size 4 every module is 4 dots tall, so the block height must be a multiple
        // of 4.
        assertEquals(0, dots(qr).length % 4);
        Result result = scan(qr);
        assertEquals(BarcodeFormat.QR_CODE, result.getBarcodeFormat());
        assertEquals("https://shop.example/r/2041", result.getText());
    }

    @Test
    public void refusedContentAndUnknownTypeSendNothing() {
        // A letter in EAN-13 content, and type 9, one past the last type, each give an empty array
        // rather than an exception.
        assertEquals(0, print(16, "590123412345A", 2).length);
        assertEquals(0, print(16, "123", 9).length);
    }
}
