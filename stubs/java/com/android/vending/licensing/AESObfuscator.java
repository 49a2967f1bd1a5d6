// Stand-in for the licensing library's AES obfuscator: encrypts each value with AES under a key derived from
// the salt, the package name and the device id, and prefixes it with its preference name so that a value cannot
// be moved to another name.
package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private final SecretKeySpec secret;
    private final IvParameterSpec iv;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            // The library's class uses all 256 derived bits as an AES-256 key with a fixed IV;
            // this stub splits them into a 128-bit key and an IV, so values do not carry over
            // between the two.
            secret = new SecretKeySpec(key, 0, 16, "AES");
            iv = new IvParameterSpec(key, 16, 16);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String obfuscate(String original, String key) {
        if (original == null) return null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
            byte[] plain = (key + "|" + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) return null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secret, iv);
            String plain = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)), StandardCharsets.UTF_8);
            if (!plain.startsWith(key + "|")) throw new ValidationException("value stored under another name: " + key);
            return plain.substring(key.length() + 1);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ValidationException(e.getMessage());
        }
    }
}
