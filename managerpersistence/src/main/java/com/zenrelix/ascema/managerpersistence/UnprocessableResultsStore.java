/*
 * Passes reads and writes of unprocessable results straight to IUnprocessableResultRepository,
 * scoped by task instance and sometimes by device. It offers paged and filtered queries, a
 * filtered stream, counts, deletes, saving, and a duplicate check on five fields; the class holds
 * no state besides the repository.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.UnprocessableResultStored;

import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class UnprocessableResultsStore {

    @Autowired
    IUnprocessableResultRepository repo;

    /**
     * Pages every unprocessable result of the task instance without a filter;
     * getPagedResultsForTaskId adds the filter argument.
     */
    public Page<UnprocessableResultStored> findByTaskInstanceId(String taskInstanceId, Pageable pageable) {
        return repo.findByTaskInstanceId(taskInstanceId, pageable);
    }

    public void deleteByTaskInstanceId(String taskInstanceId) {
        repo.deleteByTaskInstanceId(taskInstanceId);
    }

    /**
     * Removes only one device's rows for the task instance, leaving rows from other devices in
     * place.
     */
    public void deleteByTaskInstanceIdAndDeviceId(String taskInstanceId, String deviceId) {
        repo.deleteByTaskInstanceIdAndDeviceId(taskInstanceId, deviceId);
    }

    public long countByTaskInstanceId(String taskInstanceId) {
        return repo.countByTaskInstanceId(taskInstanceId);
    }

    public long countByTaskInstanceIdAndDevice(String taskInstanceId, String deviceId) {
        return repo.countByTaskInstanceIdAndDeviceId(taskInstanceId, deviceId);
    }

    public UnprocessableResultStored save(UnprocessableResultStored res) {
        return repo.save(res);
    }

    public Page<UnprocessableResultStored> getPagedResultsForTaskId(String taskInstanceId, String filter, Pageable pageable) {
        return repo.getForTaskAndFilter(taskInstanceId, filter, pageable);
    }

    /**
     * Narrows the task instance's filtered page to a single device.
     */
    public Page<UnprocessableResultStored> getPagedResultsForDeviceAndTaskIds(String deviceId, String taskInstanceId, String filter, Pageable pageable) {
        return repo.getForDeviceTaskAndFilter(deviceId, taskInstanceId, filter, pageable);
    }

    /**
     * Filtered like getPagedResultsForTaskId but returned as one stream instead of pages.
     */
    public Stream<UnprocessableResultStored> streamForTaskInstance(String taskInstanceId, String filter) {
        return repo.streamByTaskInstanceIdAndFilter(taskInstanceId, filter);
    }

    /**
     * True when a stored row equals res in task instance, device, file path, reason and reason
     * type; a row differing only in reason type does not count, so callers can check before save
     * to avoid duplicate rows.
     */
    public boolean alreadyExists(UnprocessableResultStored res) {
        Optional<UnprocessableResultStored> opt = repo.findByTaskInstanceIdAndDeviceIdAndFilePathAndReasonAndReasonType(res.getTaskInstanceId(), res.getDeviceId(), res.getFilePath(), res.getReason(), res.getReasonType());
        return opt.isPresent();
    }
}
