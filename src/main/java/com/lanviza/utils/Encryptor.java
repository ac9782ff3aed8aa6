/*
 * Contract for encrypting bytes, returning either raw bytes or a string form.
 */
package com.lanviza.utils;

import java.security.GeneralSecurityException;

public interface Encryptor {
    byte[] encrypt(byte[] bytes) throws GeneralSecurityException;
    String encryptToString(byte[] bytes) throws GeneralSecurityException;
}
