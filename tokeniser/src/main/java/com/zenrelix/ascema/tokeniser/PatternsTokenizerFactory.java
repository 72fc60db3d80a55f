/*
 * Supplies the analyser built in PatternsTokeniser with a UnicodeWhitespaceOrCommaTokenizer.
 * create always returns the one instance made here, and getTok exposes it, so the caller can read
 * that tokenizer's last tested character.
 */
package com.zenrelix.ascema.tokeniser;

import java.util.Map;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

public class PatternsTokenizerFactory extends TokenizerFactory {

    private final UnicodeWhitespaceOrCommaTokenizer tok;

    public PatternsTokenizerFactory(Map<String, String> args) {
        super(args);
        tok = new UnicodeWhitespaceOrCommaTokenizer();
    }

    @Override
    public Tokenizer create(AttributeFactory af) {
        return tok;
    }

    public UnicodeWhitespaceOrCommaTokenizer getTok() {
        return tok;
    } 
}
