/*
 * Writes and reads database-search result rows and each task's column layout through two
 * repositories. writeColumnsIfNeeded stores a layout once per job id, remembering written ids in
 * memory so repeat calls skip the repository. The other methods page, stream, count and group
 * results by task instance, pattern, minimum confidence and ignore flag. They also delete results
 * per task instance or per device, and set or clear ignore flags.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;
import com.zenrelix.ascema.managerdomain.datapoint.DBTopLevel;
import com.zenrelix.ascema.managerdomain.domain.DatabaseResultColumns;
import com.zenrelix.ascema.managerdomain.domain.DatabaseResultStored;
import com.zenrelix.ascema.managerdomain.dto.DTOPatternCount;

import jakarta.persistence.Tuple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Use for reading back and presenting 'raw' results from database searches.
 */
@Component
public class DatabaseResultsStore
{

    private static final Logger LOG = Logger.getLogger(DatabaseResultsStore.class.getName());

    @Autowired
    private IDatabaseColumnsRepository colsRepo;

    @Autowired
    private IDatabaseResultsRepository resultsRepo;

    /**
     * Job ids whose column row is known to exist. Entries are never removed, including by
     * deleteAllResultsForTaskInstance, so a later writeColumnsIfNeeded for the same id in this
     * process writes nothing.
     */
    private final Set<String> colsWritten = new HashSet<>();

    @Transactional(readOnly = false)
    public synchronized void save(DatabaseResultStored toSave)
    {
        resultsRepo.save(toSave);
    }

    @Transactional(readOnly = true)
    public boolean hasResultAlready(DatabaseResultStored res)
    {
        // A result counts as already stored when a row matches all five keys: task instance,
        // pattern name, row, column and location.
        List<DatabaseResultStored> list = resultsRepo.findAllByTaskInstanceIdAndPatternDisplayNameAndRowNumAndColNumAndLocation(res.getTaskInstanceId(),
                res.getPatternDisplayName(),
                res.getRowNum(),
                res.getColNum(),
                res.getLocation());
        return list != null && !list.isEmpty();
    }

    @Transactional(readOnly = false)
    public synchronized void writeColumnsIfNeeded(DatabaseSearchResult res)
    {

        String taskId = res.getJobId();
        // Guarded by the method's lock together with colsWritten. Example: the first result for
        // job "J1" misses the set, finds no row, saves columns and records "J1"; later results for
        // "J1" return at once.
        if (!colsWritten.contains(taskId))
        {
            Optional<DatabaseResultColumns> opt = colsRepo.findById(taskId);
            if (opt.isEmpty())
            {
                // The column layout is built from the first result seen for the job.
                DatabaseResultColumns cols = new DatabaseResultColumns(res);
                colsRepo.save(cols);
            }
            colsWritten.add(taskId);
        }

    }

    public Optional<DatabaseResultColumns> getColumnsForSearch(String taskInstanceId)
    {
        return colsRepo.findById(taskInstanceId);
    }

    public Stream<DatabaseResultStored> stream(String instanceId)
    {
        return resultsRepo.streamTaskInstanceId(instanceId);
    }

    public Page<DatabaseResultStored> getPageOfResults(Pageable page)
    {
        return resultsRepo.findAll(page);
    }

    public Page<DatabaseResultStored> getPageOfResults(Pageable pageable,
                                                       String taskInstanceId,
                                                       String patternDisplayName,
                                                       int minConfidence,
                                                       boolean showIgnores)
    {

        // Both branches keep only rows with confidence >= minConfidence; false adds the condition
        // that the row is not ignored.
        if (showIgnores)
        {
            return resultsRepo.findAllByTaskInstanceIdAndPatternDisplayNameAndConfidenceGreaterThanEqual(taskInstanceId,
                    patternDisplayName,
                    minConfidence,
                    pageable);
        } else
        {
            return resultsRepo.findAllByTaskInstanceIdAndPatternDisplayNameAndConfidenceGreaterThanEqualAndIgnoredFalse(taskInstanceId,
                    patternDisplayName,
                    minConfidence,
                    pageable);
        }

    }

    public List<DTOPatternCount> getPatternCountsForTaskId(String searchJobInstanceId)
    {
        return resultsRepo.getPatternCountsForTaskId(searchJobInstanceId);
    }

    @Transactional
    public void deleteAllResultsForTaskInstance(String uid)
    {
        // Both deletes share one transaction, so a failure rolls back the result deletion too.
        resultsRepo.deleteByTaskInstanceId(uid);
        colsRepo.deleteById(uid);
    }

    @Transactional
    public void deleteAllResultsForTaskInstanceAndDeviceId(String uid, String deviceId)
    {
        // the column layout is the task's, shared by its other devices, so it stays
        resultsRepo.deleteByTaskInstanceIdAndDeviceId(uid, deviceId);
    }

    public List<DBTopLevel> getTopLevels(String taskInstanceId, int minConfidence, boolean showIgnored)
    {
        List<Tuple> tups;
        if (showIgnored)
        {
            tups = resultsRepo.getTopLevelsWithMinConfidence(taskInstanceId, minConfidence);
        } else
        {
            tups = resultsRepo.getUnignoredTopLevelsWithMinConfidence(taskInstanceId, minConfidence);
        }

        List<DBTopLevel> ret = new ArrayList<>();

        // A null or empty query result yields an empty list, logged only at FINE.
        if (tups == null || tups.isEmpty())
        {
            LOG.log(Level.FINE, "no top level for {0}", taskInstanceId);

        } else
        {

            for (Tuple t : tups)
            {
                // Column 0 is read as a String and column 1 as a Long count; toIntExact throws
                // ArithmeticException above Integer.MAX_VALUE. Example: ("X", 42L) becomes
                // DBTopLevel("X", 42).
                ret.add(new DBTopLevel((String) t.get(0), Integer.valueOf(Math.toIntExact((long) t.get(1)))));
            }
        }
        return ret;
    }

    public Optional<DatabaseResultStored> findById(Long matchId)
    {
        return resultsRepo.findById(matchId);
    }

    public long getResultCountsForTaskInstance(String taskInstanceId)
    {
        return resultsRepo.getResultsCountForTaskInstance(taskInstanceId);
    }

    public List<String> getDistinctDeviceIds()
    {
        return resultsRepo.getDistinctDeviceIds();
    }

    public void updateIgnoreFlag(Long id, boolean toSet)
    {
        resultsRepo.updateIgnoreFlag(id, toSet);

    }

    public void setIgnoreFlagForPatternAndDeviceAndDigest(boolean flagToSet, String patternDisplayName, String devId, String hash)
    {
        // true runs the add-ignore update, false the remove-ignore update, each matched on
        // pattern, device and hash.
        if (flagToSet)
        {
            resultsRepo.setIgnoreFlagForIgnoreAdd(patternDisplayName, devId, hash);
        } else
        {
            resultsRepo.unSetIgnoreFlagForIgnoreRemove(patternDisplayName, devId, hash);
        }
    }

    public void unsetIgnoreFlagForPattern(String patternDisplayName)
    {
        resultsRepo.unSetIgnoreFlagForPattern(patternDisplayName);
    }
}
