/*
 * Pins which JobState constants each grouping predicate accepts. It filters every constant through
 * the predicate and compares the result with the exact expected set. A new constant that one of
 * these predicates accepts therefore changes a set and fails the test.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class JobStateTest {

    private static Set<JobState> where(Predicate<JobState> test) {
        return Stream.of(JobState.values()).filter(test).collect(Collectors.toCollection(() -> EnumSet.noneOf(JobState.class)));
    }

    @Test
    void statesFallIntoTheGroupsTheManagerActsOn() {
        assertEquals(EnumSet.of(JobState.DONE, JobState.FAILED, JobState.CANCELLED), where(JobState::isFinished));
        // NOT_AVAILABLE counts for isFinishedOrUnavailable but not for isFinished, and of the
        // finished states only DONE ran to completion.
        assertEquals(EnumSet.of(JobState.DONE, JobState.FAILED, JobState.CANCELLED, JobState.NOT_AVAILABLE),
                where(JobState::isFinishedOrUnavailable));
        assertEquals(EnumSet.of(JobState.DONE), where(JobState::ranToCompletion));
        assertEquals(EnumSet.of(JobState.RUNNING, JobState.RESUMING), where(JobState::isRunning));
        assertEquals(EnumSet.of(JobState.PAUSED, JobState.PAUSED_QUIET_TIME), where(JobState::isPaused));
    }
}
