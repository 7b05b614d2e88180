/*
 * Checks the services that the ServiceManager singleton hands out: beeper, device info and SP
 * clock sync, LEDs, GPS broadcasts, serial port, web view bridge, resource lookup, app tools,
 * stored settings, verification records and forced re-initialisation. Every test reads state
 * recorded by the shared PosAccessoryManager, TtyDevice and the Robolectric application, such as
 * broadcast intents and shared preferences. Tests that change singleton fields, such as spNum, the
 * verify flag or the library flag, restore them in finally blocks so that later tests see the
 * defaults.
 */
package com.tormerix.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.odm.tty.TtyDevice;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.tormerix.R;
import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.define.GpsSource;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Jobs 2-11: the services ServiceManager hands out once the app has started. */
@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceManager sm = ServiceManager.getInstence();
    private final PosAccessoryManager dev = PosAccessoryManager.getDefault();

    @Test
    public void beeperReachesDevice() throws Exception {
        // The beep arguments reach the device in this order: 150 as the beep time, 2700 as the
        // frequency.
        sm.getBeeper().beep(150, 2700, 1);
        assertTrue(dev.beepOn);
        assertEquals(2700, dev.beepFrequency);
        assertEquals(150, dev.beepTime);
    }

    @Test
    public void deviceInfoAndClockSync() throws Exception {
        DeviceInfoBinder info = sm.getDeviceinfo();
        assertEquals("00001504000000000001", info.getSN());
        assertEquals("FFFF9876543210E00001", info.getKSN());
        assertEquals(Build.MANUFACTURER, info.getVName());
        assertEquals(Build.MODEL, info.getDeviceType());
        assertEquals("2.0.19", info.getVersion());
        assertEquals("3.1.2", info.getSystemVersion());
        assertEquals("1.0.5", info.getSpVersion());
        assertTrue(info.isSupportIcCard() && info.isSupportRFCard() && info.isSupportPrint());
        // The counter is reset so that only the clock writes made by the two init calls below are
        // counted.
        dev.dateTimeSets = 0;
        dev.spNum = 2;
        try {
            sm.init(app); // SP clock already in step: left alone; spNum read through getSpNum
            assertEquals(0, dev.dateTimeSets);
            assertEquals(2, sm.spNum);
            // Writing an old SP time puts the clock out of step, so the second init is expected to
            // write the current time. With spNum at 2, the device records two date-time sets.
            info.setSpTime(new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06});
            assertEquals("0102030405", BCDHelper.bcdToString(info.getSpTime(), 0, 5));
            sm.init(app);
            assertEquals(2, dev.dateTimeSets);
            String now = new SimpleDateFormat("yyMMddHHmm").format(new Date());
            // Only the first five BCD bytes are compared, in yyMMddHHmm form, so a change of
            // second between init and this check does not matter. A change of minute would still
            // break it.
            assertEquals(now, BCDHelper.bcdToString(info.getSpTime(), 0, 5));
        } finally {
            // spNum is held by both the device and the ServiceManager singleton, so both are
            // restored for the tests that follow.
            dev.spNum = 1;
            sm.spNum = 1;
        }
    }

    @Test
    public void ledOnFlashAndBadIndex() throws Exception {
        LEDBinder led = sm.getLed();
        // Indices 32 and 128 are accepted. Indices 8 and 1 throw and never reach the device's LED
        // maps, as the last assertion checks.
        assertTrue(led.enableLedIndex(32, true));
        assertEquals(Boolean.TRUE, dev.leds.get(32));
        assertTrue(led.enableLedIndex(128, 100, 300));
        assertArrayEquals(new int[]{100, 300}, dev.ledFlash.get(128));
        assertThrows(Exception.class, () -> led.enableLedIndex(8, true));
        assertThrows(Exception.class, () -> led.enableLedIndex(1, 100, 300));
        assertFalse(dev.leds.containsKey(8) || dev.leds.containsKey(1));
    }

    @Test
    public void gpsStartFixAndClose() throws Exception {
        GPSBinder gps = sm.getGPS();
        List<GpsSource> fixes = new ArrayList<>();
        gps.startGPS(new OnGpsCallBack() {
            public void onGetGps(GpsSource g) {
                fixes.add(g);
            }

            public void onError(String msg) {
                fail(msg);
            }
        });
        // Starting GPS sends a bd.start.location broadcast. Fixes arrive back as
        // bd.request.location broadcasts, read with the extra keys exactly as spelled here.
        assertEquals("bd.start.location", lastBroadcast());
        Intent fix = new Intent("bd.request.location").putExtra("latitude", "22.54")
                .putExtra("lontitude", "113.95").putExtra("time", "20240101120000")
                .putExtra("radius", "15").putExtra("msg", "ok");
        app.sendBroadcast(fix);
        // Broadcast receivers run on the main looper, so it has to be idled before the fix reaches
        // the callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
        GpsSource g = fixes.get(0);
        assertEquals("22.54 113.95 20240101120000 15 ok", g.getLatitude() + " " + g.getLontitude()
                + " " + g.getTime() + " " + g.getRadius() + " " + g.getMsg());
        gps.closeGPS();
        assertEquals("bd.stop.location", lastBroadcast());
        // After closeGPS the same fix no longer reaches the callback, so the count stays at 1.
        app.sendBroadcast(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
    }

    /**
     * Gives the action of the most recent broadcast the application sent. This throws if nothing
     * has been sent.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void serialPort() throws Exception {
        SerialPortBinder port = sm.getSerialPort();
        assertTrue(port.open());
        TtyDevice tty = TtyDevice.last;
        // open uses /dev/ttyGS0 with the flags value 17410. The TtyDevice it created is taken from
        // TtyDevice.last.
        assertEquals("/dev/ttyGS0 17410", tty.path + " " + tty.openFlags);
        assertTrue(port.init(115200, (byte) 8, (byte) 2, (byte) 1, false));
        assertEquals("115200 8 stop 1 parity 2 usb false", tty.baud + " " + tty.dataBits + " stop "
                + tty.stopBits + " parity " + tty.parity + " usb " + tty.usbInit);
        // A second init with zero line settings and the usb flag set turns on USB init and keeps
        // the earlier baud rate of 115200.
        assertTrue(port.init(0, (byte) 0, (byte) 0, (byte) 0, true));
        assertTrue(tty.usbInit);
        assertEquals(115200, tty.baud);
        assertTrue(port.sendData(new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, tty.written.toByteArray());
        tty.incoming.add(new byte[]{9, 8});
        assertArrayEquals(new byte[]{9, 8}, port.readData(1000));
        long start = System.currentTimeMillis();
        // With nothing queued, readData waits at least its timeout of 50 ms and then throws. A
        // negative timeout and null send data throw as well.
        assertThrows(Exception.class, () -> port.readData(50));
        assertTrue(System.currentTimeMillis() - start >= 50);
        assertThrows(Exception.class, () -> port.readData(-1));
        assertThrows(Exception.class, () -> port.sendData(null));
        assertTrue(port.close());
        assertFalse(tty.isOpened());
        // Once closed, every call throws, including a second close. The written buffer still holds
        // only the 3 bytes sent while the port was open.
        assertThrows(Exception.class, () -> port.sendData(new byte[]{4}));
        assertThrows(Exception.class, () -> port.readData(10));
        assertThrows(Exception.class, () -> port.init(9600, (byte) 8, (byte) 0, (byte) 1, false));
        assertThrows(Exception.class, port::close);
        assertEquals(3, tty.written.size());
    }

    @Test
    public void webViewExposesServiceManager() {
        PosWebView web = new PosWebView(app, null);
        web.onResume();
        // The JavaScript interface named ServiceManager is the same singleton the tests use.
        assertSame(sm, shadowOf(web).getJavascriptInterface("ServiceManager"));
        web.loadUrl("https://pos.example/pay.html");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link on the host of the loaded page stays in the web view (false). A link to another
        // host is taken over (true).
        assertFalse(client.shouldOverrideUrlLoading(web, "https://pos.example/done.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
    }

    @Test
    public void resourceIdByName() {
        assertEquals(R.string.app_name, MResource.getIdByName(app, "string", "app_name"));
        // An unknown name or an unknown resource class gives 0 instead of throwing.
        assertEquals(0, MResource.getIdByName(app, "string", "no_such_name"));
        assertEquals(0, MResource.getIdByName(app, "no_such_class", "app_name"));
    }

    @Test
    public void appToolsAndStoredSettings() throws Exception {
        Bitmap bm = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        // Converting a 5x3 bitmap to bytes and back keeps its size. getBytes recycles the bitmap
        // it was given.
        Bitmap back = AppTools.getBitmap(AppTools.getBytes(bm));
        assertEquals("5x3", back.getWidth() + "x" + back.getHeight());
        assertTrue(bm.isRecycled());
        assertNull(AppTools.getBitmap(null));
        // isTimeout is true once more time than the limit has passed since the start time: 500 ms
        // elapsed against a 100 ms limit. A negative limit never times out, even from a start time
        // of 0.
        assertTrue(AppTools.isTimeout(System.currentTimeMillis() - 500, 100));
        assertFalse(AppTools.isTimeout(System.currentTimeMillis(), 60000));
        assertFalse(AppTools.isTimeout(0, -1));
        // The given version must be older than the device's 2.0.21_20181205. Versions are compared
        // by their dotted numbers, so 2.0.9 is older than 2.0.21 despite its later date, and an
        // equal or higher version throws.
        AppTools.validateSdkVersion("2.0.17_20161222"); // the device's 2.0.21_20181205 is newer
        AppTools.validateSdkVersion("2.0.9_20190101"); // newer by its dotted part
        assertThrows(Exception.class, () -> AppTools.validateSdkVersion("2.0.21_20181205"));
        assertThrows(Exception.class, () -> AppTools.validateSdkVersion("2.1.0_20100101"));
        AppTools.validateApiIsExist(sm.isGetSpNumApiExist());
        AppTools.validateApiIsExist(sm.isPersistApiExist());
        assertThrows(Exception.class, () -> AppTools.validateApiIsExist(false));
        // With the input shown, 0000150400001504AB becomes 00001504AB, while the device SN comes
        // back unchanged.
        assertEquals("00001504AB", AppTools.getFixedDeviceSn("0000150400001504AB"));
        assertEquals("00001504000000000001", AppTools.getFixedDeviceSn(sm.getDeviceinfo().getSN()));

        GlobalTransData g = GlobalTransData.getInstance();
        // The default KSN is 32 ones until setKsn stores a value under ksn_param in the
        // global_data preferences.
        assertEquals("11111111111111111111111111111111", g.getKsn());
        g.setKsn("FFFF9876543210E00002");
        assertEquals("FFFF9876543210E00002",
                app.getSharedPreferences("global_data", 0).getString("ksn_param", null));
        assertFalse(g.getAidInit() || g.getCapkInit());
        g.setAidInit(true);
        g.setCapkInit(true);
        assertTrue(g.getAidInit() && g.getCapkInit());
        assertEquals(1, g.getPinpadMode());
        g.setPinpadMode(0);
        assertEquals(0, g.getPinpadMode());
        g.setSpecialFont(false);
        assertTrue(g.getSpecialFont()); // without the print library: always true
        // The library flag is shared by every later test, so it is set back to false in finally.
        sm.setIsLibExist(true);
        try {
            assertFalse(g.getSpecialFont());
        } finally {
            sm.setIsLibExist(false);
        }
    }

    @Test
    public void verifyRecordsAndForceInit() throws Exception {
        // With the verify flag at 0, each record is broadcast as its kind number, "##" and the
        // text: 0 for data and 1 for print.
        sm.verifyData("d");
        assertEquals("0##d", verifyProp());
        sm.verifyPrint("p");
        assertEquals("1##p", verifyProp());
        // With the flag at 1, verifyData and verifyPrint send nothing new, so the last record
        // stays 1##p. verifySelf still records under kind 2, with a 120-character text kept whole.
        sm.setVerifyFlag(1);
        try {
            sm.verifyData("x");
            sm.verifyPrint("y");
            assertEquals("1##p", verifyProp());
            sm.verifySelf("s");
            assertEquals("2##s", verifyProp());
            String longRecord = "s".repeat(120);
            sm.verifySelf(longRecord);
            assertEquals("2##" + longRecord, verifyProp());
            // Setting the flag to 7 leaves it at 1, so out-of-range values are not stored.
            sm.setVerifyFlag(7);
            assertEquals(1, sm.getVerifyFlag());
        } finally {
            sm.setVerifyFlag(0);
        }
        BeeperBinder before = sm.getBeeper();
        boolean[] succ = {false};
        Field context = ServiceManager.class.getDeclaredField("context");
        context.setAccessible(true);
        // Clearing the private context field makes forceinit treat the manager as not yet
        // initialised. It then rebuilds the binders from the given application and calls the
        // callback before returning.
        context.set(sm, null); // as before init: the binders get the context forceinit is given
        sm.forceinit(app, () -> succ[0] = true);
        assertTrue(succ[0]);
        // The new beeper instance shows the binders were rebuilt, and device info still reads the
        // same version afterwards.
        assertNotSame(before, sm.getBeeper());
        assertEquals("2.0.19", sm.getDeviceinfo().getVersion());
    }

    /** The last verification record broadcast to the system. */
    private String verifyProp() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.tormerix.VERIFY_DATA", last.getAction());
        return last.getStringExtra("data");
    }

    @Test
    public void pinpadAndPrinter() throws Exception {
        PinpadBinder pinpad = sm.getPinpad();
        PrinterBinder printer = sm.getPrinter();
        assertNotNull(pinpad);
        assertNotNull(printer);
        // Repeated getters return the same pinpad and printer instances, not new ones.
        assertSame(pinpad, sm.getPinpad());
        assertSame(printer, sm.getPrinter());
    }
}
