/*
 * Front door for DataPoint queries and writes. Each read passes its DataRequest through a license
 * check, which swaps in a restricted request when no license exists, and then delegates to
 * DeviceLatestStore or InstanceStore. The write methods insert skeleton data points or delete them
 * by task, device or result, and then invalidate both stores' caches for the task. Most reads run
 * under this object's lock. The add methods take the same lock only to invalidate the caches, so
 * that invalidation cannot interleave with a read.
 */
package com.zenrelix.ascema.managerpersistence.results.datapoint;

import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.RetrievalMatchStored;
import com.zenrelix.ascema.managerdomain.domain.RetrievalResultStored;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.SkeletonDataPoint;
import com.zenrelix.ascema.managerdomain.web.results.DataRequest;
import com.zenrelix.ascema.managerpersistence.IDataPointRepo;
import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;
import com.zenrelix.ascema.managerpersistence.results.DataPointSlice;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.IDeviceService;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.ILicenseManager;
import com.google.common.collect.Lists;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataPointManager {

    private static final Logger LOG = Logger.getLogger(DataPointManager.class.getName());

    @Autowired
    @Lazy
    private DeviceLatestStore devLatestStore;

    @Autowired
    @Lazy
    private InstanceStore instanceStore;

    @Autowired
    @Lazy
    IDataPointRepo dpRepo;

    IDeviceService deviceService;

    @Autowired
    private EntityManagerFactory entityManagerFactory;

    private ILicenseManager licMgr;

    @Autowired
    public void setLicenseService(ILicenseManager licenseManager) {
        this.licMgr = licenseManager;
    }

    @Autowired
    public void setIDeviceService(IDeviceService service) {
        this.deviceService = service;
    }

    /**
     * The boolean passed to the store selects device listings (true) or user id listings (false).
     * The same pattern holds for the slice methods below.
     */
    public synchronized List<DataPoint> getDeviceDatapointsForFile(String filePath,
            List<String> taskIds, DataRequest dr) {
        
        return devLatestStore.getDatapointsForFile(filePath, taskIds,
                modifyDataRequestForNoLicense(dr), true);
    }

    public synchronized List<DataPoint> getUserIdDatapointsForFile(String filePath,
            List<String> taskIds, DataRequest dr) {

        return devLatestStore.getDatapointsForFile(filePath, taskIds,
                modifyDataRequestForNoLicense(dr), false);
    }

    public synchronized Optional<DataPointSlice> getDeviceLatestSlice(DataRequest dr,
            List<String> taskIds) {

        return devLatestStore.getDeviceSlice(modifyDataRequestForNoLicense(dr), taskIds, true);
    }

    public synchronized Optional<DataPointSlice> getUserIdLatestSlice(DataRequest dr,
            List<String> taskIds) {

        return devLatestStore.getDeviceSlice(modifyDataRequestForNoLicense(dr), taskIds, false);
    }

    /**
     * Unlike the other reads, this one does not take the lock; the stream is returned and consumed
     * outside it.
     */
    public Stream<IExportData> getLeafResultsStream(DataRequest req) {
        return instanceStore.getLeafResultsAsStream(modifyDataRequestForNoLicense(req));
    }

    public synchronized Optional<DataPointSlice> getResultsSlice(DataRequest dr) {
        return instanceStore.getSlice(modifyDataRequestForNoLicense(dr));
    }

    public synchronized List<DataPoint> getSubSlice(DataRequest dr) {
        return instanceStore.getSubSlice(modifyDataRequestForNoLicense(dr));
    }

    /**
     * The license is checked on every call, so a change in license state takes effect on the next
     * request.
     */
    private DataRequest modifyDataRequestForNoLicense(DataRequest dr) {
        // no license add filter
        boolean hasLic = licMgr.isLicenseExists();

        if (hasLic) {
            return dr;
        }

        LOG.warning("restrict results for no license");
        return dr.filterForNoLicense();
    }

    /**
     * Ids are deleted in chunks of 250, and each chunk's count is logged separately. For example,
     * 600 ids give deletes of 250, 250 and 100. The caches are invalidated even when there are no
     * ids.
     */
    public void removeDataPointsByTaskId(String taskId) {

        List<Long> ids = dpRepo.getAllResultIds(taskId);

        if (ids != null && !ids.isEmpty()) {

            List<List<Long>> chunks = Lists.partition(ids, 250);

            for (List<Long> chunk : chunks) {
                int count = dpRepo.deleteByResultIds(chunk);

                LOG.log(Level.INFO, "remove {0} data points for deleted task {1}", new Object[]{count, taskId});
            }
        }

        invalidateCaches(taskId);
    }

    /**
     * Single bulk delete in a Spring transaction, followed by cache invalidation for the task.
     */
    @Transactional
    public void removeDataPointsByTaskIdAndDeviceId(String taskId, String deviceId) {
        int count = dpRepo.deleteByTaskInstanceIdAndDeviceId(taskId, deviceId);
        LOG.log(Level.INFO, "deleted {0} data points for task {1} and device {2}", new Object[]{count, taskId, deviceId});

        invalidateCaches(taskId);
    }

    @Transactional
    public void removeDataPointsByResultId(String taskId, Long resultId) {
        int count = dpRepo.deleteByResultId(resultId);
        LOG.log(Level.INFO, "deleted {0} data points for task {1} and result {2}", new Object[]{count, taskId, resultId});

        invalidateCaches(taskId);
    }

    /**
     * Writes one skeleton data point for each leaf built from the result and its matches. The
     * write uses its own EntityManager and transaction, which are separate from any Spring
     * transaction.
     */
    public void addDataPoints(SearchResultStored res, Iterable<MatchStored> matches) {
        Optional<DeviceRegistration> dr = deviceService.getDeviceFromId(res.getDeviceId(), true);

        if (dr.isPresent()) {
            List<SkeletonDataPoint> dps = SkeletonDataPoint.createLeaf(dr.get(), res, matches);
            
            EntityManager em = entityManagerFactory.createEntityManager();
            EntityTransaction entityTransaction = em.getTransaction();

            // Commits every 250 persists and clears the context so memory stays bounded. For
            // example, 600 points commit at 250 and 500, and then the final commit writes the last
            // 100. A failure rolls back only the open batch; batches already committed stay
            // written.
            int batchSize = 250;
            long count = 0;
            try {
                entityTransaction.begin();
                for (SkeletonDataPoint ms : dps) {
                    em.persist(ms);
                    count++;

                    // commit in batches and clear the persistence context
                    if (count % batchSize == 0) {
                        entityTransaction.commit();
                        entityTransaction.begin();                        
                        em.clear();
                    }
                }

                entityTransaction.commit();
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "add datapoints {0}", e.getMessage());

                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
                // Rethrowing skips the cache invalidation below, so caches are not cleared after a
                // failed write.
                throw e;
            } finally {
                em.close();
            }
        }

        // If the device is not found, no data points are written, but the task's caches are still
        // cleared. They are cleared under the lock the listings are read with, so a listing read
        // while these points were written does not keep what it read before them.
        synchronized (this) {
            invalidateCaches(res.getTaskInstanceId());
        }
    }

    /**
     * Retrieval points are saved in one saveAll call through the repository rather than in manual
     * batches.
     */
    public void addDataPoints(RetrievalResultStored res, Iterable<RetrievalMatchStored> matches) {

        Optional<DeviceRegistration> dr = deviceService.getDeviceFromId(res.getDeviceId(), true);

        if (dr.isPresent()) {
            List<SkeletonDataPoint> dps = SkeletonDataPoint.createLeaf(dr.get(), res, matches);
            dpRepo.saveAll(dps);
        }

        synchronized (this) {
            invalidateCaches(res.getTaskInstanceId());
        }
    }

    /**
     * Both stores are cleared for the task, so neither keeps serving listings that predate the
     * change.
     */
    private void invalidateCaches(String taskId) {
        instanceStore.invalidateCaches(taskId);
        devLatestStore.invalidateCaches(taskId);
    }

}
