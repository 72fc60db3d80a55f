/*
 * Splits text at Unicode whitespace, commas, equals signs and ISO control characters. It keeps the
 * last character tested, which, once a token is read, is the separator that ended it, or a token
 * character at end of input.
 */
package com.zenrelix.ascema.tokeniser;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.analysis.util.UnicodeProps;

public final class UnicodeWhitespaceOrCommaTokenizer extends CharTokenizer {
    
    private final static int comma = 44;
    private final static int equals = 61;
    
    private int lastChar;
    
    public UnicodeWhitespaceOrCommaTokenizer() { 
        super(DEFAULT_TOKEN_ATTRIBUTE_FACTORY, 1024);
    }
     
    public int getLastChar() {
        return this.lastChar;
    }
    
    @Override
    protected boolean isTokenChar(int c) {
        // This is set for every character tested, separators included. Lucene calls this method
        // once per character, in order, and stops just after the first separator that follows a
        // token.
        lastChar = c;
        return (!UnicodeProps.WHITESPACE.get(c) && c != comma && c != equals && !Character.isISOControl(c));
    }
}
