/*
 * Robolectric tests that drive the ScanBinder held by ServiceManager through its two scan paths.
 * The first path starts a camera screen, which the tests feed synthetic NV21 preview frames. The
 * second sends a broadcast request to a system scan service, chosen by system properties, and the
 * tests send its answer back as a broadcast. Each test records callback outcomes as "ok:"/"err:"
 * strings in got and checks the broadcasts and activity starts seen by the application's shadow.
 * The main looper is idled after every broadcast or frame so receivers and posted work run before
 * the assertions.
 */
package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanBinderTest {
    /**
     * Default answer action for the broadcast path; zbarStopAndOwnAction shows answers on it are
     * ignored once setScanBroadCast has chosen another action.
     */
    private static final String RESULT = "BarcodeResultAction";
    private Application app;
    private ScanBinder scan;
    /**
     * JUnit makes a new test instance per test method, so got starts empty in every test and cb
     * always writes into this test's list.
     */
    private final List<String> got = new ArrayList<>();
    private final OnBarcodeCallBack cb = recorder(got);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // ServiceManager outlives a test: drop the binder bound to an earlier test's application.
        Field f = ServiceManager.class.getDeclaredField("scan");
        f.setAccessible(true);
        // Clearing the cached field on the singleton makes getScan below return the binder the
        // tests exercise.
        f.set(ServiceManager.getInstence(), null);
        scan = ServiceManager.getInstence().getScan();
    }

    /**
     * Prefixing with ok:/err: lets one list show both the kind and the order of answers, e.g.
     * "ok:A" then "err:x".
     */
    private static OnBarcodeCallBack recorder(final List<String> out) {
        return new OnBarcodeCallBack() {
            public void onSuccess(String result) { out.add("ok:" + result); }
            public void onError(String msg) { out.add("err:" + msg); }
        };
    }

    /**
     * Runs every task due now on the main looper without moving the clock, so delayed work such as
     * a scan timeout stays queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, String extra, String value) {
        app.sendBroadcast(new Intent(action).putExtra(extra, value));
        idle();
    }

    /**
     * Latest intent the application broadcast; throws if nothing was broadcast yet, since the
     * index would be -1.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Takes the next queued activity start, checks its class, then builds that activity from the
     * same intent and runs it through create, start and resume so its camera is set up.
     */
    private <T extends Activity> T startedScreen(Class<T> cls) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** Hands the screen's camera a NV21 preview frame holding a QR code of text (or a blank frame). */
    private static void frame(Activity screen, String text) throws Exception {
        Field f = MipcaActivityCapture.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(screen);
        Camera.Size s = camera.getParameters().getPreviewSize();
        // NV21 holds width*height luma bytes plus half as many chroma bytes, e.g. 640x480 gives
        // 307200 + 153600 = 460800.
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        // 0xFF makes every luma byte white, which is the blank frame used when text is null.
        Arrays.fill(nv21, (byte) 0xFF);
        if (text != null) {
            // The QR code is a height-by-height square at the top-left of the luma plane; row y
            // starts at y * width, and each dark module becomes a black (0) luma byte.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, s.height, s.height);
            for (int y = 0; y < s.height; y++) {
                for (int x = 0; x < s.height; x++) {
                    if (m.get(x, y)) {
                        nv21[y * s.width + x] = 0;
                    }
                }
            }
        }
        // Delivers the frame to the preview callback registered on the camera; the idle then runs
        // anything that callback queued on the main looper.
        shadowOf(camera).invokePreviewCallback(nv21);
        idle();
    }

    /** Job 1: local scan decodes a QR preview frame, the callback gets its text, the screen closes. */
    @Test
    public void localScanDecodesPreviewFrame() throws Exception {
        scan.startScan(30, cb);
        assertEquals("com.tormerix.VERIFY_DATA", lastBroadcast().getAction());
        // The verify broadcast goes out before the screen starts; only its "3##" prefix is
        // checked.
        assertTrue(lastBroadcast().getStringExtra("data").startsWith("3##"));
        MipcaActivityCapture screen = startedScreen(MipcaActivityCapture.class);
        // A blank frame must decode to nothing and leave the screen open, so only the QR frame
        // produces a result.
        frame(screen, null);
        assertFalse(screen.isFinishing());
        frame(screen, "PAY-20181205-0042");
        assertEquals(Arrays.asList("ok:PAY-20181205-0042"), got);
        assertTrue(screen.isFinishing());
        // Besides the callback, the decoded text is broadcast in the "result" extra.
        assertEquals("PAY-20181205-0042", lastBroadcast().getStringExtra("result"));
    }

    /** Job 2: no code within ScanTimeout seconds: onError, screen closes. */
    @Test
    public void timeoutEndsWithError() throws Exception {
        scan.startScan(2, cb);
        MipcaActivityCapture screen = startedScreen(MipcaActivityCapture.class);
        // With a 2 second timeout, 1.5 s is too early; the further 0.6 s makes 2.1 s, past the
        // deadline.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertFalse(screen.isFinishing());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        idle();
        assertTrue(screen.isFinishing());
        // Exactly one answer: the timeout reports an error once and no success follows.
        assertEquals(1, got.size());
        assertTrue(got.get(0).startsWith("err:"));
    }

    /** Job 3: with a system scan service the request goes out as a broadcast and its answer comes back. */
    @Test
    public void systemScanServiceRequestAndAnswer() throws Exception {
        ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "true");
        scan.startScan(30, true, cb);
        assertEquals("android.intent.action.ZXING_SCAN", lastBroadcast().getAction());
        // With the service property set, no camera screen is started; the answer arrives only as a
        // broadcast.
        assertNull(shadowOf(app).getNextStartedActivity());
        send(RESULT, "result", "A1");
        assertEquals(Arrays.asList("ok:A1"), got);

        ShadowSystemProperties.override("ro.scan.ifusespecialscan", "true");
        scan.startScan(30, true, cb);
        Intent req = lastBroadcast();
        assertEquals("android.intent.action.SPECIAL_SCAN", req.getAction());
        // No type property is overridden in this test, and the type extra comes out as "1".
        assertEquals("1", req.getStringExtra("ro.scan.specialscantype"));
        assertTrue(req.getBooleanExtra("ifneedswitch", false));
        // The continue timeout set here travels in the next request as continueTimeout, alongside
        // target and ifContinue.
        scan.setContinueScanTimeout(7);
        scan.startTargetScanUninterrupt(2, 30, cb);
        req = lastBroadcast();
        assertEquals(2, req.getIntExtra("target", -1));
        assertTrue(req.getBooleanExtra("ifContinue", false));
        assertEquals(7, req.getIntExtra("continueTimeout", -1));
        // An "error" extra reaches onError with its text instead of onSuccess.
        send(RESULT, "error", "no code");
        assertEquals("err:no code", got.get(got.size() - 1));
    }

    /** Job 4: a continuous scan hears every result; a single scan only the first. */
    @Test
    public void continuousKeepsListeningSingleStops() throws Exception {
        ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "true");
        scan.startScanUninterrupt(30, cb);
        send(RESULT, "result", "A");
        send(RESULT, "result", "B");
        List<String> single = new ArrayList<>();
        scan.startScan(30, recorder(single));
        send(RESULT, "result", "C");
        send(RESULT, "error", "x");
        // The continuous callback keeps hearing answers even after the single scan starts,
        // including the error.
        assertEquals(Arrays.asList("ok:A", "ok:B", "ok:C", "err:x"), got);
        // The single callback hears only its first answer and is dropped before the error.
        assertEquals(Arrays.asList("ok:C"), single);
    }

    /** Job 5: zbar screen scans the same way; stopScan broadcasts STOP_SCAN; setScanBroadCast moves the action. */
    @Test
    public void zbarStopAndOwnAction() throws Exception {
        scan.startScanZbar(30, cb);
        ZbarScanActivity screen = startedScreen(ZbarScanActivity.class);
        frame(screen, "ZB-1");
        assertEquals(Arrays.asList("ok:ZB-1"), got);
        assertTrue(screen.isFinishing());

        // stopScan is checked only by the STOP_SCAN broadcast it sends.
        scan.stopScan();
        assertEquals("android.intent.action.STOP_SCAN", lastBroadcast().getAction());

        ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "true");
        scan.setScanBroadCast("com.example.SCAN_DONE");
        scan.startScan(30, cb);
        // After the action change, an answer on the old action reaches no callback.
        send(RESULT, "result", "old");
        send("com.example.SCAN_DONE", "result", "new");
        assertEquals(Arrays.asList("ok:ZB-1", "ok:new"), got);
    }

    /** With the ro.scan properties unset, the persist.sys ones ask for the special scan and its type. */
    @Test
    public void specialScanFallsBackToPersistProperty() throws Exception {
        ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "true");
        ShadowSystemProperties.override("persist.sys.usespecialscan", "true");
        ShadowSystemProperties.override("persist.sys.specialscantype", "2");
        scan.startScan(30, cb);
        assertEquals("android.intent.action.SPECIAL_SCAN", lastBroadcast().getAction());
        // The persist.sys type value is copied into the same extra key that the ro.scan path uses.
        assertEquals("2", lastBroadcast().getStringExtra("ro.scan.specialscantype"));
    }

    /** The local screen answers on the action given to setScanBroadCast. */
    @Test
    public void localScreenAnswersOnOwnAction() throws Exception {
        scan.setScanBroadCast("com.example.pos.SCAN_RESULT");
        scan.startScan(20, cb);
        // Unlike zbarStopAndOwnAction, this uses the camera path: the local screen must also
        // answer on the action set by setScanBroadCast.
        frame(startedScreen(MipcaActivityCapture.class), "C-7");
        assertEquals(Arrays.asList("ok:C-7"), got);
    }

    /** Job 6: a negative timeout or a null callback is refused before anything starts. */
    @Test
    public void refusesBadArguments() throws Exception {
        try {
            scan.startScan(-1, cb);
            fail();
        } catch (Exception e) {
            // The exception message must name the bad argument: timeout for a negative time,
            // barcodeCallBack for a null callback.
            assertTrue(e.getMessage(), e.getMessage().contains("timeout"));
        }
        try {
            scan.startScanUninterrupt(30, null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("barcodeCallBack"));
        }
        // Neither refused call may start a screen or register a listener, so a later answer
        // reaches nobody.
        assertNull(shadowOf(app).getNextStartedActivity());
        send(RESULT, "result", "X");
        assertTrue(got.isEmpty());
    }
}
