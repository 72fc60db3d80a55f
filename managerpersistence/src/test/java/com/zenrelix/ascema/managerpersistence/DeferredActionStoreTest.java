/*
 * Exercises DeferredActionStore against a real database: saving deferred actions for stored search
 * results, finding the ones due, counting them per group and removing a group. Three actions are
 * saved. Two are in one random group and one is in another, and two of them are timed in the past
 * while the third is a day ahead. The test checks that getDue returns only the past ones and that
 * the summaries count every saved action per group whatever its time. It also checks that removing
 * a group leaves the other group's action stored and still reported by the deferred actions
 * collection.
 */
package com.zenrelix.ascema.managerpersistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.managerdomain.actions.InFlightAndDeferredActionsCollection;
import com.zenrelix.ascema.managerdomain.domain.DeferredAction;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DeferredActionStoreTest extends PersistenceTestBase {

    @Autowired
    private DeferredActionStore store;

    @Autowired
    private ISearchResultRepository resultRepo;

    @Autowired
    private InFlightAndDeferredActionsCollection deferred;

    @Test
    void deferredActionsFallDueAreSummarisedAndRemovedByGroup() {
        SearchResultStored a = resultRepo.save(new SearchResultStored(result("/share/a.docx")));
        SearchResultStored b = resultRepo.save(new SearchResultStored(result("/share/b.docx")));
        // Random group names keep this test's rows apart from rows of other tests. The due list
        // below is filtered on these names for that reason.
        String group = "group-" + UUID.randomUUID();
        String other = "other-" + UUID.randomUUID();
        Instant past = Instant.now().minus(Duration.ofMinutes(5));
        Instant future = Instant.now().plus(Duration.ofDays(1));
        DeferredAction dueA = store.save(new DeferredAction(a, past, ActionVerb.PERFORM_DEFERED, "alice", "{}", group));
        // This action is in the same group but due tomorrow, so it is counted in the summary and
        // the group listing yet missing from getDue.
        store.save(new DeferredAction(b, future, ActionVerb.PERFORM_DEFERED, "alice", "{}", group));
        DeferredAction dueB = store.save(new DeferredAction(b, past, ActionVerb.UNDO_DEFERED, "bob", "{}", other));

        // The injected collection already reports a deferred action for a once the store has saved
        // it.
        assertTrue(deferred.hasDeferredForSearchResult(a.getId()));
        // getDue can hold rows from other tests, so only this test's two groups are kept before
        // the ids are compared.
        Set<Long> due = store.getDue().stream()
                .filter(d -> d.getGroupname().equals(group) || d.getGroupname().equals(other))
                .map(DeferredAction::getId).collect(Collectors.toSet());
        assertEquals(Set.of(dueA.getId(), dueB.getId()), due);
        // group counts 2, the past action and the future one, which shows the summaries ignore due
        // time; other counts 1.
        Map<String, Long> counts = store.getAllSummaries().stream()
                .collect(Collectors.toMap(DeferredActionSummary::getGroupname, DeferredActionSummary::getCount));
        assertEquals(2L, counts.get(group));
        assertEquals(1L, counts.get(other));
        // Listing the group gives both of its actions, the due one and the future one.
        assertEquals(2, StreamSupport.stream(store.getAllFromGroupName(group).spliterator(), false).count());

        // Returns the number of rows removed: 2 the first time, then 0 because the group is
        // already empty.
        assertEquals(2, store.removeByGroupname(group));
        assertEquals(0, store.removeByGroupname(group));
        // b keeps the action of the other group.
        assertFalse(deferred.hasDeferredForSearchResult(a.getId()));
        assertTrue(deferred.hasDeferredForSearchResult(b.getId()));
        // The other group's action is still readable by id, with its creator unchanged.
        assertEquals("bob", store.getById(dueB.getId()).orElseThrow().getCreatedBy());
    }

    /**
     * Builds a minimal search result on a fresh random device. Only the path differs between a and
     * b.
     */
    private static SearchResult result(String path) {
        Job job = new Job("device-" + UUID.randomUUID(), new byte[0], "task-1", "Scan", JobPriority.MEDIUM, false, null,
                "alice", "template-1", "", Optional.empty());
        return new SearchResult(BaseResult.ResultType.SEARCH_RESULT, job, "fileserver-1", path, "", "", "",
                NamedArea.none(), new FileDates(), "bob", "bob", "bob", "rw");
    }
}
