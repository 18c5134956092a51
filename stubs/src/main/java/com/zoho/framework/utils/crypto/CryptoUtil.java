/*
 * Stand-in for the server framework's CryptoUtil (not the framework's code): encrypts and decrypts
 * stored secrets with the instance set here, an EnDecryptAES256Impl until one is set.
 */
package com.zoho.framework.utils.crypto;

public class CryptoUtil
{
    private static EnDecryptAES256Impl instance = null;

    public static synchronized void setEnDecryptInstance(EnDecryptAES256Impl enDecrypt)
    {
        instance = enDecrypt;
    }

    private static synchronized EnDecryptAES256Impl getInstance()
    {
        if (instance == null)
        {
            instance = new EnDecryptAES256Impl();
        }
        return instance;
    }

    public static String encrypt(String plainText) throws Exception
    {
        return plainText == null ? null : getInstance().encrypt(plainText);
    }

    public static String decrypt(String cipherText) throws Exception
    {
        return cipherText == null ? null : getInstance().decrypt(cipherText);
    }
}
