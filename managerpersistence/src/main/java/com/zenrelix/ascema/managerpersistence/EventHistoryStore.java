/*
 * Records an audit trail of events for a device, file path and sub path. Each write method builds
 * an EventHistory row, stamps it with Instant.now(), copies location and task fields from its
 * arguments or the stored result, and saves it through the injected repository. Status and reason
 * are stored as enum ordinals, so the meaning of stored rows depends on the declaration order of
 * ResultStatus and ResultStatusReason. Most writers look up the task instance name through the
 * passed ITaskManager; autoAlerted takes it directly, and addActions and addUndo leave it unset.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.managerdomain.domain.BaseResultStored;
import com.zenrelix.ascema.managerdomain.domain.EventHistory;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.ITaskManager;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores the event history for a particular deviceid/path/
 
 */
@Component
public class EventHistoryStore {
    
    /**
     * Spring Data repository injected by field; every write here is one save call on it, and the
     * only read is its derived query by device, file path and sub path.
     */
    @Autowired
    private IEventHistoryRepository repo;
    
    /**
     * Saves one status-change row for a status and reason chosen by the caller, with the custom
     * reason stored as passed and the task name resolved from searchJobInstanceId.
     */
    public void statusChange(ITaskManager manager, String user, ResultStatus status, ResultStatusReason reason,
            String customReason, String searchJobInstanceId, String deviceId, String filePath, String subPath) {
        EventHistory eh = new EventHistory(EventHistory.EventHistoryType.STATUS_CHANGE);
        
        eh.setAllMatches();
        eh.setCausedBy(user);
        eh.setCustomStatusReason(customReason);
        eh.setDeviceId(deviceId);
        eh.setEventDate(Instant.now());
        eh.setFilePath(filePath);
        eh.setSubPath(subPath);
        eh.setResultStatusReason(reason.ordinal());
        eh.setStatus(status.ordinal());
        eh.setTaskInstanceId(searchJobInstanceId);
        eh.setTaskInstanceName(manager.getTaskInstanceNameFromId(searchJobInstanceId));
        
        repo.save(eh);
    }
    
    // record any matches that changed, which will be all of it
    public void statusChange(ITaskManager manager, String user, String taskId, String deviceId, 
            Collection<MatchStored> changed, String filePath, String subPart) {
        // Writes a separate row per changed match: status, reason and custom reason come from that
        // match, while user, location and task come from the arguments. An empty collection saves
        // nothing, and the task name lookup repeats on each iteration.
        for(MatchStored ms : changed) {
            EventHistory eh = new EventHistory(EventHistory.EventHistoryType.STATUS_CHANGE);
        
            eh.setAllMatches();
            eh.setCausedBy(user);
            eh.setCustomStatusReason(ms.getCustomStatusReason());
            eh.setDeviceId(deviceId);
            // Each row calls Instant.now() itself, so rows from one call can carry slightly
            // different times.
            eh.setEventDate(Instant.now());
            eh.setFilePath(filePath);
            eh.setSubPath(subPart);
            eh.setResultStatusReason(ms.getResultStatusReason().ordinal());
            eh.setStatus(ms.getStatus().ordinal());
            eh.setTaskInstanceId(taskId);
            eh.setTaskInstanceName(manager.getTaskInstanceNameFromId(taskId));

            repo.save(eh);
        }
    }
    
    // When a task finds a new match
    public void addNewResults(ITaskManager manager, SearchResult sr) {
        EventHistory eh;
        
        // Retrieval results are logged as RETRIEVED and every other result type as FOUND, but the
        // stored status is FOUND in both cases.
        if(sr.getResultType().equals(BaseResult.ResultType.RETRIEVAL_RESULT))
            eh = new EventHistory(EventHistory.EventHistoryType.RETRIEVED);
        else
            eh = new EventHistory(EventHistory.EventHistoryType.FOUND);
        
        eh.setAllMatches();
        eh.setCausedBy(sr.getCreatedBy());
        eh.setCustomStatusReason("");
        eh.setDeviceId(sr.getDeviceId());
        eh.setEventDate(Instant.now());
        eh.setFilePath(sr.getFilePath());
        eh.setSubPath(sr.getSubPath());
        eh.setResultStatusReason(ResultStatusReason.PROCESSED.ordinal());
        eh.setStatus(ResultStatus.FOUND.ordinal());
        eh.setTaskInstanceId(sr.getJobId());
        eh.setTaskInstanceName(manager.getTaskInstanceNameFromId(sr.getJobId()));
        
        repo.save(eh);
    }
        
    public void setStatusAlertedManually(ITaskManager manager, String user, Long id, SearchResultStored searchResult) {
        EventHistory eh = new EventHistory(EventHistory.EventHistoryType.STATUS_CHANGE);
        
        // Targets the single match given by id instead of calling setAllMatches as the other
        // writers do; status is always ALERTED with reason PROCESSED.
        eh.setMatchId(id);
        eh.setCausedBy(user);
        eh.setCustomStatusReason("");
        eh.setDeviceId(searchResult.getDeviceId());
        eh.setEventDate(Instant.now());
        eh.setFilePath(searchResult.getFilePath());
        eh.setSubPath(searchResult.getSubPath());
        eh.setResultStatusReason(ResultStatusReason.PROCESSED.ordinal());
        eh.setStatus(ResultStatus.ALERTED.ordinal());
        eh.setTaskInstanceId(searchResult.getTaskInstanceId());
        eh.setTaskInstanceName(manager.getTaskInstanceNameFromId(searchResult.getTaskInstanceId()));
        
        repo.save(eh);
    }
        
    /**
     * Saves one ACTION row for the whole list, with status and reason left at 0, no task instance
     * name, and the task id taken from getJobId rather than getTaskInstanceId.
     */
    public void addActions(SearchResultStored searchResult, List<Action> acts) {
        EventHistory eh = new EventHistory(EventHistory.EventHistoryType.ACTION);
        
        eh.setAllMatches();
        eh.setCausedBy(searchResult.getCreatedBy());
        eh.setCustomStatusReason("");
        eh.setDeviceId(searchResult.getDeviceId());
        eh.setEventDate(Instant.now());
        eh.setFilePath(searchResult.getFilePath());
        eh.setSubPath(searchResult.getSubPath());
        eh.setResultStatusReason(0);
        eh.setStatus(0);
        eh.setTaskInstanceId(searchResult.getJobId());
        // Only the first action contributes its type, written directly before its display string;
        // each later action adds ", " and its display string, and an empty list leaves the text
        // empty.
        StringBuilder builder = new StringBuilder();
        boolean start = true;
        for(Action a : acts) {
            if(start)
            {
                builder.append(a.getType().toString());
                start = false;
            }
            else
                builder.append(", ");
            
            builder.append(a.getDisplayString());
        }
        eh.setAction(builder.toString());
        
        repo.save(eh);
    }
    
    public void addUndo(SearchResultStored searchResult, List<Action> acts) {
        EventHistory eh = new EventHistory(EventHistory.EventHistoryType.UNDO_ACTION);
        
        eh.setAllMatches();
        eh.setCausedBy(searchResult.getCreatedBy());
        eh.setCustomStatusReason("");
        eh.setDeviceId(searchResult.getDeviceId());
        eh.setEventDate(Instant.now());
        eh.setFilePath(searchResult.getFilePath());
        eh.setSubPath(searchResult.getSubPath());
        eh.setResultStatusReason(0);
        eh.setStatus(0);
        eh.setTaskInstanceId(searchResult.getJobId());
        // Same layout as addActions with an "Undo " prefix: a first action of type T and display
        // strings a and b give "Undo T: a, b".
        StringBuilder builder = new StringBuilder();
        boolean start = true;
        for(Action a : acts) {
            if(start)
            {
                builder.append("Undo ").append(a.getType().toString()).append(": ");
                start = false;
            }
            else
                builder.append(", ");
            
            builder.append(a.getDisplayString());
        }
        eh.setAction(builder.toString());
        
        repo.save(eh);
    }
    
    /**
     * The cause is the fixed label "Automatic Alert" and the reason ALERTED_AUTO; the caller
     * supplies the task name, so no ITaskManager is needed, and any BaseResultStored is accepted.
     */
    public void autoAlerted(String taskName, BaseResultStored searchResult) {
        EventHistory eh = new EventHistory(EventHistory.EventHistoryType.STATUS_CHANGE);
        
        eh.setAllMatches();
        eh.setCausedBy("Automatic Alert");
        eh.setCustomStatusReason("");
        eh.setDeviceId(searchResult.getDeviceId());
        eh.setEventDate(Instant.now());
        eh.setFilePath(searchResult.getFilePath());
        eh.setSubPath(searchResult.getSubPath());
        eh.setResultStatusReason(ResultStatusReason.ALERTED_AUTO.ordinal());
        eh.setStatus(ResultStatus.ALERTED.ordinal());
        eh.setTaskInstanceId(searchResult.getTaskInstanceId());
        eh.setTaskInstanceName(taskName);
        
        repo.save(eh);
    }
    
    /**
     * The cause recorded is the search result's creator, not the acting user; status, reason and
     * custom text come from the caller.
     */
    public void setStatus(ITaskManager manager, SearchResultStored searchResult, 
        ResultStatus resultStatus, ResultStatusReason resultStatusReason, String custom) {
        EventHistory eh = new EventHistory(EventHistory.EventHistoryType.STATUS_CHANGE);
        
        eh.setAllMatches();
        eh.setCausedBy(searchResult.getCreatedBy());
        eh.setCustomStatusReason(custom);
        eh.setDeviceId(searchResult.getDeviceId());
        eh.setEventDate(Instant.now());
        eh.setFilePath(searchResult.getFilePath());
        eh.setSubPath(searchResult.getSubPath());
        eh.setResultStatusReason(resultStatusReason.ordinal());
        eh.setStatus(resultStatus.ordinal());
        eh.setTaskInstanceId(searchResult.getTaskInstanceId());
        eh.setTaskInstanceName(manager.getTaskInstanceNameFromId(searchResult.getTaskInstanceId()));
        
        repo.save(eh);
    }
    
    /**
     * Copying into a TreeSet returns rows in EventHistory's natural order, and rows that compare
     * equal under it are kept only once.
     */
    public SortedSet<EventHistory> getByDeviceIdAndFilePathAndSubPath(String deviceId, String filepath, String subPath) {
        SortedSet<EventHistory> set = new TreeSet<>();
        set.addAll(repo.findByDeviceIdAndFilePathAndSubPath(deviceId, filepath, subPath));
        return set;
    }
}
