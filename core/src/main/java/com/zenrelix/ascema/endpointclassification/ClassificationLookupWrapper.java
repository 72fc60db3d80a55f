/*
 * Serves the saved classification of a StoreManager. Each method reads
 * mgr.getMasterStore().classification() afresh, so unsaved changes to the working copy never show
 * here. A class's examples are handed out as TemplateDetails whose file streams hold the stored
 * parsed text in UTF-8, not the original file bytes.
 */
package com.zenrelix.ascema.endpointclassification;

import com.zenrelix.ascema.endpointclassification.classification.Classification;
import com.zenrelix.ascema.endpointclassification.classification.StoreManager;
import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.endpointclassification.types.TemplateDetails;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The saved classes of a StoreManager. A class's examples are given as the text read from its
 * files.
 */
public class ClassificationLookupWrapper implements ClassificationLookupInterface {

    private static final Logger LOG = Logger.getLogger(ClassificationLookupWrapper.class.getName());

    private final StoreManager mgr;

    public ClassificationLookupWrapper(StoreManager mgr) {
        this.mgr = mgr;
    }

    @Override
    public List<TemplateDetails> getAllTemplatesExceptUnknown() {
        List<TemplateDetails> ret = new ArrayList<>();
        // The class "unknown" is left out here, though getTemplateNames lists it.
        for (Classification.Template t : mgr.getMasterStore().classification().getTemplates()) {
            if (!Classification.UNKNOWN.equals(t.name)) {
                ret.add(details(t));
            }
        }
        return ret;
    }

    @Override
    public List<String> getTemplateNames() {
        List<String> ret = new ArrayList<>();
        for (Classification.Template t : mgr.getMasterStore().classification().getTemplates()) {
            ret.add(t.name);
        }
        return ret;
    }

    @Override
    public Optional<TemplateDetails> getTrainingData(String classname) {
        // An empty Optional when the saved classification has no class of that name.
        return Optional.ofNullable(mgr.getMasterStore().classification().get(classname)).map(this::details);
    }

    @Override
    public boolean deleteClassification(String classname) {
        try {
            // The manager's result is passed on; an IOException while saving is logged and
            // reported as false, the same as a missing class.
            return mgr.delete(classname);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Cannot save the classification without " + classname, ex);
            return false;
        }
    }

    private TemplateDetails details(Classification.Template t) {
        List<FileHolder> examples = new ArrayList<>();
        // Each call builds new streams, so every TemplateDetails can be read once on its own,
        // whatever was read before.
        for (Map.Entry<String, String> e : t.examples.entrySet()) {
            examples.add(new FileHolder(e.getKey(), new ByteArrayInputStream(e.getValue().getBytes(StandardCharsets.UTF_8))));
        }
        return new TemplateDetails(t.name, t.owner, examples);
    }
}
