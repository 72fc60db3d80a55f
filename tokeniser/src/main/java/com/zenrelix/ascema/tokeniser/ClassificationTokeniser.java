/*
 * Wraps a Lucene token stream so callers can walk the text as letter-and-digit tokens with their
 * character offsets. The analyser is built from ClassificationTokenizerFactory. The stream is
 * reset in the constructor, so it is ready at once. Callers must call hasMoreTokens before each
 * getNextToken, and call close when they are done. Unlike PatternsTokeniser, the input is not
 * cleaned first, and no trailing-delimiter flags are set.
 */
package com.zenrelix.ascema.tokeniser;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.custom.CustomAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class ClassificationTokeniser implements Closeable {
    
    private OffsetAttribute offsetAttribute;
    private CharTermAttribute charTermAttribute;
    private TokenStream stream;

    public ClassificationTokeniser(String str) {
        this(new StringReader(str));
    }

    public ClassificationTokeniser(StringReader reader) {
        try {
            CustomAnalyzer analyser = CustomAnalyzer.builder()
                    .withTokenizer(ClassificationTokenizerFactory.class) 
                    .build();
            // The field name only labels the stream. The tokenizer that the factory returns does
            // the actual splitting.
            stream = analyser.tokenStream("content", reader);

             stream.reset();
             offsetAttribute = stream.addAttribute(OffsetAttribute.class);
             charTermAttribute = stream.addAttribute(CharTermAttribute.class);
        } catch (IOException ex) {
            Logger.getLogger(ClassificationTokeniser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Advances the stream by one token. It returns false at the end of input, or when reading
     * fails, in which case the error is logged. The attributes read by getNextToken only hold the
     * current token after this has returned true.
     */
    public boolean hasMoreTokens() {
        try {        
            return stream.incrementToken();
        } catch (IOException ex) {
            Logger.getLogger(ClassificationTokeniser.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    @Override
    public void close() {
        try {        
            stream.end();
            stream.close();
        } catch (IOException ex) {
            Logger.getLogger(ClassificationTokeniser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Copies the current term and its offsets into a new Token. The values are only meaningful
     * after hasMoreTokens has returned true.
     */
    public Token getNextToken() {
        String token = charTermAttribute.toString();
        int startOffset = offsetAttribute.startOffset();
        int endOffset = offsetAttribute.endOffset();
        return new Token(token, startOffset, endOffset);     
    }   
}
