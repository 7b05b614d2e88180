package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The queue of a print job: texts and bitmaps with their params, in the order added. doWork
 * renders them and puts the frames on PrintStack.
 */
public class PrintPrepareService {
    private final List<Object> contents = new ArrayList<Object>();
    private final List<PrintParams> params = new ArrayList<PrintParams>();

    public synchronized void addText(String text, PrintParams printParams) {
        contents.add(text);
        params.add(printParams);
    }

    public synchronized void addBitmap(Bitmap bitmap, PrintParams printParams) {
        contents.add(bitmap);
        params.add(printParams);
    }

    public synchronized void clean() {
        contents.clear();
        params.clear();
    }

    /**
     * Renders the queued items into one run of rows and pushes it in frames of
     * DataCollecter.ONETIME rows: status 1, the last one status 2. With nothing queued a single
     * status-2 bean without data ends the job.
     */
    public synchronized void doWork() {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int i = 0; i < contents.size(); i++) {
            Object content = contents.get(i);
            byte[] data = content instanceof Bitmap
                    ? DataCollecter.getBmpPrintData((Bitmap) content, params.get(i))
                    : DataCollecter.getTextPrintData((String) content, params.get(i));
            rows.write(data, 0, data.length);
        }
        byte[] all = rows.toByteArray();
        PrintStack stack = PrintStack.getInstance();
        if (all.length == 0) {
            stack.push(new PrintStatusBean(2, null));
            return;
        }
        int frameLen = DataCollecter.ONETIME * 48;
        for (int off = 0; off < all.length; off += frameLen) {
            int len = Math.min(frameLen, all.length - off);
            byte[] frame = new byte[len];
            System.arraycopy(all, off, frame, 0, len);
            stack.push(new PrintStatusBean(off + len < all.length ? 1 : 2, frame));
        }
        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "rows " + all.length / 48 + " items " + contents.size());
    }
}
