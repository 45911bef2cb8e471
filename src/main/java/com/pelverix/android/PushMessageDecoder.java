/*
 * Decrypts push payloads with AES in CBC mode without padding, deriving everything from one hex
 * string. Its first 16 bytes are the AES key, and the MD5 digest of bytes 16 to 19 is the 16-byte
 * IV. The constructor builds the key and IV once and tries creating a cipher, so a bad key fails
 * at construction. decrypt then makes a fresh cipher for each message and returns the trimmed text
 * or null.
 */
package com.pelverix.android;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PushMessageDecoder {

    private final MessageDigest md5Digest;
    private final String key;
    private final SecretKey secretKey;
    private final IvParameterSpec iv;

    public PushMessageDecoder(String key) {

        this.key = key;
        md5Digest = createMd5Digest();

        // The key string needs at least 40 hex characters: characters 0 to 31 give the 16 key
        // bytes, and characters 32 to 39 give the 4 bytes fed to MD5.
        final byte[] keyArray = hexToBytes(this.key, 0, 16);
        byte[] md5Input = hexToBytes(this.key, 16, 20);

        md5Digest.reset();
        md5Digest.update(md5Input);

        byte[] md5Output  = md5Digest.digest();

        secretKey = new SecretKeySpec(keyArray, "AES");
        // MD5 output is 16 bytes, which is exactly the AES block size CBC needs for its IV.
        iv = new IvParameterSpec(md5Output);

        Exception e = validateKey();
        // The throw keyword lets the compiler see that the constructor ends here, while
        // sneakyThrow itself throws the original checked exception unchanged.
        if (e != null) throw PushMessageDecoder.<RuntimeException>sneakyThrow(e);
    }

    
    /**
     * begIndex and endIndex count bytes, and each byte covers two hex characters; for example,
     * "1f" becomes 0x1f.
     */
    private static byte[] hexToBytes(final String hexString, final int begIndex, final int endIndex) {

        final byte[] result = new byte[endIndex - begIndex];

        int j = 0;
        for(int i = begIndex * 2; i < endIndex * 2; i += 2) {
            // The first digit is shifted four bits left and the second digit is added to it.
            result[j++] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }

        return result;
    }

    private static MessageDigest createMd5Digest() {
        MessageDigest result = null;
        try {
            result= MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.error("NPPushMessageDecoder - Failed to initialize MD5.");
        }
        return result;
    }

    private Cipher createCipher() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // With NoPadding, the ciphertext length must be a multiple of 16 bytes; otherwise doFinal
        // throws and decrypt returns null.
        final Cipher result = Cipher.getInstance("AES/CBC/NoPadding");
        result.init(Cipher.DECRYPT_MODE, secretKey, iv);
        return result;
    }

    /**
     * Returns the failure instead of throwing, so the constructor can log and rethrow it in one
     * place. null means a cipher could be made.
     */
    private Exception validateKey() {
        Exception result = null;
        try {
            createCipher();
        } catch (InvalidKeyException e) {
            Logger.error("Push Key is invalid!");
            result = e;
        } catch (NoSuchAlgorithmException e) {
            Logger.error("Failed to init cipher!");
            result = e;
        } catch (NoSuchPaddingException e) {
            Logger.error("Failed to init cipher!");
            result = e;
        } catch (InvalidAlgorithmParameterException e) {
            Logger.error("Push Key IV is invalid!");
            result = e;
        }
        return result;
    }

    /**
     * Returns null only if cipher creation fails after the constructor's check passed. In that
     * case the doFinal call in decrypt fails inside its try and decrypt returns null.
     */
    private Cipher getCipher() {

        try {
            return createCipher();
        } catch (InvalidKeyException e) {
            assert false : "Should be checked in Ctor";
        } catch (NoSuchAlgorithmException e) {
            assert false : "Should be checked in Ctor";
        } catch (NoSuchPaddingException e) {
            assert false : "Should be checked in Ctor";
        } catch (InvalidAlgorithmParameterException e) {
            assert false : "Should be checked in Ctor";
        }

        assert false : "This line should not be reached!";
        return null;
    }

    public final String getKey() {
        return key;
    }

    /**
     * A new cipher is made per call because a Cipher in decrypt mode carries state between calls.
     */
    public final String decrypt(final byte[] encrypted) {

        Cipher cipher = getCipher();

        String result;

        try {
            // trim drops leading and trailing characters up to the space character, including zero
            // bytes that fill out the last block. The bytes are turned into text with the platform
            // default charset.
            result = new String(cipher.doFinal(encrypted)).trim();
        } catch (Exception e) {
            Logger.error("Error while decrypting message! " + e);
            result = null;
        }

        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the compiler accepts throwing a checked
        // exception without a throws clause.
        throw (T) thrown;
    }
}
