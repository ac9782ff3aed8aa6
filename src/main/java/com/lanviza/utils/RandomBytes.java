/*
 * Fills a new array of the requested length from one SecureRandom kept per instance.
 */
package com.lanviza.utils;

import java.security.SecureRandom;

public class RandomBytes {

    private SecureRandom random = new SecureRandom();

    public byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
