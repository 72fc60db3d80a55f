package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.jobrunner.matching.MatcherWrapper;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.patternmatching.Matcher;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks whether the matches a search found in a file are still there, and reports them to the
 * manager with the status that gives them: a match no longer there is resolved (redacted), one
 * the user had marked resolved that is still there is alerted again. The match's text is known
 * only by its digest, so a match is found again when a match of the same pattern has text with
 * the same digest.
 *
 * <p>The subclass fetches the item, has each of its parts checked ({@link #checkParsed}), and
 * ends with one of {@link #returnOK}, {@link #notOK} or {@link #setAllRedactedAndReturnOK}; only
 * the first of these is reported.
 */
public abstract class BaseConfirmJobRunner extends BaseJobRunner implements IConfirmCallback {

    private static final Logger LOG = Logger.getLogger(BaseConfirmJobRunner.class.getName());

    protected final ConfirmCommand command;
    private final MatchingTextEncryptor encryptor;
    /**
     * The earlier matches found again, by their place in the command's list.
     */
    private final Set<Integer> stillThere = new HashSet<>();
    private boolean reported = false;

    protected BaseConfirmJobRunner(WorkPackage wp) {
        super(wp);
        // The job's command must be a confirm command, or the constructor throws a
        // ClassCastException.
        this.command = (ConfirmCommand) job.command();
        this.encryptor = new MatchingTextEncryptor(job.getDeviceId());
    }

    @Override
    public boolean confirm(String filePath, ParseResult res) {
        // The path is cut at the last separator of either kind, so both slash styles give the bare
        // name. For example, "a/b\c.txt" gives "c.txt". With no separator the index is -1, so the
        // whole path is kept.
        int cut = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
        return checkParsed(filePath.substring(cut + 1), res, true);
    }

    /**
     * Checks one part of the file for the earlier matches.
     *
     * @param okSoFar whether the parts checked before held none of them
     * @return okSoFar, and none of the earlier matches is in this part
     */
    protected synchronized boolean checkParsed(String filename, ParseResult res, boolean okSoFar) {
        List<PatternMatchResult> earlier = command.getResults();
        // Each pattern name is kept once, in the order first seen, so each pattern is deserialised
        // once per part.
        Set<String> names = new LinkedHashSet<>();
        earlier.forEach(pm -> names.add(pm.getName()));
        List<IPatternCheck> patterns = new ArrayList<>();
        for (String name : names) {
            // A name that cannot be deserialised is skipped, so that pattern is not searched in
            // this part.
            Optional<IPatternCheck> pat = PatternFactory.deserialisePattern(name, null);
            if (pat.isPresent()) {
                patterns.add(pat.get());
            }
        }
        List<PatternMatchResult> now = Matcher.getResult(filename, res.getText(),
                res.getMetadata().getMetadataAsMap(), new PatternCheckCollection(patterns));
        boolean found = false;
        // Each earlier match is counted at most once per part, at the first current match that
        // fits. stillThere keeps its indexes across parts.
        for (int i = 0; i < earlier.size(); i++) {
            for (PatternMatchResult pm : now) {
                if (sameMatch(earlier.get(i), pm)) {
                    stillThere.add(i);
                    found = true;
                    break;
                }
            }
        }
        // Once any part has held an earlier match, the result stays false for every part after it.
        return okSoFar && !found;
    }

    private boolean sameMatch(PatternMatchResult earlier, PatternMatchResult now) {
        if (!earlier.getName().equals(now.getName())) {
            return false;
        }
        // Earlier text known only by its digest is compared by digesting the current text with the
        // device's encryptor. Plain text is compared ignoring case.
        if (earlier.hasMatchingTextDigest()) {
            return earlier.getMatchingTextDigest().equals(encryptor.getDigestForPlainText(now.getMatchingText()));
        }
        return now.getMatchingText().equalsIgnoreCase(earlier.getMatchingText());
    }

    /**
     * None of the earlier matches is in the file: all are resolved.
     */
    protected void returnOK() {
        resolveAllAndReport();
    }

    /**
     * The file is gone, or emptied: all the matches are resolved.
     */
    protected void setAllRedactedAndReturnOK() {
        resolveAllAndReport();
    }

    /**
     * Some earlier matches are still in the file, or it could not be checked: the matches found
     * again that had been marked resolved are alerted again, the others keep their status.
     */
    protected synchronized void notOK() {
        // Only the first ending is reported. A later returnOK, notOK or finish does nothing.
        if (reported) {
            return;
        }
        List<PatternMatchResult> earlier = command.getResults();
        for (int i : stillThere) {
            PatternMatchResult pm = earlier.get(i);
            // Only matches resolved by the user or by an earlier confirm are alerted again. A
            // match found again with any other status keeps it.
            if (pm.getStatus() == ResultStatus.RESOLVED_BY_USER || pm.getStatus() == ResultStatus.CONFIRMED_RESOLVED) {
                SearchResult.setStatusOnPatternMatch(pm, ResultStatus.ALERTED, ResultStatusReason.NOT_REDACTED, "");
            }
        }
        report();
    }

    /**
     * Ends as a confirmer of a platform found: resolved, still there, or left as they were.
     */
    protected void finish(ConfirmResultType type) {
        switch (type) {
            case ALL_OK:
                returnOK();
                break;
            case SOME_FAILED:
                notOK();
                break;
            default:
                // report() is not synchronized itself. The lock keeps the check and the setting of
                // reported together with the other endings.
                synchronized (this) {
                    report();
                }
                break;
        }
    }

    /**
     * Every earlier match is marked resolved, whether or not checkParsed saw it.
     */
    private synchronized void resolveAllAndReport() {
        if (reported) {
            return;
        }
        for (PatternMatchResult pm : command.getResults()) {
            SearchResult.setStatusOnPatternMatch(pm, ResultStatus.CONFIRMED_RESOLVED, ResultStatusReason.REDACTED, "");
        }
        report();
    }

    /**
     * Sends the matches with their statuses, and the job as done.
     */
    private void report() {
        if (reported) {
            return;
        }
        // The flag is set before sending, so a failed send is not retried and no second report
        // follows.
        reported = true;
        ConfirmResult res = new ConfirmResult(job, MatcherWrapper.reportedDeviceName(), command.getFilePath(),
                command.getSubPath(), command.getSearchInstanceId(), command.getOtherTaskIds(), command.getResults());
        Optional<IEndpointClient> client = con.getClientOrWait();
        if (client.isEmpty() || !client.get().sendResult(res)) {
            LOG.log(Level.WARNING, "Failed to send confirm result for {0}", command.getFilePath());
        }
        // The job ends done even when the result could not be sent.
        notifyDone(null);
    }
}
