/*
 * Stores and reads results for files that could not be processed or were password protected. An
 * incoming result is saved only when the store does not already hold it, after its device name is
 * resolved from the device registry, and each new save posts an audit event. The read side counts,
 * pages, deletes and exports stored rows by task instance, optionally narrowed to one device, and
 * passes each query to UnprocessableResultsStore.
 */
package com.zenrelix.ascema.managerservice.controllers.results;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.PasswordProtectedResult;
import com.zenrelix.ascema.endpointcommon.domain.UnprocessableFileResult;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.UnprocessableResultStored;
import com.zenrelix.ascema.managerdomain.web.UnprocessableDataPoint;
import com.zenrelix.ascema.managerdomain.web.UnprocessableDataSliceRequest;
import com.zenrelix.ascema.managerdomain.web.UnprocessableResultsPage;
import com.zenrelix.ascema.managerevents.audit.PasswordProtectedResultAuditEvent;
import com.zenrelix.ascema.managerevents.audit.UnProcessableFileAuditEvent;
import com.zenrelix.ascema.managerpersistence.UnprocessableResultsStore;
import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;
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
public class UnprocessableResultsManager {

    @Autowired
    private UnprocessableResultsStore store;

    @Autowired
    private TaskManager taskManager;

    @Autowired
    private DeviceService deviceService;

    /**
     * The existence check and the save run under this object's lock, which the other addResult
     * overload shares, so two calls on this instance cannot both find a result absent and save it
     * twice. Repeats are dropped without an audit event.
     */
    synchronized void addResult(UnprocessableFileResult unprocessableFileResult) {
        UnprocessableResultStored res = new UnprocessableResultStored(unprocessableFileResult,getDeviceName(unprocessableFileResult));
       boolean alreadyExists = store.alreadyExists(res);
        if (!alreadyExists) {
            store.save(res);
            // audit sniff for Audit purposes ...
            MessageBus.getBus().post(new UnProcessableFileAuditEvent(unprocessableFileResult));
        }
    }

    /**
     * Follows the same check, save and audit steps as the overload above, posting the
     * password-protected audit event.
     */
    synchronized void addResult(PasswordProtectedResult passwordProtectedResult) {
        UnprocessableResultStored res = new UnprocessableResultStored(passwordProtectedResult,getDeviceName(passwordProtectedResult));
        boolean alreadyExists = store.alreadyExists(res);
        if (!alreadyExists) {
            store.save(res);
            // audit sniff for Audit purposes ...
            MessageBus.getBus().post(new PasswordProtectedResultAuditEvent(passwordProtectedResult));
        }
    }
    
    /**
     * Prefers the registered device's display name, then its description or cloud name when the
     * display name is null or empty. An unregistered device keeps the name carried by the result.
     */
    private String getDeviceName(BaseResult res){
        String deviceName = res.getDeviceName();
        Optional<DeviceRegistration> reg = deviceService.getDeviceFromId(res.getDeviceId(), true);
        if(reg.isPresent()){
            DeviceRegistration dr = reg.get();
            if(dr.getDisplayName()!=null && !dr.getDisplayName().isEmpty()){
                deviceName = dr.getDisplayName();
            }else{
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
     * A null or empty device id counts rows across all devices of the task instance.
     */
    public long getCount(String taskInstanceId, String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return store.countByTaskInstanceId(taskInstanceId);
        } else {
            return store.countByTaskInstanceIdAndDevice(taskInstanceId, deviceId);
        }
    }

    /**
     * Page index and size come straight from the request, and PageRequest.of rejects a negative
     * page or a size below one with IllegalArgumentException. Without a device id the query spans
     * all devices, and the filter is passed through as is, null included.
     */
    public UnprocessableResultsPage getPageOfResults(UnprocessableDataSliceRequest req) {

        Pageable pageable = PageRequest.of(req.getPage(), req.getSize());
        Page<UnprocessableResultStored> srs;
        String filter =  req.getFilter() == null ? null  :  req.getFilter();
        if (req.getDeviceId() == null || req.getDeviceId().isEmpty()) {
            srs = store.getPagedResultsForTaskId(req.getTaskTemplateId(), filter, pageable);
        } else {
            srs = store.getPagedResultsForDeviceAndTaskIds(req.getDeviceId(), req.getTaskTemplateId(), filter, pageable);
        }

        UnprocessableResultsPage ret = new UnprocessableResultsPage();
        ret.setPageParts(srs);

        // Data points keep the page's order; the paging metadata has already been copied above.
        for (UnprocessableResultStored r : srs.toList()) {
            ret.getData().add(new UnprocessableDataPoint(r));
        }

        return ret;
    }
    
    
    /**
     * The returned stream is lazy: the mapping below, including one task lookup per row, runs only
     * as the caller consumes it.
     */
    public Stream<IExportData> getExportStream(UnprocessableDataSliceRequest req){
        return store.streamForTaskInstance(req.getTaskTemplateId(), req.getFilter())
                .map(t->{
                    // The row's task instance id serves as the name when the lookup finds no task.
                    String taskName = t.getTaskInstanceId(); // fallback
                    Optional<TaskInstance> instOpt = taskManager.getTaskInstanceFromId(req.getTaskTemplateId());
                    if(instOpt.isPresent()){
                        taskName = instOpt.get().getDisplayName();
                    }
                    return UnprocessableExportData.fromResult(t, taskName);
                });
    }

}
