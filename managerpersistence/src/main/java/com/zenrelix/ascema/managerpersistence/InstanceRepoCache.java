package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.TaskInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps every task instance in memory, keyed by uid, with its device states attached; reads are
 * served from the map and the repository is only queried on a miss.
 */
public class InstanceRepoCache {
    //we store Optional.empty if it does not exist so we can cache the failure
    private final ConcurrentMap<String, Optional<TaskInstance>> cache = new ConcurrentHashMap<>();
    private final ITaskInstanceRepository instanceRepo;
    private final IJobDeviceStateRepository jobDeviceStateRepo;
    
    public InstanceRepoCache( ITaskInstanceRepository instanceRepo, IJobDeviceStateRepository jobDeviceStateRepo){
        this.instanceRepo=instanceRepo;
        this.jobDeviceStateRepo=jobDeviceStateRepo;
        
        // The whole table is loaded eagerly at construction, so startup cost grows with the number
        // of stored instances.
        for (TaskInstance ti : instanceRepo.findAll()){
            ti.updateAllDeviceStates(jobDeviceStateRepo.findAllByTaskInstanceId(ti.getUid()));
            cache.put(ti.getUid(),Optional.of(ti));
        }
        
    }
    
    Iterable<TaskInstance> findAll() {
        List<TaskInstance> ret = new ArrayList<>();
        // Cached misses are held as Optional.empty and skipped here, so only instances that exist
        // are returned.
        for (Optional<TaskInstance> opt : cache.values()){
            if (opt.isPresent())
                ret.add(opt.get());
        }
        
        return ret;
    }

    @Transactional
    public void save(TaskInstance plan) {
        instanceRepo.save(plan);
        // The cache is updated only after the repository save returns; if the save throws, the
        // cached entry is left unchanged.
        cache.put(plan.getUid(),Optional.of(plan));
    }
    
    @Transactional( readOnly = true)
    public Optional<TaskInstance> findByUid(String jobPlanId) {
        Optional<TaskInstance> ti = cache.get(jobPlanId);
        // A null from the map means the uid was never looked up, unlike Optional.empty, which is a
        // remembered miss and is returned without a query.
        if ( ti == null){
            return findByUidNotCached(jobPlanId);
        }
        return ti;
    }

    @Transactional( readOnly = true)
    public Optional<TaskInstance> findByUidNotCached(String jobPlanId) {
        TaskInstance ti=instanceRepo.findByUid(jobPlanId);
        if ( ti != null ){
            ti.updateAllDeviceStates(jobDeviceStateRepo.findAllByTaskInstanceId(ti.getUid()));
            cache.put(jobPlanId,Optional.of(ti));
            return Optional.of(ti);
        }
        // The miss is cached, so later lookups of this uid return empty without querying until
        // save puts a value under it.
        cache.put(jobPlanId, Optional.empty());
        return Optional.empty();
            
    }
    
    @Transactional
    public void delete(TaskInstance jp){
        // The entry is removed before the repository delete, so if that delete fails the instance
        // is no longer served from the cache, and again after it: a lookup that read the row while
        // it was being deleted would otherwise keep serving the deleted instance.
        cache.remove(jp.getUid());
        instanceRepo.delete(jp);
        cache.remove(jp.getUid());
    }
    
    
}
