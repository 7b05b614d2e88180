/*
 * Drives KernelFun's answers to kernel callbacks through KernelDispatcher.CallbackProcessKernel
 * and checks the hex text returned. The hex text is passed in as its ASCII characters. A D4 report
 * is answered with null, and its outcome is posted to the main looper; the callback registered in
 * setUp stores it in results, and report idles the looper and reads that single result. The shared
 * KernelFun.mKernelCommand is replaced before each test, and the tests read its restart and
 * kernel-type flags after the calls that set them.
 */
package com.bw.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bw.jni.entity.KernelType;
import com.bw.jni.entity.StartKernel;
import com.pos.sdk.card.PosCardManager;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.utils.BCDHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KernelFunTest {
    private static final String PPSE = "00A404000E325041592E5359532E444446303100";
    private static final String PICC = tlv("57", "6222021234567890123D491220100000000F") + tlv("5F34", "01");

    private final List<Object[]> results = new ArrayList<>();
    private KernelDispatcher kernel;

    private static String tlv(String tag, String value) {
        // The length is the number of hex digits halved, written as two hex digits: tlv("5F34",
        // "01") gives 5F340101.
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    private String call(int type, String hex) {
        // The characters of the hex text are passed, not the bytes it spells, and the length is
        // the character count.
        byte[] b = hex.getBytes();
        return kernel.CallbackProcessKernel(type, b, b.length);
    }

    /** Sends a D4 report (outcome status, CVM signature, UI message, PICC data when given); the result code. */
    private int report(int message, int status, String picc) {
        results.clear();
        // status fills the first byte of the 9F72 value and message the first byte of 9F73; the
        // rest of both values is fixed.
        String hex = tlv("9F72", String.format("%02XF0F01000F0FF00", status))
                + tlv("9F73", String.format("%02X04", message) + "00".repeat(20)) + (picc == null ? "" : tlv("9F71", picc));
        assertNull(call(0xD4, hex));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // Each report must yield one result of type 8, and its result code is returned.
        assertEquals(8, results.get(0)[0]);
        return (Integer) results.get(0)[1];
    }

    @Before
    public void setUp() {
        PbocCallbackHandler.getInstence().initCallBack((type, result, data) -> results.add(new Object[]{type, result, data}));
        KernelFun.mKernelCommand = new KernelCommand();
        PosCardManager.getDefault().insertCard(null);
        BwKernel.reset();
        kernel = new KernelDispatcher(new KernelFun());
    }

    @Test
    public void reportSendsTheCardDataOrTheOutcome() {
        // The PAN is the digits before D in tag 57, the expiry is the four digits after D, the
        // track drops the trailing F, and the masked PAN keeps the first six and last four digits.
        assertEquals(64257, report(0x1B, 0x30, PICC));
        Intent data = (Intent) results.get(0)[2];
        assertEquals("6222021234567890123", data.getStringExtra("PAN"));
        assertEquals("622202*********0123", data.getStringExtra("maskedPAN"));
        assertEquals("6222021234567890123D491220100000000", data.getStringExtra("track"));
        assertEquals("4912", data.getStringExtra("expiredDate"));
        assertEquals("01", data.getStringExtra("cardSeqNum"));
        assertEquals(0x10, data.getIntExtra("cvmCode", -1));

        // Codes asserted below: 64257 for 0x04 with status 0x10; 513 for 0x1A with status 0x10 and
        // for 0x03 with status 0x30; 516 for 0x17, and for each message tried here without card
        // data.
        assertEquals(64257, report(0x04, 0x10, PICC));
        assertEquals(513, report(0x1A, 0x10, PICC));
        assertEquals(513, report(0x03, 0x30, PICC));
        assertEquals(516, report(0x17, 0x30, PICC));
        for (int message : new int[]{0x1A, 0x03, 0x04}) {
            assertEquals(516, report(message, 0x30, null));
        }
        assertEquals(516, report(0x1A, 0x10, null));

        // A report without the UI request data (9F73) fails the transaction.
        results.clear();
        assertNull(call(0xD4, tlv("9F72", "30F0F01000F0FF00") + tlv("9F71", PICC)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(516, results.get(0)[1]);
    }

    @Test
    public void cardDataStaysOutOfTheLog() {
        String pan = "6222021234567890123";
        report(0x1B, 0x30, PICC);
        // The same PAN then goes through D6 and D8; no log message may contain it or the text of
        // the 5F20 value.
        call(0xD6, tlv("57", pan + "D4912") + tlv("5F20", "4A4F484E20444F45"));
        call(0xD8, tlv("DF09", BCDHelper.bcdToString((pan + "F").getBytes(), 0, 20)));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(pan) || item.msg.contains("JOHN DOE"));
        }
    }

    @Test
    public void answersTheKernelsRequests() {
        // Only the form of the answer is checked: 16 upper-case hex digits, matching the 08 in the
        // request's DF03 value.
        assertTrue(call(0xD1, "DF030108").matches("[0-9A-F]{16}"));
        assertEquals("DF040182", call(0xD2, ""));
        assertEquals("DF0B023030", call(0xD6, "DF0B00"));
        assertEquals("DF0A080000000000000000", call(0xD8, tlv("DF09", BCDHelper.bcdToString("62220212F".getBytes(), 0, 9))));
        assertNull(call(0xD3, ""));

        PosCardManager.SimCard card = new PosCardManager.SimCard();
        card.type = 260;
        card.answers.put(PPSE, "6F038401009000");
        PosCardManager.getDefault().insertCard(card);
        // The card's answer is split: all but its last two bytes go under DF06 and those two under
        // DF07.
        assertEquals("DF06056F03840100DF07029000", call(0xE2, tlv("DF01", PPSE)));

        // DF0F value 03 selects MastrtKernel and 09 selects QuicsKernel in the shared
        // KernelCommand.
        assertNull(call(0xE3, "DF0F0103"));
        assertEquals(KernelType.MastrtKernel, KernelFun.mKernelCommand.getKernelType());
        call(0xE3, "DF0F0109");
        assertEquals(KernelType.QuicsKernel, KernelFun.mKernelCommand.getKernelType());
    }

    @Test
    public void silentCardOrKernel6cRestartsTheTransaction() {
        KernelCommand command = KernelFun.mKernelCommand;
        // With no card inserted, E2 answers DF050101 and marks the kernel for restart.
        assertEquals("DF050101", call(0xE2, tlv("DF01", PPSE)));
        assertTrue(command.isKernelRestart());
        // the report of a transaction that must restart is a failure
        assertEquals(516, report(0x1B, 0x30, PICC));

        KernelFun fun = new KernelFun();
        byte[] in = new StartKernel(100).build();
        command.setDetectRun(true);
        // A detectRun set before KernelStart becomes restartTransact, and both kernelRestart and
        // detectRun are cleared.
        fun.KernelStart(in, new byte[1024]);
        assertTrue(command.isRestartTransact());
        assertFalse(command.isKernelRestart() || command.isDetectRun());

        // With neither flag set and a normal kernel result, restartTransact returns to false.
        fun.KernelStart(in, new byte[1024]);
        assertFalse(command.isRestartTransact());

        // A 0x6c from the kernel sets restartTransact even without detectRun.
        BwKernel.startResult = 0x6c;
        fun.KernelStart(in, new byte[1024]);
        assertTrue(command.isRestartTransact());

        command.setDetectRun(true);
        // KernelClear resets both restartTransact and detectRun.
        fun.KernelClear();
        assertFalse(command.isRestartTransact() || command.isDetectRun());
    }
}
