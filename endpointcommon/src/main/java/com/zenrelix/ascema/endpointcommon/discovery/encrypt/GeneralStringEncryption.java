package com.zenrelix.ascema.endpointcommon.discovery.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings, such as credentials and configuration JSON, that are stored by the
 * manager or passed between the manager and its agents.
 *
 * <p>AES-256 in GCM mode, with the key derived by PBKDF2 from a passphrase built into the product,
 * so any manager or agent can read what another wrote. The text returned is Base64 of a random
 * 12-byte IV followed by the ciphertext and its authentication tag; GCM rejects any text altered
 * or encrypted under another key.
 */
public final class GeneralStringEncryption {

    private static final Logger LOG = Logger.getLogger(GeneralStringEncryption.class.getName());

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 12 bytes is the IV length GCM uses directly; other lengths are first hashed into a counter.
     */
    private static final int IV_BYTES = 12;
    /**
     * The full 16-byte tag, which doFinal appends to the ciphertext.
     */
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    /**
     * Changing the iterations, the salt or the passphrase derives a different key, and text
     * already written can no longer be decrypted.
     */
    private static final int ITERATIONS = 65536;
    /**
     * Fixed, because every process must derive the same key from the passphrase.
     */
    private static final byte[] SALT = "ascema.GeneralStringEncryption".getBytes(StandardCharsets.UTF_8);

    /**
     * Shared by all calls; SecureRandom can be used from several threads at once.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Holder, so the key is derived once, on first use.
     */
    private static final class DefaultHolder {
        static final GeneralStringEncryption INSTANCE =
                new GeneralStringEncryption("ascema-general-string-encryption-v1".toCharArray());
    }

    private final SecretKeySpec key;

    GeneralStringEncryption(char[] passphrase) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] keyBytes = factory.generateSecret(new PBEKeySpec(passphrase, SALT, ITERATIONS, KEY_BITS)).getEncoded();
            key = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException ex) {
            // PBKDF2WithHmacSHA256 is in every Java runtime.
            throw new IllegalStateException("cannot derive the string encryption key", ex);
        }
    }

    /**
     * Null stays null.
     */
    public static String enc(String plain) {
        return DefaultHolder.INSTANCE.encrypt(plain);
    }

    /**
     * Null stays null. Text that was not written by enc, or was altered, gives an empty string
     * after a warning is logged.
     */
    public static String dec(String encrypted) {
        return DefaultHolder.INSTANCE.decrypt(encrypted);
    }

    String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            // A fresh IV on every call, since GCM must never use one IV twice under the same key.
            RANDOM.nextBytes(iv);
            // A new Cipher on every call, because Cipher objects are not thread-safe while the key
            // is shared.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // For example, 5 plaintext bytes give 12 + 5 + 16 = 33 bytes, which is 44 Base64
            // characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException ex) {
            // AES-GCM is in every Java runtime, so this is a broken runtime, not bad input.
            throw new IllegalStateException("cannot encrypt", ex);
        }
    }

    String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, which is caught below.
            byte[] all = Base64.getDecoder().decode(encrypted);
            // Input shorter than an IV cannot be split. Input longer than the IV but too short for
            // the tag fails later, in doFinal.
            if (all.length < IV_BYTES) {
                throw new IllegalArgumentException("too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, all, 0, IV_BYTES));
            // The tag is checked before any plaintext is returned, so altered text fails here.
            return new String(cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            LOG.log(Level.WARNING, "cannot decrypt string: {0}", ex.toString());
            // Failure gives empty rather than null, so it can be told apart from null input.
            return "";
        }
    }
}
