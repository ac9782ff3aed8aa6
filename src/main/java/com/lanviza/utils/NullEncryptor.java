/*
 * An Encryptor that never produces output: both methods throw GeneralSecurityException, so every
 * caller reaches its failure path.
 */
package com.lanviza.utils;

import java.security.GeneralSecurityException;

public class NullEncryptor implements Encryptor {
    @Override
    public byte[] encrypt(byte[] bytes) throws GeneralSecurityException {
        throw new GeneralSecurityException("Null Encryption");
    }

    @Override
    public String encryptToString(byte[] bytes) throws GeneralSecurityException {
        throw new GeneralSecurityException("Null Encryption");
    }
}
