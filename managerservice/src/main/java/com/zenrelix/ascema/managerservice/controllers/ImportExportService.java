/*
 * Builds a single JSON-serialisable bundle of the manager's configuration and applies such a
 * bundle back to the stores. getAllToExport gathers patterns, task templates, real-time instances,
 * file extensions, credentials, ignore lists, context words and classification labels into one
 * ImportExportFormat. exportToString and fullImportFromString convert that object to and from JSON
 * text. importSelected writes each section back, renaming entries whose names are taken, and
 * returns a bundle describing what it created. Ignore-path collections are imported before tasks,
 * and patterns before the entries keyed by pattern name, so those dependants can be pointed at the
 * final names.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;
import com.zenrelix.ascema.endpointcommon.domain.actions.HostAndPath;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CommandSerialiser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managerdomain.domain.CloudCredentialStored;
import com.zenrelix.ascema.managerdomain.domain.DatabaseCredentialStored;
import com.zenrelix.ascema.managerdomain.domain.PathCollection;
import com.zenrelix.ascema.managerdomain.domain.SavedCompoundPattern;
import com.zenrelix.ascema.managerdomain.domain.SavedPath;
import com.zenrelix.ascema.managerdomain.domain.SavedPattern;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.web.importexport.ClassificationLabelExport;
import com.zenrelix.ascema.managerdomain.web.importexport.ContextWordExport;
import com.zenrelix.ascema.managerdomain.web.importexport.CredentialsExport;
import com.zenrelix.ascema.managerdomain.web.importexport.DatabaseCredentialsExport;
import com.zenrelix.ascema.managerdomain.web.importexport.FileExtExport;
import com.zenrelix.ascema.managerdomain.web.importexport.ImportExportFormat;
import com.zenrelix.ascema.managerdomain.web.importexport.PathCollectionExport;
import com.zenrelix.ascema.managerdomain.web.importexport.PatternExport;
import com.zenrelix.ascema.managerdomain.web.importexport.PatternIgnoreExport;
import com.zenrelix.ascema.managerdomain.web.importexport.RTTaskInstanceExport;
import com.zenrelix.ascema.managerdomain.web.importexport.TaskTemplateExport;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.CloudCredentialsStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.DatabaseCredentialsStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionExistsException;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.controllers.results.ignore.PatternIgnoreController;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Stateless Spring service; every collaborator is injected lazily, and the service keeps no state
 * of its own between calls.
 */
@Service
public class ImportExportService {

    /**
     * Reports import progress and skipped tasks; the error paths log through a separately fetched
     * logger with the same name.
     */
    private static final Logger LOG = Logger.getLogger(ImportExportService.class.getName());

    @Autowired
    @Lazy
    TaskManager taskManager;

    @Autowired
    @Lazy
    PatternService patternService;

    @Autowired
    @Lazy
    RealTimeProtectionManager rtManager;

    @Autowired
    @Lazy
    FileExtensionStore extStore;

    @Autowired
    @Lazy
    AuditLogService auditLog;

    @Autowired
    @Lazy
    CloudCredentialsStore credentialsStore;

    @Autowired
    @Lazy
    DatabaseCredentialsStore dbcredentialsStore;

    @Autowired
    @Lazy
    PathCollectionController ignorePathsController;

    @Autowired
    @Lazy
    PatternIgnoreController patternIgnoreController;

    @Autowired
    @Lazy
    ContextWordStore contextWordStore;

    @Autowired
    @Lazy
    ClassificationLabelStore classificationLabelStore;

    /**
     * Reads every section from its owning store or controller and maps it into export DTOs. Task
     * templates are fetched once per command type, so a template is exported into one of the four
     * lists according to its type. Nothing is audited or serialised here; exportToString does
     * that.
     */
    public ImportExportFormat getAllToExport() {

        ImportExportFormat ret = new ImportExportFormat();

        ret.setPatterns(patternService.getAllForExport());

        // Real-time protection exports running task instances, not templates, so it has its own
        // DTO.
        ret.setRealtime(taskManager
                .getAllRTInstances()
                .stream()
                .map(instance -> new RTTaskInstanceExport(instance))
                .collect(Collectors.toList()));

        ret.setRetrieval(taskManager
                .getAllTemplatesOfType(BaseCommand.CommandType.RETRIEVAL)
                .stream()
                .map(template -> new TaskTemplateExport(template))
                .collect(Collectors.toList()));

        ret.setSearch(taskManager
                .getAllTemplatesOfType(BaseCommand.CommandType.UNIFIED_SEARCH)
                .stream()
                .map(template -> new TaskTemplateExport(template))
                .collect(Collectors.toList()));

        ret.setDatabase(taskManager
                .getAllTemplatesOfType(BaseCommand.CommandType.DATABASE_SEARCH)
                .stream()
                .map(template -> new TaskTemplateExport(template))
                .collect(Collectors.toList()));

        ret.setKnowledgebase(taskManager
                .getAllTemplatesOfType(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH)
                .stream()
                .map(template -> new TaskTemplateExport(template))
                .collect(Collectors.toList()));

        // Only extensions returned by getAddedExtensions are exported.
        ret.setExtensions(extStore
                .getAddedExtensions()
                .stream()
                .map(ext -> new FileExtExport(ext))
                .collect(Collectors.toList()));

        ret.setCredentials(credentialsStore.getAllForExport());

        ret.setDbCredentials(dbcredentialsStore.getAllForExport());

        ret.setIgnorePaths(ignorePathsController.getAllForExport());

        ret.setPatternIgnores(patternIgnoreController.getAllForExport());

        ret.setContextWords(contextWordStore.getAllForExport());

        ret.setClassificationLabels(classificationLabelStore.getAllForExport());

        return ret;
    }

    /**
     * Writes the export audit entry before serialising, so the entry is recorded even when
     * serialisation fails.
     */
    public String exportToString(String actor, ImportExportFormat format) {
        auditLog.exportDone(actor);
        try {
            // findAndAddModules registers every Jackson module found on the classpath, such as
            // date/time support, before the bundle is written.
            ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
            return mapper.writeValueAsString(format);
        } catch (JacksonException ex) {
            Logger.getLogger(ImportExportService.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only after a serialisation error; callers get an empty string, not an exception.
        return "";
    }

    /**
     * Parses JSON text into a bundle without persisting anything. The result is empty on a Jackson
     * parse error, and also when the text is the JSON literal null, for which readValue returns
     * null.
     */
    public Optional<ImportExportFormat> fullImportFromString(String in) {
        try {
            ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
            ImportExportFormat ret = mapper.readValue(in, new TypeReference<ImportExportFormat>() {
            });
            if (ret != null) {
                return Optional.of(ret);
            }
        } catch (JacksonException ex) {
            Logger.getLogger(ImportExportService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Optional.empty();
    }

    /**
     * Imports every section of the given bundle under the acting user. The returned bundle lists
     * what was created, under its final names, so callers can see the renames. A runtime exception
     * in any section stops the method, and sections already written stay persisted.
     */
    public ImportExportFormat importSelected(String actor, ImportExportFormat in) {
        auditLog.importDone(actor);
        ImportExportFormat ret = new ImportExportFormat();

        // Ignore-path collections are imported before the tasks that refer to them by name, and are
        // renamed on collision, so tasks are given the final name.
        Map<String, String> ignorePathNames = new HashMap<>();
        // Collision renaming starts the suffix at _2. For example, if "Docs" and "Docs_2" exist,
        // the collection is stored as "Docs_3" and the map records Docs → Docs_3.
        for (PathCollectionExport path : in.getIgnorePaths()) {
            String name = path.getDisplayName();
            int count = 1;
            while (ignorePathsController.existsByName(name)) {
                count++;
                name = path.getDisplayName() + "_" + count;
            }
            // The map is keyed by the exported name. If two collections in the input share a name,
            // the second mapping replaces the first, so tasks resolve to the later one.
            ignorePathNames.put(path.getDisplayName(), name);

            ActionIgnorePaths aip = new ActionIgnorePaths();

            // A path already contained by the collection being built is skipped; otherwise
            // addRemovingContainedBy adds it, so duplicate and covered paths are reduced before
            // storing.
            for (SavedPath sp : path.getPaths()) {
                HostAndPath s = new HostAndPath(sp.getHost(), sp.getPath());
                if (!aip.alreadyContained(s)) {
                    aip.addRemovingContainedBy(s);
                }
            }

            PathCollection r = ignorePathsController.createOrUpdate(name, actor, aip.getPaths());
            ret.addIgnorePath(new PathCollectionExport(r));
        }

        // Search templates with serialisation version "1" are skipped with a warning and do not
        // appear in the returned bundle.
        for (TaskTemplateExport tt : in.getSearch()) {

            //hard filter for old task version
            if (tt.getSerVersion().equals("1")) {
                LOG.log(Level.WARNING, "Import too old to migrate search task {0}", tt.getDisplayName());
                continue;
            }

            String name = tt.getDisplayName();
            //rename if exists
            if (taskManager.templateExists(tt.getDisplayName())) {
                name = renameTask(tt.getDisplayName());
                LOG.log(Level.INFO, "Rename search task {0} to {1}", new Object[]{tt.getDisplayName(), name});
            }

            // The stored command is a serialised byte array and is rebuilt into a command object
            // before the template is added.
            BaseCommand command = CommandSerialiser.fromByteArray(tt.getCommand());
            // If the referenced ignore-path collection was renamed during this import, the task
            // gets the new name; a name not in this bundle passes through unchanged.
            TaskTemplate retT = taskManager.addTemplate(actor, command, name, tt.getPriority(), tt.isAlertAutomatically(), ignorePathNames.getOrDefault(tt.getIgnorePathsCollectionName(), tt.getIgnorePathsCollectionName()));
            ret.addSearchTemplate(new TaskTemplateExport(retT));
            LOG.log(Level.INFO, "Import search task {0}", name);
        }

        for (TaskTemplateExport tt : in.getRetrieval()) {

            //hard filter for old task version
            if (tt.getSerVersion().equals("1")) {
                LOG.log(Level.WARNING, "Import too old to migrate search task {0}", tt.getDisplayName());
                continue;
            }

            String name = tt.getDisplayName();
            //rename if exists
            if (taskManager.templateExists(tt.getDisplayName())) {
                name = renameTask(tt.getDisplayName());
                LOG.log(Level.INFO, "Rename retrieval task {0} to {1}", new Object[]{tt.getDisplayName(), name});
            }

            BaseCommand command = CommandSerialiser.fromByteArray(tt.getCommand());
            // Retrieval templates are created with an empty ignore-paths collection name, whatever
            // the export held.
            TaskTemplate retT = taskManager.addTemplate(actor, command, name, tt.getPriority(), tt.isAlertAutomatically(), "");
            ret.addRetrievalTemplate(new TaskTemplateExport(retT));
            LOG.log(Level.INFO, "Import retrieval task {0}", name);
        }

        for (TaskTemplateExport tt : in.getDatabase()) {

            //hard filter for old task version
            if (tt.getSerVersion().equals("1")) {
                LOG.log(Level.WARNING, "Import too old to migrate database task {0}", tt.getDisplayName());
                continue;
            }

            String name = tt.getDisplayName();
            //rename if exists
            if (taskManager.templateExists(tt.getDisplayName())) {
                name = renameTask(tt.getDisplayName());
                LOG.log(Level.INFO, "Rename database task {0} to {1}", new Object[]{tt.getDisplayName(), name});
            }

            BaseCommand command = CommandSerialiser.fromByteArray(tt.getCommand());
            TaskTemplate retT = taskManager.addTemplate(actor, command, name, tt.getPriority(), tt.isAlertAutomatically(), ignorePathNames.getOrDefault(tt.getIgnorePathsCollectionName(), tt.getIgnorePathsCollectionName()));
            ret.addDatabaseTemplate(new TaskTemplateExport(retT));
            LOG.log(Level.INFO, "Import database task {0}", name);
        }

        for (TaskTemplateExport tt : in.getKnowledgebase()) {

            //hard filter for old task version
            if (tt.getSerVersion().equals("1")) {
                LOG.log(Level.WARNING, "Import too old to migrate knowledgebase task {0}", tt.getDisplayName());
                continue;
            }

            String name = tt.getDisplayName();
            //rename if exists
            if (taskManager.templateExists(tt.getDisplayName())) {
                name = renameTask(tt.getDisplayName());
                LOG.log(Level.INFO, "Rename knowledgebase task {0} to {1}", new Object[]{tt.getDisplayName(), name});
            }

            BaseCommand command = CommandSerialiser.fromByteArray(tt.getCommand());
            TaskTemplate retT = taskManager.addTemplate(actor, command, name, tt.getPriority(), tt.isAlertAutomatically(), ignorePathNames.getOrDefault(tt.getIgnorePathsCollectionName(), tt.getIgnorePathsCollectionName()));
            ret.addKnowledgebaseTemplate(new TaskTemplateExport(retT));
            LOG.log(Level.INFO, "Import knowledgebase task {0}", name);
        }

        // Real-time instances have no serialisation-version filter. Their collision check uses
        // searchOrRTNameExists, so a search template with the same name also causes a rename.
        for (RTTaskInstanceExport ti : in.getRealtime()) {
            RTCommand command = null;

            String name = ti.getDisplayName();
            //rename if exists
            if (taskManager.searchOrRTNameExists(ti.getDisplayName())) {
                name = renameTask(ti.getDisplayName());
                LOG.log(Level.INFO, "Rename realtime task {0} to {1}", new Object[]{ti.getDisplayName(), name});
            }

            if (command == null) {
                // The cast assumes the bytes encode an RTCommand; any other command type throws
                // ClassCastException here.
                command = (RTCommand) CommandSerialiser.fromByteArray(ti.getCommand());
            }
            TaskInstance tiRet;
            // The all-devices flag chooses between the two protection calls; the per-device
            // variant is given an empty device list.
            if (ti.isRunOnallDevices()) {
                tiRet = rtManager.runProtectCommandOnAllDevices(actor, name, command.getConfig(), ti.isApplyActionsAutomatically(), ignorePathNames.getOrDefault(ti.getActionIgnorePathsName(), ti.getActionIgnorePathsName()));
            } else {
                tiRet = rtManager.runProtectCommand(actor, name, command.getConfig(), Collections.emptyList(), ti.isApplyActionsAutomatically(), ignorePathNames.getOrDefault(ti.getActionIgnorePathsName(), ti.getActionIgnorePathsName()));
            }
            ret.addRealtimeInstance(new RTTaskInstanceExport(tiRet));
            LOG.log(Level.INFO, "Import realtime task {0}", name);
        }

        // Maps exported pattern names to the names actually stored. Context words, classification
        // labels and pattern ignores later use it to follow renames.
        Map<String, String> patternNames = new HashMap<>();
        for (PatternExport pat : in.getPatterns()) {
            // The pattern type travels as an ordinal index into SpecialPatternType.values(), so
            // the enum's constant order must match between exporting and importing systems. An
            // index out of range throws ArrayIndexOutOfBoundsException.
            SpecialPatternType spt = SpecialPatternType.values()[pat.getPatternType()];
            //rename if pattern exists
            String name = pat.getDisplayName();
            int count = 1;
            while (patternService.savedPatternNameExists(name)) {
                count++;
                name = pat.getDisplayName() + "_" + count;
            }
            patternNames.put(pat.getDisplayName(), name);
            // The input DTO is changed in place so that the bundle returned at the end reports the
            // final name.
            pat.setDisplayName(name);

            // COMPLEX patterns are rebuilt from their two operands and operator; every other type
            // is stored as a blob with its type.
            switch (spt) {
                case COMPLEX:
                    SavedCompoundPattern scp = new SavedCompoundPattern(pat.getLhs(), pat.getRhs(), pat.getOperator(), name, pat.getDescription());
                    patternService.importPattern(scp, actor);
                    LOG.log(Level.INFO, "imported compound pattern {0}", name);
                    break;
                default:
                    SavedPattern sp = new SavedPattern(name, pat.getPatternBlob(), spt);
                    patternService.importPattern(sp, actor);
                    LOG.log(Level.INFO, "imported {0} pattern {1}", new Object[]{spt.name(), name});
            }

        }
        // Every input pattern is reported as imported, with the display names rewritten above.
        ret.setPatterns(in.getPatterns());

        // Extension groups are renamed with the same _2-first scheme and are also changed in place
        // for the returned bundle.
        for (FileExtExport ext : in.getExtensions()) {
            String name = ext.getDisplayName();
            int count = 1;
            while (extStore.fileExtensionNameExists(name)) {
                count++;
                name = ext.getDisplayName() + "_" + count;
            }
            ext.setDisplayName(name);

            try {
                // The TreeSet sorts the extensions and drops duplicates before they are stored.
                extStore.createFileExtension(name, new TreeSet<>(ext.getExtensions()));
                LOG.log(Level.INFO, "imported file extension {0}", name);
            } catch (FileExtensionExistsException ex) {
                Logger.getLogger(ImportExportService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Cloud credentials are renamed on collision and stored under the final name. The display
        // name inside the credential object is updated too, so both copies agree.
        for (CredentialsExport cred : in.getCredentials()) {

            String name = cred.getDisplayName();
            int count = 1;
            while (credentialsStore.existsByName(name)) {
                count++;
                name = cred.getDisplayName() + "_" + count;
            }
            try {
                CloudCredentials cc = CloudCredentials.importFromJson(cred.getJsonCredentials());
                cc.setDisplayName(name);
                CloudCredentialStored stored = new CloudCredentialStored(name, cc, actor);

                credentialsStore.addOrReplace(stored);
                LOG.log(Level.INFO, "imported credentials {0}", name);
                // The returned entry carries the credentials serialised again from the stored
                // object, plus the creator and creation date set when it was stored here.
                ret.addCredential(new CredentialsExport(stored.getDisplayName(), cred.getDevType(), cc.toJSON(), stored.getCreatedBy(), stored.getCreatedDate()));
            } catch (com.fasterxml.jackson.core.JsonProcessingException | java.io.UncheckedIOException ex) {
                Logger.getLogger(ImportExportService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        for (DatabaseCredentialsExport cred : in.getDbCredentials()) {

            String name = cred.getDisplayName();
            int count = 1;
            while (dbcredentialsStore.existsByName(name)) {
                count++;
                name = cred.getDisplayName() + "_" + count;
            }
            try {
                // Database credentials follow the same rename-then-store path as cloud
                // credentials.
                DatabaseCredentials cc = DatabaseCredentials.fromJSON(cred.getJsonCredentials());
                cc.setDisplayName(name);
                DatabaseCredentialStored stored = new DatabaseCredentialStored(name, cc, actor);
                // The exported queries are converted into a set, so queries equal under DBQuery's
                // equality collapse into one.
                Set<DBQuery> queryies = cred.getQueries().stream().map(query -> query.toDBQuery()).collect(Collectors.toSet());
                dbcredentialsStore.addOrReplace(stored, queryies);
                LOG.log(Level.INFO, "imported credentials {0}", name);
                // The creation date is exported as its toString form, and the queries are read
                // back from the stored object.
                ret.addDbCredential(new DatabaseCredentialsExport(stored.getDisplayName(), cc.toJSON(), stored.getCreatedBy(), stored.getCreatedDate().toString(), stored.getQueries()));
            } catch (JacksonException ex) {
                Logger.getLogger(ImportExportService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Context words and classification labels are keyed by pattern name.
        // If a pattern was renamed above, these attach to its new name. setForPattern
        // is called with the imported words for each entry.
        for (ContextWordExport cw : in.getContextWords()) {
            // The words are stored under the pattern's final name. If the pattern was not part of
            // this import, the exported name is used as given.
            String patName = patternNames.getOrDefault(cw.getDisplayName(), cw.getDisplayName());
            Set<String> words = cw.getWords();
            contextWordStore.setForPattern(patName, words);
            LOG.log(Level.INFO, "Set context words for {0}", patName);
        }
        // The returned bundle echoes the input entries, which still carry the original pattern
        // names rather than any renamed ones.
        ret.setContextWords(in.getContextWords());

        for (ClassificationLabelExport cl : in.getClassificationLabels()) {
            String patName = patternNames.getOrDefault(cl.getDisplayName(), cl.getDisplayName());
            Set<String> words = cl.getWords();
            classificationLabelStore.setForPattern(patName, words);
            LOG.log(Level.INFO, "Set classification labels for {0}", patName);
        }
        ret.setClassificationLabels(in.getClassificationLabels());

        // Only pattern-ignore entries the controller reports as added are returned; the others are
        // silently omitted.
        List<PatternIgnoreExport> retPatIg = new ArrayList<>();
        for (PatternIgnoreExport patIg : in.getPatternIgnores()) {
            boolean added = patternIgnoreController.addIgnoresToPattern(actor, patternNames.getOrDefault(patIg.getDisplayName(), patIg.getDisplayName()), patIg.getIgnores());
            if (added) {
                retPatIg.add(patIg);
            }
        }
        ret.setPatternIgnores(retPatIg);

        // The display names of these extensions were rewritten during their import loop, so the
        // returned bundle shows the final names.
        ret.setExtensions(in.getExtensions());

        return ret;
    }

    /**
     * Finds the first free name by appending _1, _2 and so on, checking each candidate with
     * searchOrRTNameExists. For example, if "Scan_1" is taken and "Scan_2" is free, the result is
     * "Scan_2".
     */
    private String renameTask(String name) {
        int count = 1;
        while (taskManager.searchOrRTNameExists(name + "_" + count)) {
            count++;
        }
        return name + "_" + count;
    }
}
