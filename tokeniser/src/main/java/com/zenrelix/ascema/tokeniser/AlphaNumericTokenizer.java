/*
 * Splits text into tokens made only of Unicode letters and digits, and records every character it
 * tests, so after a token is read the caller can see which character ended it.
 */
package com.zenrelix.ascema.tokeniser;

import org.apache.lucene.analysis.util.CharTokenizer;

public final class AlphaNumericTokenizer extends CharTokenizer {
 
    private int lastChar;
    
    public AlphaNumericTokenizer() { 
        super(DEFAULT_TOKEN_ATTRIBUTE_FACTORY, 1024);
    }
     
    public int getLastChar() {
        return this.lastChar;
    }
    
    @Override
    protected boolean isTokenChar(int c) {
        lastChar = c;
        return Character.isLetterOrDigit(c);
    }
}
