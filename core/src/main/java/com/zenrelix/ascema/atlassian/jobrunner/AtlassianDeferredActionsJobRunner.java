/*
 * Carries out one deferred action command for one Atlassian item. run reads the action data and
 * the actions configured for its area. For a perform that carries a confirm command, it first
 * fetches the item again through confirm, whose MatchAgain callback runs only the earlier patterns
 * over each part. The confirm result then decides whether the action is marked not applicable, the
 * job fails, or the action goes ahead. It then picks the Confluence, Jira or Service Management
 * actionator to perform or undo, keeps the outcome in the inherited actionResult, and ends the job
 * with notifyDone or notifyFailed.
 */
package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.BitbucketConfirmer;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceActionator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmer;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraActionator;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraConfirmer;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.JSMActionator;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.JSMConfirmer;
import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.patternmatching.Matcher;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The deferred actions job of an Atlassian agent: once an action the user approved falls due, the
 * item is confirmed first (fetched again by its product's confirmer) and the action performed only
 * when one of the matches it was found with is still in it; an undo is done whatever the item
 * holds. Bitbucket has no actions.
 */
public class AtlassianDeferredActionsJobRunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(AtlassianDeferredActionsJobRunner.class.getName());

    private final ConfluencePermissionsUndoStore confluenceUndoStore;
    /**
     * Passed on to JiraActionator only.
     */
    private final SimpleUndoStore undoStore;
    /**
     * Passed on to both the Jira and the Service Management actionators.
     */
    private final ActionsPerformedStore performedStore;

    public AtlassianDeferredActionsJobRunner(WorkPackage wp, ConfluencePermissionsUndoStore confluenceUndoStore,
            SimpleUndoStore undoStore, ActionsPerformedStore performedStore) {
        super(wp);
        this.confluenceUndoStore = confluenceUndoStore;
        this.undoStore = undoStore;
        this.performedStore = performedStore;
    }

    @Override
    public void run() {
        notifyStart();
        // The cast assumes this runner is only built for deferred action commands; any other
        // command throws ClassCastException here.
        DeferredActionCommand command = (DeferredActionCommand) job.command();
        ActionData ad = command.getActionData();
        // Only the actions configured for this item's area are performed or undone.
        List<Action> actions = command.getActions().getActionsForArea(ad.area());
        // PERFORM and PERFORM_DEFERED both count as performing; every other verb is passed on as
        // perform=false, which the Service Management branch runs as an undo.
        boolean perform = command.getMethod() == ActionVerb.PERFORM
                || command.getMethod() == ActionVerb.PERFORM_DEFERED;
        CloudPlatformAreaType area = ad.area().getCloudAreaType();
        // Undos, and performs without a confirm command, skip the check and act directly.
        if (perform && command.getConfirm() != null) {
            ConfirmResultType confirmed = confirm(area, command.getConfirm());
            // Either ALL_OK result means no earlier match was found again, so the action is marked
            // not applicable and the job still ends as done, not failed.
            if (confirmed == ConfirmResultType.ALL_OK || confirmed == ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED) {
                LOG.log(Level.INFO, "Nothing found again in {0}: no action", ad.filePath());
                actionResult = new ActionResult(ad.area(), true, actions, ad.filePath());
                actionResult.na();
                notifyDone(null);
                return;
            }
            // Anything except SOME_FAILED, such as the ALL_FAILED_RESULTS_NOT_CHANGED that confirm
            // returns for an area without a confirmer, fails the job without acting; only
            // SOME_FAILED, meaning an earlier match is still present, lets the action go ahead.
            if (confirmed != ConfirmResultType.SOME_FAILED) {
                actionResult = new ActionResult(ad.area(), true, actions, ad.filePath());
                actionResult.fail("Cannot confirm " + ad.filePath());
                notifyFailed(null, actionResult.getStatusReason());
                return;
            }
        }
        String taskId = command.getOrigTaskTemplId();
        // The Confluence and Jira actionators take the perform flag themselves, while Service
        // Management has separate do and undo methods.
        if (area == CloudPlatformAreaType.ATLASSIAN_CONFLUENCE) {
            actionResult = new ConfluenceActionator().actFromPathAndConfirmPath(actions, ad, taskId, perform);
        } else if (area == CloudPlatformAreaType.ATLASSIAN_JIRA) {
            actionResult = new JiraActionator(workPack, undoStore, performedStore)
                    .actFromPathAndConfirmPath(actions, ad, taskId, perform);
        } else if (area == CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT) {
            JSMActionator actionator = new JSMActionator(workPack, performedStore);
            actionResult = perform ? actionator.doActionFromPathAndConfirmPath(actions, ad, taskId)
                    : actionator.undoActionFromPathAndConfirmPath(actions, ad, taskId);
        } else {
            // Any other area, Bitbucket included, gets a failed result, which the check below
            // turns into a failed job.
            actionResult = new ActionResult(ad.area(), perform, actions, ad.filePath());
            actionResult.fail("Actions on " + area + " are not supported by this agent");
        }
        // Only a FAILED status fails the job; every other status, not applicable included, ends it
        // as done.
        if (actionResult.getStatus() == ActionResult.ActionResultType.FAILED) {
            LOG.log(Level.WARNING, "Deferred actions on {0} failed: {1}",
                    new Object[]{ad.filePath(), actionResult.getStatusReason()});
            notifyFailed(null, actionResult.getStatusReason());
        } else {
            notifyDone(null);
        }
    }

    /**
     * Fetches the item again with its product's confirmer: SOME_FAILED when a match it was found
     * with (same pattern, same text by its digest) is still in it.
     */
    private ConfirmResultType confirm(CloudPlatformAreaType area, ConfirmCommand confirm) {
        // The encryptor is built from this job's device id so that digests of the new matches can
        // be compared with the stored ones.
        IConfirmCallback stillThere = new MatchAgain(confirm, new MatchingTextEncryptor(job.getDeviceId()));
        return switch (area) {
            case ATLASSIAN_CONFLUENCE -> new ConfluenceConfirmer(confirm, stillThere).confirm();
            case ATLASSIAN_JIRA -> new JiraConfirmer(confirm, stillThere).confirm();
            case ATLASSIAN_SERVICE_MANAGEMENT -> new JSMConfirmer(confirm, stillThere).confirm();
            case ATLASSIAN_BITBUCKET -> new BitbucketConfirmer(confirm, stillThere).confirm();
            // An area without a confirmer counts as a failed confirm, so run fails the job.
            default -> ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        };
    }

    /**
     * Matches a part of the item again: false when one of the earlier matches is in it.
     */
    private record MatchAgain(ConfirmCommand confirm, MatchingTextEncryptor encryptor) implements IConfirmCallback {

        @Override
        public boolean confirm(String filePath, ParseResult res) {
            List<PatternMatchResult> earlier = confirm.getResults();
            // Pattern names without duplicates, in the order of the earlier results, so each
            // pattern is rebuilt only once.
            Set<String> names = new LinkedHashSet<>();
            earlier.forEach(pm -> names.add(pm.getName()));
            List<IPatternCheck> patterns = new ArrayList<>();
            for (String name : names) {
                // A name that cannot be turned back into a pattern is skipped, so its earlier
                // results can no longer be found again.
                PatternFactory.deserialisePattern(name, null).ifPresent(patterns::add);
            }
            // Keeps what follows the later of the last slash and the last backslash; with neither,
            // both give -1 and the whole path is kept. For example a/b\c.txt gives c.txt, since
            // the backslash at index 3 beats the slash at 1.
            String filename = filePath.substring(Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')) + 1);
            // Only the earlier patterns are run, over this part's text, its metadata and the
            // filename.
            for (PatternMatchResult now : Matcher.getResult(filename, res.getText(),
                    res.getMetadata().getMetadataAsMap(), new PatternCheckCollection(patterns))) {
                for (PatternMatchResult was : earlier) {
                    // A new match counts as the earlier one when the pattern name is the same and
                    // so is the text: compared by digest when the earlier result stored one,
                    // otherwise as plain text ignoring case.
                    if (was.getName().equals(now.getName()) && (was.hasMatchingTextDigest()
                            ? was.getMatchingTextDigest().equals(encryptor.getDigestForPlainText(now.getMatchingText()))
                            : was.getMatchingText().equalsIgnoreCase(now.getMatchingText()))) {
                        // A single match still present is enough; false marks this part as still
                        // holding it.
                        return false;
                    }
                }
            }
            // None of the earlier matches was found in this part.
            return true;
        }
    }
}
