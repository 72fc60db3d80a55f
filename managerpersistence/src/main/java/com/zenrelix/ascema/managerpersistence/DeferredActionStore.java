/*
 * Persists deferred actions through IDeferredActionRepository and keeps
 * InFlightAndDeferredActionsCollection, an in-memory set of search-result ids that have a deferred
 * action, in step with the stored rows. At startup every stored id is loaded into the collection.
 * save, remove, removeDone and removeByGroupname then change both sides, while update writes only
 * to the repository.
 */
package com.zenrelix.ascema.managerpersistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.managerdomain.actions.InFlightAndDeferredActionsCollection;
import com.zenrelix.ascema.managerdomain.domain.DeferredAction;
import com.zenrelix.ascema.managerdomain.web.actions.DeferredHostAndPathActionsCommand;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeferredActionStore
{

    @Autowired
    private IDeferredActionRepository repo;

    @Autowired
    private InFlightAndDeferredActionsCollection deferredActionCollection;

    @PostConstruct
    public void afterPropertiesSet() throws Exception
    {
        // Seeds the collection from rows left by earlier runs, so its checks match the database
        // from the start.
        List<Long> allSearchResultIds = repo.getAllSearchResultIds();
        deferredActionCollection.initDeferredForSearchResults(allSearchResultIds);
    }

    public List<DeferredAction> getDue()
    {
        // "Due" is judged against the current instant at each call.
        return repo.findAllDue(Instant.now());
    }

    public void removeDone(List<DeferredAction> done)
    {
        // Ids leave the collection before the rows are deleted; if deleteAll fails, the collection
        // has already lost them.
        for (DeferredAction d : done)
        {
            deferredActionCollection.removeDeferredForSearchResult(d.getSearchResultStoredId());
        }
        repo.deleteAll(done);
    }

    public void remove(DeferredAction done)
    {
        repo.delete(done);
        deferredActionCollection.removeDeferredForSearchResult(done.getSearchResultStoredId());
    }

    @Transactional(readOnly = false)
    public long removeByGroupname(String name)
    {
        // Ids are read before deletion because they cannot be found afterwards; when none match,
        // nothing is deleted and 0 is returned.
        List<Long> ids = repo.findSearchResultStoredIdsFromGroupname(name);
        if (ids != null && !ids.isEmpty())
        {
            deferredActionCollection.removeAllDeferredForSearchResults(ids);
            return repo.deleteByGroupname(name);
        }
        return 0;
    }

    public DeferredAction save(DeferredAction ac)
    {
        // Uses the saved entity returned by the repository to register its search-result id.
        DeferredAction ret = repo.save(ac);
        deferredActionCollection.addDeferredForSearchResult(ret.getSearchResultStoredId());
        return ret;
    }

    public DeferredAction update(DeferredAction ac)
    {
        // Leaves the collection untouched, so the search-result id is not re-registered.
        return repo.save(ac);
    }

    public Optional<DeferredAction> getById(Long id)
    {
        return repo.findById(id);
    }

    public Iterable<DeferredAction> getAll()
    {
        return repo.findAll();
    }

    public List<DeferredActionSummary> getAllSummaries()
    {
        return repo.getSummaries();

    }

    public Iterable<DeferredAction> getAllFromGroupName(String name)
    {
        return repo.findByGroupname(name);
    }

    public Iterable<DeferredAction> getAllFromHostAndPath(String host, String path)
    {
        // The path prefix is filtered in the repository and the host in memory; "*" returns every
        // prefix match. Actions whose command fails to parse are logged and left out.
        List<DeferredAction> all = repo.findByDisplayPathStartsWith(path);
        if (host.equals("*"))
        {
            return all;
        }
        List<DeferredAction> ret = new ArrayList<>();
        for (DeferredAction da : all)
        {

            try
            {
                DeferredHostAndPathActionsCommand hostAndPathCommand = DeferredHostAndPathActionsCommand.fromString(da.getCommand());
                // Exact, case-sensitive host comparison.
                if (hostAndPathCommand.getHostAndPath().getHost().equals(host))
                {
                    ret.add(da);
                }
            } catch (JsonProcessingException ex)
            {
                Logger.getLogger(DeferredActionStore.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        return ret;

    }

}
