package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.printer.PrinterService;

/**
 * Renders text into bitmaps with the text settings of PrinterService.
 */
public final class TextRenderer {
    private static TextPaint paint;

    /** Makes the paint from the service's settings: its paint, black, 24 dots times textScale. */
    public static void init() {
        PrinterService service = PrinterService.getInstance();
        paint = new TextPaint(service.paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(24 * service.textScale);
    }

    /** The text in the paint's own typeface. */
    public static Bitmap renderText(String text, int connectType) {
        init();
        return renderFont(connectType, paint.getTypeface(), text);
    }

    /** The text in font, paperWidth wide, on white; null for null or empty text. */
    public static Bitmap renderFont(int connectType, Typeface font, String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        paint.setTypeface(font);
        return draw(PrinterService.paperWidth, layout(text, paint, PrinterService.paperWidth, PrinterService.getInstance().alignment));
    }

    /** The text laid out width wide, with the service's line spacing. */
    public static StaticLayout layout(String text, TextPaint textPaint, int width, Layout.Alignment alignment) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
                .setAlignment(alignment)
                .setLineSpacing(0, PrinterService.getInstance().lineSpacing)
                .build();
    }

    /** The layouts side by side, each as wide as it was laid out, on a white bitmap. */
    public static Bitmap draw(int width, StaticLayout... layouts) {
        int height = 0;
        for (StaticLayout layout : layouts) {
            height = Math.max(height, layout.getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (StaticLayout layout : layouts) {
            layout.draw(canvas);
            canvas.translate(layout.getWidth(), 0);
        }
        return bitmap;
    }
}
