/*
 * Checks that a search filter survives the trip to its web form and back. Three anonymous stubs
 * answer what the conversion asks for: the UI form of each pattern, extension groups by name, and
 * stored context words by pattern display name. The test builds a SearchFilterCommon and turns it
 * into a SearchFilterCommonWeb. It then edits the web form as the UI would and converts it back
 * through the stubs.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.domain.DeferredTime;
import com.zenrelix.ascema.endpointcommon.domain.DeferredTimeUnit;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.managerdomain.domain.FileExtension;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.rest.requests.pattern.WebPattern;
import com.google.gson.Gson;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class SearchFilterCommonWebTest {

    /**
     * Gives the web form of a pattern as the UI lists it, and nothing for an unknown one.
     */
    private static final PatternService PATTERNS = new PatternService() {
        // Answers with no pattern for the name "gone", so that pattern is dropped from the web
        // form. Any other name gets a WebPattern built from JSON, with the confidence given as its
        // enum ordinal under id.
        @Override
        public Optional<WebPattern> getWebpatternFromConfig(PatternConfig config) {
            if (config.getName().equals("gone")) {
                return Optional.empty();
            }
            String json = "{\"name\":\"" + config.getName() + "\",\"displayName\":\"" + config.getPatternDisplayName()
                    + "\",\"confidence\":{\"id\":" + config.getConfidence().ordinal() + "},\"minMatches\":"
                    + config.getMinMatches() + "}";
            return Optional.of(new Gson().fromJson(json, WebPattern.class));
        }
    };

    private static final FileExtensionStore EXTENSIONS = new FileExtensionStore() {
        // Knows one group, "Microsoft Word", holding .doc and .docx; any other name gives no
        // group.
        @Override
        public Optional<FileExtension> getByName(String name) {
            if (name.equals("Microsoft Word")) {
                return Optional.of(new FileExtension(name, new TreeSet<>(Set.of(".doc", ".docx"))));
            }
            return Optional.empty();
        }
    };

    private static final ContextWordStore CONTEXT_WORDS = new ContextWordStore() {
        @Override
        public PatternContextWords getPatternContextWords(String patternDisplayName) {
            // Gives the word "insurance" for the display name "UK NI" and no words for any other.
            return patternDisplayName.equals("UK NI") ? PatternContextWords.fromWords(Set.of("insurance"))
                    : PatternContextWords.empty();
        }
    };

    @Test
    void searchFilterRoundTripsThroughTheWebFormWithStoredWordsAndExtensionGroups() {
        SearchFilterCommon common = new SearchFilterCommon();
        // The second pattern is the one the pattern stub does not know.
        common.setPatterns(Set.of(
                new PatternConfig("ni", "UK NI", Confidence.MEDIUM, 3, PatternContextWords.empty()),
                new PatternConfig("gone", "Deleted", Confidence.LOW, 1, PatternContextWords.empty())));
        common.setAllFileExtensions(false);
        common.setExtensions(Set.of("pdf"));
        common.setStartModifyDate(LocalDate.of(2024, 5, 1));
        // One label action, applied automatically and deferred by two days.
        common.setActions(new ActionCollection(List.of(new Action(ActionType.JIRA_LABEL, "secret", "Label")),
                true, true, new DeferredTime(DeferredTimeUnit.DAYS, 2)));

        SearchFilterCommonWeb web = new SearchFilterCommonWeb(common, PATTERNS);
        // Only the known pattern comes through, the start date moves into the date filters, and
        // the two-day delay shows as deferred.
        assertEquals(1, web.getPatterns().size());
        assertEquals(LocalDate.of(2024, 5, 1), web.getDateFilters().getStartModifyDate());
        assertTrue(web.isApplyActionsDeferred());

        // Edits the form as the UI would: one known and one unknown group, plus an extension with
        // a dot.
        web.setFileExtensionGroups(List.of("Microsoft Word", "No such group"));
        web.getExtensions().add(".txt");
        SearchFilterCommon back = web.toSearchFilterCommon(EXTENSIONS, CONTEXT_WORDS, null);

        PatternConfig pc = back.getPatterns().iterator().next();
        assertEquals("ni", pc.getName());
        assertEquals(Confidence.MEDIUM, pc.getConfidence());
        assertEquals(3, pc.getMinMatches());
        // The context words come from the word store, looked up by display name, not from the
        // empty words the pattern started with.
        assertEquals(Set.of("insurance"), pc.getContextWords().getWords());
        assertFalse(back.isAllFileExtensions());
        // Dots are dropped and the known group's extensions are added: pdf, .txt and Microsoft
        // Word's .doc and .docx give pdf, txt, doc, docx. The unknown group adds nothing.
        assertEquals(Set.of("pdf", "txt", "doc", "docx"), back.getExtensions());
        assertEquals(Optional.of(LocalDate.of(2024, 5, 1)), back.getStartModifyDate());
        // Dates that were never set stay empty after the round trip.
        assertFalse(back.getEndCreateDate().isPresent());
        ActionCollection ac = back.getActions();
        // The action prints as its type and value joined by a colon; the label is not part of the
        // string.
        assertEquals("JIRA_LABEL:secret", ac.getActions().get(0).toString());
        assertTrue(ac.isApplyAutomatically());
        assertEquals(2, ac.getDeferredTime().getValue());
    }
}
