/*
 * Tokenizes text into pieces separated by whitespace, commas, equals signs or control characters,
 * after running it through CleanXmlAndJson. The constructor reads the tokenizer instance back from
 * the analyser's factory. That lets getNextToken ask which character ended each token and set the
 * comma and equals flags on the Token. Calls must go hasMoreTokens, then getNextToken, repeated,
 * then close.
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

public class PatternsTokeniser implements Closeable {

    private OffsetAttribute offsetAttribute;
    private CharTermAttribute charTermAttribute;
    private TokenStream stream;
    private UnicodeWhitespaceOrCommaTokenizer tokenizer;

    public PatternsTokeniser(String str) {

        // Because cleaning happens first, the token offsets refer to the cleaned string, not to
        // the string passed in.
        str = CleanXmlAndJson.clean(str);

        try {
            CustomAnalyzer analyser = CustomAnalyzer.builder()
                    .withTokenizer(PatternsTokenizerFactory.class)
                    .build();
            // This is the same object the stream reads from, because the factory's create returns
            // its one instance. Its lastChar therefore tracks this stream.
            tokenizer = ((PatternsTokenizerFactory) analyser.getTokenizerFactory()).getTok();
            stream = analyser.tokenStream("content", new StringReader(str));

             stream.reset();
             offsetAttribute = stream.addAttribute(OffsetAttribute.class);
             charTermAttribute = stream.addAttribute(CharTermAttribute.class);
        } catch (IOException ex) {
            Logger.getLogger(PatternsTokeniser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }   

    /**
     * Returns false at the end of input, or on a read error, which is logged. Only after true do
     * the attributes and lastChar describe a fresh token.
     */
    public boolean hasMoreTokens() {
        try {        
            return stream.incrementToken();
        } catch (IOException ex) {
            Logger.getLogger(PatternsTokeniser.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    @Override
    public void close() {
        try {        
            stream.end();
            stream.close();
        } catch (IOException ex) {
            Logger.getLogger(PatternsTokeniser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public Token getNextToken() {
        String token = charTermAttribute.toString();
        int startOffset = offsetAttribute.startOffset();
        int endOffset = offsetAttribute.endOffset();
        Token ret = new Token(token, startOffset, endOffset);     
        setTrailingIndicators(ret);
        return ret;
    }   

    /**
     * lastChar is the character that ended the token. For "a ,b", the token "a" ends on a space,
     * so neither flag is set. For "a,b", "a" gets tokenHadCommaAfter. The last token "b" ends at
     * end of input with lastChar 'b', so both flags are false.
     */
    private void setTrailingIndicators(Token ret) {
        int delimiter = tokenizer.getLastChar();
        ret.tokenHadCommaAfter = (delimiter == ',');
        ret.tokenHadEqualsAfter = (delimiter == '=');
    }
}
