/*
 * Adjusts, in place, the confidence of one pattern's matches within one file. The confidence is
 * raised for consecutive matches that are close together but have different text, provided there
 * are enough matches and few validation failures. It is lowered for every match when the matches
 * are a small fraction of the tokens that passed the regex but failed validation. Each change
 * moves one step along the Confidence enum's order, capped at the last value and floored at
 * ordinal 1.
 */
package com.zenrelix.ascema.patternmatching;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfidenceAdjuster {
    private static final Logger LOG = Logger.getLogger(ConfidenceAdjuster.class.getName());

    private static final int NUM_FALSE_MATCHES_THAT_REDUCE_CONFIDENCE = 5;
    private static final int RATIO_THAT_REDUCES_CONFIDENCE = 20;
    private static final int NUM_MATCHES_IN_FILE_THAT_INCREASE_CONFIDENCE = 3;
    private static final int DISTANCE_BETWEEN_MATCHES_THAT_INCREASE_CONFIDENCE = 5000;


    /**
     * Only consecutive list entries are compared, so the raise step depends on the order in which
     * the list holds the matches.
     */
    public static void incOrDecForMultipleMatches(String filenameForLogging, List<PatternMatchResult> list, int countTokensPassRegexFailValidation){
        /*
            Matches with differing text close to each other raise each other's confidence;
            many tokens that pass the regex but fail validation lower it.
         */

        if (list.size() >= NUM_MATCHES_IN_FILE_THAT_INCREASE_CONFIDENCE && countTokensPassRegexFailValidation < NUM_FALSE_MATCHES_THAT_REDUCE_CONFIDENCE){
            Iterator<PatternMatchResult> iter = list.iterator();

            // The list holds at least three entries here, so this first next() cannot fail.
            PatternMatchResult l = iter.next();
            PatternMatchResult lastIncremented = null;
            while (iter.hasNext()){
                PatternMatchResult r = iter.next();

                // Measures the gap from the end of l to the start of r; for example, l at 100 with
                // length 10 and r at 2000 gives 1890, which is under 5000, so both are raised if
                // their texts differ.
                int distanceBetween = Math.abs(r.getLocation() - (l.getLocation() + l.getMatchingText().length()));

                if (distanceBetween < DISTANCE_BETWEEN_MATCHES_THAT_INCREASE_CONFIDENCE && !l.getMatchingText().equals(r.getMatchingText())) {
                    //don't increment l twice if it was already incremented as the previous r
                    if (lastIncremented != l){
                        l.setConfidence(incrementConfidence(l.getConfidence()));
                    }
                    r.setConfidence(incrementConfidence(r.getConfidence()));
                    lastIncremented = r;
                }
                l = r;
            }
        }  else {
           // This branch is reached with fewer than three matches, or with five or more failures
           // regardless of the match count; only the latter can lower confidence.
           if (countTokensPassRegexFailValidation >= NUM_FALSE_MATCHES_THAT_REDUCE_CONFIDENCE){

                /*
                    The more incorrect patterns the lower the confidence
                */
               double diffPercent = (double) list.size() / countTokensPassRegexFailValidation * 100;
               if (diffPercent < RATIO_THAT_REDUCES_CONFIDENCE) {
                    LOG.log(Level.INFO, "Reduce confidence for {0}({1}%) false positives  {2}", new Object[]{countTokensPassRegexFailValidation, (100 - diffPercent), filenameForLogging});


                    for (PatternMatchResult pm : list) {
                        pm.setConfidence(decrementConfidence(pm.getConfidence()));
                    }

                }

            }
        }


    }

    private static Confidence incrementConfidence(Confidence confidence){
        int conf = confidence.ordinal();
        int max = Confidence.values().length - 1;
        conf++;
        if (conf > max){
            conf = max;
        }
        return Confidence.values()[conf];
    }
    private static Confidence decrementConfidence(Confidence confidence){
        int conf = confidence.ordinal();
        conf--;
        // The floor of 1 keeps lowering from ever reaching the enum's first value.
        if (conf < 1){
            conf = 1;
        }
        return Confidence.values()[conf];
    }
}
