package com.zenrelix.ascema.endpointcommon.jms;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the agent's messages to the manager. The manager keeps an RSA key pair per device and
 * gives the agent the public key at pre-registration; the agent encrypts each message to it and
 * only the manager's private key opens it.
 * <p>
 * Messages can be of any size, so the encryption is hybrid: a fresh AES-256 key encrypts the text
 * with AES/GCM (which also detects any change to it) and RSA-OAEP (SHA-256) wraps that key. The
 * result is the text {@code base64(wrapped key) "." base64(iv) "." base64(ciphertext)}, which fits
 * in a JMS text body or string property.
 */
public final class MessageEncryptor {

    private static final Logger LOG = Logger.getLogger(MessageEncryptor.class.getName());

    private static final String RSA = "RSA";
    private static final int RSA_BITS = 2048;
    private static final String RSA_CIPHER = "RSA/ECB/OAEPPadding";
    /**
     * Named in full so that every JCE provider uses SHA-256 for both the digest and MGF1.
     */
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
    private static final String AES_CIPHER = "AES/GCM/NoPadding";
    private static final int AES_BITS = 256;
    /**
     * 12 bytes is the IV size GCM takes directly; each message draws a fresh IV as well as a fresh
     * key.
     */
    private static final int IV_BYTES = 12;
    /**
     * doFinal appends the 128-bit tag, so a 100-byte text gives a 116-byte body, which is 156
     * Base64 characters.
     */
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private MessageEncryptor() {
    }

    /**
     * @param plain the message text
     * @param key the manager's public key for this device
     * @return the encrypted text
     * @throws KeyException if the key is missing or unusable
     */
    public static String encrypt(String plain, PublicKey key) throws KeyException {
        try {
            KeyGenerator gen = KeyGenerator.getInstance("AES");
            gen.init(AES_BITS, RANDOM);
            SecretKey aesKey = gen.generateKey();

            Cipher rsa = Cipher.getInstance(RSA_CIPHER);
            rsa.init(Cipher.ENCRYPT_MODE, key, OAEP);
            // For a 2048-bit RSA key the wrapped key is 256 bytes, or 344 Base64 characters,
            // whatever the message length.
            byte[] wrapped = rsa.doFinal(aesKey.getEncoded());

            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher aes = Cipher.getInstance(AES_CIPHER);
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] body = aes.doFinal(plain.getBytes(StandardCharsets.UTF_8));

            Base64.Encoder enc = Base64.getEncoder();
            // The standard Base64 alphabet has no dot, so the dot cannot occur inside a part, and
            // decrypt's split finds exactly the three parts again.
            return enc.encodeToString(wrapped) + "." + enc.encodeToString(iv) + "."
                    + enc.encodeToString(body);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new KeyException("Failed to encrypt message", ex);
        }
    }

    /**
     * @param enc text made by {@link #encrypt}
     * @param key the private key of the pair whose public key encrypted it
     * @return the message text
     * @throws KeyException if the key is the wrong one or the text is malformed or was altered
     */
    public static String decrypt(String enc, PrivateKey key) throws KeyException {
        try {
            // A missing text (such as an absent JMS property) fails like a malformed one.
            String[] parts = enc == null ? new String[0] : enc.split("\\.");
            // split drops trailing empty strings, so text like "a.b." gives two parts and is
            // rejected here.
            if (parts.length != 3) {
                throw new IllegalArgumentException("not an encrypted message");
            }
            // Invalid Base64 throws IllegalArgumentException, which ends as a KeyException like
            // the other failures.
            Base64.Decoder dec = Base64.getDecoder();

            Cipher rsa = Cipher.getInstance(RSA_CIPHER);
            rsa.init(Cipher.DECRYPT_MODE, key, OAEP);
            // A private key from another pair fails the OAEP unwrap here, before any message bytes
            // are touched.
            SecretKey aesKey = new SecretKeySpec(rsa.doFinal(dec.decode(parts[0])), "AES");

            Cipher aes = Cipher.getInstance(AES_CIPHER);
            aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(TAG_BITS, dec.decode(parts[1])));
            // GCM checks the tag before returning anything; a changed IV or body fails with
            // AEADBadTagException.
            return new String(aes.doFinal(dec.decode(parts[2])), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new KeyException("Failed to decrypt message", ex);
        }
    }

    /**
     * Makes a key pair of the kind this class works with (RSA, 2048 bits), as the manager needs
     * for each device it pre-registers.
     */
    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(RSA);
        gen.initialize(RSA_BITS, RANDOM);
        return gen.generateKeyPair();
    }

    /**
     * The form in which the manager hands a public key to the agent: Base64 of its X.509 encoding.
     */
    public static String publicKeyToString(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * Reads a public key as written by {@link #publicKeyToString}; PEM armour and line breaks
     * around the Base64 are ignored.
     *
     * @return the key, or empty if the text is not an RSA public key
     */
    public static Optional<PublicKey> stringToPublicKey(String str) {
        try {
            // Removes armour lines such as "-----BEGIN PUBLIC KEY-----" and all whitespace before
            // decoding.
            String b64 = str.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            byte[] der = Base64.getDecoder().decode(b64);
            // Key bytes that are not an RSA public key fail with InvalidKeySpecException and give
            // empty.
            return Optional.of(KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(der)));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            LOG.log(Level.WARNING, "Not a public key: {0}", ex.getMessage());
            return Optional.empty();
        }
    }
}
