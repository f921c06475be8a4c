/*
 * Encrypts text with AES-GCM for storage, deriving a 256-bit key by hashing the key text, so a key
 * text of any length works. Each call draws a fresh IV from one shared SecureRandom and puts it
 * before the output.
 */
package kd.dcs.dcsplat.common.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密工具
 */
public final class AesUtil {

    /**
     * The number of IV bytes that a reader of the output must split off first.
     */
    private static final int IV_LENGTH = 12;

    private static final SecureRandom RANDOM = new SecureRandom();

    private AesUtil() {
    }

    /**
     * Encrypts the text with AES-GCM under a key made from the given key text (SHA-256). The
     * result is Base64 of the random IV followed by the cipher text.
     */
    public static String encrypt(String content, String key) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag, which doFinal appends to the cipher text; a 5-byte text gives 12 + 5 + 16
        // = 33 bytes before Base64.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }
}
