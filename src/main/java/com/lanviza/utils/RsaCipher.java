/*
 * Wraps RSA with PKCS#1 v1.5 padding. The public key always enables encryption, and an optional
 * private key enables decryption, with Base64 helpers for both directions.
 */
package com.lanviza.utils;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * publicKey must be Base64 of an X.509 SubjectPublicKeyInfo, and privateKey Base64 of a PKCS#8
     * key; bad input throws from the constructor. A null privateKey leaves decryptCipher null.
     */
    public RsaCipher(String publicKey, String privateKey)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

        byte[] publicKeyBytes = Base64.decode(publicKey.getBytes(), Base64.DEFAULT);
        X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory publicKeyFactory = KeyFactory.getInstance("RSA");
        PublicKey mPublicKey = publicKeyFactory.generatePublic(publicSpec);

        encryptCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        encryptCipher.init(Cipher.ENCRYPT_MODE, mPublicKey);

        if (privateKey != null) {

            byte[] privateKeyBytes = Base64.decode(privateKey.getBytes(), Base64.DEFAULT);
            PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory privateKeyFactory = KeyFactory.getInstance("RSA");
            PrivateKey mPrivateKey = privateKeyFactory.generatePrivate(privateSpec);

            decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            decryptCipher.init(Cipher.DECRYPT_MODE, mPrivateKey);

        }

    }


    public RsaCipher(String publicKey) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        this(publicKey, null);
    }


    /**
     * Both methods reuse one initialized Cipher per direction, and a Cipher keeps state between
     * calls, so they are synchronized on the instance. Without a private key this throws
     * NoSuchAlgorithmException.
     */
    public synchronized byte[] decrypt(byte[] bytes) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {

        if (decryptCipher == null) {

            throw new NoSuchAlgorithmException("Decryption not supported.");

        }

        return decryptCipher.doFinal(bytes);
    }

    /**
     * PKCS#1 v1.5 padding caps input at the key size in bytes minus 11, for example 245 bytes for
     * a 2048-bit key; longer input throws IllegalBlockSizeException.
     */
    public synchronized byte[] encrypt(byte[] bytes) throws BadPaddingException, IllegalBlockSizeException {
        return encryptCipher.doFinal(bytes);
    }

    /**
     * NO_WRAP yields a single line with no newlines, the same flag decryptBase64 uses to read it
     * back.
     */
    public String encryptToBase64(byte[] bytes) throws BadPaddingException, IllegalBlockSizeException {
        return Base64.encodeToString(encrypt(bytes), Base64.NO_WRAP);
    }

    public byte[] decryptBase64(String base64) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        return decrypt(Base64.decode(base64, Base64.NO_WRAP));
    }

}
