/*
 * Holds per-HTTP-session state for building a classification model. addTemplate records the owner
 * and class name, and checkTraining caches submitted files by name. reTrain maps web file names
 * back to those cached files, and save or discardChanges ends the edit. All work goes through a
 * ModelCreationWrapper over the process-wide StoreManager, so every session edits the same store.
 * save persists the model, clears the cache, writes an audit entry and posts a
 * ClassificationModelChangedEvent.
 */
package com.zenrelix.ascema.managerservice.controllers.classification;

import com.zenrelix.ascema.endpointclassification.ModelCreationInterface;
import com.zenrelix.ascema.endpointclassification.ModelCreationWrapper;
import com.zenrelix.ascema.endpointclassification.classification.StoreManager;
import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.endpointclassification.types.TrainingResult;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.web.WebFileHolder;
import com.zenrelix.ascema.managerevents.ClassificationModelChangedEvent;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.SessionScope;

@Component
@SessionScope
public class ClassificationCreationSession {

    private static final Logger LOG = Logger.getLogger(ClassificationCreationSession.class.getName());
    private final StoreManager mgr;
    private final ModelCreationInterface model;
    private final Map<String, FileHolder> holdersCache;
    /**
     * Set by the latest addTemplate and used by save for the audit entry.
     */
    private String user, className;

    @Autowired
    private AuditLogService auditLog;

    public ClassificationCreationSession() {
        this.user = this.className = "";
        // Shared with the other classification beans through StoreManagerInstance.
        mgr = StoreManagerInstance.getInstance().getMgr();
        model = new ModelCreationWrapper(mgr);
        holdersCache = new HashMap<>();
    }

    public TrainingResult addTemplate(String name, List<FileHolder> examples, String owner) {
        user = owner;
        className = name;
        TrainingResult ret = model.addTemplate(name, examples, user);

        // A failed add rolls the model back and also clears every file cached by earlier
        // checkTraining calls.
        if (!ret.isIsSuccess()) {
            LOG.log(Level.WARNING, "Failed to add template {0}", name);
            discardChanges();
        } else {
            LOG.log(Level.INFO, "Added template {0}", name);
        }

        return ret;
    }

    public TrainingResult checkTraining(String name, List<FileHolder> candidates) {
        for (var fh : candidates) {
            // Keyed by file name, so a later file with the same name replaces the earlier one.
            holdersCache.put(fh.getFileName(), fh);
        }
        return model.checkTraining(name, candidates);
    }

    /**
     * Names missing from the cache are skipped without error. For example, old files [a, b] with
     * only a cached give oldfh [a], so retraining uses fewer files.
     */
    public TrainingResult reTrain(String templateName, List<WebFileHolder> oldFiles, List<WebFileHolder> newFiles) {
        var oldfh = new ArrayList<FileHolder>();
        var newfh = new ArrayList<FileHolder>();
        for (var wfh : oldFiles) {
            var fh = holdersCache.get(wfh.getName());
            if (fh != null) {
                oldfh.add(fh);
            }
        }

        for (var wfh : newFiles) {
            var fh = holdersCache.get(wfh.getName());
            if (fh != null) {
                newfh.add(fh);
            }
        }

        return model.reTrain(templateName, oldfh, newfh);
    }

    /**
     * The event is posted last, after model.save() and the audit entry.
     */
    public void save() {
        LOG.info("Model saved");
        model.save();
        holdersCache.clear();
        auditLog.logClassificationCreated(className,user);
        MessageBus.getBus().post(new ClassificationModelChangedEvent());
    }

    public void discardChanges() {
        LOG.info("Model changes discarded");
        model.discardChanges();
        holdersCache.clear();
    }
}
