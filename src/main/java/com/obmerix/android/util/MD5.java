package com.obmerix.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 digest, fed in pieces.
 */
public final class MD5 {

    private final MessageDigest _digest;

    public MD5() {
        try {
            _digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public void update(byte[] data, int offset, int length) {
        _digest.update(data, offset, length);
    }

    /**
     * Returns the 16-byte hash and starts over.
     */
    public byte[] digest() {
        return _digest.digest();
    }
}
