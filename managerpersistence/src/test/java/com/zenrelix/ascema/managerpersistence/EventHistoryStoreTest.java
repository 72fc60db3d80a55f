/*
 * Checks that EventHistoryStore records status changes for one file of one device and returns them
 * in order, keyed by device, file path and sub path. Three changes are written through two
 * statusChange overloads. One overload takes a single status and reason, and the other takes a
 * list of stored matches. The last change uses a different sub path. Reading back with the empty
 * sub path must give the first two in write order. The latest of them must carry the match's
 * status, reason and custom reason, and the task name that taskNames supplies.
 */
package com.zenrelix.ascema.managerpersistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.managerdomain.domain.EventHistory;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.ITaskManager;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.SortedSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class EventHistoryStoreTest extends PersistenceTestBase {

    private static final String FILE = "/share/finance/payroll.xlsx";

    @Autowired
    private EventHistoryStore store;

    /**
     * Gives every task instance id the same name and returns no instances, so the task instance
     * name stored with each event is known in advance.
     */
    static final ITaskManager taskNames = new ITaskManager() {
        @Override
        public String getTaskInstanceNameFromId(String taskInstanceStateId) {
            return "Weekly scan";
        }

        @Override
        public Iterable<TaskInstance> getAllInstances(BaseCommand.CommandType ct) {
            return List.of();
        }
    };

    @Test
    void statusChangesOfAFileAreKeptInOrder() {
        String deviceId = UUID.randomUUID().toString();
        // The last event's date must be later than this mark, which is taken one second before the
        // writes.
        Instant before = Instant.now().minus(Duration.ofSeconds(1));
        store.statusChange(taskNames, "alice", ResultStatus.ALERTED, ResultStatusReason.PROCESSED, "",
                "task-1", deviceId, FILE, "");
        // This overload takes its status, reason and custom reason from the match, here confirmed
        // resolved, false match and test data, as the final assertions check.
        MatchStored resolved = new MatchStored(new PatternMatchResult("card", "Card number", 4, "x",
                Confidence.HIGH.ordinal(), ResultStatus.CONFIRMED_RESOLVED, ResultStatusReason.FALSE_MATCH, "test data"));
        store.statusChange(taskNames, "bob", "task-1", deviceId, List.of(resolved), FILE, "");
        // Written under the sub path sheet2, so it belongs to a different history from the two
        // above.
        store.statusChange(taskNames, "carol", ResultStatus.FOUND, ResultStatusReason.NONE, "",
                "task-1", deviceId, FILE, "sheet2");

        SortedSet<EventHistory> history = store.getByDeviceIdAndFilePathAndSubPath(deviceId, FILE, "");
        // Only alice and bob come back, in write order, because carol's event is kept apart by its
        // sub path.
        assertEquals(List.of("alice", "bob"), history.stream().map(EventHistory::getCausedBy).toList());
        // The set is sorted, so last gives the most recent event, which is bob's.
        EventHistory last = history.last();
        assertEquals(EventHistory.EventHistoryType.STATUS_CHANGE, last.getType());
        // Status and reason are stored as enum ordinals, so they are compared with ordinal().
        assertEquals(ResultStatus.CONFIRMED_RESOLVED.ordinal(), last.getStatus());
        assertEquals(ResultStatusReason.FALSE_MATCH.ordinal(), last.getResultStatusReason());
        assertEquals("test data", last.getCustomStatusReason());
        assertEquals("Weekly scan", last.getTaskInstanceName());
        assertTrue(last.getEventDate().isAfter(before));
        // The sheet2 sub path holds carol's single event.
        assertEquals(1, store.getByDeviceIdAndFilePathAndSubPath(deviceId, FILE, "sheet2").size());
    }
}
