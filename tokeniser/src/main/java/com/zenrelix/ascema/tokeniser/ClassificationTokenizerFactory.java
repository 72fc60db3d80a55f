/*
 * Supplies the analyser built in ClassificationTokeniser with an AlphaNumericTokenizer. Each call
 * to create returns the single instance made in the constructor, so getTok gives access to the
 * same tokenizer the stream reads from.
 */
package com.zenrelix.ascema.tokeniser;

import java.util.Map;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

public class ClassificationTokenizerFactory extends TokenizerFactory {

    private final AlphaNumericTokenizer tok;

    public ClassificationTokenizerFactory(Map<String, String> args) {
        super(args);
        tok = new AlphaNumericTokenizer();
    }

    @Override
    public Tokenizer create(AttributeFactory af) {
        return tok;
    }

    public AlphaNumericTokenizer getTok() {
        return tok;
    }  
}
