/*
 * Encrypts byte arrays with AES in CBC mode with PKCS5 padding, using one key and IV set at
 * construction. It can also decrypt, but only when the constructor is asked to allow it. Each call
 * runs a complete doFinal, which returns the cipher to its just-initialized state, so the same
 * Cipher objects serve every later call.
 */
package com.lanviza.utils;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC cipher that encrypts, and optionally decrypts, byte arrays.
 */
public class AesCipher implements Encryptor {


    private Cipher encryptCipher;
    /**
     * Stays null unless enableDecryption is true, which is why decrypt checks it before use.
     */
    private Cipher decryptCipher;

    public AesCipher(final byte[] key, final byte[] iv, final boolean enableDecryption)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        // AES/CBC needs a 16-byte IV and a 16-, 24- or 32-byte key. Other lengths make init throw.
        final IvParameterSpec ivspec = new IvParameterSpec(iv);

        final SecretKeySpec keyspec = new SecretKeySpec(key, "AES");

        encryptCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        encryptCipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

        if (enableDecryption) {
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            decryptCipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        }
    }

    /**
     * Synchronized because the Cipher is stateful and shared between calls. Padding always adds 1
     * to 16 bytes, so 20 input bytes give 32 output bytes, and 16 input bytes also give 32.
     */
    @Override
    public synchronized byte[] encrypt(byte[] plainBytes) throws BadPaddingException, IllegalBlockSizeException {
        return encryptCipher.doFinal(plainBytes);
    }

    @Override
    public String encryptToString(byte[] plainBytes) throws BadPaddingException, IllegalBlockSizeException {
        byte[] encryptedBytes = encrypt(plainBytes);
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
    }

    public synchronized byte[] decrypt(final byte[] encryptedBytes) throws NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException {
        if (decryptCipher == null) {
            // Reports a cipher that was built without decryption.
            throw new NoSuchAlgorithmException("Decryption is not supported.");
        }
        // The input length must be a multiple of 16, or doFinal throws IllegalBlockSizeException.
        // A wrong key or damaged data usually ends in BadPaddingException.
        return decryptCipher.doFinal(encryptedBytes);
    }

    public byte[] decryptFromBase64(final String base64encoded) throws NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException {
        return decrypt(Base64.decode(base64encoded, Base64.NO_WRAP));
    }
}
