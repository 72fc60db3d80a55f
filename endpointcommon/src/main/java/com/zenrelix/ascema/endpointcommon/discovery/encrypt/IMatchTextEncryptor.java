package com.zenrelix.ascema.endpointcommon.discovery.encrypt;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

/**
 * Protects the text a pattern matched, so results can be stored and compared without keeping the
 * sensitive text in the clear.
 */
public interface IMatchTextEncryptor {

    /**
     * Replaces the match's text with its digest and keeps the text only in encrypted form.
     */
    void setDigestAndEncryptMatchingText(PatternMatchResult pm);

    /**
     * The text that setDigestAndEncryptMatchingText encrypted.
     */
    String dec(String encrypted);
}
