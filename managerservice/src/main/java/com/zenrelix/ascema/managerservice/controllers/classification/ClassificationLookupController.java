/*
 * Gives read and delete access to classification templates through a ClassificationLookupWrapper
 * over the shared StoreManager. Reads pass straight through; a successful delete also posts a
 * model-changed event and writes an audit entry.
 */
package com.zenrelix.ascema.managerservice.controllers.classification;

import com.zenrelix.ascema.endpointclassification.ClassificationLookupInterface;
import com.zenrelix.ascema.endpointclassification.ClassificationLookupWrapper;
import com.zenrelix.ascema.endpointclassification.types.TemplateDetails;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerevents.ClassificationModelChangedEvent;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClassificationLookupController {

    /**
     * Uses System.Logger, whose {0} placeholders are filled in MessageFormat style.
     */
    private static final System.Logger LOG = System.getLogger(ClassificationLookupController.class.getName());

    private final ClassificationLookupInterface lookup;

    @Autowired
    private AuditLogService auditLog;

    public ClassificationLookupController() {
        lookup = new ClassificationLookupWrapper(StoreManagerInstance.getInstance().getMgr());
    }

    public List<TemplateDetails> getAllTemplatesExceptUnknown() {
        return lookup.getAllTemplatesExceptUnknown();
    }

    public List<String> getTemplateNames() {
        return lookup.getTemplateNames();
    }

    public Optional<TemplateDetails> getTrainingData(String classname) {
        return lookup.getTrainingData(classname);
    }

    /**
     * On success it posts ClassificationModelChangedEvent, which ClassificationModelSender handles
     * by pushing the model, then audits. On failure it only logs a warning.
     */
    public boolean deleteClassification(String classname, String user) {
        boolean ret = lookup.deleteClassification(classname);
        if (ret) {
            MessageBus.getBus().post(new ClassificationModelChangedEvent());
            auditLog.logClassificationDeleted(classname, user);
            LOG.log(System.Logger.Level.INFO, "Deleted classification {0}", classname);
        } else {

            LOG.log(System.Logger.Level.WARNING, "Failed to delete classification {0}", classname);
        }
        return ret;
    }

}
