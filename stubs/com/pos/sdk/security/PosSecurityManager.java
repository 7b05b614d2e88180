/*
 * Stand-in for the terminal's device SDK (not the real SDK): the PED secure key store. It keeps
 * the named entries in memory, so that a run can see what was stored, read back and deleted.
 */
package com.pos.sdk.security;

import com.pos.sdk.utils.PosByteArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PosSecurityManager {

    private static PosSecurityManager instance;

    /** Stored entries by name. */
    public final Map<String, byte[]> entries = new TreeMap<>();

    public static synchronized PosSecurityManager getDefault() {
        if (instance == null) {
            instance = new PosSecurityManager();
        }
        return instance;
    }

    /** Stores a copy of data under name, replacing any entry of that name; 0 = ok. */
    public synchronized int PedSetKeyEntry(String name, byte[] data) {
        if (name == null || data == null) {
            return -1;
        }
        entries.put(name, data.clone());
        return 0;
    }

    /** Fills out with the entry's bytes; 0 = found, -1 = no such entry. */
    public synchronized int PedGetKeyEntry(String name, PosByteArray out) {
        byte[] data = entries.get(name);
        if (data == null) {
            return -1;
        }
        out.set(data);
        return 0;
    }

    /** Names containing filter ("" lists all); null when none matches. */
    public synchronized String[] PedListKeyEntry(String filter) {
        List<String> names = new ArrayList<>();
        for (String name : entries.keySet()) {
            if (filter == null || name.contains(filter)) {
                names.add(name);
            }
        }
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }

    public synchronized void PedDeleteKeyEntry(String name) {
        entries.remove(name);
    }
}
