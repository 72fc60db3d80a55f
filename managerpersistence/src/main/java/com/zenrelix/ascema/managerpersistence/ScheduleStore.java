/*
 * A thin wrapper over IScheduleRepository, where each Schedule is keyed by its template id.
 * addOrUpdate saves, delete looks up and then removes, and getAll copies every stored schedule
 * into a list.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.Schedule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduleStore {

    @Autowired
    private IScheduleRepository repo;

    public Optional<Schedule> getScheduleFromTemplateId(String templateId) {
        return repo.findById(templateId);
    }

    public Schedule addOrUpdate(Schedule req) {
        return (Schedule) repo.save(req);
    }

    /**
     * synchronized makes the lookup and delete a single step only with respect to other delete
     * calls on this bean; returns false when no schedule has that template id.
     */
    public synchronized boolean delete(String templateId) {
        Optional<Schedule> s = getScheduleFromTemplateId(templateId);
        if ( s.isEmpty()){
            return false;
        }
        repo.delete(s.get());
        return true;
    }

    public List<Schedule> getAll() {
        List<Schedule> ret = new ArrayList<>();
        Iterator<Schedule> iter = repo.findAll().iterator();
        iter.forEachRemaining(ret::add);
        
        return ret;
    }
    
    
}
