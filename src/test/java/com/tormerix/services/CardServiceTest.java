/*
 * Drives CardService through one run against the shared PosCardManager: it opens reader slots,
 * selects, detects with no card and then with one, exchanges an APDU, and closes. The reader
 * singleton keeps the inserted card and a record of the slot types opened, so each step depends on
 * the ones before it.
 */
package com.tormerix.services;

import static org.junit.Assert.*;

import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.utils.BCDHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardServiceTest {
    private final PosCardManager reader = PosCardManager.getDefault();
    private final CardService cs = CardService.getInstance();

    @Before
    public void setUp() throws Exception {
        // Both the ServiceManager card binder and the reader are cleared, so each test starts with
        // no card and no slot left open by an earlier test.
        ServiceManager.getInstence().getCard().removeCard();
        reader.insertCard(null);
    }

    @Test
    public void opensSelectsDetectsAndExchanges() throws Exception {
        cs.openAll();
        cs.openPsam();
        cs.openCpu();
        cs.openM1();
        // Each open call adds its type to the reader's record in call order: openAll adds 7, and
        // openCpu and openM1 both add 2.
        assertEquals(Arrays.asList(7, 1, 2, 2), reader.openedTypes);
        assertTrue(cs.selectPicc() && cs.selectPsam());
        assertEquals(0, cs.detectCPU());
        assertFalse(cs.isCardInsert());
        CardBinderTest.Detect none = new CardBinderTest.Detect();
        // With no card inserted, the detection listener's text begins with "1 ", while the
        // successful case below gives "ok " followed by the card type.
        cs.detectM1(100, none);
        assertTrue(none.await().startsWith("1 "));

        reader.insertCard(CardBinderTest.sim(259, "0084000008", "11223344556677889000"));
        // Once a card is inserted, detectPsam and detectM1 return its type, 259, instead of 0.
        assertEquals(259, cs.detectPsam());
        assertEquals(259, cs.detectM1());
        assertTrue(cs.isCardInsert());
        CardBinderTest.Detect found = new CardBinderTest.Detect();
        cs.detectCPU(2000, found);
        assertEquals("ok 259", found.await());
        final String[] got = new String[1];
        // The listener runs before transmitApduToCard returns, because got[0] is read on the next
        // line. The 10-byte answer 11223344556677889000 is split into 8 data bytes and a 2-byte
        // status word, 9000.
        cs.transmitApduToCard(BCDHelper.StrToBCD("0084000008"), new OnApduCmdListener() {
            public void onSuccess(PosByteArray rsp, byte[] sw) {
                got[0] = CardBinderTest.hex(rsp) + "/" + BCDHelper.bcdToString(sw, 0, sw.length);
            }

            public void onError() {
                got[0] = "error";
            }
        });
        assertEquals("1122334455667788/9000", got[0]);
        assertEquals(0, cs.resetCard());
        assertEquals(0, cs.getCardInfo(259, new PosCardInfo()));

        cs.closeAll();
        // After closeAll, selecting fails. With the card also removed, the same APDU reaches
        // onError instead of onSuccess.
        assertFalse(cs.selectPsam());
        reader.insertCard(null);
        cs.transmitApduToCard(BCDHelper.StrToBCD("0084000008"), new OnApduCmdListener() {
            public void onSuccess(PosByteArray rsp, byte[] sw) {
                got[0] = "ok";
            }

            public void onError() {
                got[0] = "error";
            }
        });
        assertEquals("error", got[0]);
    }
}
