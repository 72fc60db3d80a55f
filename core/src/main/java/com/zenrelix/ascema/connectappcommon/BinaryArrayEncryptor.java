package com.zenrelix.ascema.connectappcommon;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts the connect app's answers: the IV followed by the AES-GCM encryption, with the key
 * derived from the site's base url.
 */
public class BinaryArrayEncryptor {

    private final String baseUrl;

    public BinaryArrayEncryptor(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * @throws IOException when the data is too short, or was not encrypted with this site's key
     */
    public byte[] dec(byte[] data) throws IOException {
        // The input must be longer than the 12-byte IV. A body of 13 bytes passes this check but
        // fails the tag check, and that also becomes an IOException.
        if (data.length <= SharedSecretEncryptor.IV_BYTES) {
            throw new IOException("Encrypted answer too short: " + data.length + " bytes");
        }
        try {
            Cipher cipher = Cipher.getInstance(SharedSecretEncryptor.CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, SharedSecretEncryptor.keyFor(baseUrl),
                    new GCMParameterSpec(SharedSecretEncryptor.TAG_BITS, Arrays.copyOf(data, SharedSecretEncryptor.IV_BYTES)));
            // doFinal verifies the tag. Altered data or a key from another base url throws, and
            // the exception is wrapped below.
            return cipher.doFinal(data, SharedSecretEncryptor.IV_BYTES, data.length - SharedSecretEncryptor.IV_BYTES);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Cannot decrypt the connect app's answer: " + ex.getMessage(), ex);
        }
    }
}
