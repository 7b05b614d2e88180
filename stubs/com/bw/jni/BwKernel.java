/*
 * Stand-in for the native contactless kernel (not the real kernel): plain static methods that keep
 * what each call got, in order, so that a run can check it. The real kernel calls back
 * KernelDispatcher.CallbackProcessKernel while StartKernel runs; a run does that itself.
 */
package com.bw.jni;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BwKernel {
    /** The names of the calls, in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /** The last argument of each call by name: the len bytes it got, or the list for InitialAidList/InitialCapkList. */
    public static final Map<String, Object> got = new ConcurrentHashMap<>();
    /** What StartKernel returns (0 done; 0x6c asks for a restart). */
    public static volatile int startResult = 0;

    public static void reset() {
        calls.clear();
        got.clear();
        startResult = 0;
    }

    private static void keep(String name, Object arg) {
        got.put(name, arg);
        calls.add(name);
    }

    private static void keep(String name, int len, byte[] data) {
        keep(name, Arrays.copyOf(data, len));
    }

    public static void InitialEntryPoint(int len, byte[] data) {
        keep("InitialEntryPoint", len, data);
    }

    public static void InitialTerminalInfo(int len, byte[] data) {
        keep("InitialTerminalInfo", len, data);
    }

    public static void InitialKernelConfig(int len, byte[] data) {
        keep("InitialKernelConfig", len, data);
    }

    public static void InitialQpbocParameter(int len, byte[] data) {
        keep("InitialQpbocParameter", len, data);
    }

    public static void InitialQvsdcParameter(int len, byte[] data) {
        keep("InitialQvsdcParameter", len, data);
    }

    public static void InitialAmexParameter(int len, byte[] data) {
        keep("InitialAmexParameter", len, data);
    }

    public static void InitialMastrtParameter(int len, byte[] data) {
        keep("InitialMastrtParameter", len, data);
    }

    public static void InitialMirParameter(int len, byte[] data) {
        keep("InitialMirParameter", len, data);
    }

    public static void InitialDiscoverParameter(int len, byte[] data) {
        keep("InitialDiscoverParameter", len, data);
    }

    public static void InitialRuPayParameter(int len, byte[] data) {
        keep("InitialRuPayParameter", len, data);
    }

    public static void InitialAidList(List<?> aids) {
        keep("InitialAidList", aids);
    }

    public static void InitialCapkList(List<?> capks) {
        keep("InitialCapkList", capks);
    }

    public static void InitialExceptionFiles(int len, byte[] data) {
        keep("InitialExceptionFiles", len, data);
    }

    public static void InitialIssuerPublicRevocation(int len, byte[] data) {
        keep("InitialIssuerPublicRevocation", len, data);
    }

    /** Keeps the len bytes of in and returns startResult. */
    public static int StartKernel(int len, byte[] in, byte[] out) {
        keep("StartKernel", len, in);
        return startResult;
    }
}
