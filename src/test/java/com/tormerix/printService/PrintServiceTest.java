/*
 * Tests PrintService against the simulated accessory manager, which logs every raw command in
 * rawCmds and can reply with a chosen status, after a delay, or not at all. Queued jobs run on
 * their own threads and report through OnPrinterListener, so those tests wait on the Rec latch.
 * printBmp, printText and setPrintGray are checked directly from the frames they leave behind. The
 * helpers unpack each frame and measure the dot rows inside it.
 */
package com.tormerix.printService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.print.DataCollecter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintServiceTest {
    /**
     * Data bytes in a full print frame: ONETIME dot rows of 48 bytes each, one byte for every
     * eight of the 384 dots across.
     */
    private static final int FRAME = DataCollecter.ONETIME * 48;
    private final PosAccessoryManager acc = PosAccessoryManager.getDefault();
    private final PrintService ps = PrintService.getInstance();

    static class Rec implements OnPrinterListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);

        public void onStart() { events.add("start"); }
        public void onFinish() { events.add("finish"); done.countDown(); }
        public void onError(int code, String msg) { events.add("error " + code); done.countDown(); }
    }

    @Before
    public void setUp() {
        // Each test starts with a normal status, a printer that answers at once, and an empty
        // cache and command log.
        acc.printerStatus = new byte[]{0, 0};
        acc.printerAnswers = true;
        acc.printerReplyDelayMs = 0;
        newJob();
    }

    private void newJob() {
        ps.cleanCache();
        acc.rawCmds.clear();
    }

    /** Waits for the end of a job and lets its threads stop (they share PrintService's fields). */
    private static void await(Rec r) throws Exception {
        assertTrue(r.done.await(5, TimeUnit.SECONDS));
        Thread.sleep(300);
    }

    private static Bitmap bmp(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Checks one frame (STX, length, command, packet number, ETX, LRC) and returns its data. */
    private static byte[] data(byte[] f, int cmd, int pkg) {
        // The two length bytes also count the command and packet bytes, hence the minus 2. Adding
        // the five header bytes, ETX and LRC makes the frame len + 7 long; for example, a length
        // field of 0x0005 means 3 data bytes in a 10-byte frame.
        int len = ((f[1] & 0xFF) << 8 | (f[2] & 0xFF)) - 2;
        assertEquals(len + 7, f.length);
        assertEquals(2, f[0]);
        assertEquals((byte) cmd, f[3]);
        assertEquals((byte) pkg, f[4]);
        assertEquals(3, f[f.length - 2]);
        byte lrc = 0;
        // The LRC is the XOR of every byte from the length through ETX; STX and the LRC byte
        // itself are left out.
        for (int i = 1; i < f.length - 1; i++) {
            lrc ^= f[i];
        }
        assertEquals(lrc, f[f.length - 1]);
        return Arrays.copyOfRange(f, 5, 5 + len);
    }

    /** The data of every print frame sent, checked to be numbered from 1. */
    private byte[] sent() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < acc.rawCmds.size(); i++) {
            // Every command sent must be a 0x32 print frame, with packet numbers counting up from
            // 1 in sending order.
            byte[] d = data(acc.rawCmds.get(i), 0x32, i + 1);
            all.write(d, 0, d.length);
        }
        return all.toByteArray();
    }

    private static boolean allBlack(byte[] b, int from, int to) {
        for (int i = from; i < to; i++) {
            if (b[i] != (byte) 0xFF) return false;
        }
        return true;
    }

    /** {first, last} byte column of a row holding a black dot. */
    private static int[] columns(byte[] rows) {
        // With no dot at all, the result is {48, -1}.
        int first = 48, last = -1;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != 0) {
                first = Math.min(first, i % 48);
                last = Math.max(last, i % 48);
            }
        }
        return new int[]{first, last};
    }

    private static int dots(byte[] rows) {
        int n = 0;
        for (byte b : rows) n += Integer.bitCount(b & 0xFF);
        return n;
    }

    @Test
    public void queuedJobSendsFramesInOrderThenFinishes() throws Exception {
        ps.addTextToCurCache("Total 12.00");
        ps.addBmpToCurCache(bmp(384, 20, Color.BLACK), new PrintParams(1, 0, 0));
        Rec r = new Rec();
        ps.print(r);
        await(r);
        assertEquals(Arrays.asList("start", "finish"), r.events);
        // Text queued with addTextToCurCache matches a direct drawing with spacing 10, so the sent
        // data begins with exactly that image, followed by 20 black bitmap rows of 48 bytes each,
        // all 0xFF.
        byte[] text = DataCollecter.getTextPrintData("Total 12.00", new PrintParams(1, 0, 10));
        assertTrue(dots(text) > 0);
        byte[] all = sent();
        assertEquals(text.length + 20 * 48, all.length);
        // Each frame carries FRAME bytes, so the frame count is the data length divided by FRAME,
        // rounded up.
        assertEquals((all.length + FRAME - 1) / FRAME, acc.rawCmds.size());
        assertArrayEquals(text, Arrays.copyOf(all, text.length));
        assertTrue(allBlack(all, text.length, all.length));

        // The printer stops answering: an error is reported, not a finish.
        newJob();
        acc.printerAnswers = false;
        ps.addTextToCurCache("one\ntwo\nthree");
        Rec r2 = new Rec();
        ps.print(r2);
        await(r2);
        assertEquals(Arrays.asList("start", "error -40005"), r2.events);
        // Frames were already being sent before the missing reply was noticed, and those frames
        // must still be well formed and numbered.
        assertTrue(acc.rawCmds.size() > 1);
        sent();
    }

    @Test
    public void slowRepliesFinishOnceAfterTheLastReply() throws Exception {
        acc.printerReplyDelayMs = 300;
        ps.addTextToCurCache("one\ntwo");
        Rec r = new Rec();
        ps.print(r);
        await(r);
        assertEquals(Arrays.asList("start", "finish"), r.events);
    }

    @Test
    public void printerErrorIsReportedOnceAndStopsSending() throws Exception {
        // Each simulated status reply pairs with the error code at the same index.
        byte[][] status = {{-3, -89}, {-3, -90}, {1, 0}};
        int[] codes = {-40002, -40003, -40005};
        for (int i = 0; i < codes.length; i++) {
            newJob();
            acc.printerStatus = status[i];
            // The bitmap fills three frames, yet only the first one is sent, because the error
            // reply to it stops the job.
            ps.addBmpToCurCache(bmp(384, 3 * DataCollecter.ONETIME, Color.BLACK));
            Rec r = new Rec();
            ps.print(r);
            await(r);
            assertEquals(1, acc.rawCmds.size());
            // Further error replies in the same job are not reported again.
            ps.printText("x", new PrintParams(1, 0, 0));
            assertEquals(Arrays.asList("start", "error " + codes[i]), r.events);
        }
    }

    @Test
    public void printBmpSendsScaledRowsInFrames() {
        // 768 dots wide, dark gray: scaled down to 384 x (2 * ONETIME + 2), all dots black.
        ps.printBmp(bmp(768, 4 * DataCollecter.ONETIME + 4, Color.rgb(90, 90, 90)), new PrintParams(1, 0, 0));
        assertEquals(3, acc.rawCmds.size());
        byte[] all = sent();
        // Worked size: 768 x (4 * ONETIME + 4) halves to 384 x (2 * ONETIME + 2), which gives 2 *
        // FRAME + 96 bytes: two full frames and a third frame of two rows.
        assertEquals(2 * FRAME + 2 * 48, all.length);
        assertTrue(allBlack(all, 0, all.length));

        // An exact multiple of a frame ends with an empty frame; light gray prints nothing,
        // position 2 puts the bitmap at the right edge.
        acc.rawCmds.clear();
        Bitmap b = bmp(100, 2 * DataCollecter.ONETIME, Color.BLACK);
        b.eraseColor(Color.rgb(200, 200, 200));
        for (int y = 0; y < b.getHeight(); y++) b.setPixel(0, y, Color.BLACK);
        // Worked position: right-aligned, the 100-dot image starts at dot 284 of 384, so its black
        // left column falls in byte 284 / 8 = 35 of every row, and each row holds exactly one dot.
        ps.printBmp(b, new PrintParams(1, 2, 0));
        assertEquals(3, acc.rawCmds.size());
        all = sent();
        assertEquals(2 * FRAME, all.length);
        assertEquals(0, data(acc.rawCmds.get(2), 0x32, 3).length);
        assertEquals(b.getHeight(), dots(all));
        assertArrayEquals(new int[]{35, 35}, columns(all));
    }

    @Test
    public void printTextDrawsByPositionBoldSizeAndWraps() {
        ps.printText("WWW", new PrintParams(1, 0, 0));
        byte[] left = sent();
        assertEquals(0, left.length % 48);
        assertEquals(0, columns(left)[0]);

        acc.rawCmds.clear();
        ps.printText("WWW", new PrintParams(1, 1, 0));
        byte[] centre = sent();
        int[] c = columns(centre);
        // Centred text starts well in from the left, and its first and last byte columns add up to
        // about 47, the sum for a block centred in columns 0 to 47.
        assertTrue(c[0] > 10 && Math.abs(c[0] + c[1] - 47) <= 2);

        acc.rawCmds.clear();
        ps.printText("WWW", new PrintParams(1, 2, 0));
        assertEquals(47, columns(sent())[1]);

        PrintParams bold = new PrintParams(1, 0, 0);
        bold.setBold(true);
        assertTrue(dots(DataCollecter.getTextPrintData("WWW", bold)) > dots(left));
        // Size 3 produces more bytes than size 1, and so more 48-byte rows.
        assertTrue(DataCollecter.getTextPrintData("WWW", new PrintParams(3, 0, 0)).length > left.length);
        // Spacing under the line, a second line at '\n', and wrapping at the paper's width.
        assertEquals(left.length + 10 * 48, DataCollecter.getTextPrintData("WWW", new PrintParams(1, 0, 10)).length);
        assertEquals(2 * left.length, DataCollecter.getTextPrintData("WWW\nW", new PrintParams(1, 0, 0)).length);
        char[] longText = new char[60];
        Arrays.fill(longText, 'W');
        assertTrue(DataCollecter.getTextPrintData(new String(longText), new PrintParams(1, 0, 0)).length >= 3 * left.length);
    }

    @Test
    public void setPrintGraySendsTheValue() {
        ps.setPrintGray(600);
        assertEquals(1, acc.rawCmds.size());
        // 600 is sent as two big-endian bytes, 2 * 256 + 88, inside a 0x31 frame rather than a
        // print frame.
        assertArrayEquals(new byte[]{0x41, 0x02, 2, 88}, data(acc.rawCmds.get(0), 0x31, 1));
    }
}
