/*
 * Reads stored retrieval results for the service layer. It serves paged slices and sub-slices
 * through the page cache, per-extension file counts, and single results and counts from the result
 * store. It also returns decrypted match text. Most reads run in read-only transactions;
 * getResultById only joins a transaction if one is already open.
 */
package com.zenrelix.ascema.managerservice.controllers.retrieval;

import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.managerdomain.domain.FileExtension;
import com.zenrelix.ascema.managerdomain.domain.RetrievalMatchStored;
import com.zenrelix.ascema.managerdomain.domain.RetrievalResultStored;
import com.zenrelix.ascema.managerdomain.dto.DTORetrievalResult;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.zenrelix.ascema.managerdomain.web.results.DataRequest;
import com.zenrelix.ascema.managerdomain.web.results.DataRequestFilter;
import com.zenrelix.ascema.managerpersistence.IRetrievalMatchRepository;
import com.zenrelix.ascema.managerpersistence.StoredRetrievalResultStore;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;
import com.zenrelix.ascema.managerpersistence.results.DataPointSlice;
import com.zenrelix.ascema.managerpersistence.results.datapoint.DataPointManager;
import com.zenrelix.ascema.managerservice.rest.requests.retrieval.FileExtensionCount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class RetrievalResultsManager {

    @Autowired
    private StoredRetrievalResultStore resultsStore;

    @Autowired
    private DataPointManager pageCache;

    /**
     * Used only by unRedactMatch, to load a match by its id.
     */
    @Autowired
    IRetrievalMatchRepository retrievalMatchRepo;

    /**
     * Unlike SubSearchManager, the caller supplies the list of task ids and the whole filter.
     */
    @Transactional(readOnly = true)
    public List<DataPoint> getSubSlice(List<String> taskIds, String key, DataRequestFilter filter, GroupBy groupBy, int subStart, int subRows) {
        DataRequest dr = DataRequest.buildForSubSlice(taskIds, key, filter, groupBy, subStart, subRows);
        return pageCache.getSubSlice(dr);
    }

    @Transactional(readOnly = true)
    public Optional<DataPointSlice> getResultsSlice(boolean forceRefresh, List<String> taskIds, final DataRequestFilter filter, GroupBy groupby, int start, int rows) {
        DataRequest dr = DataRequest.buildForInstances(taskIds, filter, groupby, start, rows);
        return pageCache.getResultsSlice(dr);
    }

    @Transactional(readOnly = true)
    public List<FileExtensionCount> getExtensionCountsForRepo(String taskId) {

        // Groups the task's results by the extension of the repo path, keyed by display name. For
        // example, a.PDF and b.pdf land in separate "PDF" and "pdf" groups. The first file without
        // an extension creates the "Files with no extension" group with an empty-string extension,
        // and later ones only increment its count.
        Map<String,FileExtensionCount> map = new HashMap<>();
        // The store's stream is closed when the block ends, including when an exception is thrown.
        try(Stream<DTORetrievalResult> stream = resultsStore.stream(taskId)) {

            stream.forEach(rr -> {
                String name = rr.getRepoPath();
                String ext = FilenameUtils.getExtension(name);
                String displayName = ext;

                if (displayName.isEmpty()) {
                    displayName = "Files with no extension";
                }

                if (map.containsKey(displayName)) {
                    map.get(displayName).incrementCount();
                }
                else {
                    // Only the stored extension gets the leading dot, so the PDF group holds
                    // ".PDF" while its display name stays "PDF".
                    if (!ext.isEmpty()) {
                        ext = "." + ext;
                    }
                    map.put(displayName, new FileExtensionCount(new FileExtension(displayName, Collections.singleton(ext))));
                }
            });
        }

        return new ArrayList<>(map.values());
    }




    /**
     * SUPPORTS joins a caller's transaction if one exists and otherwise runs without one.
     */
    @Transactional(readOnly = true,propagation = Propagation.SUPPORTS)
    public Optional<RetrievalResultStored> getResultById(final Long id) {
        return resultsStore.getStoredResultById(id);
    }

    public Long getResultsCountForTaskInstance(String jobPlanId) {
        return resultsStore.getResultsCountForTaskInstance(jobPlanId);
    }

    /**
     * Returns empty when either the match or its parent result is missing. Otherwise it decrypts
     * the stored matching text with a MatchingTextEncryptor built from the parent result's device
     * id.
     */
    public Optional<String> unRedactMatch(final Long matchId) {
        final Optional<RetrievalMatchStored> storedMatchOpt = retrievalMatchRepo.findById(matchId);
        if(storedMatchOpt.isEmpty()) {
            return Optional.empty();
        }
        final RetrievalMatchStored match = storedMatchOpt.get();
        final Optional<RetrievalResultStored> srOpt = getResultById(match.getSearchResultStoredId());
        if(srOpt.isEmpty()) {
            return Optional.empty();
        }
        final RetrievalResultStored sr = srOpt.get();
        final MatchingTextEncryptor enc = new MatchingTextEncryptor(sr.getDeviceId());
        return Optional.of(enc.dec(match.getMatchingText()));
    }


}
