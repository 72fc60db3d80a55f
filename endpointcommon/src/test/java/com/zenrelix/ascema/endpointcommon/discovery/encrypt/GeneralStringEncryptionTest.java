/*
 * Checks string encryption both through the static enc and dec and through instances built from a
 * passphrase. A round trip gives back the text, including non-ASCII characters and the empty
 * string. A different key, an altered ciphertext or input that is not Base64 each decrypt to an
 * empty string instead of throwing.
 */
package com.zenrelix.ascema.endpointcommon.discovery.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class GeneralStringEncryptionTest {

    private static final String SECRET = "{\"host\":\"https://example.atlassian.net\",\"pwd\":\"s3cret-ü\"}";

    @Test
    void decryptsWhatItEncryptedAndNeverShowsThePlainText() {
        String first = GeneralStringEncryption.enc(SECRET);
        String second = GeneralStringEncryption.enc(SECRET);

        assertFalse(first.contains("s3cret"));
        // a fresh IV each time, so equal texts do not give equal ciphertexts
        assertNotEquals(first, second);
        assertEquals(SECRET, GeneralStringEncryption.dec(first));
        assertEquals(SECRET, GeneralStringEncryption.dec(second));
        assertEquals("", GeneralStringEncryption.dec(GeneralStringEncryption.enc("")));
    }

    @Test
    void textFromAnotherKeyOrAlteredTextDoesNotComeBack() {
        GeneralStringEncryption one = new GeneralStringEncryption("first passphrase".toCharArray());
        GeneralStringEncryption other = new GeneralStringEncryption("second passphrase".toCharArray());
        String encrypted = one.encrypt(SECRET);

        assertEquals(SECRET, one.decrypt(encrypted));
        // A different passphrase, and equally the static form's key, yields an empty string rather
        // than garbled text.
        assertEquals("", other.decrypt(encrypted));
        assertEquals("", GeneralStringEncryption.dec(encrypted));

        char[] chars = encrypted.toCharArray();
        // Swaps the character at index 20 between 'A' and 'B', which changes it whatever it held,
        // so the altered text must fail to decrypt.
        chars[20] = chars[20] == 'A' ? 'B' : 'A';
        assertEquals("", one.decrypt(new String(chars)));
        assertEquals("", one.decrypt("not base64 at all!"));
    }
}
