package com.tormerix.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.tormerix.define.GlobalDef;
import com.tormerix.printService.PrintParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders text and bitmaps into printer rows: GlobalDef.ScreenSize dots wide, 1 bit a dot
 * (1 = black, the leftmost dot in the high bit), so 48 bytes a row on a 384-dot head.
 */
public class DataCollecter {
    /** Rows of dots in one frame sent to the printer. */
    public static final int ONETIME = 16;

    /**
     * Text in a font of 16 + 8 * size dots (size 1 = the 24-dot font), bold when asked, wrapped at
     * the paper's width and at '\n', each line placed by position and followed by height blank
     * rows.
     */
    public static byte[] getTextPrintData(String text, PrintParams params) {
        int width = GlobalDef.ScreenSize;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setTextSize(16 + 8 * params.getSize());
        paint.setFakeBoldText(params.getBold());

        List<String> lines = new ArrayList<String>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            do {
                int n = Math.max(1, paint.breakText(rest, true, width, null));
                n = Math.min(n, rest.length());
                lines.add(rest.substring(0, n));
                rest = rest.substring(n);
            } while (rest.length() > 0);
        }

        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int lineHeight = fm.descent - fm.ascent + params.getHeight();
        Bitmap page = Bitmap.createBitmap(width, lines.size() * lineHeight, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(page);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            float x = left(width, paint.measureText(line), params.getPosition());
            canvas.drawText(line, x, i * lineHeight - fm.ascent, paint);
        }
        return toRows(page, lines.size() * lineHeight);
    }

    /**
     * The bitmap scaled down to the paper's width when wider, placed by position and
     * thresholded: a dot is black where the pixel, over white paper, is darker than mid-gray.
     */
    public static byte[] getBmpPrintData(Bitmap bitmap, PrintParams params) {
        int width = GlobalDef.ScreenSize;
        Bitmap src = bitmap;
        if (src.getWidth() > width) {
            int h = Math.max(1, Math.round((float) src.getHeight() * width / src.getWidth()));
            src = Bitmap.createScaledBitmap(bitmap, width, h, true);
        }
        Bitmap page = Bitmap.createBitmap(width, src.getHeight(), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        new Canvas(page).drawBitmap(src, left(width, src.getWidth(), params.getPosition()), 0, null);
        return toRows(page, src.getHeight());
    }

    private static float left(int width, float contentWidth, int position) {
        if (position == 1) {
            return (width - contentWidth) / 2;
        } else if (position == 2) {
            return width - contentWidth;
        }
        return 0;
    }

    private static byte[] toRows(Bitmap page, int rows) {
        int width = page.getWidth();
        int rowBytes = width / 8;
        byte[] out = new byte[rows * rowBytes];
        int[] pixels = new int[width];
        for (int y = 0; y < rows; y++) {
            page.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < rowBytes * 8; x++) {
                int p = pixels[x];
                int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (luminance < 128) {
                    out[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }
}
