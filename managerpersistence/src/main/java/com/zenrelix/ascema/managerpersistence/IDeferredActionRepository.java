/*
 * Spring Data repository for DeferredAction rows, queried by due time, group name or display path
 * prefix.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.DeferredAction;

import java.time.Instant;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface IDeferredActionRepository extends CrudRepository<DeferredAction, Long> {

    /**
     * Inclusive: an action whose dueDate equals due is returned.
     */
    @Query("select a from DeferredAction a where a.dueDate <= :due")
    List<DeferredAction> findAllDue(@Param("due") Instant due);

    @Query("select a.searchResultStoredId from DeferredAction a")
    List<Long> getAllSearchResultIds();

    /**
     * One summary per group name with its action count; needs a DeferredActionSummary constructor
     * taking the name and a Long.
     */
    @Query("select new com.zenrelix.ascema.managerpersistence.DeferredActionSummary(groupname,count(*)) from DeferredAction a group by a.groupname")
    List<DeferredActionSummary> getSummaries();

    Iterable<DeferredAction> findByGroupname(@Param("name") String name);

    @Query("select a.searchResultStoredId from DeferredAction a where a.groupname = :name")
    List<Long> findSearchResultStoredIdsFromGroupname(@Param("name") String name);

    /**
     * Derived delete; returns how many actions were removed.
     */
    long deleteByGroupname(String groupname);

    List<DeferredAction> findByDisplayPathStartsWith(String displayPath);
}
