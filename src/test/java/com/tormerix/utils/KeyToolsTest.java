/*
 * Tests that KeyTools stores keys and owner lists through PosSecurityManager's default instance
 * and reads them back. Its entries map is read directly to check the file names KeyTools picks.
 * setUp clears that map so each test starts with no files.
 */
package com.tormerix.utils;

import static org.junit.Assert.*;

import com.pos.sdk.security.PosSecurityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KeyToolsTest {
    private Map<String, byte[]> store;

    @Before
    public void setUp() {
        store = PosSecurityManager.getDefault().entries;
        store.clear();
    }

    @Test
    public void savedKeysAndOwnersReadBack() throws Exception {
        // A 16-character string and 32 GBK bytes are both accepted; a 15-character string and 15
        // bytes are refused.
        assertTrue(KeyTools.SaveKey(3, 2, "0123456789ABCDEF"));
        byte[] tpk = "FEDCBA98765432100123456789ABCDEF".getBytes("GBK");
        assertTrue(KeyTools.SaveKey(3, 3, tpk));
        // Too short or null is refused and leaves the stored key as it was.
        assertFalse(KeyTools.SaveKey(3, 2, "0123456789ABCDE"));
        assertFalse(KeyTools.SaveKey(3, 2, new byte[15]));
        assertFalse(KeyTools.SaveKey(3, 2, (byte[]) null));
        assertEquals("0123456789ABCDEF", KeyTools.GetKeyString(3, 2));
        assertArrayEquals(tpk, KeyTools.GetKeyBytes(3, 3));
        // An index with nothing saved reads back as null, not as an empty key.
        assertNull(KeyTools.GetKeyBytes(4, 2));

        // The list includes an element containing a comma and a non-string element; both must come
        // back equal to what was saved.
        List<Object> owners = Arrays.<Object>asList("com.shop.pay", "com.shop,admin", 7);
        assertTrue(KeyTools.SaveKeyOwner(3, 2, owners));
        assertEquals(owners, KeyTools.GetKeyOwnerStringList(3, 2));
        assertNull(KeyTools.GetKeyOwnerStringList(3, 3));
        // Saving owners for a slot leaves that slot's key unchanged.
        assertEquals("0123456789ABCDEF", KeyTools.GetKeyString(3, 2));

        assertTrue(store.containsKey("3TMK.key"));
        assertTrue(store.containsKey("3TPK.key"));
        assertTrue(store.containsKey("owner3TMK.key"));
        assertEquals("9SNK.key", KeyTools.getFileName(9, 16));
        // For type 99 the owner file name has no type part, whereas type 2 gave owner3TMK.key.
        assertEquals("owner9.key", KeyTools.getOwnerFileName(9, 99));
    }

    @Test
    public void formatKeepsSnkAndEncKeyIsMadeOnlyWithoutKeyFiles() throws Exception {
        KeyTools.SaveKey(1, 1, new byte[16]);
        KeyTools.SaveKey(1, 16, new byte[16]);
        KeyTools.SaveKey(1, 7, new byte[16]);
        KeyTools.SaveKeyOwner(1, 4, "com.shop.pay");

        KeyTools.createEncFile();
        // While other key files exist, createEncFile writes nothing.
        assertFalse(store.containsKey("ENCKEY.key"));

        KeyTools.deleteAllPersistFiles();
        // Deleting persist files leaves only these two entries; the other key file and the owner
        // file are removed.
        assertEquals(Arrays.asList("1.key", "1SNK.key"), Arrays.asList(store.keySet().toArray()));

        KeyTools.createEncFile();
        byte[] enc = store.get("ENCKEY.key");
        assertEquals(16, enc.length);
        KeyTools.createEncFile();
        // A second call leaves the existing 16-byte key unchanged rather than making a new one.
        assertArrayEquals(enc, store.get("ENCKEY.key"));
    }
}
