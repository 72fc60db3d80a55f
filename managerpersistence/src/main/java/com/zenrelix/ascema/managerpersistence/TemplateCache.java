/*
 * Keeps every task template in a concurrent map keyed by uid, loaded in full from the repository
 * when constructed. Lookups by uid and findAll read only the map, while save and delete write the
 * repository first and then update the map; the display-name lookup queries the repository
 * directly.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.transaction.annotation.Transactional;

public class TemplateCache {
    private final ITaskTemplateRepository templateRepo;

    private final ConcurrentMap<String, TaskTemplate> cache;

    public TemplateCache(ITaskTemplateRepository templateRepo) {

        this.templateRepo = templateRepo;
        cache = new ConcurrentHashMap<>();

        for (TaskTemplate ti : this.templateRepo.findAll()) {
            cache.put(ti.getUid(), ti);
        }
    }

    TaskTemplate findByUid(String uuid) {

        return cache.get(uuid);
    }

    @Transactional
    public void save(TaskTemplate t) {
        // The map stores the instance the repository returns, keyed by its uid, so later lookups
        // see the saved form.
        t = templateRepo.save(t);
        cache.put(t.getUid(), t);
    }

    @Transactional(readOnly = true)
    public TaskTemplate findByDisplayNameIgnoreCase(String templatename) {
        return templateRepo.findByDisplayNameIgnoreCase(templatename);
    }

    @Transactional
    public void delete(TaskTemplate jp) {

        // remove from the repository first so a failed delete leaves the cache intact
        templateRepo.delete(jp);

        // The map entry is removed by uid even if jp is a different object from the cached one.
        cache.remove(jp.getUid());
    }

    List<TaskTemplate> findAll() {
        // Returns a new list, so callers can change it without touching the map; the order follows
        // ConcurrentHashMap iteration and is unspecified.
        List<TaskTemplate> all = new ArrayList<>();
        all.addAll(cache.values());
        return all;
    }
}
