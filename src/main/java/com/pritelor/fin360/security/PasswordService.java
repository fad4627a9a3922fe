/*
 * Hashes passwords with PBKDF2-HMAC-SHA256 at 120,000 iterations and a 256-bit output, using a
 * fresh 16-byte random salt, and returns salt and hash Base64-encoded. Verification re-derives the
 * hash with the stored salt and compares the result in constant time.
 */
package com.pritelor.fin360.security;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PasswordService {
    private static final int PBKDF2_ITERATIONS = 120_000;
    private static final int KEY_BITS = 256;

    private PasswordService() {}

    public record Hash(String salt, String hash) {}

    /**
     * Each call draws a new salt, so equal passwords give different hashes and both fields must be
     * stored together.
     */
    public static Hash hashPassword(char[] password) {
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            return new Hash(Base64.getEncoder().encodeToString(salt), deriveKey(password, salt));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Any failure, such as a malformed Base64 salt, returns false instead of throwing.
     */
    public static boolean verifyPassword(char[] password, String base64Salt, String expectedHash) {
        try {
            byte[] salt = Base64.getDecoder().decode(base64Salt);
            String generated = deriveKey(password, salt);
            return constantTimeEquals(generated, expectedHash);
        } catch (Exception ex) {
            return false;
        }
    }

    private static String deriveKey(char[] password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password, salt, PBKDF2_ITERATIONS, KEY_BITS);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] value = factory.generateSecret(spec).getEncoded();
        // Clears the spec's own copy of the password; the caller's array is left as it was.
        spec.clearPassword();
        return Base64.getEncoder().encodeToString(value);
    }

    /**
     * A length mismatch returns early; otherwise every character pair is XORed and OR-folded, so
     * the loop always runs the full length.
     */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null || a.length() != b.length()) return false;
        int result = 0;
        for (int i = 0; i < a.length(); i++) result |= a.charAt(i) ^ b.charAt(i);
        return result == 0;
    }
}
