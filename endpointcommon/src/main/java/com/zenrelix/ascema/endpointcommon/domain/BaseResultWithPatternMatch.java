package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.IMatchTextEncryptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 *
 * Base for results that carry a set of pattern matches.
 */
public abstract class BaseResultWithPatternMatch extends BaseResult {


    private static final long serialVersionUID = -8571317396310547539L;

    /**
     * Ordered and deduplicated by PatternMatchResult's natural ordering, so elements must be
     * Comparable; two matches comparing equal count as the same match.
     */
    protected final Set<PatternMatchResult> results = new TreeSet<>();


    protected BaseResultWithPatternMatch() {
    }

    public BaseResultWithPatternMatch(ResultType type,
            Job job,
            String deviceName,
            String filePath,
            String subPath,
            String info) {
        super(type, job, deviceName, filePath, subPath, info);

    }

    public void mergeResults(Collection<PatternMatchResult> res) {

        for (PatternMatchResult pm : res) {
            mergeResult(pm);
        }

    }

    /**
     *
     * @param res the pattern matches to add
     * @param encryptor if not null, used to replace the matching text with its digest and encrypt the matching text.
     */
    public void addResults(Collection<PatternMatchResult> res, IMatchTextEncryptor encryptor) {
        // The encryptor rewrites each match before it is merged, so an encrypted match replaces
        // any equal unencrypted one already held.
        for (PatternMatchResult pm : res) {
            if (encryptor != null) {
                encryptor.setDigestAndEncryptMatchingText(pm);
            }
            mergeResult(pm);
        }

    }

    private void mergeResult(PatternMatchResult pm) {
        // TreeSet.add keeps the existing element when an equal one is present, so without the
        // remove and re-add a later, updated copy would be dropped.
        boolean added = results.add(pm);
        if (!added) {
            // The result already exists but could have been updated, so replace it instead of keeping the first one
            results.remove(pm);
            results.add(pm);
        }

    }

    /**
     * @return the results
     */
    public Set<PatternMatchResult> getResults() {
        // Returns the live set, not a copy; callers that modify it change this result.
        return results;
    }

    public void clearResults() {
        results.clear();
    }

    /**
     * Every status starts at zero, so the map always holds all ResultStatus values even when there
     * are no results.
     */
    public Map<ResultStatus, Integer> getResultStatusTotals() {
        Map<ResultStatus, Integer> ret = new HashMap<>();
        // Initialise the map with all the status
        for (ResultStatus rs : ResultStatus.values()) {
            ret.put(rs, 0);
        }

        for (PatternMatchResult pm : results) {
            ResultStatus status = pm.getStatus();
            Integer count = ret.get(status);
            // A match whose status is null adds a null key; get returns null for it and the
            // unboxing throws NullPointerException.
            ret.put(status, count + 1);
        }

        return ret;

    }

    /**
     *
     * @return true if the status was applied, false otherwise. Only certain statues can be applied to certain other statuses
     */
    public static boolean setStatusOnPatternMatch(PatternMatchResult pm, ResultStatus status, ResultStatusReason reason, String customReason) {
        // A null current status makes the switch throw NullPointerException.
        ResultStatus currentStatus = pm.getStatus();

        // Can only set certain statues, given a specified current status
        switch (currentStatus) {
            case QUARANTINED:

                // From QUARANTINED, a move back to ALERTED or FOUND is always refused, whatever
                // the reason.
                if (status.equals(ResultStatus.ALERTED) || status.equals(ResultStatus.FOUND)) {
                    return false;
                } else if (!reason.equals(ResultStatusReason.REVERTED_FROM_QUARANTINE) && !reason.equals(ResultStatusReason.DELETED_FROM_QUARANTINE)) {
                    return false; // Quarantined records only change when reverted or deleted from quarantine
                }
                break;
        }

        // Statuses other than QUARANTINED accept any new status and reason unchecked.
        pm.setStatus(status);
        pm.setResultStatusReason(reason);
        pm.setCustomStatusReason(customReason);

        return true;
    }

}
