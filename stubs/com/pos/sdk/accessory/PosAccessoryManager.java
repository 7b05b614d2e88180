/*
 * Stand-in for the terminal's device SDK (not the real SDK): the accessory / secure-processor
 * manager. It keeps what the calls set (beeper, LEDs, SP clock, RF registers) and the raw commands
 * sent to the printer, and answers each raw command through the registered listeners, so that a
 * run can see what reached the device.
 */
package com.pos.sdk.accessory;

import com.pos.sdk.utils.PosByteArray;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PosAccessoryManager {

    public interface EventListener {
        void onInfo(PosAccessoryManager manager, int infoType, int infoMsg);

        void onError(PosAccessoryManager manager, int errorType, int errorMsg);

        void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] msg);
    }

    private static PosAccessoryManager instance;

    /** Version strings by type: 1 SP, 2 MP, 3 AP, 4 HW, 5 SDK, 6 PSN, 7 DSN/SN, 8 DSN2/KSN, 9 kernel. */
    public final Map<Integer, String> versions = new HashMap<>();
    /** The last setBeep call: on, frequency, time in ms. */
    public boolean beepOn;
    public int beepFrequency;
    public int beepTime;
    /** LED state by mask; flash periods by mask as {onMs, offMs}. */
    public final Map<Integer, Boolean> leds = new HashMap<>();
    public final Map<Integer, int[]> ledFlash = new HashMap<>();
    /** RF registers by group (0x3D type A, 0x3E type B, 0x3F M1) and register. */
    public final Map<Integer, TreeMap<Integer, Integer>> rfRegisters = new TreeMap<>();
    /** What getRFRegister returns; not 0 = the register read fails. */
    public int rfRegisterResult = 0;
    /** When set, getRFRegister answers these bytes as they are instead of the registers. */
    public byte[] rfRegisterAnswer = null;
    /** Raw commands in the order they were sent, and the SP index of each (-1 without one). */
    public final List<byte[]> rawCmds = new CopyOnWriteArrayList<>();
    public final List<Integer> rawCmdSp = new CopyOnWriteArrayList<>();
    /** The printer's status bytes, put into every reply at bytes 5 and 6; 0 0 = ready. */
    public byte[] printerStatus = {0, 0};
    /** False: the printer stops answering. */
    public boolean printerAnswers = true;
    /** How long the printer takes to answer each raw command, in ms. */
    public long printerReplyDelayMs = 0;
    /** The secure processor number the device reports, counted from 1. */
    public int spNum = 1;
    /** How many times the SP clock was set. */
    public int dateTimeSets = 0;

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private long clockOffsetMs = 0;

    private PosAccessoryManager() {
        versions.put(1, "1.0.5");
        versions.put(2, "1.0.3");
        versions.put(3, "3.1.2");
        versions.put(4, "V1.0");
        versions.put(5, "2.0.21_20181205");
        versions.put(6, "PSN0000150400001504");
        versions.put(7, "00001504000000000001");
        versions.put(8, "FFFF9876543210E00001");
        versions.put(9, "1.0.0");
        for (int group = 0x3D; group <= 0x3F; group++) {
            TreeMap<Integer, Integer> regs = new TreeMap<>();
            regs.put(0x26, 0x80);
            regs.put(0x27, 0xF8);
            rfRegisters.put(group, regs);
        }
    }

    public static synchronized PosAccessoryManager getDefault() {
        if (instance == null) {
            instance = new PosAccessoryManager();
        }
        return instance;
    }

    public String getVersion(int type) {
        return versions.get(type);
    }

    public int getSpNum() {
        return spNum;
    }

    public String getSpVersion() {
        return getVersion(1);
    }

    public void setBeep(boolean on, int frequency, int timeMs) {
        beepOn = on;
        beepFrequency = frequency;
        beepTime = timeMs;
    }

    public void setLed(int ledMask, boolean on) {
        leds.put(ledMask, on);
        ledFlash.remove(ledMask);
    }

    public void setLedFlash(int ledMask, int onMs, int offMs) {
        leds.put(ledMask, true);
        ledFlash.put(ledMask, new int[]{onMs, offMs});
    }

    /** The SP clock as 6 BCD bytes yyMMddHHmmss. */
    public byte[] getDateTime() {
        String text = new SimpleDateFormat("yyMMddHHmmss", Locale.US)
                .format(new Date(System.currentTimeMillis() + clockOffsetMs));
        byte[] bcd = new byte[6];
        for (int i = 0; i < 6; i++) {
            bcd[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bcd;
    }

    /** Sets the SP clock from 6 BCD bytes yyMMddHHmmss. */
    public void setDateTime(byte[] bcd) {
        dateTimeSets++;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            text.append(String.format("%02X", bcd[i] & 0xFF));
        }
        try {
            Date set = new SimpleDateFormat("yyMMddHHmmss", Locale.US).parse(text.toString());
            clockOffsetMs = set.getTime() - System.currentTimeMillis();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a BCD date: " + text);
        }
    }

    public void setRFRegister(int group, int reg, int value) {
        rfRegisters.computeIfAbsent(group, g -> new TreeMap<>()).put(reg, value);
    }

    /**
     * Answers the RF registers as one TLV (tag 0x01) holding a TLV per group (tags 0x3D, 0x3E,
     * 0x3F) whose value is register/value byte pairs.
     */
    public int getRFRegister(byte[] request, PosByteArray rsp) {
        if (rfRegisterResult != 0) {
            return rfRegisterResult;
        }
        if (rfRegisterAnswer != null) {
            rsp.set(rfRegisterAnswer);
            return 0;
        }
        ByteArrayOutputStream groups = new ByteArrayOutputStream();
        for (Map.Entry<Integer, TreeMap<Integer, Integer>> group : rfRegisters.entrySet()) {
            groups.write(group.getKey());
            groups.write(group.getValue().size() * 2);
            for (Map.Entry<Integer, Integer> reg : group.getValue().entrySet()) {
                groups.write(reg.getKey());
                groups.write(reg.getValue());
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(0x01);
        all.write(groups.size());
        all.write(groups.toByteArray(), 0, groups.size());
        rsp.set(all.toByteArray());
        return 0;
    }

    public void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void transmitRawCmd(boolean sync, byte[] cmd, PosByteArray rsp) {
        transmitRawCmdEx(-1, sync, cmd, rsp);
    }

    /**
     * Sends a raw command to the secure processor spIndex. While the printer answers, the reply
     * (the command's first 5 bytes, then the 2 status bytes) goes into rsp and to every listener.
     */
    public void transmitRawCmdEx(int spIndex, boolean sync, byte[] cmd, PosByteArray rsp) {
        rawCmds.add(cmd.clone());
        rawCmdSp.add(spIndex);
        if (!printerAnswers) {
            return;
        }
        try {
            Thread.sleep(printerReplyDelayMs);
        } catch (InterruptedException e) {
            return;
        }
        byte[] reply = new byte[7];
        System.arraycopy(cmd, 0, reply, 0, Math.min(5, cmd.length));
        reply[5] = printerStatus[0];
        reply[6] = printerStatus[1];
        if (rsp != null) {
            rsp.set(reply);
        }
        for (EventListener l : new ArrayList<>(listeners)) {
            l.onTransmitRawCmdRet(this, reply.clone());
        }
    }
}
