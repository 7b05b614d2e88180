/*
 * Tests CardBinder and CardBinder2 against the simulated card reader and accessory manager.
 * Simulated cards answer fixed hex commands, the reader logs what was sent and which card types
 * were opened, and the accessory holds the RF registers. Each search, asynchronous or not, must
 * report the card or an error and then put both 0x27 registers back to the values the binder read
 * when it was built. Further tests cover APDU exchange, GET DATA parsing, M1 blocks, ISO 15693
 * pass-through, 4442 memory-card commands, card info and reader parameters.
 */
package com.tormerix.services;

import static org.junit.Assert.*;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.tormerix.define.ApduResult;
import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.interfaces.OnViccTransmitListener;
import com.tormerix.language.LanguageUtils;
import com.tormerix.utils.BCDHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CardBinderTest {
    private final PosCardManager reader = PosCardManager.getDefault();
    private final PosAccessoryManager acc = PosAccessoryManager.getDefault();
    /**
     * Taken from ServiceManager in setUp, so the tests share the service's binder; setUp removes
     * any card from it first.
     */
    private CardBinder card;

    /** Records one detection result. */
    static class Detect implements OnDetectListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String result;

        public void onSuccess(int cardType) {
            result = "ok " + cardType;
            done.countDown();
        }

        public void onError(int code, String msg) {
            result = code + " " + msg;
            done.countDown();
        }

        /**
         * Fails the test if neither callback arrives within three seconds.
         */
        String await() throws InterruptedException {
            assertTrue(done.await(3, TimeUnit.SECONDS));
            return result;
        }
    }

    /** A card of that type answering each hex command with the hex answer after it. */
    static PosCardManager.SimCard sim(int type, String... answers) {
        PosCardManager.SimCard c = new PosCardManager.SimCard();
        c.type = type;
        // The arguments come in command-and-answer pairs.
        for (int i = 0; i < answers.length; i += 2) {
            c.answers.put(answers[i], answers[i + 1]);
        }
        return c;
    }

    static byte[] b(String hex) {
        return BCDHelper.StrToBCD(hex);
    }

    static String hex(PosByteArray a) {
        return BCDHelper.bcdToString(a.buffer, 0, a.len);
    }

    private int reg(int group) {
        return acc.rfRegisters.get(group).get(0x27);
    }

    /** As a search leaves them: both registers changed. */
    private void disturbRegisters() {
        acc.setRFRegister(0x3D, 0x27, 0x11);
        acc.setRFRegister(0x3E, 0x27, 0x22);
    }

    private List<String> sent() {
        List<String> out = new ArrayList<>();
        for (byte[] cmd : reader.sentCommands) {
            out.add(BCDHelper.bcdToString(cmd, 0, cmd.length));
        }
        return out;
    }

    @Before
    public void setUp() throws Exception {
        acc.rfRegisterResult = 0;
        acc.rfRegisterAnswer = null;
        // 0xF8 is also the value a binder keeps when it cannot read the registers, as
        // constructorReadsRfRegistersOrKeepsDefaults shows.
        acc.setRFRegister(0x3D, 0x27, 0xF8);
        acc.setRFRegister(0x3E, 0x27, 0xF8);
        card = ServiceManager.getInstence().getCard();
        card.removeCard();
        reader.insertCard(null);
        reader.sentCommands.clear();
        reader.detectResult = 0;
    }

    @Test
    public void asyncDetectionReportsCardOrTimeoutAndRestoresRegisters() throws Exception {
        reader.insertCard(sim(260));
        disturbRegisters();
        Detect found = new Detect();
        card.openCPUAndDetect(2000, found);
        // The type 260 card is found within the 2000 ms limit and its type is reported unchanged.
        assertEquals("ok 260", found.await());
        assertEquals(0xF8, reg(0x3D));
        assertEquals(0xF8, reg(0x3E));

        reader.insertCard(null);
        disturbRegisters();
        Detect none = new Detect();
        // With no card, the 100 ms limit runs out and code 1 comes back with the timeout text in
        // the current language; the registers are restored on this path too.
        card.openM1AndDetect(100, none);
        assertEquals("1 " + LanguageUtils.getInstanse().getLanguageString("寻卡超时", "Find card timeout"),
                none.await());
        assertEquals(0xF8, reg(0x3D));
        assertEquals(0xF8, reg(0x3E));
    }

    @Test
    public void searchThatCannotStartOrReadCardIsAnError() throws Exception {
        // A negative result from starting the search goes to onError unchanged, together with the
        // find-card-error text.
        reader.detectResult = -2;
        Detect notStarted = new Detect();
        card.openCPUAndDetect(2000, notStarted);
        assertEquals("-2 " + LanguageUtils.getInstanse().getLanguageString("寻卡出错", "Find card error"),
                notStarted.await());

        PosCardManager.SimCard id = sim(260);
        // The ID-card search starts, but this one command fails, so the error is -1 with a message
        // that ends in that code.
        id.failingCommand = "64091D0000000000080108";
        reader.insertCard(id);
        Detect unread = new Detect();
        card.openIDCardAndDetect(1000, unread);
        assertEquals("-1 身份证寻卡失败！-1", unread.await());
    }

    @Test
    public void getDataReadsLongLengthsAndStatusOnlyReplies() {
        String value = "AB".repeat(129);
        // Worked length: after tag 9F4F, 81 81 is the long length form with one length byte, 0x81
        // = 129, which matches the 129 bytes compared. The 9F36 reply holds only the status word,
        // so EmvGetData returns null for it.
        reader.insertCard(sim(259, "80CA9F36", "9000", "80CA9F4F", "9F4F8181" + value + "9000"));
        CardBinder2 card2 = new CardBinder2(RuntimeEnvironment.getApplication());
        reader.getParameters().PiccCardSetDetectOptimization(true);
        assertNull(card2.EmvGetData(0x9F36));
        assertEquals(value, BCDHelper.bcdToString(card2.EmvGetData(0x9F4F), 0, 129));
    }

    @Test
    public void syncDetectionReturnsReaderCodeAndRestoresRegisters() {
        // With no card the call returns 0. With a card inserted it returns the card's type, 259,
        // and afterwards the reader's log of opened types holds only 3.
        assertEquals(0, card.openPsamAndDetect());
        reader.insertCard(sim(259));
        disturbRegisters();
        assertEquals(259, card.openPsam2AndDetect());
        assertEquals(Arrays.asList(3), reader.openedTypes);
        assertEquals(0xF8, reg(0x3D));
        assertEquals(0xF8, reg(0x3E));
    }

    @Test
    public void selectionIsTrueOnlyWhenTheReaderAccepts() {
        // Before any search the reader does not accept a selection; after openCPUAndDetect, every
        // select method returns true.
        assertFalse(card.selectPicc());
        card.openCPUAndDetect();
        assertTrue(card.selectMag() && card.selectPicc() && card.selectCpu() && card.selectPsam()
                && card.selectPsamBy38400() && card.selectPsam2() && card.selectPsam2By38400());
    }

    @Test
    public void apduExchangesOnEveryChannel() {
        final List<String> got = new ArrayList<>();
        OnApduCmdListener l = new OnApduCmdListener() {
            public void onSuccess(PosByteArray rsp, byte[] sw) {
                got.add(hex(rsp) + "/" + (sw == null ? "-" : BCDHelper.bcdToString(sw, 0, sw.length)));
            }

            public void onError() {
                got.add("error");
            }
        };
        // Before a card is inserted, the listener gets onError, the synchronous call returns null,
        // and GET DATA returns null.
        card.transmitApduToCard(b("0084000008"), l);
        assertNull(card.transmitApduToCard(b("0084000008")));
        assertNull(card.EmvGetData(0x9F36));

        reader.insertCard(sim(259, "0084000008", "11229000", "80CA9F36", "9F360200059000",
                "0036000000", "AA", "10010711010612", "03"));
        // The last two bytes of the answer are split off as the status word, so 11229000 gives
        // 1122 and 9000.
        ApduResult r = card.transmitApduToCard(b("0084000008"));
        assertEquals("1122", hex(r.getRep()));
        assertEquals("9000", hex(r.getSw()));
        card.transmitApduToCard(b("0084000008"), l);
        // The answer wraps 0005 after tag 9F36 and length 02, and only the value bytes come back.
        assertArrayEquals(new byte[]{0x00, 0x05}, card.EmvGetData(0x9F36));
        // ID-card and memory-card answers come back whole with no status word, which the listener
        // records as a dash.
        card.transmitApduToIdCard(b("0036000000"), l);
        assertEquals("AA", hex(card.transmitApduToIdCard(b("0036000000"))));
        card.transmitApduToMemoryCard(b("10010711010612"), l);
        assertEquals("03", hex(card.transmitApduToMemoryCard(b("10010711010612"))));
        assertEquals(Arrays.asList("error", "1122/9000", "AA/-", "03/-"), got);
        // GET DATA for tag 0x9F36 sends 80CA followed by the tag.
        assertEquals("80CA9F36", sent().get(2));
    }

    @Test
    public void m1BlocksAndIso15693PassThrough() {
        final List<String> got = new ArrayList<>();
        OnViccTransmitListener l = new OnViccTransmitListener() {
            public void onSuccess(PosByteArray rsp) {
                got.add(hex(rsp));
            }

            public void onError() {
                got.add("error");
            }
        };
        // Without a card, the ISO 15693 exchange reports onError and an M1 write returns -1.
        card.DetectISO15963CardAndTransmit(1, b("2601"), l);
        assertEquals(-1, card.M1CardWriteBlock(4, new byte[16]));

        reader.insertCard(sim(260, "2601", "00E0040102"));
        card.DetectISO15963CardAndTransmit(1, b("2601"), l);
        assertEquals(Arrays.asList("error", "00E0040102"), got);
        byte[] block = b("640000009BFFFFFF6400000004FB04FB");
        assertEquals(0, card.M1CardKeyAuth(0x60, 4, b("FFFFFFFFFFFF"), b("01020304")));
        assertEquals(0, card.M1CardWriteBlock(4, block));
        PosByteArray out = new PosByteArray();
        assertEquals(0, card.M1CardReadBlock(4, out));
        assertArrayEquals(block, out.buffer);
        // Worked value: the first byte of block 4 is 0x64 = 100; operation 0xC1 with 5 stores its
        // result in block 5, whose first byte then reads 105.
        assertEquals(0, card.M1CardOperateBlock(0xC1, 4, 5, 5));
        assertEquals(0, card.M1CardReadBlock(5, out));
        assertEquals(105, out.buffer[0]);
    }

    @Test
    public void memory4442CommandsAreTlvPacked() throws Exception {
        assertFalse(card.VerifyMemory4442(b("FFFFFF")));
        reader.insertCard(sim(259, "100107110102120100150120160104", "A2131091", "100107110106", "03"));
        assertTrue(card.VerifyMemory4442(b("FFFFFF")));
        assertTrue(card.updateMemory4442(b("123456")));
        assertEquals("A2131091", BCDHelper.bcdToString(card.readMemory4442(0x20, 4, 0), 0, 4));
        // A 256-byte read returns null without sending anything, because the log below has no
        // entry between the 4-byte read and the write.
        assertNull(card.readMemory4442(0, 256, 0));
        assertTrue(card.writeMemory4442(0x20, b("0102"), 0));
        assertEquals(3, card.pacMemory4442());
        // Each command carries its payload after 17 and a length byte that matches that payload:
        // 1703FFFFFF holds the three-byte key, and 17020102 holds two bytes of write data.
        assertEquals(Arrays.asList("100107110104" + "1703FFFFFF", "100107110105" + "1703123456",
                "100107110102120100150120160104", "100107110103120100150120" + "17020102", "100107110106"),
                sent());
    }

    @Test
    public void insertionRemovalParamsAndCardInfo() {
        assertFalse(card.isCardInster());
        PosCardManager.SimCard mag = sim(258);
        mag.track2 = "6222021234567890123=49121200000000000000";
        reader.insertCard(mag);
        assertTrue(card.isCardInster());
        // removeCard returns 0 and leaves no card type open in the reader.
        assertEquals(0, card.removeCard());
        assertTrue(reader.openedTypes.isEmpty());

        List<PosCardInfo> infos = new ArrayList<>();
        // Card info can still be read after removeCard: the list holds the magnetic card's track
        // 2, asking for type 259 fails with -1, and type 258 fills in the same track.
        assertEquals(0, card.getCardInfoList(infos));
        assertEquals(mag.track2, infos.get(0).track2);
        PosCardInfo info = new PosCardInfo();
        assertEquals(-1, card.getCardInfo(259, info));
        assertEquals(0, card.getCardInfo(258, info));
        assertEquals(mag.track2, info.track2);

        PosCardManager.Parameters p = card.getParams();
        assertTrue(p.piccDetectOptimization);
        PosCardManager.Parameters off = new PosCardManager.Parameters();
        // setParams keeps the very object it is given; the original is put back afterwards.
        card.setParams(off);
        assertSame(off, card.getParams());
        card.setParams(p);
    }

    @Test
    public void constructorReadsRfRegistersOrKeepsDefaults() {
        acc.setRFRegister(0x3D, 0x27, 0x5A);
        acc.setRFRegister(0x3E, 0x27, 0x33);
        // Each binder reads the registers when it is built and keeps what it read, so later
        // changes to the accessory do not change what that binder restores.
        CardBinder read = new CardBinder(RuntimeEnvironment.getApplication());
        // Odd-length type B payload: the type A value read before it is kept, B stays 0xF8.
        acc.rfRegisterAnswer = b("01093D02275A3E03268027");
        CardBinder odd = new CardBinder(RuntimeEnvironment.getApplication());
        acc.rfRegisterAnswer = null;
        acc.rfRegisterResult = -1;
        CardBinder failed = new CardBinder(RuntimeEnvironment.getApplication());
        // Detect optimization is switched on even after the failed register read.
        assertTrue(reader.getParameters().piccDetectOptimization);

        int[][] expected = {{0x5A, 0x33}, {0x5A, 0xF8}, {0xF8, 0xF8}};
        CardBinder[] binders = {read, odd, failed};
        for (int i = 0; i < binders.length; i++) {
            disturbRegisters();
            // Each search must restore the values that this binder read at construction, not the
            // registers' current values.
            binders[i].openCPUAndDetect();
            assertEquals("binder " + i, expected[i][0], reg(0x3D));
            assertEquals("binder " + i, expected[i][1], reg(0x3E));
        }
        acc.rfRegisterResult = 0;
    }
}
