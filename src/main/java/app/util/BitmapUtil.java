package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Bitmap helpers for the raster converters of PrinterThread.
 */
public final class BitmapUtil {
    /** The bitmap scaled to width x height. */
    public static Bitmap scale(int width, int height, Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** An opaque ARGB_8888 copy, transparent parts white. */
    public static Bitmap toOpaque(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /**
     * GS v 0 raster data: each row in whole bytes, the leftmost pixel in the high bit, a bit set
     * where the pixel's grey level is below threshold.
     */
    public static byte[] toRasterData(int threshold, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int widthBytes = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[widthBytes * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int color = pixels[y * w + x];
                int grey = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
                if (grey < threshold) {
                    data[y * widthBytes + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return data;
    }
}
