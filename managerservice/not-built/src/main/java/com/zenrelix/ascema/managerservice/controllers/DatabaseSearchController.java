/*
 * Handles database-search work for the manager. It stores the results reported for a search task
 * and reads them back as pages, counts, top-level summaries or a filtered export stream, and it
 * decrypts single matches on request. It builds search job templates and instances by turning web
 * requests into DatabaseSearchCommand objects for TaskManager and JobRunner, then wraps stored
 * tasks back into web objects. Saved database credentials live in DatabaseCredentialsStore.
 * Renaming a credential set first rewrites the tasks that use it through TaskManager, then swaps
 * the stored entry while keeping its queries. Testing credentials and queries is passed to the
 * device service.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchCommand;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DatabaseSearchConfiguration;
import com.zenrelix.ascema.managerdomain.datapoint.DBDataSliceRequest;
import com.zenrelix.ascema.managerdomain.datapoint.DBTopLevel;
import com.zenrelix.ascema.managerdomain.domain.DatabaseCredentialStored;
import com.zenrelix.ascema.managerdomain.domain.DatabaseResultColumns;
import com.zenrelix.ascema.managerdomain.domain.DatabaseResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.dto.DTOPatternCount;
import com.zenrelix.ascema.managerdomain.web.RunCommand;
import com.zenrelix.ascema.managerdomain.web.WebSavedDatabaseCredentials;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.DatabaseCredentialsStore;
import com.zenrelix.ascema.managerpersistence.DatabaseResultsStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;
import com.zenrelix.ascema.managerpersistence.results.DBResultsPage;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.controllers.results.export.DBExportData;
import com.zenrelix.ascema.managerservice.controllers.results.ignore.PatternIgnoreController;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.DatabaseSearchJobInstance;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.DatabaseSearchJobTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class DatabaseSearchController {
    
    private final static Logger LOG = Logger.getLogger(DatabaseSearchController.class.getName());
    
    @Autowired private AuditLogService auditLog;
    
    @Autowired private JobRunner jobRunner;
    /**
     * Device service that tests credentials and queries on a device; it is also handed to every
     * job instance wrapper this class builds.
     */
    @Autowired private DeviceService endpointController;

    /**
     * Passed, with the pattern service and credential store, into every template wrapper this
     * class builds.
     */
    @Autowired private SchedulingService scheduler;
    @Autowired private PatternService patternService;

    @Autowired private DatabaseCredentialsStore dbcredsStore;
    @Autowired private DatabaseResultsStore resultsStore;
    @Autowired @Lazy private TaskManager taskManager;

    @Autowired private FileExtensionStore fileExtManager;
    
    @Autowired private PatternIgnoreController ignoresHelper;
    
    @Autowired private ContextWordStore contextWords;
    @Autowired private ClassificationLabelStore classificationLabelsStore;

    
    
    
    
    /**
     * Builds a lazy stream of export rows for one task. It returns null rather than an empty
     * stream when the task has no stored result columns, so callers must check for null. Header
     * labels come from the stored columns in their stored order, and dec is passed both to the
     * headers and to every row.
     */
    public Stream<IExportData> getExportStream(String taskId, boolean dec, boolean showIgnore, int minConfidence) {
        Optional<DatabaseResultColumns> colsOpt = getColumnsForSearch(taskId);
        if (colsOpt.isEmpty())
            return null;
        
        DatabaseResultColumns cols = colsOpt.get();
        
        List<String> headers = cols.getColvals().stream().map(s -> s.getLabel()).collect(Collectors.toList());
        // The headers are set on DBExportData for this thread, so the rows of this stream are built
        // against them when it is consumed on this thread.
        DBExportData.setHeaders(headers, dec);
        
        // Filtering and mapping run only as the stream is consumed; each row that passes filter is
        // wrapped in a DBExportData together with the classification label store.
        return resultsStore.stream(taskId).filter(s -> filter(s, showIgnore, minConfidence)).map(s -> new DBExportData(s, dec, classificationLabelsStore));
    }
    
    
    /**
     * Keeps a row unless it is ignored and showIgnore is false. The confidence test is inclusive,
     * so with minConfidence 50 a row of confidence 50 is kept and one of 49 is dropped.
     */
    private boolean filter(DatabaseResultStored s, boolean showIgnore, int minConfidence) {
        if (!showIgnore && s.isIgnored())
            return false;
        return s.getConfidence() >= minConfidence;
    }
    

    /**
     * Pushes paging, pattern display name, minimum confidence and the ignore flag down to the
     * store query, then wraps the page with the label store.
     */
    public DBResultsPage getPageOfResults(Pageable pageable, DBDataSliceRequest req) {
        Page<DatabaseResultStored> ret = resultsStore.getPageOfResults(pageable, req.getTaskInstanceId(), req.getPatternDisplayName(), req.getMinConfidence(), req.isShowIgnore());
        return new DBResultsPage(ret, classificationLabelsStore);
    }

    
    
    /**
     * Saves each pattern match of one reported database result as its own stored row. Matches
     * already stored are skipped. Matches covered by an ignore rule are still saved but flagged as
     * ignored, so they reappear when ignored results are shown.
     */
    public boolean storeResult(DatabaseSearchResult res) {
        boolean ret = true;
        
        
        // Column information is handed to the store before any row is saved; the store decides
        // whether this result's columns still need writing.
        resultsStore.writeColumnsIfNeeded(res);
        
        for (PatternMatchResult pm : res.getResults()) {
            DatabaseResultStored toSave = new DatabaseResultStored(res, pm);
            
            // The duplicate check runs per match, so a resend of the same result saves nothing new
            // but still reaches the audit step below.
            if (resultsStore.hasResultAlready(toSave)) {
                LOG.log(Level.INFO, "not saving result we already have for device {0} (row {1} col {2})", new Object[]{res.getDeviceName(), res.getRowNum(), res.getColNum()});
                continue;
            }
            
            // Ignore rules are matched on pattern name, display name, device id and matching text.
            if (ignoresHelper.datapointIsIgnored(pm.getName(), pm.getDisplayName(), res.getDeviceId(), pm.getMatchingText())) 
                toSave.setIgnored(true);
            
            resultsStore.save(toSave);
        }
        
        LOG.log(Level.INFO, "Add database result from {0}", res.getDeviceName());
        
        // The audit entry is written once per call after the loop, including when every match was
        // a duplicate.
        if (ret) 
            auditLog.resultsAdded(taskManager, res);
        
        return ret;
    }

    
    
    
    public Long getResultsCountForTaskInstance(String jobPlanId) {
        return resultsStore.getResultCountsForTaskInstance(jobPlanId);
    }
    



    /**
     * Empty when the task has no stored columns; getExportStream relies on this to return null.
     */
    public Optional<DatabaseResultColumns> getColumnsForSearch(String taskInstanceId) {
        Optional<DatabaseResultColumns> ret = resultsStore.getColumnsForSearch(taskInstanceId);

        if (ret.isEmpty())
            LOG.log(Level.FINE, "No result columns found for {0}", taskInstanceId);
        
        return ret;
    }

    
    
    public List<DBTopLevel> getTopLevels(String taskInstanceId, int minConfidence, boolean showIgnored) {
        return resultsStore.getTopLevels(taskInstanceId, minConfidence, showIgnored);
    }


    public List<DTOPatternCount> getPatternCountsForTaskId(String searchJobInstanceId) {
        return resultsStore.getPatternCountsForTaskId(searchJobInstanceId);
    }


    /**
     * Returns the clear text of one stored match, or empty when the id is unknown. The decryptor
     * is built from the device id stored on that same match row.
     */
    public Optional<String> unRedactMatch(Long matchId) {
        Optional<DatabaseResultStored> storedMatchOpt = resultsStore.findById(matchId); 
    
        if (storedMatchOpt.isEmpty())
            return Optional.empty();
        DatabaseResultStored rs = storedMatchOpt.get();

        MatchingTextEncryptor enc = new MatchingTextEncryptor(rs.getDeviceId());
        return Optional.of(enc.dec(rs.getMatchingText()));
    }
    
    
    
    
    
    
    
    /* jobs */
    

    
    
    public DatabaseSearchJobTemplate addTemplate(String principle, DatabaseSearchJobTemplate s) {
        // The web template becomes a search configuration, using the file extension, context word
        // and classification label stores, and is then wrapped in a command for TaskManager.
        DatabaseSearchConfiguration config = s.toConfig(fileExtManager, contextWords, classificationLabelsStore);
        DatabaseSearchCommand c = new DatabaseSearchCommand(config);
        
        // The wrapper is built with a null last-run date, since the template has only just been
        // added.
        return new DatabaseSearchJobTemplate(taskManager.addTemplate(principle, c, s.getName(), s.getPriority(), s.isAlertAutomatically(), ""), scheduler, patternService, dbcredsStore, null);
    }


    /**
     * Builds one wrapper per DATABASE_SEARCH template, each given its last run date, which may be
     * null.
     */
    public List<DatabaseSearchJobTemplate> getAllTemplates() {
        List<DatabaseSearchJobTemplate> ret = new ArrayList<>();
        
        List<TaskTemplate> jps = taskManager.getAllTemplatesOfType(BaseCommand.CommandType.DATABASE_SEARCH);
        
        for (TaskTemplate jp : jps) {
            Date lastRan = taskManager.getLastRanOrNull(jp.getUid());
            DatabaseSearchJobTemplate sjt = new DatabaseSearchJobTemplate(jp, scheduler, patternService, dbcredsStore, lastRan);
            ret.add(sjt);
        }
        
        return ret;
        
    }

    /**
     * Returns null, not an exception, when no template has this id.
     */
    public DatabaseSearchJobTemplate getTemplate(String templateId) {
        TaskTemplate tt = taskManager.getTemplateFromId(templateId);
        if (tt != null) {
            Date lastRan = taskManager.getLastRanOrNull(tt.getUid());
            return new DatabaseSearchJobTemplate(tt, scheduler, patternService, dbcredsStore, lastRan);
        }
        
        return null;
    }

    

    public List<DatabaseSearchJobInstance> getAllInstancesForTemplate(String searchJobTemplateId) {
        List<DatabaseSearchJobInstance> ret = new ArrayList<>();
        
        List<TaskInstance> jps = taskManager.getAllInstancesForTemplate(searchJobTemplateId);
        
        for (TaskInstance jp : jps) {
            // The cast assumes each instance carries a DatabaseSearchCommand; any other command
            // type throws ClassCastException.
            DatabaseSearchJobInstance sjt = new DatabaseSearchJobInstance(jp, ((DatabaseSearchCommand) jp.getCommand()).getConfig(), endpointController, patternService, dbcredsStore);
            ret.add(sjt);
        }
        
        return ret;
    }
    
    
    /**
     * Returns null when no task instance has this id.
     */
    public DatabaseSearchJobInstance getInstanceFromId(String searchJobInstanceId) {
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(searchJobInstanceId);
        
        if (!opt.isPresent())
            return null;
        
        TaskInstance instance = opt.get();
        
        return new DatabaseSearchJobInstance(instance, ((DatabaseSearchCommand) instance.getCommand()).getConfig(), endpointController, patternService, dbcredsStore);
    }
    

    
    public DatabaseSearchJobInstance createTaskInstance(String principle, TaskTemplate template, RunCommand runCommand) {
        // Runs the template on the devices listed in the run command, using its name, priority,
        // alert and quiet-time override settings, then wraps the new instance.
        TaskInstance ti = jobRunner.runCommandOnDevices(principle, template, runCommand.getName(), runCommand.getPriority(), runCommand.getDeviceIds(), runCommand.isAlertAutomatically(), false, runCommand.isOverrideQuietTime());
        return new DatabaseSearchJobInstance(ti, ((DatabaseSearchCommand) ti.getCommand()).getConfig(), endpointController, patternService, dbcredsStore);
    }



    
    /* stored creds */
    
    

    public boolean testCredentials(String deviceId, DatabaseCredentials creds) {
        return endpointController.testDatabaseCredentials(deviceId, creds);
    }


    /**
     * The display name is written onto the credentials as well as the stored entry, and the new
     * entry starts with no queries.
     */
    public DatabaseCredentialStored saveCredentials(String principal, String displayName, DatabaseCredentials creds) {
        creds.setDisplayName(displayName);
        DatabaseCredentialStored stored = new DatabaseCredentialStored(displayName, creds, principal);
        return dbcredsStore.addOrReplace(stored, Collections.emptySet());
    }
    

    /**
     * The credentials named oldisplayname must exist; otherwise null is returned and nothing
     * changes. In both the same-name and rename paths, the queries of the existing entry are
     * carried over to the new one.
     */
    public DatabaseCredentialStored editCredentials(String principal, String oldisplayname, String displayname, DatabaseCredentials creds) {
        // now update whatever combination of name & creds they've sent up
        
        creds.setDisplayName(displayname);
        
        // The existing entry is loaded before any delete, so its queries are still at hand after
        // deleteByName below.
        Optional<DatabaseCredentialStored> exitingOpt = dbcredsStore.getByName(oldisplayname);
        
        if (exitingOpt.isEmpty()) {
            LOG.log(Level.WARNING, "Failed to find old credentials to update {0}", oldisplayname);
            return null;
        }
        
        DatabaseCredentialStored existing = exitingOpt.get();

        // Same name: the entry is replaced and no task needs updating.
        if (oldisplayname.equals(displayname)) {
            LOG.log(Level.INFO, "edit credentials - no rename {0}", displayname);
            
            DatabaseCredentialStored stored =new DatabaseCredentialStored(displayname, creds, principal);
            return dbcredsStore.addOrReplace(stored, existing.getQueries().stream().map(s -> s.toDBQuery()).collect(Collectors.toSet()));
        }
        
        // now go though an update all the task instances using the old names of these creds
        
        LOG.log(Level.INFO, "edit credentials - with rename {0}", displayname);
        
        // Tasks using the old name are moved to the new name and credentials before the stored
        // entry is swapped.
        taskManager.updateDbCredentialsOnTasks(oldisplayname, displayname, creds);

        LOG.log(Level.INFO, "delete old dbcredentials {0} and save {1}", new Object[]{oldisplayname, displayname});

        dbcredsStore.deleteByName(oldisplayname);

        DatabaseCredentialStored stored =new DatabaseCredentialStored(displayname, creds, principal);
        return dbcredsStore.addOrReplace(stored, existing.getQueries().stream().map(s -> s.toDBQuery()).collect(Collectors.toSet()));
    }
    
    



    public WebSavedDatabaseCredentials setQueriesOnCredentials(String principal, String displayname, DBQuery[] queries) {
        
        // Converting to a set drops queries that are equal to each other, so the same query sent
        // twice is stored once.
        Set<DBQuery> qset = new HashSet<DBQuery>(Arrays.asList(queries));
        
        DatabaseCredentialStored stored = dbcredsStore.updateQueries(principal, displayname, qset);
        
        // A null from the store is returned as null; otherwise the entry is decorated with whether
        // tasks use it.
        if (stored != null)
            return taskManager.decorateDBCredentialsWithInUse(stored);
        
        return null;
    }
    
    
    
    
    

    public boolean deleteCredentials(String name) {
        return dbcredsStore.deleteByName(name);
    }
    

    public boolean credentialsExistsByName(String name) {
        return dbcredsStore.existsByName(name);
    }

    /**
     * Each stored entry is decorated by TaskManager with its in-use information.
     */
    public List<WebSavedDatabaseCredentials> getAllSaved() {
        List<WebSavedDatabaseCredentials> ret = new ArrayList<>();
    
        for (DatabaseCredentialStored stored : dbcredsStore.getAll()) {
            
            WebSavedDatabaseCredentials toAdd = taskManager.decorateDBCredentialsWithInUse(stored);
            ret.add(toAdd);
        }
        
        return ret;
    }

    public boolean testQuery(String deviceId, DatabaseCredentials dc, DBQuery query) {
        return endpointController.testDatabaseQuery(deviceId, dc, query, 3);
    }


    
    
    
    
}
