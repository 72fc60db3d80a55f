/*
 * Manages database searches for the manager: it stores and serves the results that devices report,
 * and manages saved database credentials and their queries. Incoming results go through the
 * results store, which removes duplicates and marks ignored matches, and they are read back as
 * pages, summaries, export rows or one decrypted match. Search templates and instances are built
 * through TaskManager and JobRunner, then wrapped in web job objects that share the scheduler,
 * pattern service and credential store. Live connection and query tests are passed to the device
 * service. The class holds no state of its own beyond its injected collaborators.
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
import com.zenrelix.ascema.managercore.MessageBus;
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
import com.zenrelix.ascema.managerevents.audit.DatabaseSearchResultAddedAuditEvent;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.DatabaseCredentialsStore;
import com.zenrelix.ascema.managerpersistence.DatabaseResultsStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;
import com.zenrelix.ascema.managerpersistence.results.DBResultsPage;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.controllers.results.export.DBExportData;
import com.zenrelix.ascema.managerservice.controllers.results.ignore.PatternIgnoreController;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.DatabaseSearchJobInstance;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.DatabaseSearchJobTemplate;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
    private static final Logger LOG = Logger.getLogger(DatabaseSearchController.class.getName());
    
    @Autowired private JobRunner jobRunner;
    @Autowired private DeviceService endpointController;
    @Autowired private SchedulingService scheduler;
    @Autowired private PatternService patternService;
    @Autowired private DatabaseCredentialsStore dbcredsStore;
    @Autowired private DatabaseResultsStore resultsStore;
    /**
     * Spring injects a proxy here, and the real TaskManager is looked up on first use rather than
     * when this service is built.
     */
    @Autowired @Lazy private TaskManager taskManager;
    @Autowired private FileExtensionStore fileExtManager;
    @Autowired private PatternIgnoreController ignoresHelper;
    @Autowired private ContextWordStore contextWords;
    @Autowired private ClassificationLabelStore classificationLabelsStore;
    
    
    /**
     * Returns null, not an empty stream, when the task has no stored result columns, so callers
     * must check for null before consuming. Headers are set on DBExportData for this thread before
     * any row is built, so the stream must be consumed on the calling thread.
     */
    public Stream<IExportData> getExportStream(String taskId, boolean dec, boolean showIgnore, int minConfidence) {
        // An empty Optional means the search never wrote its column layout, so there are no
        // headers and no rows to export.
        Optional<DatabaseResultColumns> colsOpt = this.getColumnsForSearch(taskId);
        if (colsOpt.isEmpty()) return null;
        DatabaseResultColumns cols = colsOpt.get();
        // Headers follow the order of the stored columns and use each column's label, so row data
        // built later must line up with that same order.
        List<String> headers = cols.getColvals().stream().map(s -> s.getLabel()).collect(Collectors.toList());
        DBExportData.setHeaders(headers, dec);
        // The store is read lazily through the stream, so filtering and row building happen only
        // as the caller consumes it.
        return this.resultsStore.stream(taskId)
                .filter(s -> filter(s, showIgnore, minConfidence))
                .map(s -> new DBExportData(s, dec, this.classificationLabelsStore));
    }
    
    /**
     * Drops a row if it is ignored and ignored rows were not asked for, or if its confidence is
     * below the minimum. With minConfidence 50, a row at 49 is dropped and a row at 50 is kept,
     * because the test is >=.
     */
    private boolean filter(DatabaseResultStored s, boolean showIgnore, int minConfidence) {
        if (!showIgnore && s.isIgnored()) return false;
        return (s.getConfidence() >= minConfidence);
    }

    
    /**
     * The store does the filtering by task instance, pattern display name, confidence and ignore
     * flag. The page is then wrapped with the label store, so the labels can be resolved for the
     * web view.
     */
    public DBResultsPage getPageOfResults(Pageable pageable, DBDataSliceRequest req) {
        Page<DatabaseResultStored> ret = this.resultsStore.getPageOfResults(pageable, 
                req.getTaskInstanceId(), req.getPatternDisplayName(), req.getMinConfidence(), req.isShowIgnore());
        return new DBResultsPage(ret, this.classificationLabelsStore);
    }
    
    
    /**
     * Saves each pattern match in one reported row or cell as its own record, and skips matches
     * that are already stored. The return value is currently always true.
     */
    public boolean storeResult(DatabaseSearchResult res) {
        boolean ret = true;
        // The column layout is written before any match is saved, so the task has headers for
        // paging and export as soon as it has results.
        this.resultsStore.writeColumnsIfNeeded(res);

        for (PatternMatchResult pm : res.getResults()) {
            DatabaseResultStored toSave = new DatabaseResultStored(res, pm);
            // A match seen again, for example when the same device reports the same row again, is
            // only logged. It is not saved twice and is not checked for ignore rules.
            if (this.resultsStore.hasResultAlready(toSave)) {
                LOG.log(Level.INFO, "not saving result we already have for device {0} (row {1} col {2})", new Object[]{res.getDeviceName(), res.getRowNum(), res.getColNum()});
                continue;
            }
            // Matches covered by an ignore rule are still saved, with the ignored flag set. This
            // lets the showIgnore options in the read methods bring them back.
            if (this.ignoresHelper.datapointIsIgnored(pm.getName(), pm.getDisplayName(), res.getDeviceId(), pm.getMatchingText())) {
                toSave.setIgnored(true);
            }
            this.resultsStore.save(toSave);
        }
        LOG.log(Level.INFO, "Add database result from {0}", res.getDeviceName());
        // The audit event is posted once per reported result after the loop, even when every match
        // was skipped as a duplicate.
        if (ret) MessageBus.getBus().post(new DatabaseSearchResultAddedAuditEvent(res));
        return ret;
    }

    public Long getResultsCountForTaskInstance(String jobPlanId) {
        return this.resultsStore.getResultCountsForTaskInstance(jobPlanId);
    }

    /**
     * Logs only at FINE when nothing is found, because callers such as getExportStream treat an
     * empty result as a normal case.
     */
    public Optional<DatabaseResultColumns> getColumnsForSearch(String taskInstanceId) {
        Optional<DatabaseResultColumns> ret = this.resultsStore.getColumnsForSearch(taskInstanceId);
        if (ret.isEmpty()) LOG.log(Level.FINE, "No result columns found for {0}", taskInstanceId);
        return ret;
    }

    public List<DBTopLevel> getTopLevels(String taskInstanceId, int minConfidence, boolean showIgnored) {
        return this.resultsStore.getTopLevels(taskInstanceId, minConfidence, showIgnored);
    }

    public List<DTOPatternCount> getPatternCountsForTaskId(String searchJobInstanceId) {
        return this.resultsStore.getPatternCountsForTaskId(searchJobInstanceId);
    }
    
    /**
     * Returns empty for an unknown id. Otherwise it decrypts the stored matching text.
     */
    public Optional<String> unRedactMatch(Long matchId) {
        Optional<DatabaseResultStored> storedMatchOpt = this.resultsStore.findById(matchId);
        if (storedMatchOpt.isEmpty()) return Optional.empty();
        DatabaseResultStored rs = storedMatchOpt.get();
        // The encryptor is built from the device id stored on the match, so a match can only be
        // decrypted with its own device's key.
        MatchingTextEncryptor enc = new MatchingTextEncryptor(rs.getDeviceId());
        return Optional.of(enc.dec(rs.getMatchingText()));
    }
    
    /**
     * Turns the web template into a search configuration using the file extension, context word
     * and label stores, then stores it through TaskManager as a database search command.
     */
    public DatabaseSearchJobTemplate addTemplate(String principle, DatabaseSearchJobTemplate s) {
        DatabaseSearchConfiguration config = s.toConfig(this.fileExtManager, this.contextWords, this.classificationLabelsStore);
        DatabaseSearchCommand command = new DatabaseSearchCommand(config);
        // lastRan is passed as null because a template that was just created has no runs.
        return new DatabaseSearchJobTemplate(taskManager.addTemplate(
                principle, command, s.getName(), s.getPriority(), s.isAlertAutomatically(), ""), 
                this.scheduler, this.patternService, this.dbcredsStore, null);
    }
    
    /**
     * Only templates of type DATABASE_SEARCH are listed. Each one costs an extra last-run lookup,
     * so this makes one call per template.
     */
    public List<DatabaseSearchJobTemplate> getAllTemplates() {
        List<DatabaseSearchJobTemplate> ret = new ArrayList<>();
        List<TaskTemplate> jps = taskManager.getAllTemplatesOfType(BaseCommand.CommandType.DATABASE_SEARCH);
        for (TaskTemplate jp : jps) {
            Instant lastRan = taskManager.getLastRanOrNull(jp.getUid());
            DatabaseSearchJobTemplate sjt = new DatabaseSearchJobTemplate(jp, this.scheduler, this.patternService, this.dbcredsStore, lastRan);
            ret.add(sjt);
        }
        return ret;
    }
    
    /**
     * Returns null, not an Optional, when the id is unknown.
     */
    public DatabaseSearchJobTemplate getTemplate(String templateId) {
        TaskTemplate tt = taskManager.getTemplateFromId(templateId);
        if (tt != null) {
            Instant lastRan = taskManager.getLastRanOrNull(tt.getUid());
            return new DatabaseSearchJobTemplate(tt, this.scheduler, this.patternService, this.dbcredsStore, lastRan);
        }
        return null;
    }

    public List<DatabaseSearchJobInstance> getAllInstancesForTemplate(String searchJobTemplateId) {
        List<DatabaseSearchJobInstance> ret = new ArrayList<>();
        List<TaskInstance> jps = taskManager.getAllInstancesForTemplate(searchJobTemplateId);
        for (TaskInstance jp : jps) {
            // The cast requires that every instance of the template holds a DatabaseSearchCommand.
            // Any other command type throws ClassCastException.
            DatabaseSearchJobInstance sjt = new DatabaseSearchJobInstance(jp, ((DatabaseSearchCommand)jp.getCommand()).getConfig(), 
                    this.endpointController, this.patternService, this.dbcredsStore);
            ret.add(sjt);
        }
        return ret;
    }

    public DatabaseSearchJobInstance getInstanceFromId(String searchJobInstanceId) {
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(searchJobInstanceId);
        // Returns null for an unknown id. The cast below has the same DatabaseSearchCommand
        // requirement as getAllInstancesForTemplate.
        if (!opt.isPresent()) return null;
        TaskInstance instance = opt.get();
        return new DatabaseSearchJobInstance(instance, ((DatabaseSearchCommand)instance.getCommand()).getConfig(), 
                this.endpointController, this.patternService, this.dbcredsStore);
    }
    
    /**
     * Runs the template on the devices named in runCommand through JobRunner, then wraps the new
     * instance with its search configuration for the web layer.
     */
    public DatabaseSearchJobInstance createTaskInstance(String principle, TaskTemplate template, RunCommand runCommand) {
        TaskInstance ti = jobRunner.runCommandOnDevices(
                principle,
                template, 
                runCommand.getName(), 
                runCommand.getPriority(),
                runCommand.getDeviceIds(), 
                runCommand.isAlertAutomatically(),
                false,
                runCommand.isOverrideQuietTime());
        return new DatabaseSearchJobInstance(ti, ((DatabaseSearchCommand)ti.getCommand()).getConfig(), 
                this.endpointController, this.patternService, this.dbcredsStore);
    }
    
    /**
     * The test runs on the given device, so the result reflects whether that device can reach the
     * database.
     */
    public boolean testCredentials(String deviceId, DatabaseCredentials creds) {
        return this.endpointController.testDatabaseCredentials(deviceId, creds);
    }
    
    /**
     * The caller's credentials object is changed to carry the display name before it is stored.
     * The query set passed in is empty, unlike editCredentials, which carries the existing queries
     * over.
     */
    public DatabaseCredentialStored saveCredentials(String principal, String displayName, DatabaseCredentials creds) {
        creds.setDisplayName(displayName);
        DatabaseCredentialStored stored = new DatabaseCredentialStored(displayName, creds, principal);
        return this.dbcredsStore.addOrReplace(stored, Collections.emptySet());
    }
    
    /**
     * Renames or updates saved credentials and keeps their queries. Returns null when
     * oldisplayname is not found, but by then creds has already been given the new display name.
     */
    public DatabaseCredentialStored editCredentials(String principal, String oldisplayname, String displayname, DatabaseCredentials creds) {
        creds.setDisplayName(displayname);
        Optional<DatabaseCredentialStored> exitingOpt = this.dbcredsStore.getByName(oldisplayname);
        if (exitingOpt.isEmpty()) {
            LOG.log(Level.WARNING, "Failed to find old credentials to update {0}", oldisplayname);
            return null;
        }
        DatabaseCredentialStored existing = exitingOpt.get();
        // With no rename, the entry is replaced under the same name and no tasks need updating.
        if (oldisplayname.equals(displayname)) {
            LOG.log(Level.INFO, "edit credentials - no rename {0}", displayname);
            DatabaseCredentialStored stored = new DatabaseCredentialStored(displayname, creds, principal);
            return this.dbcredsStore.addOrReplace(stored, existing.getQueries().stream().map(s -> s.toDBQuery()).collect(Collectors.toSet()));
        }
        LOG.log(Level.INFO, "edit credentials - with rename {0}", displayname);
        // Tasks that refer to the old name are moved to the new name and credentials before the
        // old entry is deleted, so they never point at a name that is gone.
        this.taskManager.updateDbCredentialsOnTasks(oldisplayname, displayname, creds);
        LOG.log(Level.INFO, "delete old dbcredentials {0} and save {1}", new Object[]{oldisplayname, displayname});
        // The queries are read from existing, which was loaded before this delete, so they survive
        // the delete and are attached to the new entry.
        this.dbcredsStore.deleteByName(oldisplayname);
        DatabaseCredentialStored stored = new DatabaseCredentialStored(displayname, creds, principal);
        return this.dbcredsStore.addOrReplace(stored, existing.getQueries().stream().map(s -> s.toDBQuery()).collect(Collectors.toSet()));
    }
    
    public WebSavedDatabaseCredentials setQueriesOnCredentials(String principal, String displayname, DBQuery[] queries) {
        // Building a HashSet drops duplicate queries by their equality. queries must not be null,
        // because Arrays.asList throws on a null array.
        Set<DBQuery> qset = new HashSet<>(Arrays.asList(queries));
        DatabaseCredentialStored stored = this.dbcredsStore.updateQueries(principal, displayname, qset);
        // Returns null when the store returns null. Otherwise the stored entry is decorated with
        // whether tasks use it.
        if (stored != null) {
            return this.taskManager.decorateDBCredentialsWithInUse(stored);
        }
        return null;
    }
    
    public boolean deleteCredentials(String name) {
        return this.dbcredsStore.deleteByName(name);
    }

    public boolean credentialsExistsByName(String name) {
        return this.dbcredsStore.existsByName(name);
    }
    
    /**
     * Each saved entry is decorated one at a time, so this makes one TaskManager call per
     * credential.
     */
    public List<WebSavedDatabaseCredentials> getAllSaved() {
        List<WebSavedDatabaseCredentials> ret = new ArrayList<>();
        for (DatabaseCredentialStored stored : this.dbcredsStore.getAll()) {
            WebSavedDatabaseCredentials toAdd = this.taskManager.decorateDBCredentialsWithInUse(stored);
            ret.add(toAdd);
        }
        return ret;
    }
    
    /**
     * Runs the query on the given device with the credentials supplied, not with a stored entry.
     */
    public boolean testQuery(String deviceId, DatabaseCredentials dc, DBQuery query) {
        return this.endpointController.testDatabaseQuery(deviceId, dc, query, 3);
    }
    
}
