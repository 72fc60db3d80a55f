package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A legacy (P2PKH, starting with 1) or script (P2SH, starting with 3) Bitcoin address: Base58
 * that decodes to 25 bytes, a version byte of 0 or 5, and a last four bytes equal to the start of
 * the double SHA-256 of the first 21.
 */
public class BitcoinAddressValidator implements IValidator {

    private static final long serialVersionUID = 1L;

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final int ADDRESS_BYTES = 25;
    private static final int CHECKSUM_BYTES = 4;

    @Override
    public boolean isValid(String candidate) {
        // An empty candidate decodes to no bytes and fails the length test.
        byte[] decoded = decodeBase58(candidate);
        if (decoded == null || decoded.length != ADDRESS_BYTES) {
            return false;
        }
        if (decoded[0] != 0 && decoded[0] != 5) {
            return false;
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The checksum covers the first 21 bytes: the version byte and the 20 bytes after it.
            byte[] payload = Arrays.copyOfRange(decoded, 0, ADDRESS_BYTES - CHECKSUM_BYTES);
            byte[] hash = sha.digest(sha.digest(payload));
            return Arrays.equals(Arrays.copyOfRange(hash, 0, CHECKSUM_BYTES),
                    Arrays.copyOfRange(decoded, ADDRESS_BYTES - CHECKSUM_BYTES, ADDRESS_BYTES));
        } catch (NoSuchAlgorithmException ex) {
            // The Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Leading '1's stand for leading zero bytes; null for a character outside the alphabet.
     */
    private static byte[] decodeBase58(String s) {
        BigInteger value = BigInteger.ZERO;
        BigInteger base = BigInteger.valueOf(ALPHABET.length());
        for (char c : s.toCharArray()) {
            int digit = ALPHABET.indexOf(c);
            if (digit < 0) {
                return null;
            }
            value = value.multiply(base).add(BigInteger.valueOf(digit));
        }
        byte[] bytes = value.toByteArray();
        // toByteArray may add a sign byte
        if (bytes.length > 1 && bytes[0] == 0) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        int zeros = 0;
        // The BigInteger value loses leading zero bytes. Each leading '1' (digit 0) gives one
        // back, which is what makes the 25-byte length test hold.
        while (zeros < s.length() && s.charAt(zeros) == '1') {
            zeros++;
        }
        // A string of only '1's decodes to zero, and toByteArray would give one extra 0 byte for
        // it. So "111" gives exactly three zero bytes.
        if (value.signum() == 0) {
            return new byte[zeros];
        }
        byte[] ret = new byte[zeros + bytes.length];
        System.arraycopy(bytes, 0, ret, zeros, bytes.length);
        return ret;
    }
}
