package app.command;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;

import java.util.List;

/**
 * One command that an app puts into PrintQueue.pending; PrinterThread.process() reads the fields
 * that its command number needs.
 */
public class PrintCommand {
    public int command;
    public Bitmap bitmap;
    public List<Bitmap> bitmaps;
    public String text;
    public byte[] data;
    public int alignment;
    public int intValue;
    public float floatValue;
    public Typeface typeface;
    public String[] columnTexts;
    public int[] columnWidths;
    public int[] columnAligns;
    public int[] columnSizes;
    /**
     * Where the printer's answer to a query (80, 81, 82) goes, and a failed command's exception
     * (what -1).
     */
    public Handler handler;
}
