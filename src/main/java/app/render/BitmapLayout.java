package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;

import app.printer.PrinterService;

/**
 * Fits bitmaps to the paper: places them by the alignment and cuts rendered text to its ink.
 */
public final class BitmapLayout {
    /**
     * A bitmap narrower than the paper, placed on a white strip paperWidth wide by the service's
     * alignment; a wider one as it is.
     */
    public static Bitmap alignOnPaper(Bitmap bitmap) {
        int paperWidth = PrinterService.paperWidth;
        if (bitmap.getWidth() >= paperWidth) {
            return bitmap;
        }
        Layout.Alignment alignment = PrinterService.getInstance().alignment;
        int left = 0;
        if (alignment == Layout.Alignment.ALIGN_CENTER) {
            left = (paperWidth - bitmap.getWidth()) / 2;
        } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            left = paperWidth - bitmap.getWidth();
        }
        Bitmap strip = Bitmap.createBitmap(paperWidth, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strip);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, left, 0, null);
        return strip;
    }

    /** A rendered text bitmap cut to its inked rows. */
    public static Bitmap trimBlankRows(Bitmap bitmap) {
        int top = 0;
        int bottom = bitmap.getHeight() - 1;
        while (top < bottom && isBlankRow(bitmap, top)) {
            top++;
        }
        while (bottom > top && isBlankRow(bitmap, bottom)) {
            bottom--;
        }
        return Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), bottom - top + 1);
    }

    private static boolean isBlankRow(Bitmap bitmap, int y) {
        int[] row = new int[bitmap.getWidth()];
        bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1);
        for (int color : row) {
            if (color != Color.WHITE) {
                return false;
            }
        }
        return true;
    }
}
