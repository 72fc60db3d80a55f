package com.zenrelix.ascema.connectappcommon;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the shared secret sent with each request to the connect app, with the key derived
 * from the site's base url. The time of sending goes inside the encrypted text, so the app can
 * turn down a request replayed later.
 */
public class SharedSecretEncryptor {

    static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * BinaryArrayEncryptor reads these same constants, so a change affects both directions.
     */
    static final int IV_BYTES = 12;
    static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String baseUrl;

    public SharedSecretEncryptor(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * URL-safe base64 of the random IV followed by the AES-GCM encryption of
     * "{epoch millis}:{secret}".
     */
    public String enc(String secret) {
        try {
            byte[] iv = new byte[IV_BYTES];
            // A fresh random IV is drawn on each call, because GCM must not reuse an IV under the
            // same key, and the key is fixed per base url.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(baseUrl), new GCMParameterSpec(TAG_BITS, iv));
            // For example, epoch millis 1234 and secret "s" give the plain text "1234:s".
            String plain = System.currentTimeMillis() + ":" + secret;
            byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The output holds 12 IV bytes, then the UTF-8 text, then 16 tag bytes. The tag is
            // appended by doFinal.
            ByteBuffer out = ByteBuffer.allocate(iv.length + enc.length);
            out.put(iv).put(enc);
            // The URL-safe alphabet without '=' padding keeps the value usable as is in a URL.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out.array());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("AES-GCM is not available", ex);
        }
    }

    /**
     * The AES key both sides derive from the site's base url: the SHA-256 of its UTF-8 bytes.
     */
    static SecretKeySpec keyFor(String baseUrl) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, so this is an AES-256 key. Both sides must use a byte-for-byte
        // identical base url. A different trailing slash or case gives another key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(baseUrl.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }
}
