package app.util;

import android.graphics.Typeface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The fonts that an app registers; commands 31 and 32 print in the first one.
 */
public final class FontRegistry {
    public static final List<Typeface> fonts = new CopyOnWriteArrayList<>();
}
