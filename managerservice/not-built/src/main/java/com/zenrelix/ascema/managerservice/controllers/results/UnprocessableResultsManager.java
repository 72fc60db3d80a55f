/*
 * Keeps records of files an endpoint could not process, including password-protected ones, and
 * serves them back for display, counting, deletion and export. Results arrive through the two
 * addResult methods, which label each with a device name resolved from the device registry. A
 * record is saved only when the store reports no matching entry, and an audit entry is written for
 * each new one. Reads and deletes pass through to the store, keyed by task instance and optionally
 * device, and the export stream adds a task display name to each row.
 */
package com.zenrelix.ascema.managerservice.controllers.results;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.PasswordProtectedResult;
import com.zenrelix.ascema.endpointcommon.domain.UnprocessableFileResult;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.UnprocessableResultStored;
import com.zenrelix.ascema.managerdomain.web.UnprocessableDataPoint;
import com.zenrelix.ascema.managerdomain.web.UnprocessableDataSliceRequest;
import com.zenrelix.ascema.managerdomain.web.UnprocessableResultsPage;
import com.zenrelix.ascema.managerpersistence.UnprocessableResultsStore;
import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.results.export.UnprocessableExportData;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;

import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class UnprocessableResultsManager
{
    @Autowired
    private UnprocessableResultsStore store;
    
    @Autowired
    private TaskManager taskManager;
    
    @Autowired
    private AuditLogService auditLog;
    
    @Autowired
    private DeviceService deviceService;
    
    
    /**
     * Synchronized so the exists check and the save run as one step per manager instance; without
     * it, two concurrent copies of the same result could both pass the check and both be saved and
     * audited. Duplicates are dropped silently.
     */
    synchronized void addResult(UnprocessableFileResult unprocessableFileResult) {
        UnprocessableResultStored res = new UnprocessableResultStored(unprocessableFileResult, getDeviceName(unprocessableFileResult));
        boolean alreadyExists = store.alreadyExists(res);
        
        if (!alreadyExists) {
            store.save(res);
            auditLog.unProcessableFileSeen(taskManager, unprocessableFileResult);
        }
    }
    
    /**
     * Same check-then-save rule as the other overload, with its own audit entry for
     * password-protected files.
     */
    synchronized void addResult(PasswordProtectedResult passwordProtectedResult) {
        UnprocessableResultStored res = new UnprocessableResultStored(passwordProtectedResult, getDeviceName(passwordProtectedResult));
        boolean alreadyExists = store.alreadyExists(res);
        
        if (!alreadyExists) {
            store.save(res);
            auditLog.passwordProtectedFileSeen(taskManager, passwordProtectedResult);
        }
    }
    
    /**
     * Starts from the name the endpoint reported and replaces it when the device is registered: a
     * non-null, non-empty display name wins, otherwise the registration's description or cloud
     * name is used. For example, a registration with an empty display name falls through to
     * deviceDescriptionOrCloudName, while an unregistered device keeps the reported name.
     */
    private String getDeviceName(BaseResult res) {
        String deviceName = res.getDeviceName();
                
        Optional<DeviceRegistration> reg = deviceService.getDeviceFromId(res.getDeviceId(), true);
        if (reg.isPresent()) {
            DeviceRegistration dr = reg.get();
        
            if (dr.getDisplayName() != null && !dr.getDisplayName().isEmpty()) {
                deviceName = dr.getDisplayName();
            } else {
                deviceName = dr.deviceDescriptionOrCloudName();
            }
        }
        
        return deviceName;
    }

    public Page<UnprocessableResultStored> findByTaskInstanceId(String taskInstanceId, Pageable pageable) {
        return store.findByTaskInstanceId(taskInstanceId, pageable);
    }
    
    public void deleteByTaskInstanceId(String taskInstanceId) {
        store.deleteByTaskInstanceId(taskInstanceId);
    }

    public void deleteByTaskInstanceIdAndDevice(String taskInstanceId, String deviceId) {
        store.deleteByTaskInstanceIdAndDeviceId(taskInstanceId, deviceId);
    }
    
    /**
     * A null or empty device id counts across every device for the task instance.
     */
    public long getCount(String taskInstanceId, String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return store.countByTaskInstanceId(taskInstanceId);
        } else {
            return store.countByTaskInstanceIdAndDevice(taskInstanceId, deviceId);
        }
    }
    
    public UnprocessableResultsPage getPageOfResults(UnprocessableDataSliceRequest req) {
        // Spring Data's PageRequest.of rejects a negative page or a size below one with
        // IllegalArgumentException.
        Pageable pageable = PageRequest.of(req.getPage(), req.getSize());
        String filter = req.getFilter() == null ? null : req.getFilter();
        Page<UnprocessableResultStored> srs;
        
        // Without a device id, the page spans all devices for the task id.
        if (req.getDeviceId() == null || req.getDeviceId().isEmpty()) {
            srs = store.getPagedResultsForTaskId(req.getTaskTemplateId(), filter, pageable);
        } else {
            srs = store.getPagedResultsForDeviceAndTaskIds(req.getDeviceId(), req.getTaskTemplateId(), filter, pageable);
        }
        
        UnprocessableResultsPage ret = new UnprocessableResultsPage();
        ret.setPageParts(srs);
        
        // Paging metadata comes from the store's page, and only the rows on this page are
        // converted into data points.
        for (UnprocessableResultStored r : srs.toList()) {
            ret.getData().add(new UnprocessableDataPoint(r));
        }
        
        return ret;
    }

    
    public Stream<IExportData> getExportStream(UnprocessableDataSliceRequest req) {
        return store.streamForTaskInstance(req.getTaskTemplateId(), req.getFilter()).map((final UnprocessableResultStored t) -> {
            String taskName = t.getTaskInstanceId();
            // The lookup uses the request's task id and runs once per streamed row, since it sits
            // inside the lazy map. When no instance is found, the row keeps its own task instance
            // id as the name.
            Optional<TaskInstance> instOpt = taskManager.getTaskInstanceFromId(req.getTaskTemplateId());
            if (instOpt.isPresent()) {
                taskName = instOpt.get().getDisplayName();
            }
            UnprocessableExportData ret = UnprocessableExportData.fromResult(t, taskName);
            return ret;
        });
    }
}
