/*
 * Encrypts and decrypts passwords with AES-GCM, using a key that is the SHA-256 of the supplied
 * secret, derived again on each call. Encrypted values are "ENC:" followed by Base64 of a 12-byte
 * IV plus the ciphertext with its 128-bit tag. Values without the prefix are treated as plaintext
 * and passed through. decrypt returns its input when decryption fails, while decryptStrict throws.
 */
package com.renvanex.gateway.jdbc.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JdbcPasswordCipher {

    private static final String ENC_PREFIX = "ENC:";

    private final Supplier<String> secretSupplier;

    public JdbcPasswordCipher(Supplier<String> secretSupplier) {
        this.secretSupplier = secretSupplier;
    }

    public String encrypt(String plain) {
        // null and "" are returned unchanged, so they are never prefixed.
        if (plain == null || plain.isEmpty()) return plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] iv = new byte[12];
            // A fresh random IV for every call, so the same password encrypts differently each
            // time.
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(), new GCMParameterSpec(128, iv));
            byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] combined = new byte[12 + ct.length];
            System.arraycopy(iv, 0, combined, 0, 12);
            System.arraycopy(ct, 0, combined, 12, ct.length);
            return ENC_PREFIX + Base64.getEncoder().encodeToString(combined);
        } catch (Exception e) {
            // On failure the plaintext is returned without the prefix, and decrypt later passes it
            // through unchanged.
            return plain;
        }
    }

    public String decrypt(String enc) {
        if (enc == null || !enc.startsWith(ENC_PREFIX)) return enc;
        try {
            return decryptRaw(enc);
        } catch (Exception e) {
            return enc;
        }
    }

    public String decryptStrict(String enc) throws Exception {
        if (enc == null || !enc.startsWith(ENC_PREFIX)) return enc;
        return decryptRaw(enc);
    }

    private String decryptRaw(String enc) throws Exception {
        // Splits the decoded bytes into the first 12 bytes as the IV and the rest as ciphertext
        // plus tag. A wrong secret or altered data fails GCM tag verification in doFinal.
        byte[] all = Base64.getDecoder().decode(enc.substring(ENC_PREFIX.length()));
        byte[] iv = Arrays.copyOfRange(all, 0, 12);
        byte[] ct = Arrays.copyOfRange(all, 12, all.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
    }

    /**
     * SHA-256 yields 32 bytes, so the result is an AES-256 key. The same secret always gives the
     * same key.
     */
    private SecretKeySpec deriveKey() throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256")
                .digest(secretSupplier.get().getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(keyBytes, "AES");
    }
}
