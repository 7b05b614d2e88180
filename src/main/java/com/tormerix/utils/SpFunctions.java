package com.tormerix.utils;

import com.pos.sdk.utils.PosByteArray;

import java.security.SecureRandom;

/**
 * Secure-processor helper functions.
 */
public class SpFunctions {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns n secure random bytes (buffer and len = n).
     */
    public PosByteArray getRandom(int n) {
        byte[] data = new byte[n];
        RANDOM.nextBytes(data);
        PosByteArray out = new PosByteArray();
        out.set(data);
        return out;
    }
}
