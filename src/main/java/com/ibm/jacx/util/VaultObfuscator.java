/*
 * Both directions rebuild the key in cipher from the password and the salt through PBKDF2, then
 * run AES/GCM with the IV and a 128-bit tag. decrypt must read the salt and the IV in the order
 * encrypt wrote them, 16 then 12 bytes, so the cipher text starts at byte 28.
 */
package com.ibm.jacx.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the password vault with a key derived from the vault password. The file
 * holds the salt, the IV and then the AES/GCM cipher text, so a wrong password or a changed file is
 * detected on decryption.
 */
public class VaultObfuscator {

    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 20000;
    private static final int KEY_BITS = 128;
    private static final int TAG_BITS = 128;

    /**
     * Kept for the object's lifetime, because each call derives the key anew.
     */
    private char[] password;

    public VaultObfuscator(String password) {
        this.password = password.toCharArray();
    }

    /**
     * Encrypts all of in to out.
     */
    public void encrypt(DataInputStream in, DataOutputStream out) throws IOException {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        // A fresh salt and IV on every call give a new key and nonce, so encrypting the same data
        // twice gives different output.
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(iv);
        // The whole input is held in memory before encryption.
        byte[] plain = readAll(in);
        try {
            out.write(salt);
            out.write(iv);
            out.write(cipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(plain));
        } catch (GeneralSecurityException gse) {
            throw new IOException("Vault encryption failed: " + gse.getMessage());
        }
    }

    /**
     * Decrypts all of in to out.
     *
     * @throws IOException when the input is not a vault or was encrypted with another password
     */
    public void decrypt(DataInputStream in, DataOutputStream out) throws IOException {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        in.readFully(salt);
        // readFully throws EOFException when the input is shorter than the 28-byte header.
        in.readFully(iv);
        byte[] encrypted = readAll(in);
        try {
            // doFinal verifies the tag before returning, so on a mismatch nothing reaches out.
            out.write(cipher(Cipher.DECRYPT_MODE, salt, iv).doFinal(encrypted));
        } catch (GeneralSecurityException gse) {
            throw new IOException("Vault decryption failed, wrong password or damaged vault: " + gse.getMessage());
        }
    }

    private Cipher cipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
        // The 20000 PBKDF2 iterations run on every call, which makes each encrypt or decrypt
        // costly.
        byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS)).getEncoded();
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

    private static byte[] readAll(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int r;
        while ((r = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, r);
        }
        return bytes.toByteArray();
    }
}
