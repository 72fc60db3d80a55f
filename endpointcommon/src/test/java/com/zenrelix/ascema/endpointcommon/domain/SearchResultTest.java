/*
 * Checks search and quarantine results. A SearchResult written by toByteBuffer and read back by
 * BaseResult.fromByteArray keeps its type, job details, file dates and pattern matches. Merging an
 * updated match replaces the one held and moves the status totals. A quarantined match leaves
 * quarantine for a revert but not for other changes. Quarantine results record failures and
 * warnings. The job and result helpers give each test the same device, task, creator, manager and
 * modified date to check against.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.HashDigest;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.SerializationException;
import org.junit.jupiter.api.Test;

class SearchResultTest {

    /**
     * Device, task, creator and manager ids are asserted after the round trip and by the rebuilt
     * job; the other arguments are not checked here.
     */
    private static Job job() {
        return new Job("device-1", new byte[0], "task-1", "", JobPriority.LOWEST, false, null,
                "alice", "template-1", "manager-1", Optional.empty());
    }

    private static SearchResult result(BaseResult.ResultType type) {
        // Only the modified date is set; the null created date comes back as an empty Optional.
        Instant modified = Instant.parse("2024-01-02T03:04:05Z");
        return new SearchResult(type, job(), "laptop", "/home/a/file.docx", "", "info", "",
                NamedArea.none(), new FileDates(null, modified, null), "bob", "bob", "bob", "rw");
    }

    private static byte[] bytes(BaseResult res) {
        // Copies the bytes from the buffer's position to its limit, the form fromByteArray reads.
        ByteBuffer buf = res.toByteBuffer();
        byte[] ret = new byte[buf.remaining()];
        buf.get(ret);
        return ret;
    }

    @Test
    void resultComesBackWithJobDetailsAndMatches() {
        SearchResult sr = result(BaseResult.ResultType.RT_PROTECT_RESULT);
        PatternMatchResult pm = new PatternMatchResult("p", "P", 7, "secret", Confidence.HIGH.ordinal());
        pm.setMatchingTextDigest(new HashDigest("d1"));
        sr.addResults(List.of(pm), null);

        // The bytes must come back as a SearchResult, not only as a BaseResult; assertInstanceOf
        // returns it already cast for the checks below.
        SearchResult back = assertInstanceOf(SearchResult.class, BaseResult.fromByteArray(bytes(sr)));
        assertEquals(BaseResult.ResultType.RT_PROTECT_RESULT, back.getResultType());
        assertEquals("device-1", back.getDeviceId());
        assertEquals("task-1", back.getJobId());
        assertEquals("alice", back.getCreatedBy());
        assertEquals("manager-1", back.getManagerUUID());
        assertEquals(Instant.parse("2024-01-02T03:04:05Z"), back.getFileDates().getModified());
        assertFalse(back.getFileDates().getCreated().isPresent());
        assertEquals(1, back.getResults().size());
        PatternMatchResult backPm = back.getResults().iterator().next();
        // Both the digest and the confidence, which is stored as an ordinal, survive the round
        // trip.
        assertEquals("d1", backPm.getMatchingTextDigest().hash());
        assertEquals(Confidence.HIGH, backPm.getConfidence());

        // A job rebuilt from the result points back at the same task and manager.
        Job rebuilt = Job.createFromSearchResult(back);
        assertEquals("task-1", rebuilt.getTaskInstanceId());
        assertEquals("manager-1", rebuilt.getManagerUUID());
    }

    @Test
    void updatedCopyOfAMatchReplacesTheOneHeld() {
        SearchResult sr = result(BaseResult.ResultType.SEARCH_RESULT);
        // The held match is FOUND; the update below has the same name, display name, location,
        // text and confidence but is ALERTED.
        sr.addResults(List.of(new PatternMatchResult("p", "P", 7, "x", Confidence.LOW.ordinal())), null);
        PatternMatchResult alerted = new PatternMatchResult("p", "P", 7, "x", Confidence.LOW.ordinal(),
                ResultStatus.ALERTED, ResultStatusReason.ALERTED_AUTO, "");
        // The update matches the held entry, so merging replaces it instead of adding a second,
        // and the size stays 1.
        sr.mergeResults(List.of(alerted));

        assertEquals(1, sr.getResults().size());
        assertEquals(ResultStatus.ALERTED, sr.getResults().iterator().next().getStatus());
        // Totals are recounted after the merge: ALERTED is 1 and FOUND falls to 0 rather than
        // staying at 1.
        assertEquals(1, sr.getResultStatusTotals().get(ResultStatus.ALERTED));
        assertEquals(0, sr.getResultStatusTotals().get(ResultStatus.FOUND));
    }

    @Test
    void quarantinedMatchOnlyLeavesQuarantineWhenRevertedOrDeleted() {
        PatternMatchResult pm = new PatternMatchResult("p", "P", 0, "x", Confidence.HIGH.ordinal(),
                ResultStatus.QUARANTINED, ResultStatusReason.NONE, "");
        // While QUARANTINED, a move to ALERTED or to CONFIRMED_RESOLVED for these reasons is
        // refused with false, and the status is left as it was.
        assertFalse(SearchResult.setStatusOnPatternMatch(pm, ResultStatus.ALERTED, ResultStatusReason.DEVICE_REMOVED, ""));
        assertFalse(SearchResult.setStatusOnPatternMatch(pm, ResultStatus.CONFIRMED_RESOLVED, ResultStatusReason.REDACTED, ""));
        assertEquals(ResultStatus.QUARANTINED, pm.getStatus());
        // With REVERTED_FROM_QUARANTINE the change is accepted, returns true and sets the new
        // status.
        assertTrue(SearchResult.setStatusOnPatternMatch(pm, ResultStatus.CONFIRMED_RESOLVED, ResultStatusReason.REVERTED_FROM_QUARANTINE, ""));
        assertEquals(ResultStatus.CONFIRMED_RESOLVED, pm.getStatus());
    }

    @Test
    void searchTypesAreScheduledAndRealTime() {
        // The array compare also checks order, so scheduled search comes before real-time.
        assertArrayEquals(new BaseResult.ResultType[]{BaseResult.ResultType.SEARCH_RESULT, BaseResult.ResultType.RT_PROTECT_RESULT},
                BaseResult.searchAndRealtimeTypes());
    }

    @Test
    void bytesThatAreNotAResultAreRefused() {
        // Three arbitrary bytes are not a serialised result; reading them throws
        // SerializationException rather than returning null.
        assertThrows(SerializationException.class, () -> BaseResult.fromByteArray(new byte[]{1, 2, 3}));
    }

    @Test
    void quarantineResultFailsOrWarns() {
        // A new quarantine result counts as successful until fail is called.
        QuarantineResult failed = new QuarantineResult(QuarantineResult.TYPE.QUARANTINED, job(), "laptop", "/f", "", -1L);
        assertTrue(failed.isSuccess());
        // fail clears success and keeps its message as the failure reason.
        failed.fail("locked");
        assertFalse(failed.isSuccess());
        assertEquals("locked", failed.getFailureReason());

        QuarantineResult reverted = new QuarantineResult(QuarantineResult.TYPE.REVERTED, job(), "laptop", "/f", "", -1L);
        // warn stores a reason but leaves success as it was; setReverted stores the path the file
        // went back to, here with "(1)" appended.
        reverted.warn("name taken");
        reverted.setReverted("/f(1)");
        assertTrue(reverted.isSuccess());
        assertEquals("name taken", reverted.getFailureReason());
        assertEquals("/f(1)", reverted.getRevertedPath());
    }
}
