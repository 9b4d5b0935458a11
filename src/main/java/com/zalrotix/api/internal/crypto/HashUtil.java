/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns 64 lower-case hex characters, two per
 * digest byte, high nibble first.
 */
package com.zalrotix.api.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of a text, as lower-case hex.
 */
public final class HashUtil {

    private HashUtil() {
    }

    public static String hash(final String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder builder = new StringBuilder();
            for (final byte b : digest) {
                // The & 0xF masks drop the sign extension of negative bytes: for b = -1, (b >> 4)
                // & 0xF and b & 0xF are both 15, giving "ff".
                builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return builder.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
