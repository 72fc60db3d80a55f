/*
 * Runs a deferred Alfresco action when it falls due, first checking the document again when a
 * perform carries a confirm command. With stored credentials the document's content is fetched
 * anew, the patterns named by the earlier matches are rebuilt and run over each part the parser
 * returns, and the action goes ahead only if a match of the same pattern with the same text turns
 * up. The perform or undo itself is handed to AlfrescoActionator under the original task template
 * id, so an action already recorded for that task is not repeated. The outcome is left in
 * actionResult and reported through notifyDone or notifyFailed.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserHints;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.patternmatching.Matcher;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The deferred actions job of an Alfresco agent: once an action falls due, the document is
 * fetched again and the action performed only when one of the matches it was found with is still
 * in it; an undo is done whatever the document holds.
 */
public class AlfrescoDeferredActionsJobRunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(AlfrescoDeferredActionsJobRunner.class.getName());

    /**
     * Passed on to the actionator, which keeps what each task has performed or undone.
     */
    private final ActionsPerformedStore actionsStore;

    public AlfrescoDeferredActionsJobRunner(WorkPackage wp, ActionsPerformedStore actionsStore) {
        super(wp);
        this.actionsStore = actionsStore;
    }

    @Override
    public void run() {
        // Start is signalled before any check; each path below ends in exactly one notifyDone or
        // notifyFailed.
        notifyStart();
        // The work package must carry a DeferredActionCommand, or the cast throws.
        DeferredActionCommand command = (DeferredActionCommand) job.command();
        ActionData ad = command.getActionData();
        List<Action> actions = command.getActions().getActionsForArea(ad.area());
        // Both perform verbs count as perform; any other verb undoes, and an undo skips the check
        // below.
        boolean perform = command.getMethod() == ActionVerb.PERFORM
                || command.getMethod() == ActionVerb.PERFORM_DEFERED;
        // A perform without a confirm command goes straight to the actionator.
        if (perform && command.getConfirm() != null) {
            Optional<CloudCredentials> cc = SettingsFile.getInstance().getCloudCredentials();
            boolean still;
            try {
                // Missing credentials count as nothing found again, so the action is skipped
                // rather than failed.
                still = cc.isPresent() && stillThere(new AlfrescoRest(cc.get()), command.getConfirm());
            } catch (IOException ex) {
                // An IO failure while fetching or parsing fails the job, with a failed result for
                // the area.
                LOG.log(Level.WARNING, "Cannot fetch {0} again: {1}", new Object[] {ad.filePath(), ex.getMessage()});
                actionResult = new ActionResult(ad.area(), true, actions, ad.filePath());
                actionResult.fail(ex.getMessage());
                notifyFailed(null, ex.getMessage());
                return;
            }
            // A document that is gone or no longer holds an earlier match ends as done with a
            // not-applicable result, not as a failure.
            if (!still) {
                LOG.log(Level.INFO, "Nothing found again in {0}: no action", ad.filePath());
                actionResult = new ActionResult(ad.area(), true, actions, ad.filePath());
                actionResult.na();
                notifyDone(null);
                return;
            }
        }
        actionResult = new AlfrescoActionator(workPack, actionsStore).act(actions, ad, command.getOrigTaskTemplId(),
                perform);
        // Only a FAILED status fails the job; any other status ends as done.
        if (actionResult.getStatus() == ActionResult.ActionResultType.FAILED) {
            notifyFailed(null, actionResult.getStatusReason());
        } else {
            notifyDone(null);
        }
    }

    /**
     * Whether a match the document was found with (same pattern, same text by its digest) is
     * still in it; a document that is gone holds none.
     */
    private boolean stillThere(AlfrescoRest rest, ConfirmCommand confirm) throws IOException {
        byte[] content;
        try {
            content = rest.getContent(confirm.getConfirmPath());
        } catch (AlfrescoRest.AlfrescoException ex) {
            // A 404 means the document has been removed, which counts as holding none of the
            // earlier matches; any other status is rethrown to run.
            if (ex.getStatus() == 404) {
                return false;
            }
            throw ex;
        }
        List<PatternMatchResult> earlier = confirm.getResults();
        // A LinkedHashSet builds each pattern once even when several earlier matches share its
        // name, in first-seen order.
        Set<String> names = new LinkedHashSet<>();
        earlier.forEach(pm -> names.add(pm.getName()));
        List<IPatternCheck> patterns = new ArrayList<>();
        for (String name : names) {
            // Names that no longer deserialise to a pattern are left out.
            PatternFactory.deserialisePattern(name, null).ifPresent(patterns::add);
        }
        // Keyed by the job's device id, so new texts can be turned into digests comparable with
        // the stored ones.
        MatchingTextEncryptor encryptor = new MatchingTextEncryptor(job.getDeviceId());
        String path = confirm.getFilePath();
        // The matcher also looks at the file name, e.g. /Company Home/Shared/a.docx gives a.docx.
        String filename = path.substring(path.lastIndexOf('/') + 1);
        // The parser may call back more than once; an AtomicBoolean lets the anonymous callback
        // record a hit that is read after parse returns.
        AtomicBoolean found = new AtomicBoolean(false);
        ParserFactory.buildRecurisveParser().parse(ParserHints.fromJustFilePath(path), new ByteArrayInputStream(content),
                new IParserCallback() {
            @Override
            public void callback(ParseResult res) {
                for (PatternMatchResult now : Matcher.getResult(filename, res.getText(),
                        res.getMetadata().getMetadataAsMap(), new PatternCheckCollection(patterns))) {
                    for (PatternMatchResult was : earlier) {
                        // A hit needs the same pattern name and the same text: when a digest was
                        // stored, the new text's digest must equal it, otherwise the plain texts
                        // are compared ignoring case.
                        if (was.getName().equals(now.getName()) && (was.hasMatchingTextDigest()
                                ? was.getMatchingTextDigest().equals(encryptor.getDigestForPlainText(now.getMatchingText()))
                                : was.getMatchingText().equalsIgnoreCase(now.getMatchingText()))) {
                            found.set(true);
                        }
                    }
                }
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                // An unreadable document is only logged and adds no match.
                LOG.log(Level.INFO, "Cannot read {0}: {1}", new Object[] {path, ex.getReasonString()});
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                // A password-protected file is still matched on its metadata alone, so a match in
                // its metadata can confirm the action.
                callback(new ParseResult(ex.getMetadata()));
            }
        });
        return found.get();
    }
}
