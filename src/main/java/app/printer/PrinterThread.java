/*
 * Runs a polling loop that takes print commands from PrintQueue.pending one at a time, turns each
 * into ESC/POS bytes or a settings change on the PrinterService singleton, and hands the bytes to
 * that service. run peeks at the head of the queue, marks the thread busy and calls process.
 * process switches on the command code, sends, queues or returns the resulting bytes, then removes
 * the command from the queue and clears busy. Image commands go through one of five static
 * encoders; each fits the bitmap to PrinterService.paperWidth and puts a GS v 0 raster header
 * before the pixel bytes. Settings commands write shared PrinterService state such as the static
 * paperWidth and connectType, which later commands read, so the order of commands in the queue
 * matters.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;

import app.callback.StatusCallback;
import app.command.PrintCommand;
import app.command.StatusCallbackJobHolder;
import app.queue.PrintQueue;
import app.render.BitmapLayout;
import app.render.TextRenderer;
import app.util.ArrayUtil;
import app.util.BitmapUtil;
import app.util.FontRegistry;
import app.util.ReadCallback;

/**
 * 打印线程，轮询打印队列中的任务并逐个执行。
 * PrinterThread — background thread that drains PrintCommand queue and
 * dispatches to PrinterService.
 */
public final class PrinterThread implements Runnable {
    private static final String TAG = "IminPrintUtils_PrinterThread";
    /**
     * Last bitmap a command produced or received, kept after process returns. Only image cases set
     * it, so after a settings command it still refers to an earlier image.
     */
    public Bitmap bitmap;
    /**
     * run sets this just before calling process, and process clears it at its end; while it is
     * true, run starts no other command.
     */
    public boolean busy = false;
    /**
     * Bytes built for the current command; reset to empty at the start of each process call and
     * returned from it.
     */
    public byte[] buffer = new byte[0];

    /**
     * 将Bitmap转换为ESC/POS指令字节流
     */
    public static byte[] getRasterBytes(Bitmap bitmap) {
        int DeviceWidth = PrinterService.paperWidth;
        Log.d(TAG, "------>返回值 getBitmapByte newWidth " + DeviceWidth + "     " + bitmap.getWidth());
        Log.d(TAG, "------>返回值 getBitmapByte newWidth 3 " + DeviceWidth + "     " + bitmap.getWidth());
        // The target width is paperWidth rounded up to a multiple of 8, so each raster row fills
        // whole bytes: 380 becomes 384, and 384 stays 384.
        int newWidth = PrinterService.paperWidth;
        newWidth = (newWidth + 7) / 8 * 8;
        // Keeps the aspect ratio with integer division: a 500x250 image with target 384 gives
        // 384*250/500 = 192. It is computed even when no scaling follows, and a bitmap of width
        // zero throws ArithmeticException here.
        int heightNew = newWidth * bitmap.getHeight() / bitmap.getWidth();
        // Only images wider than paperWidth are resized; narrower ones keep their size and are not
        // enlarged. With paperWidth 380, a 382-wide image is resized to the rounded width of 384.
        if (bitmap.getWidth() > PrinterService.paperWidth) {
            bitmap = BitmapUtil.scale(newWidth, heightNew, bitmap);
        }
        // Bytes per row, rounded up: a 385-pixel row needs 49 bytes and a 384-pixel row needs 48.
        int width = bitmap.getWidth() % 8 == 0 ? bitmap.getWidth() / 8 : bitmap.getWidth() / 8 + 1;
        int height = bitmap.getHeight();
        byte[] src = BitmapUtil.toRasterData(118, bitmap);
        byte[] codecontent = new byte[src.length + 8];
// GS v 0 m xL xH yL yH
        codecontent[0] = 29;  // GS
        codecontent[1] = 118;
        codecontent[2] = 48;
        codecontent[3] = 0;
        // Each size is written as two little-endian bytes; 48 bytes by 192 rows gives 48, 0, 192,
        // 0.
        codecontent[4] = (byte) (width % 256);  // xL
        codecontent[5] = (byte) (width / 256);  // xH
        codecontent[6] = (byte) (height % 256); // yL
        codecontent[7] = (byte) (height / 256); // yH
        // The raster data follows the 8-byte header unchanged, so the result is src.length + 8
        // bytes long.
        for (int i = 0; i < src.length; i++) {
            codecontent[i + 8] = src[i];
        }
        return codecontent;
    }

    /**
     * Differs from the other encoders: it resizes with Bitmap.createScaledBitmap (filtered)
     * instead of BitmapUtil.scale, and it sets each bit straight from the pixel values instead of
     * calling toRasterData.
     */
    public static byte[] getThresholdRasterBytes(Bitmap matrixBitmap) {
        Log.d(TAG, "------>返回值 getBitmapByte1 3      " + matrixBitmap.getWidth());
        int DeviceWidth = PrinterService.paperWidth;
        if (matrixBitmap.getWidth() > DeviceWidth) {
            int newWidth = (DeviceWidth + 7) / 8 * 8;
            int heightNew = newWidth * matrixBitmap.getHeight() / matrixBitmap.getWidth();
            Log.d(TAG, "------>返回值 getBitmapByte newWidth 2  " + DeviceWidth + "     " + matrixBitmap.getWidth());
            matrixBitmap = Bitmap.createScaledBitmap(matrixBitmap, newWidth, heightNew, true);

        }
        int w = matrixBitmap.getWidth(); // 获取位图的宽
        int h = matrixBitmap.getHeight(); //获取位图的高
        int[] pixels = new int[w * h]; //通过位图的大小创建像素点数组
        // Pixels come out row by row as ARGB ints with stride w, so pixel (x, y) sits at y*w + x,
        // and the loops below walk them with one running index.
        matrixBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        // For example, w = 10 gives widthWord 2 and remainder 2.
        int widthWord = w / 8; //一行的字节数，不足一个字节的部分补一个字节
        int remainder = w % 8;
        if (remainder > 0) {
            widthWord++;
        }
        //以下code数组是添加 打印图片命令的
        byte[] code = new byte[widthWord * h + 8];
        // Writes the same header bytes as the other encoders ('v' is 118 and '0' is 48), with the
        // sizes split by shifts; the byte casts keep only the low 8 bits.
        code[0] = 0x1D;
        code[1] = 'v';
        code[2] = '0';
        code[3] = 0x00;
        code[4] = (byte) widthWord;
        code[5] = (byte) (widthWord >> 8);
        code[6] = (byte) h;
        code[7] = (byte) (h >> 8);
        int i = 0; //像素数组下标
        int k = 8; //code数组写入位置
        // Each row writes exactly widthWord bytes and consumes exactly w pixels, so i and k stay
        // lined up with the start of the next row.
        for (int row = 0; row < h; row++) {
            // 除最后一个字节外，每8个像素点组成一个字节，非白色即打印
            for (int byteInRow = 0; byteInRow < widthWord - 1; byteInRow++) {
                // An opaque white pixel is the int -1. Any other pixel whose int is negative
                // (alpha 0x80 or higher) sets its bit. Pixels with lower alpha are non-negative
                // and stay blank. The leftmost pixel of each group goes into bit 7.
                int format = (pixels[i] < -1) ? 1 << 7 : 0;
                format += (pixels[i + 1] < -1) ? 1 << 6 : 0;
                format += (pixels[i + 2] < -1) ? 1 << 5 : 0;
                format += (pixels[i + 3] < -1) ? 1 << 4 : 0;
                format += (pixels[i + 4] < -1) ? 1 << 3 : 0;
                format += (pixels[i + 5] < -1) ? 1 << 2 : 0;
                format += (pixels[i + 6] < -1) ? 1 << 1 : 0;
                format += (pixels[i + 7] < -1) ? 1 << 0 : 0;

                i = i + 8;
                code[k++] = (byte) (format);
            }
            // 每行最后一个字节
            int format1 = 0;
            // With no remainder, the last byte takes a full 8 pixels. Otherwise only remainder
            // pixels are read, filling bits from 7 downward and leaving the low bits 0; for w =
            // 10, pixels 8 and 9 go into bits 7 and 6. When w is under 8, the loop above runs zero
            // times and this byte is the whole row.
            if (remainder == 0) {
                for (int bit = 7; bit >= 0; bit--) {
                    format1 += (pixels[i++] < -1) ? 1 << bit : 0;
                }
            } else {
                for (int pixel = 0; pixel < remainder; pixel++) {
                    format1 += (pixels[i++] < -1) ? 1 << 7 - pixel : 0;
                }
            }
            code[k++] = (byte) (format1);
        }
        return code;
    }

    /**
     * Same scaling and header steps as getRasterBytes, with the pixels encoded by
     * BitmapUtil.toRasterData(118, ...).
     */
    public static byte[] getScaledRasterBytes(Bitmap matrixBitmap) {
        // Apart from its log text, this code matches getRasterBytes step for step, including
        // computing heightNew before the width check.
        Log.d(TAG, "------>返回值 getBitmapByte2 3      " + matrixBitmap.getWidth());
        int dNewWidth = PrinterService.paperWidth;
        dNewWidth = (dNewWidth + 7) / 8 * 8;
        int heightNew = dNewWidth * matrixBitmap.getHeight() / matrixBitmap.getWidth();

        if (matrixBitmap.getWidth() > PrinterService.paperWidth) {
            matrixBitmap = BitmapUtil.scale(dNewWidth, heightNew, matrixBitmap);

        }
        int width = matrixBitmap.getWidth() % 8 == 0 ? matrixBitmap.getWidth() / 8 : matrixBitmap.getWidth() / 8 + 1;
        int height = matrixBitmap.getHeight();
        byte[] src = BitmapUtil.toRasterData(118, matrixBitmap);
        byte[] codecontent = new byte[src.length + 8];

// GS v 0 m xL xH yL yH
        codecontent[0] = 29;  // GS
        codecontent[1] = 118;
        codecontent[2] = 48;
        codecontent[3] = 0;
        codecontent[4] = (byte) (width % 256);  // xL
        codecontent[5] = (byte) (width / 256);  // xH
        codecontent[6] = (byte) (height % 256); // yL
        codecontent[7] = (byte) (height / 256); // yH
        for (int i = 0; i < src.length; i++) {
            codecontent[i + 8] = src[i];
        }
        return codecontent;
    }

    /**
     * Floyd-Steinberg 抖动算法：将彩色图转换为黑白二值图
     * Floyd-Steinberg dithering: image → grayscale → threshold+diffuse → ESC/POS bytes.
     */
    public static byte[] getDitheredRasterBytes(Bitmap bitmap) {
        int newWidth;
        Log.d(TAG, "------>返回值 getBitmapByte2 3      " + bitmap.getWidth());
        newWidth = PrinterService.paperWidth;
        newWidth = (newWidth + 7) / 8 * 8; // 对齐到8
        int heightNew = newWidth * bitmap.getHeight() / bitmap.getWidth();
        if (bitmap.getWidth() > PrinterService.paperWidth) {
            bitmap = BitmapUtil.scale(newWidth, heightNew, bitmap);
        }

        // Unlike the other encoders, this one calls toOpaque itself, so cases 34 and 35 in process
        // pass only the aligned bitmap.
        bitmap = BitmapUtil.toOpaque(bitmap);
        int height = bitmap.getHeight();

        // 1. 将图片转换为灰度
        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), height, bitmap.getConfig());
        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 makes every drawn pixel gray, with equal R, G and B, so reading one channel
        // below is enough.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(filter);
        // Drawing through the filter writes into a new bitmap of the same size and config and
        // leaves the input bitmap as it was.
        canvas.drawBitmap(bitmap, 0, 0, paint);

        int w = mutableBitmap.getWidth();
        int h = mutableBitmap.getHeight();
        int[] pixels = new int[w * h];
        // pixels is reused: the first loop below reads colours from it, and the second loop
        // overwrites each entry with pure black or pure white.
        mutableBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        // 灰度化 + Floyd-Steinberg 抖动
        // 误差扩散矩阵：
        //   X 7
        // 3 5 1 >> 4
        int[] gray = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int index = y * w + x;
                // 只取一个通道（R/G/B都一样因为setSaturation(0)），这里取R通道
                int color = pixels[index];
                // The red byte, 0 to 255, becomes the starting gray level.
                int r = (color & 0x00FF0000) >> 16;
                gray[index] = r; // 初始化灰度值
            }
        }

        // Pixels are visited left to right and top to bottom, so error only flows to pixels not
        // yet thresholded. Accumulated error can push gray values outside 0 to 255; the threshold
        // still just compares against 128.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int index = y * w + x;
                int oldPixel = gray[index];
                int error;

                // 阈值化
                if (oldPixel >= 128) {
                    error = oldPixel - 255;
                    pixels[index] = Color.WHITE;
                } else {
                    error = oldPixel - 0;
                    pixels[index] = Color.BLACK;
                }

                // 误差扩散
                if (x < w - 1) {
                    if (y < h - 1) {
                        // 右边
                        gray[index + 1] += error * 7 / 16;
                        // 下方
                        int nextRowIndex = (y + 1) * w + x;
                        gray[nextRowIndex] += error * 5 / 16;
                        // 左下
                        if (x > 0) {
                            gray[nextRowIndex - 1] += error * 3 / 16;
                        }
                        // 右下
                        gray[nextRowIndex + 1] += error * 1 / 16;
                    } else {
                        // 最后一行，只传给右边
                        gray[index + 1] += error * 7 / 16;
                    }
                } else {
                    // In the last column only the 5/16 share below is passed on, and the image's
                    // final pixel passes nothing.
                    if (y < h - 1) {
                        // 最后一列，传给下方
                        int nextRowIndex = (y + 1) * w + x;
                        gray[nextRowIndex] += error * 5 / 16;
                    }
                }
            }
        }

        // 构建最终 Bitmap
        Bitmap finalBitmap = Bitmap.createBitmap(w, h, bitmap.getConfig());
        // The black and white pixels go into a fresh bitmap of the grayed size, and that bitmap is
        // what gets encoded.
        finalBitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        // 转码
        int width = finalBitmap.getWidth() % 8 == 0 ? finalBitmap.getWidth() / 8 : finalBitmap.getWidth() / 8 + 1;
        height = finalBitmap.getHeight();
        byte[] src = BitmapUtil.toRasterData(98, finalBitmap);
        // GS v 0 m xL xH yL yH
        byte[] codecontent = new byte[src.length + 8];
        codecontent[0] = 29;  // GS
        codecontent[1] = 118;
        codecontent[2] = 48;
        codecontent[3] = 0;
        codecontent[4] = (byte) (width % 256);  // xL
        codecontent[5] = (byte) (width / 256);  // xH
        codecontent[6] = (byte) (height % 256); // yL
        codecontent[7] = (byte) (height / 256); // yH
        for (int i = 0; i < src.length; i++) {
            codecontent[i + 8] = src[i];
        }
        return codecontent;
    }

    /**
     * Same steps as getRasterBytes, but encodes with BitmapUtil.toRasterData(98, ...), the call
     * getDitheredRasterBytes also uses.
     */
    public static byte[] getRasterBytesAlt(Bitmap matrixBitmap) {
        int newWidth;
        Log.d(TAG, "------>返回值 getBitmapByte2 3      " + matrixBitmap.getWidth());
        newWidth = PrinterService.paperWidth;
        newWidth = (newWidth + 7) / 8 * 8;
        int heightNew = newWidth * matrixBitmap.getHeight() / matrixBitmap.getWidth();

        if (matrixBitmap.getWidth() > PrinterService.paperWidth) {
            matrixBitmap = BitmapUtil.scale(newWidth, heightNew, matrixBitmap);
        }
        int width = matrixBitmap.getWidth() % 8 == 0 ? matrixBitmap.getWidth() / 8 : matrixBitmap.getWidth() / 8 + 1;
        int height = matrixBitmap.getHeight();
        byte[] src = BitmapUtil.toRasterData(98, matrixBitmap);
        byte[] codecontent = new byte[src.length + 8];
// GS v 0 m xL xH yL yH
        codecontent[0] = 29;  // GS
        codecontent[1] = 118;
        codecontent[2] = 48;
        codecontent[3] = 0;
        codecontent[4] = (byte) (width % 256);  // xL
        codecontent[5] = (byte) (width / 256);  // xH
        codecontent[6] = (byte) (height % 256); // yL
        codecontent[7] = (byte) (height / 256); // yH
        for (int i = 0; i < src.length; i++) {
            codecontent[i + 8] = src[i];
        }
        return codecontent;
    }

    /**
     * 执行一条打印命令，完成后将其移出队列并返回生成的字节流。
     */
    public final byte[] process(PrintCommand printCommand) {
        // A failure is reported to the command's handler (what -1). The returned buffer holds
        // whatever was built before a failure, possibly nothing.
        try {
            // The reset makes the returned buffer hold only this command's bytes; cases 24 and 22
            // rely on it starting empty when they append.
            buffer = new byte[0];
            if (PrintQueue.debugLevel == 1) {

                Log.d(TAG, "position:111   " + printCommand.toString());
            }
            // Each case does one of four things: builds and sends bytes, queries the printer,
            // queues a job, or changes PrinterService state. A code with no case does nothing, yet
            // the command is still removed from the queue below.
            switch (printCommand.command) {
                case 254:
                case 21:
                case 23:
                    // These codes and case 36 share one path: align on the paper, make opaque,
                    // encode with getRasterBytes. Cases 27 and 28 use the same path without the
                    // alignment step.
                    bitmap = BitmapLayout.alignOnPaper(printCommand.bitmap);
                    bitmap = BitmapUtil.toOpaque(bitmap);
                    buffer = getRasterBytes(bitmap);
                    PrinterService.getInstance().send(buffer);
                    break;
                case 30:
                    PrinterService.getInstance();
                    String text = printCommand.text;
                    // The service draws the text and the image is encoded with getRasterBytesAlt,
                    // with no trimBlankRows step, unlike cases 29, 31 and 32.
                    Bitmap bmtext = PrinterService.createTextBitmap(text);
                    bitmap = bmtext;
                    buffer = getRasterBytesAlt(bmtext);
                    PrinterService.getInstance().send(buffer);
                    break;
                case 1:
                    PrinterService.getInstance();
                    Log.i("IminPrintUtilsTH", "getClearPrint  ");
                    // ESC @, the ESC/POS initialize command, sent as it is.
                    buffer = new byte[]{0x1B, 0x40};
                    PrinterService.getInstance().send(buffer);
                    break;
                case 29:
                    //文字打印
                    PrinterService.getInstance();
                    String text1 = printCommand.text;
                    Log.i("IminPrintUtilsTH", "接收到要打印的文字 bitmaps.size()=== 77373r6r6r6  connectType==     " + PrinterService.connectType + "   0");
                    // The renderer reads the static connectType, which case 12 sets. A null bitmap
                    // is passed on unchanged; getRasterBytesAlt then throws on it, and the catch
                    // below reports the failure.
                    Bitmap bmtext1 = TextRenderer.renderText(text1, PrinterService.connectType);
                    if (bmtext1 != null) {
                        bitmap = BitmapLayout.trimBlankRows(bmtext1);
                    } else {
                        bitmap = bmtext1;
                    }
                    buffer = getRasterBytesAlt(bitmap);
                    PrinterService.getInstance().send(buffer);
                    break;
                case 80:
                case 81:
                    PrinterService pserver2 = PrinterService.getInstance();
                    // Sends the command's data as a query, with a 5-byte answer array and a
                    // StatusCallback holding the command. buffer stays empty, so process returns
                    // no bytes for this case.
                    byte[] statusAnswer = new byte[5];
                    StatusCallback cb = new StatusCallback(8, printCommand);
                    pserver2.query(statusAnswer, printCommand.data, cb);
                    break;
                case 82:
                    PrinterService pserver3 = PrinterService.getInstance();
                    // Same as the status query above, with a 19-byte answer array and a
                    // ReadCallback.
                    byte[] readAnswer = new byte[19];
                    ReadCallback cb2 = new ReadCallback(10, printCommand);
                    pserver3.query(readAnswer, printCommand.data, cb2);
                    break;
                case 33:
                    bitmap = printCommand.bitmap;
                    bitmap = BitmapUtil.toOpaque(bitmap);
                    // Unlike the other image cases, the bytes are not sent here. They are queued
                    // on PrinterService.jobQueue as a job flagged ready and flush, with no
                    // callback, and process still returns them.
                    buffer = getScaledRasterBytes(bitmap);
                    PrinterService.getInstance();
                    StatusCallbackJobHolder job = new StatusCallbackJobHolder();
                    job.ready = true;
                    job.flush = true;
                    job.data = buffer;
                    job.callback = null;
                    PrinterService.jobQueue.offer(job);
                    break;
                case 34:
                case 35:
                    bitmap = BitmapLayout.alignOnPaper(printCommand.bitmap);
                    buffer = getDitheredRasterBytes(bitmap);
                    PrinterService.getInstance().send(buffer);
                    break;

                case 26:
                    // The bitmap goes straight to the threshold encoder, with no alignment and no
                    // toOpaque, so pixels with alpha below 0x80 print blank.
                    buffer = getThresholdRasterBytes(printCommand.bitmap);
                    PrinterService.getInstance().send(buffer);
                    break;
                case 3:
                    // Raw bytes are sent unchanged, and buffer refers to the command's own array.
                    buffer = printCommand.data;
                    PrinterService.getInstance().send(buffer);
                    break;
                case 4:
                    PrinterService mservice5 = PrinterService.getInstance();
                    int alignment = printCommand.alignment;
                    Log.d("test_1_22", "setAlignment   " + alignment);
                    // Only 0, 1 and 2 are mapped; any other value leaves the stored alignment as
                    // it was.
                    switch (alignment) {
                        case 0:
                            mservice5.alignment = Layout.Alignment.ALIGN_NORMAL;
                            break;
                        case 1:
                            mservice5.alignment = Layout.Alignment.ALIGN_CENTER;
                            break;
                        case 2:
                            mservice5.alignment = Layout.Alignment.ALIGN_OPPOSITE;
                            break;
                    }
                    break;
                case 5:
                    PrinterService.getInstance().setCodePage(printCommand.intValue);
                    break;
                case 6:
                    PrinterService mservice6 = PrinterService.getInstance();
                    Typeface typeface = printCommand.typeface;
                    // A null typeface falls back to Typeface.DEFAULT. The paint is created on
                    // first use, so cases 6 and 7 work in either order.
                    if (typeface == null) {
                        mservice6.typeface = Typeface.DEFAULT;
                    } else {
                        mservice6.typeface = typeface;
                    }
                    if (mservice6.paint == null) {
                        mservice6.paint = new TextPaint();
                    }
                    mservice6.paint.setTypeface(mservice6.typeface);
                    break;
                case 7:
                    PrinterService mservice7 = PrinterService.getInstance();
                    int style = printCommand.intValue;
                    mservice7.fontStyle = style;
                    if (mservice7.paint == null) {
                        mservice7.paint = new TextPaint();
                    }
                    // The stored typeface stays plain and only the paint gets the style. A later
                    // case 6 therefore sets the paint to the new typeface without this style until
                    // case 7 runs again.
                    Typeface styledTypeface = Typeface.create(mservice7.typeface, mservice7.fontStyle);
                    mservice7.paint.setTypeface(styledTypeface);
                    break;
                case 8:
                    PrinterService mservice8 = PrinterService.getInstance();
                    float val = printCommand.floatValue;
                    // Zero and negative scales become 1; positive values are kept as given.
                    if (val < 0f) {
                        val = 1f;
                    } else if (val == 0f) {
                        val = 1f;
                    }
                    mservice8.textScale = val;
                    break;
                case 9:
                    PrinterService.getInstance().enableBold();
                    break;
                case 10:
                    PrinterService.getInstance().disableBold();
                    break;
                case 11:
                    PrinterService.getInstance().setLineSpacing(printCommand.floatValue);
                    break;
                case 12:
                    PrinterService.getInstance();
                    int type = printCommand.intValue;
                    // connectType is static, so every later text command that renders with it
                    // (cases 29, 31 and 32) uses this value.
                    PrinterService.connectType = type;
                    break;
                case 13:
                    PrinterService.getInstance();
                    int width = printCommand.intValue;
                    // Every encoder scales against paperWidth, so only later image commands use
                    // the new width; 576, for example, makes 576 the scaling target.
                    PrinterService.paperWidth = width;
                    break;
                case 14:
                    PrinterService.getInstance().setCharSpacing(printCommand.intValue);
                    break;
                case 15:
                    // The service lays the columns out as a bitmap, which is encoded like rendered
                    // text; a null result fails in the encoder and is reported by the catch.
                    bitmap = PrinterService.getInstance().printColumnsText(printCommand.columnTexts, printCommand.columnWidths, printCommand.columnAligns, printCommand.columnSizes);
                    Log.d(TAG, "------> printColumnsText 3      " + (bitmap == null));
                    buffer = getRasterBytesAlt(bitmap);
                    PrinterService.getInstance().send(buffer);

                    break;
                case 16:
                    // The barcode and QR cases follow one pattern: the service draws a bitmap from
                    // the text and intValue, then getRasterBytesAlt encodes it.
                    bitmap = PrinterService.getInstance().printBarcode(printCommand.text, printCommand.intValue);
                    buffer = getRasterBytesAlt(bitmap);
                    PrinterService.getInstance().send(buffer);

                    break;
                case 17:
                    bitmap = PrinterService.getInstance().printQrCode(printCommand.text, printCommand.intValue);
                    buffer = getRasterBytesAlt(bitmap);
                    PrinterService.getInstance().send(buffer);

                    break;
                case 18:
                    // Here the service returns finished bytes itself, so no encoder is called.
                    buffer = PrinterService.getInstance().buildRasterBytes(printCommand.columnTexts);
                    PrinterService.getInstance().send(buffer);

                    break;
                case 24:
                case 22:
                    // Each bitmap is aligned, made opaque and encoded separately with its own
                    // raster header, and all of them are joined into a single send. An empty list
                    // sends an empty buffer, and the bitmap field is not updated.
                    for (int i = 0; i < printCommand.bitmaps.size(); i++) {
                        Bitmap bitmap2 = printCommand.bitmaps.get(i);
                        byte[] byteData = getRasterBytes(BitmapUtil.toOpaque(BitmapLayout.alignOnPaper(bitmap2)));
                        buffer = ArrayUtil.concat(buffer, byteData);
                    }
                    PrinterService.getInstance().send(buffer);

                    break;

                case 36:
                    bitmap = BitmapLayout.alignOnPaper(printCommand.bitmap);
                    bitmap = BitmapUtil.toOpaque(bitmap);
                    buffer = getRasterBytes(bitmap);
                    PrinterService.getInstance().send(buffer);

                    break;
                case 27:
                case 28:
                    // Encoded with getRasterBytes but without the alignOnPaper step that the other
                    // getRasterBytes cases use.
                    bitmap = printCommand.bitmap;
                    bitmap = BitmapUtil.toOpaque(bitmap);
                    buffer = getRasterBytes(bitmap);
                    PrinterService.getInstance().send(buffer);

                    break;
                case 31:
                    PrinterService.getInstance();
                    String text31 = printCommand.text;
                    // init runs before every render. fonts.get(0) throws on an empty registry, and
                    // the catch below reports that. Cases 31 and 32 run identical code.
                    TextRenderer.init();
                    Bitmap bmtext31 = TextRenderer.renderFont(PrinterService.connectType, FontRegistry.fonts.get(0), text31);
                    if (bmtext31 != null) {
                        bitmap = BitmapLayout.trimBlankRows(bmtext31);
                    } else {
                        bitmap = bmtext31;
                    }
                    buffer = getRasterBytesAlt(bitmap);
                    PrinterService.getInstance().send(buffer);
                    break;

                case 32:
                    PrinterService.getInstance();
                    String text32 = printCommand.text;
                    TextRenderer.init();
                    Bitmap bmtext32 = TextRenderer.renderFont(PrinterService.connectType, FontRegistry.fonts.get(0), text32);
                    if (bmtext32 != null) {
                        bitmap = BitmapLayout.trimBlankRows(bmtext32);
                    } else {
                        bitmap = bmtext32;
                    }
                    buffer = getRasterBytesAlt(bitmap);
                    PrinterService.getInstance().send(buffer);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The command's handler, if it has one, learns of the failure: what -1, obj the exception.
            if (printCommand.handler != null) {
                Message.obtain(printCommand.handler, -1, e).sendToTarget();
            }
        }

        // The removal comes after the catch, so a failing command is still taken off the queue.
        // run only peeks, so this line is what moves the loop on to the next command, and clearing
        // busy lets run pick it up.
        PrintQueue.pending.remove(printCommand);
        this.busy = false;
        return buffer;
    }

    @Override
    public final void run() {
        // Attaches a Looper to this thread before the polling loop starts.
        Looper.prepare();
        while (true) {
            try {
                try {
                    if (!busy) {
                        // peek leaves the command at the head of the queue, and process removes it
                        // when done. The null check covers a queue that has not been created.
                        if (PrintQueue.pending != null && PrintQueue.pending.size() > 0) {
                            PrintCommand printCommand = PrintQueue.pending.peek();

                            if (printCommand != null) {
                                // busy is set here and cleared by process before it returns, so on
                                // this thread the check above passes on every round.
                                busy = true;
                                process(printCommand);
                            }
                        } else {
                            // With an empty queue each round waits 50 + 2 + 10 ms, about 62 ms
                            // between checks; after a command the pause is 2 + 10 = 12 ms.
                            SystemClock.sleep(50);

                        }

                        SystemClock.sleep(2);

                    }
                } catch (Exception e) {
                    // Exceptions thrown outside process, for example by the queue, are logged and
                    // the loop carries on; it never exits.
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SystemClock.sleep(10);
        }
    }

}
