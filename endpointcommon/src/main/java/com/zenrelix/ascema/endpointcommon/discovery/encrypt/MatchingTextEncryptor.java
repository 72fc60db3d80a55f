package com.zenrelix.ascema.endpointcommon.discovery.encrypt;

import com.zenrelix.ascema.domainmodelpublic.HashDigest;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and digests the text matched on one device.
 *
 * <p>Both keys are derived from the device id with HMAC-SHA256 under a secret built into the
 * product, so the agent that found a match and the manager that stores it derive the same keys,
 * while each device's texts stay apart. The encrypted text is Base64 of a random 12-byte IV
 * followed by the AES-256-GCM ciphertext and its tag. The digest is Base64 of HMAC-SHA256 of the
 * text, the same for the same text and device every time, so stored matches can be compared and
 * found by their text without decrypting it.
 */
public class MatchingTextEncryptor implements IMatchTextEncryptor {

    /**
     * Warnings from dec are logged here, with the exception's text but never the encrypted input.
     */
    private static final Logger LOG = Logger.getLogger(MatchingTextEncryptor.class.getName());

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String HMAC = "HmacSHA256";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final byte[] SECRET = "ascema-matching-text-encryption-v1".getBytes(StandardCharsets.UTF_8);

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec encryptionKey;
    private final SecretKeySpec digestKey;

    public MatchingTextEncryptor(String deviceId) {
        // The "encrypt:" and "digest:" prefixes give the two keys different inputs, so one
        // device's cipher key and digest key always differ. HMAC-SHA256 yields 32 bytes, which
        // makes this a 256-bit AES key.
        encryptionKey = new SecretKeySpec(hmac(SECRET, "encrypt:" + deviceId), "AES");
        digestKey = new SecretKeySpec(hmac(SECRET, "digest:" + deviceId), HMAC);
    }

    @Override
    public void setDigestAndEncryptMatchingText(PatternMatchResult pm) {
        // The digest must be taken before the text is replaced. Each encryption uses a random IV,
        // so a digest of the ciphertext would differ on every call and never match.
        pm.setMatchingTextDigest(getDigestForPlainText(pm.getMatchingText()));
        pm.setMatchingText(encrypt(pm.getMatchingText()));
    }

    /**
     * Ignores match a text whatever its case (PatternIgnoreController compares with
     * equalsIgnoreCase), so the digest is taken of the lower-cased text: the digest of an ignore
     * then finds the stored matches it covers.
     */
    public HashDigest getDigestForPlainText(String plain) {
        // Locale.ROOT keeps the lower-casing the same whatever the machine's default locale, so
        // the agent and the manager get the same digest.
        byte[] mac = hmac(digestKey.getEncoded(), plain.toLowerCase(Locale.ROOT));
        return new HashDigest(Base64.getEncoder().encodeToString(mac));
    }

    /**
     * Null stays null.
     */
    private String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            // Every call gets a fresh IV, because GCM must never reuse an IV under one key. It
            // also means the same text encrypts differently each time.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is IV, then ciphertext, then a 16-byte tag. Example: a 5-byte text gives
            // 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException ex) {
            // AES-GCM is in every Java runtime, so this is a broken runtime, not bad input.
            throw new IllegalStateException("cannot encrypt matching text", ex);
        }
    }

    /**
     * Null stays null. Text not encrypted for this device, or altered, gives an empty string after
     * a warning is logged.
     */
    @Override
    public String dec(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] all = Base64.getDecoder().decode(encrypted);
            // Thrown as IllegalArgumentException so it takes the same warning path as malformed
            // Base64. Input too short to hold the tag fails in doFinal, which is also caught
            // below.
            if (all.length < IV_BYTES) {
                throw new IllegalArgumentException("too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first 12 bytes, as encrypt wrote it.
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new GCMParameterSpec(TAG_BITS, all, 0, IV_BYTES));
            return new String(cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            LOG.log(Level.WARNING, "cannot decrypt matching text: {0}", ex.toString());
            return "";
        }
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(key, HMAC));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException ex) {
            // HmacSHA256 is in every Java runtime.
            throw new IllegalStateException("cannot derive matching text keys", ex);
        }
    }
}
