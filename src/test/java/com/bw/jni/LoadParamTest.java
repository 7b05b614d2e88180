/*
 * Round-trips every kind of EMV parameter through LoadParam in the test runner's Android
 * environment. Each single-block kind is parsed from one TLV string, saved and read back. Each
 * list kind is saved with two entries, read back and deleted. The generic helpers take the save,
 * get and delete calls as method references, so one sequence of assertions serves every kind.
 * setUp clears the stored parameters first, and both helpers depend on this because each begins by
 * asserting that nothing is stored yet.
 */
package com.bw.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.ExceptionFileListKernel;
import com.bw.jni.entity.IKernel;
import com.bw.jni.entity.KernelList;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.RevocationIPKListKernel;
import com.bw.jni.entity.RuPayParameter;
import com.bw.jni.entity.TerminalInfoKernel;
import com.tormerix.utils.BCDHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

@RunWith(RobolectricTestRunner.class)
public class LoadParamTest {
    private final LoadParam lp = new LoadParam();

    /**
     * Turns what a kernel builds into a hex string, so stored and expected TLV compare as text; a
     * kernel that builds nothing gives an empty string here.
     */
    private static String hex(IKernel k) {
        byte[] b = k.build();
        return BCDHelper.bcdToString(b, 0, b.length);
    }

    /**
     * Checks one single-block kind: with nothing stored, the getter yields a kernel that builds
     * nothing; save must return 0; and the kernel read back must rebuild exactly the TLV that was
     * parsed. Every call asserts an empty start, so running the calls one after another also shows
     * that saving one kind leaves the other kinds empty.
     */
    private static <T extends IKernel> void block(T block, ToIntFunction<T> save, Supplier<T> get) {
        String tlv = "9F3501229F1A020156DF810C0102";
        assertEquals("", hex(get.get()));
        block.parser(tlv);
        assertEquals(0, save.applyAsInt(block));
        assertEquals(tlv, hex(get.get()));
    }

    /**
     * Checks one list kind. The same element is added twice and both copies must come back, so
     * saving does not merge duplicates. The second entry must rebuild tlv exactly, and once delete
     * returns 0 the list read back must be empty again.
     */
    private static <T extends IKernel, L extends KernelList<T>> void list(L list, T element, String tlv,
            ToIntFunction<L> save, Supplier<L> get, IntSupplier delete) {
        assertTrue(get.get().all().isEmpty());
        list.add(element);
        list.add(element);
        assertEquals(0, save.applyAsInt(list));
        L read = get.get();
        assertEquals(2, read.all().size());
        assertEquals(tlv, hex(read.all().get(1)));
        assertEquals(0, delete.getAsInt());
        assertTrue(get.get().all().isEmpty());
    }

    @Before
    public void setUp() {
        KernelDispatcherTest.clearEmvParam();
    }

    @Test
    public void savesReadsAndDeletesEveryKind() {
        block(new TerminalInfoKernel(), lp::SaveTerminalInfo, lp::getTerminalInfo);
        block(new ConfigKernel(), lp::SaveConfigKernel, lp::getConfigKernel);
        block(new QuicsParameter(), lp::SaveQuicsParam, lp::getQuicsParameter);
        block(new QvsdcParameter(), lp::SaveQvsdcParam, lp::getQvsdcParameter);
        block(new AmexParameter(), lp::SaveAmexParam, lp::getAmexParameter);
        block(new MastrtParameter(), lp::SaveMastrtParam, lp::getMastrtParameter);
        block(new DiscoverParameter(), lp::SaveDiscoverParam, lp::getDiscoverParameter);
        block(new MirParameter(), lp::SaveMirParam, lp::getMirParameter);
        block(new RuPayParameter(), lp::SaveRuPayParam, lp::getRuPayParameter);

        // a CA key: its 176-byte modulus needs the two-byte length form
        StringBuilder capk = new StringBuilder("9F0605A0000003339F220101DF0281B0");
        // Appends the bytes 00 to AF in order, 176 in all, as the modulus value, so a truncated or
        // shifted read would change the rebuilt string.
        for (int i = 0; i < 176; i++) {
            capk.append(String.format("%02X", i));
        }
        capk.append("DF040103");
        list(new CapkListKernel(), KernelDispatcherTest.block(capk.toString()), capk.toString(),
                lp::SaveCapkLoadParam, lp::getCapkLoadParam, lp::DeleteCapkLoadParam);
        String pan = "5A0862220212345678905F340101";
        list(new ExceptionFileListKernel(), KernelDispatcherTest.block(pan), pan,
                lp::SaveExceptionFileLoadParam, lp::getExceptionFileLoadParam, lp::DeleteExceptionFileParam);
        String rki = "9F0605A0000003339F220101DF0303123456";
        list(new RevocationIPKListKernel(), KernelDispatcherTest.block(rki), rki,
                lp::SaveRevocationIPKLoadParam, lp::getRevocationIPKLoadParam, lp::DeleteRevocationIPKLoadParam);
    }

    @Test
    public void aidKeepsEveryField() {
        AidKernel aid = new AidKernel();
        aid.setM_pAID(BCDHelper.StrToBCD("A000000333010102"));
        aid.setM_pAppVer(BCDHelper.StrToBCD("0030"));
        aid.setM_PartMach(true);
        aid.setM_Default_DDOL(BCDHelper.StrToBCD("9F3704"));
        aid.setM_Default_TDOL(BCDHelper.StrToBCD("9F0206"));
        aid.setM_TAC_Denial(BCDHelper.StrToBCD("0000000000"));
        aid.setM_TAC_Online(BCDHelper.StrToBCD("FC60ACF800"));
        aid.setM_TAC_Default(BCDHelper.StrToBCD("FC6024A800"));
        // Amounts are set as plain ints and the other fields as byte arrays from hex; each one
        // must come back for the rebuilt TLV to match.
        aid.setM_TerminalFloorLimit(12345);
        aid.setM_TresholdValue(0);
        aid.setM_TargetPercentage(20);
        aid.setM_EC_Trans_Limit(100000);
        aid.setM_ContactlessMaxTransAmount(999999);
        aid.setM_ContactlessFloorLimit(50000);
        aid.setM_ContactlessCVMAmount(30000);
        aid.setM_useTC(true);
        aid.setM_TerminalCapabilities(BCDHelper.StrToBCD("E0E1C8"));
        // read back, the AID builds the same TLV, so every field survived
        list(new AidListKernel(), aid, hex(aid), lp::SaveAidLoadParam, lp::getAidLoadParam, lp::DeleteAidLoadParam);
    }
}
