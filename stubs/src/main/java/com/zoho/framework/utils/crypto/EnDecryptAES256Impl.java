/*
 * Stand-in for the server framework's AES-256 encryption (not the framework's code). The key is
 * SHA-256 of the "cryptotag" system property, or of a built-in tag when that is unset; each value
 * is stored as Base64 of a random IV followed by the AES-GCM cipher text.
 */
package com.zoho.framework.utils.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl
{
    private static final int IV_LENGTH = 12;

    private final SecretKeySpec key;

    public EnDecryptAES256Impl()
    {
        try
        {
            String tag = System.getProperty("cryptotag", "servicedesk-framework");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(tag.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, "AES");
        }
        catch (Exception e)
        {
            throw new IllegalStateException("AES-256 is not available", e);
        }
    }

    public String encrypt(String plainText) throws Exception
    {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
    }

    public String decrypt(String cipherText) throws Exception
    {
        byte[] data = Base64.getDecoder().decode(cipherText.trim());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
