/*
 * Checks KernelDispatcher against BwKernel's record of the calls it received (calls) and the data
 * each call got (got). The tests cover three cases: initParams hands the blocks saved through
 * LoadParam to the kernel in a fixed order; the dispatcher thread keeps taking queued transactions
 * after KernelStart throws; and quit ends the thread even while a kernel run waits. setUp deletes
 * the saved parameter files and resets BwKernel before each test, so no test sees another test's
 * lists or calls.
 */
package com.bw.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ExceptionFileListKernel;
import com.bw.jni.entity.StartKernel;
import com.bw.jni.entity.TerminalInfoKernel;
import com.bw.jni.entity.TlvBlock;
import com.tormerix.utils.BCDHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KernelDispatcherTest {

    static void clearEmvParam() {
        // Deletes every file in the AID file's directory, so lists saved by an earlier test are
        // not loaded again; a missing directory gives null and is skipped.
        File[] files = new File(ILoadParam.AID_FILE_PATH_NAME).getParentFile().listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
    }

    static String got(String call) {
        // Turns the bytes recorded for that call into hex text, so that assertions can compare
        // them with TLV strings.
        byte[] b = (byte[]) BwKernel.got.get(call);
        return BCDHelper.bcdToString(b, 0, b.length);
    }

    static TlvBlock block(String hex) {
        TlvBlock b = new TlvBlock();
        b.parser(hex);
        return b;
    }

    @Before
    public void setUp() {
        clearEmvParam();
        BwKernel.reset();
    }

    @Test
    public void initParamsHandsTheStoredBlocksToTheKernelInOrder() {
        LoadParam lp = new LoadParam();
        TerminalInfoKernel terminal = new TerminalInfoKernel();
        terminal.parser("9F3501229F1A020156");
        lp.SaveTerminalInfo(terminal);
        CapkListKernel capks = new CapkListKernel();
        capks.add(block("9F0605A0000003339F220101"));
        lp.SaveCapkLoadParam(capks);
        ExceptionFileListKernel exceptions = new ExceptionFileListKernel();
        exceptions.add(block("5A0862220212345678905F340101"));
        exceptions.add(block("5A0862220299999999995F340100"));
        lp.SaveExceptionFileLoadParam(exceptions);

        new KernelDispatcher(new KernelFun()).initParams(new StartKernel(1234));

        // the revocation list is empty, so it is not handed over
        assertEquals(Arrays.asList("InitialEntryPoint", "InitialTerminalInfo", "InitialKernelConfig",
                "InitialQpbocParameter", "InitialQvsdcParameter", "InitialAmexParameter", "InitialMastrtParameter",
                "InitialMirParameter", "InitialDiscoverParameter", "InitialRuPayParameter", "InitialAidList",
                "InitialCapkList", "InitialExceptionFiles"), BwKernel.calls);
        // The amount follows the 9F0206 tag and length as 12 digits: StartKernel(1234) gives
        // 000000001234.
        assertTrue(got("InitialEntryPoint").startsWith("9F0206000000001234"));
        assertEquals("9F3501229F1A020156", got("InitialTerminalInfo"));
        // No Mir parameters were saved, yet the call is still made, with an empty block.
        assertEquals("", got("InitialMirParameter"));
        assertEquals(1, ((java.util.List<?>) BwKernel.got.get("InitialCapkList")).size());
        // Both exception entries arrive joined, in the order they were added.
        assertEquals("5A0862220212345678905F3401015A0862220299999999995F340100", got("InitialExceptionFiles"));
    }

    @Test
    public void threadRunsQueuedTransactionsPastAFaultUntilQuit() throws Exception {
        // The first KernelStart throws before the real call, so only the second transaction is
        // recorded.
        KernelDispatcher dispatcher = new KernelDispatcher(new KernelFun() {
            private boolean failed;

            @Override
            public void KernelStart(byte[] inData, byte[] outData) {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("kernel fault");
                }
                super.KernelStart(inData, outData);
            }
        });
        dispatcher.start();
        dispatcher.mQueue.put(new StartKernel(1));
        dispatcher.mQueue.put(new StartKernel(250));
        // Polls for up to 250 × 20 ms (5 s) until the thread has run a StartKernel.
        for (int i = 0; i < 250 && !BwKernel.calls.contains("StartKernel"); i++) {
            Thread.sleep(20);
        }
        // Amount 250 shows that the recorded start is the second transaction, so the thread
        // outlived the first one's exception.
        assertTrue(got("StartKernel").startsWith("9F0206000000000250"));

        dispatcher.quit();
        // The join is bounded, so a thread that doesn't stop fails the assertion instead of
        // hanging the test.
        dispatcher.join(5000);
        assertFalse(dispatcher.isAlive());
    }

    /** A quit() while KernelStart waits after the kernel's 0x6c still ends the thread. */
    @Test
    public void quitDuringKernelRunEndsTheThread() throws Exception {
        // Every KernelStart in this test gets 0x6c back from the kernel.
        BwKernel.startResult = 0x6c;
        KernelDispatcher dispatcher = new KernelDispatcher(new KernelFun());
        dispatcher.start();
        dispatcher.mQueue.put(new StartKernel(1));
        for (int i = 0; i < 250 && !BwKernel.calls.contains("StartKernel"); i++) {
            Thread.sleep(20);
        }
        // Called only after StartKernel has been recorded, so quit arrives while that run is in
        // progress.
        dispatcher.quit();
        dispatcher.join(5000);
        assertFalse(dispatcher.isAlive());
    }
}
