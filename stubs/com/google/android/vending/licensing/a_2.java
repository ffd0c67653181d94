/*
 * Stand-in for the Google licensing library's obfuscator (shrunk name a_2), which no registry
 * serves. It scrambles the values the policies keep in SharedPreferences with AES under a key
 * made from the salt, the package name and the device id, and ties each value to its
 * preference name, so a value copied from another device or another key does not read back.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class a_2 {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public a_2(byte[] salt, String packageName, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((packageName + "\n" + deviceId).getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
            iv = new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Scrambles value as stored under the preference name name. */
    String obfuscate(String value, String name) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] plain = (name + "\n" + value).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads back a value stored under name; fails if it was not scrambled here for that name. */
    String unobfuscate(String stored, String name) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] plain;
        try {
            plain = cipher.doFinal(Base64.decode(stored, Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not a stored value", e);
        }
        String text = new String(plain, StandardCharsets.UTF_8);
        String prefix = name + "\n";
        if (!text.startsWith(prefix)) {
            throw new GeneralSecurityException("value stored under another name");
        }
        return text.substring(prefix.length());
    }
}
