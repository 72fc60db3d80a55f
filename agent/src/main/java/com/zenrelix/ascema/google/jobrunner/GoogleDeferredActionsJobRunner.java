/*
 * Runs one deferred action. It first fetches the item again through ConfirmGoogleJobrunner.fetch
 * and checks with stillMatches whether any earlier match is still present. If so, it hands the
 * action to GoogleActionator; if the item is gone or no longer matches, it marks the result not
 * applicable, and it marks it failed when credentials are missing or fetching throws
 * GoogleException. Every path stores its outcome in actionResult before the job reports done or
 * failed. stillMatches rebuilds the earlier patterns by name, parses the content recursively and
 * compares each new match with the earlier ones.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.google.jobrunner.actions.GoogleActionator;
import com.zenrelix.ascema.google.jobrunner.actions.GooglePermissionsUndoStore;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileCache;
import com.zenrelix.ascema.google.jobrunner.rest.GoogleException;
import com.zenrelix.ascema.google.jobrunner.rest.GoogleRest;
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
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The deferred actions job runner of a Google Workspace agent: once a deferred action falls due it
 * fetches the item again (as a confirm does) and, when any of the earlier matches is still in it,
 * performs or undoes the search's actions on it as {@link GoogleActionator} does; an item gone or
 * no longer matching is left alone (not applicable).
 */
public class GoogleDeferredActionsJobRunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(GoogleDeferredActionsJobRunner.class.getName());

    /**
     * Both stores are handed to GoogleActionator when the action is carried out.
     */
    private final ActionsPerformedStore actionsStore;
    private final GooglePermissionsUndoStore permissionsUndoStore;

    public GoogleDeferredActionsJobRunner(WorkPackage wp, GoogleFileCache cache, ActionsPerformedStore actionsStore, SimpleUndoStore undoStore, GooglePermissionsUndoStore permissionsUndoStore) {
        super(wp);
        this.actionsStore = actionsStore;
        this.permissionsUndoStore = permissionsUndoStore;
    }

    @Override
    public void run() {
        // Called before the credentials check, so even the missing-credentials failure comes after
        // a start.
        notifyStart();
        DeferredActionCommand command = (DeferredActionCommand) job.command();
        ActionData ad = command.getActionData();
        // Only the actions configured for the item's own area are performed or undone.
        List<Action> actions = command.getActions().getActionsForArea(ad.area());
        // Both perform verbs count as a perform; any other verb undoes the actions.
        boolean isPerform = command.getMethod() == ActionVerb.PERFORM || command.getMethod() == ActionVerb.PERFORM_DEFERED;
        Optional<CloudCredentials> creds = GoogleMonitor.getCurrentGoogleCredentials();
        // Holds the outcome on the paths GoogleActionator does not handle: failure and not
        // applicable.
        ActionResult ret = new ActionResult(ad.area(), isPerform, actions, ad.filePath());
        if (creds.isEmpty()) {
            ret.fail("No Google Workspace credentials set");
            actionResult = ret;
            notifyFailed(null, ret.getStatusReason());
            return;
        }
        // The owning user is the part of filePath before the first "/", for example "u1" from
        // "u1/Docs/a.txt"; a path with no "/" gives "".
        String user = ad.filePath().contains("/") ? ad.filePath().substring(0, ad.filePath().indexOf('/')) : "";
        try {
            Optional<Map.Entry<String, byte[]>> item = ConfirmGoogleJobrunner.fetch(new GoogleRest(creds.get()),
                    ad.area().getCloudAreaType(), ad.confirmPath(), user);
            // Short-circuits, so stillMatches is reached only when the item was fetched; the
            // entry's key is used as the name and its value as the content.
            if (item.isEmpty() || !stillMatches(item.get().getKey(), item.get().getValue(), command.getConfirm())) {
                LOG.log(Level.INFO, "Deferred action not needed any more for {0}", ad.filePath());
                ret.na();
                actionResult = ret;
            } else {
                actionResult = new GoogleActionator(actionsStore, permissionsUndoStore)
                        .act(actions, ad, command.getOrigTaskTemplId(), isPerform);
            }
        } catch (GoogleException ex) {
            ret.fail(ex.getMessage());
            actionResult = ret;
        }
        // Reads whichever result was stored on the path taken above.
        if (actionResult.getStatus() == ActionResult.ActionResultType.FAILED) {
            notifyFailed(null, actionResult.getStatusReason());
        } else {
            notifyDone(null);
        }
    }

    /**
     * Whether any earlier match is found again in the item, by the patterns that found it (as a
     * confirm checks).
     */
    boolean stillMatches(String name, byte[] content, ConfirmCommand confirm) {
        // Without a confirm command there is nothing to compare, so the action goes ahead.
        if (confirm == null) {
            return true;
        }
        List<PatternMatchResult> earlier = confirm.getResults();
        // A LinkedHashSet deserialises each pattern once: three earlier matches from two patterns
        // give two patterns.
        Set<String> names = new LinkedHashSet<>();
        earlier.forEach(pm -> names.add(pm.getName()));
        List<IPatternCheck> patterns = new ArrayList<>();
        for (String n : names) {
            // A name that cannot be deserialised adds no pattern, so matches made by it can never
            // be found again.
            PatternFactory.deserialisePattern(n, null).ifPresent(patterns::add);
        }
        // Digests of the new matching text are made with this job's device id, so they equal a
        // stored digest only if that digest was made with the same id.
        MatchingTextEncryptor encryptor = new MatchingTextEncryptor(job.getDeviceId());
        // An AtomicBoolean because the anonymous callback cannot assign a local variable, and the
        // recursive parser may call back more than once.
        AtomicBoolean found = new AtomicBoolean(false);
        ParserFactory.buildRecurisveParser().parse(ParserHints.fromJustFilePath(name), new ByteArrayInputStream(content),
                new IParserCallback() {
            @Override
            public void callback(ParseResult res) {
                for (PatternMatchResult now : Matcher.getResult(name, res.getText(), res.getMetadata().getMetadataAsMap(),
                        new PatternCheckCollection(patterns))) {
                    for (PatternMatchResult pm : earlier) {
                        // A match counts when the pattern name is the same and the text is the
                        // same, compared by digest when the earlier match stored one and otherwise
                        // ignoring case, so an earlier "ABC" is found again as "abc".
                        if (pm.getName().equals(now.getName()) && (pm.hasMatchingTextDigest()
                                ? pm.getMatchingTextDigest().equals(encryptor.getDigestForPlainText(now.getMatchingText()))
                                : now.getMatchingText().equalsIgnoreCase(pm.getMatchingText()))) {
                            // There is no early exit; once set, found stays true through later
                            // callbacks.
                            found.set(true);
                        }
                    }
                }
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                // a protected file still holds its metadata, where earlier matches may have been
                callback(new ParseResult(ex.getMetadata()));
            }
        });
        return found.get();
    }
}
