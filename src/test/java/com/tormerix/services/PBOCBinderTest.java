/*
 * Runs PBOCBinder transactions end to end for magnetic, contact chip and contactless cards on the
 * shared PosCardManager, PosEmvCoreManager and BwKernel. Each test inserts a card and starts a
 * transfer with an intent of options. It then drives the main looper until the listener reports a
 * callback type with a result code, answering with calls such as selectApplication,
 * confirmCardInfo, comfirmPinpad and inputOnlineProcessResult. The EMV core's stored TLVs,
 * application list, AIDs and CAPKs and the kernel's call log are shared singletons, so they are
 * cleared before each test, and the transfer is stopped after it.
 */
package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bw.jni.BwKernel;
import com.bw.jni.KernelDispatcher;
import com.bw.jni.KernelFun;
import com.bw.jni.LoadParam;
import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.TlvBlock;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PBOCBinderTest {
    private static final String TRACK2 = "6222021234567890123=49121200000000000000";
    // D4 report: online request with online PIN (9F72), "authorising" (9F73), track 2 and PSN (9F71)
    private static final String D4_REPORT = "9F720830F0F020F0F0FF00" + "9F73161B" + "00".repeat(21)
            + "9F7116" + "57106222021234567890D49122010000000F" + "5F340101";
    /**
     * The listener may be called on another thread while await iterates and removes entries, hence
     * a copy-on-write list.
     */
    private final List<Object[]> got = new CopyOnWriteArrayList<>();
    private final OnPBOCListener listener = (type, result, data) -> got.add(new Object[]{type, result, data});
    private final PosCardManager reader = PosCardManager.getDefault();
    private final PosEmvCoreManager core = PosEmvCoreManager.getDefault();
    private PBOCBinder pboc;

    @Before
    public void setUp() throws Exception {
        pboc = ServiceManager.getInstence().getPboc();
        // The EMV core and kernel keep state between tests, so their tags, lists and recorded
        // calls are emptied first.
        core.tlvs.clear();
        core.appList.clear();
        core.aids.clear();
        core.capks.clear();
        BwKernel.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the transfer here makes sure no transaction or open reader slot carries over
        // into the next test.
        pboc.stopTransfer();
    }

    private static byte[] hex(String s) {
        return BCDHelper.StrToBCD(s);
    }

    private static String hexOf(byte[] b) {
        return BCDHelper.bcdToString(b, 0, b.length);
    }

    /** Starts with a card of type cardType in (none when 0), amount 0 meaning none, timeout 1 s. */
    private void start(int cardType, long amount) throws Exception {
        start(cardType, amount, true);
    }

    /**
     * When qpboc is false, the transfer is started with isQPBOCSupport off. The amount extra is
     * left out when amount is 0, so the binder has to ask for it.
     */
    private void start(int cardType, long amount, boolean qpboc) throws Exception {
        PosCardManager.SimCard card = null;
        if (cardType != 0) {
            card = new PosCardManager.SimCard();
            card.type = cardType;
            card.track2 = TRACK2;
        }
        reader.insertCard(card);
        Intent in = new Intent().putExtra("timeout", 1).putExtra("isQPBOCSupport", qpboc);
        if (amount > 0) {
            in.putExtra("amount", amount);
        }
        pboc.startTransfer(1, in, listener);
    }

    /** Runs the main looper until the listener gets type; checks its result and gives its data. */
    private Intent await(int type, int result) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Object[] g : got) {
                if ((int) g[0] == type) {
                    // The matched entry is removed, so a later await for the same type waits for a
                    // new callback instead of returning this one.
                    got.remove(g);
                    assertEquals("result of type " + type, result, (int) g[1]);
                    return (Intent) g[2];
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the null return is never reached.
        fail("no type " + type + ", got " + got.size());
        return null;
    }

    @Test
    public void magneticCardGivesTrack2Data() throws Exception {
        // Card type 258 with amount 100 ends straight away with type 8 and result 64257.
        start(258, 100);
        Intent data = await(8, 64257);
        assertEquals("6222021234567890123", data.getStringExtra("PAN"));
        // The 19-digit PAN keeps its first 6 and last 4 digits, and the 9 digits between become
        // stars. The expiry date 4912 is the first four digits after "=" in the track.
        assertEquals("622202*********0123", data.getStringExtra("maskedPAN"));
        assertEquals(TRACK2, data.getStringExtra("track"));
        assertEquals("4912", data.getStringExtra("expiredDate"));
    }

    @Test
    public void contactChipSelectsConfirmsVerifiesAndTakesOnlineAnswer() throws Exception {
        core.appList.addAll(Arrays.asList("DEBIT", "CREDIT"));
        core.EmvSetTlvData(0x5A, hex("6222021234567890"));
        core.EmvSetTlvData(0x57, hex("6222021234567890D491220100000000"));
        core.EmvSetTlvData(0x5F24, hex("491231"));
        core.EmvSetTlvData(0x5F34, hex("01"));
        core.EmvSetTlvData(0x9F26, hex("1122334455667788"));
        start(259, 100);
        // Type 2 carries the application list. selectApplication(2) picks the second entry, which
        // the core records as index 1.
        assertEquals(core.appList, await(2, 0).getStringArrayListExtra("appList"));
        pboc.selectApplication(2);
        Intent card = await(5, 0);
        assertEquals(1, core.selectedApp);
        assertEquals("6222021234567890", card.getStringExtra("PAN"));
        assertEquals("4912", card.getStringExtra("expiredDate"));
        assertEquals("01", card.getStringExtra("cardSeqNum"));
        pboc.confirmCardInfo();
        // Type 11 follows confirmCardInfo, and comfirmPinpad with an 8-byte PIN block then leads
        // to the type 8 online request.
        await(11, 0);
        pboc.comfirmPinpad(new byte[8]);
        byte[] icc = await(8, 64257).getByteArrayExtra("kernelData");
        // kernelData joins tag 9F26 as stored with tag 9F02 built from the amount. For example,
        // 100 becomes the 6-byte BCD value 000000000100.
        assertEquals("9F26081122334455667788" + "9F0206000000000100", hexOf(icc));
        // Response code 00 gives result 513 and 51 gives 516. Each online answer produces another
        // type 8 callback.
        pboc.inputOnlineProcessResult(new Intent().putExtra("respCode", "00"));
        await(8, 513);
        pboc.inputOnlineProcessResult(new Intent().putExtra("respCode", "51"));
        await(8, 516);
        Intent result = new Intent();
        // The synchronous form returns 0, fills the given intent with the PAN and the same
        // kernelData, and stores the response code in tag 8A as its ASCII bytes.
        assertEquals(0, pboc.inputOnlineProcessResultSyn(new Intent().putExtra("respCode", "00"), result));
        assertEquals("6222021234567890", result.getStringExtra("PAN"));
        assertArrayEquals(icc, result.getByteArrayExtra("kernelData"));
        assertArrayEquals("00".getBytes(), core.EmvGetTlvData(0x8A));
        await(8, 513);
    }

    /** Runs the main looper until the kernel has been started n times; gives the last StartKernel data. */
    private String awaitKernelStart(int n) throws Exception {
        // Waits up to 5 s, idling the main looper, until StartKernel appears n times in the
        // kernel's call log. It returns the data passed on the most recent start.
        long end = System.currentTimeMillis() + 5000;
        while (Collections.frequency(BwKernel.calls, "StartKernel") < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertEquals(n, Collections.frequency(BwKernel.calls, "StartKernel"));
        return hexOf((byte[]) BwKernel.got.get("StartKernel"));
    }

    private static void reportD4() {
        // The report is passed as the bytes of its hex text, with the text's character count as
        // the length.
        new KernelDispatcher(new KernelFun()).CallbackProcessKernel(0xD4, D4_REPORT.getBytes(), D4_REPORT.length());
    }

    @Test
    public void contactlessRunsKernelWithAmountAndReportReachesListener() throws Exception {
        start(260, 1234);
        // The start data begins with tag 9F02 for the amount: 1234 becomes 9F0206000000001234.
        assertTrue(awaitKernelStart(1).startsWith("9F0206000000001234"));
        assertTrue(BwKernel.calls.containsAll(Arrays.asList("InitialEntryPoint", "InitialTerminalInfo",
                "InitialAidList", "StartKernel")));
        reportD4();
        Intent data = await(8, 64257);
        assertEquals("6222021234567890", data.getStringExtra("PAN"));
        assertEquals("4912", data.getStringExtra("expiredDate"));
        // The PAN and expiry come from the reported track 2. The listener receives a cvmCode of
        // 0x20.
        assertEquals(0x20, data.getIntExtra("cvmCode", -1));
    }

    /** The kernel's restart request (0x6c) starts it again for the same amount. */
    @Test
    public void kernelRestartRequestStartsAgainForSameAmount() throws Exception {
        // A StartKernel result of 0x6c makes the binder start the kernel a second time. The result
        // is reset to 0 so that the second start runs normally.
        BwKernel.startResult = 0x6c;
        start(260, 1250);
        String first = awaitKernelStart(1);
        Thread.sleep(200); // the first StartKernel has returned; KernelStart waits a second
        BwKernel.startResult = 0;
        assertTrue(first.startsWith("9F0206000000001250"));
        // The first 18 hex characters hold tag 9F02 with the amount, so equal prefixes show that
        // the restart used the same 1250.
        assertEquals(first.substring(0, 18), awaitKernelStart(2).substring(0, 18));
        reportD4();
        assertEquals("6222021234567890", await(8, 64257).getStringExtra("PAN"));
    }

    /** With isQPBOCSupport false a contactless card takes the contact chip flow. */
    @Test
    public void contactlessWithoutQpbocTakesChipFlow() throws Exception {
        core.appList.add("CREDIT");
        core.EmvSetTlvData(0x5A, hex("6222021234567890"));
        start(260, 100, false);
        assertEquals("6222021234567890", await(5, 0).getStringExtra("PAN"));
        // The contact chip flow stores the amount in the EMV core's tag 9F02 as 000000000100. The
        // kernel's call log stays empty for the whole run.
        assertEquals("000000000100", hexOf(core.EmvGetTlvData(0x9F02)));
        pboc.confirmCardInfo();
        await(11, 0);
        pboc.comfirmPinpad(new byte[8]);
        await(8, 64257);
        pboc.inputOnlineProcessResult(new Intent().putExtra("respCode", "00"));
        await(8, 513);
        assertTrue(BwKernel.calls.isEmpty());
    }

    @Test
    public void amountGivenAfterCardFound() throws Exception {
        start(258, 0);
        // With no amount given, the binder reports type 3 and waits. setAmount then completes the
        // magnetic read.
        await(3, 0);
        pboc.setAmount(100);
        assertEquals("6222021234567890123", await(8, 64257).getStringExtra("PAN"));
    }

    @Test
    public void noCardTimesOutAndStopClosesReader() throws Exception {
        start(0, 100);
        // While a transfer runs, the system property sys.pos.transaction is 1. stopTransfer sets
        // it back to 0 and closes the reader slots it opened, 6 and 3.
        assertEquals("1", AppUtil.getProp("sys.pos.transaction", null));
        await(8, 516);
        assertEquals(Arrays.asList(6, 3), reader.openedTypes);
        pboc.stopTransfer();
        assertTrue(reader.openedTypes.isEmpty());
        assertEquals("0", AppUtil.getProp("sys.pos.transaction", null));
    }

    @Test
    public void chipOnlyCallsRefusedForMagneticCard() throws Exception {
        start(258, 100);
        await(8, 64257);
        for (ThrowingRunnable call : Arrays.<ThrowingRunnable>asList(() -> pboc.selectApplication(1),
                () -> pboc.confirmCardInfo(), () -> pboc.comfirmPinpad(new byte[8]), () -> pboc.confirmCerInfo(),
                () -> pboc.inputOnlineProcessResult(new Intent()),
                () -> pboc.inputOnlineProcessResultSyn(new Intent(), new Intent()))) {
            // After a magnetic card result, every chip-only step throws instead of acting.
            assertThrows(Exception.class, call);
        }
    }

    @Test
    public void parametersReachEmvCoreAndTerminal() throws Exception {
        LoadParam saved = new LoadParam();
        AidKernel aid = new AidKernel();
        aid.setM_pAID(hex("A000000333010101"));
        AidListKernel aids = new AidListKernel();
        aids.add(aid);
        // The AID and CAPK are saved as load parameters, then removed in finally so other tests do
        // not load them.
        assertEquals(0, saved.SaveAidLoadParam(aids));
        TlvBlock capk = new TlvBlock();
        capk.parser("9F0605A0000003339F220101");
        CapkListKernel capks = new CapkListKernel();
        capks.add(capk);
        assertEquals(0, saved.SaveCapkLoadParam(capks));
        try {
            start(0, 100);
            // The saved parameters reach the EMV core on the first start and set the AID and CAPK
            // init flags, so the second start adds nothing and one AID remains.
            start(0, 100); // loaded on the first start only
        } finally {
            saved.DeleteAidLoadParam();
            saved.DeleteCapkLoadParam();
        }
        assertTrue(GlobalTransData.getInstance().getAidInit() && GlobalTransData.getInstance().getCapkInit());
        assertEquals(1, core.aids.size());
        assertArrayEquals(aid.build(), core.aids.get(0));
        assertArrayEquals(capk.build(), core.capks.get(0));
        assertTrue(pboc.updateAID(0, "9F0108A000000333010102"));
        assertTrue(pboc.updateRID(0, "9F0605A000000004"));
        // updateAID and updateRID append the given TLV as the next entry, index 1 after the one
        // loaded. DelAid and DelCapk empty both lists.
        assertArrayEquals(hex("9F0108A000000333010102"), core.aids.get(1));
        assertArrayEquals(hex("9F0605A000000004"), core.capks.get(1));
        pboc.DelAid();
        pboc.DelCapk();
        assertTrue(core.aids.isEmpty() && core.capks.isEmpty());

        PosTermInfo info = new PosTermInfo();
        pboc.setPosTermInfo(info);
        // The term info and EMV param getters return the same objects that were set.
        assertSame(info, pboc.getPosTermInfo());
        PosEmvParam para = new PosEmvParam();
        pboc.setPosTermPara(para);
        assertSame(para, pboc.getPosTermPara());
        core.EmvSetTlvData(0x9F26, hex("1122"));
        assertArrayEquals(hex("1122"), pboc.getEmvTlvData(0x9F26));
        core.ecBalance = 5000;
        assertEquals(5000, pboc.readEcBalance());
        core.scriptResult = hex("2000");
        assertArrayEquals(hex("2000"), pboc.getScriptResult());

        pboc.setMerchantName("Shop");
        pboc.setMerchantId("123456789012345");
        pboc.setTerminalId("12345678");
        // Merchant name, merchant ID and terminal ID are stored in the term_param shared
        // preferences.
        SharedPreferences term = RuntimeEnvironment.getApplication().getSharedPreferences("term_param", 0);
        assertEquals("Shop", term.getString("merchant_name", null));
        assertEquals("123456789012345", term.getString("merchant_id", null));
        assertEquals("12345678", term.getString("terminal_id", null));
    }
}
