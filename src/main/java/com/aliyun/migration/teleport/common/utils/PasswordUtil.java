/*
 * Encrypts and decrypts strings with AES in GCM mode, using a Base64 key that getSecretKeyBase64
 * makes with 256 bits. Each encryption draws a fresh 12-byte nonce and stores it in front of the
 * cipher text, so decryption needs only that Base64 output and the same key. GCM's 128-bit tag
 * makes decryption fail when the key is wrong or the bytes were altered. isPasswordKey tells which
 * property names hold passwords.
 */
package com.aliyun.migration.teleport.common.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * AES-256 (GCM) encryption of secrets under a Base64 key; the cipher text carries its own nonce.
 */
public class PasswordUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Decryption reads exactly this many leading bytes back as the nonce, so encrypt and decrypt
     * must agree on it.
     */
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    @Data
    @AllArgsConstructor
    public static class EncryptEntity {
        private String encryptContent;
        private String encryptIv;
    }

    public static String getSecretKeyBase64() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, RANDOM);
            return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static EncryptEntity encryptWithAes256(String content, String key) {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            RANDOM.nextBytes(nonce);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(content.getBytes(StandardCharsets.UTF_8));
            // The layout is nonce followed by cipher text plus tag: a 2-byte content gives 12 + 2
            // + 16 = 30 bytes before Base64.
            byte[] all = ByteBuffer.allocate(nonce.length + encrypted.length).put(nonce).put(encrypted).array();
            return new EncryptEntity(Base64.getEncoder().encodeToString(all), key);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("encrypt failed", e);
        }
    }

    public static String decryptWithAes256(String cipherText, String key) {
        try {
            byte[] all = Base64.getDecoder().decode(cipherText);
            byte[] nonce = new byte[NONCE_LENGTH];
            System.arraycopy(all, 0, nonce, 0, NONCE_LENGTH);
            // Only the bytes after the nonce are decrypted; a tag mismatch throws
            // AEADBadTagException, a GeneralSecurityException, which is rethrown as
            // IllegalArgumentException.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, nonce).doFinal(all, NONCE_LENGTH, all.length - NONCE_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("decrypt failed", e);
        }
    }

    public static boolean isPasswordKey(String key) {
        // Case-insensitive substring match under the root locale, so "jdbcPassword" and "PASSWORD"
        // both count and null does not.
        return key != null && key.toLowerCase(Locale.ROOT).contains("password");
    }

    private static Cipher cipher(int mode, String key, byte[] nonce) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The decoded key length selects AES-128, 192 or 256; any other length makes init throw.
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        return cipher;
    }
}
