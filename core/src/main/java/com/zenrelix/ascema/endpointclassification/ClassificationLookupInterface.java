package com.zenrelix.ascema.endpointclassification;

import com.zenrelix.ascema.endpointclassification.types.TemplateDetails;

import java.util.List;
import java.util.Optional;

/**
 * Reads and deletes the classes of the saved classification.
 */
public interface ClassificationLookupInterface {

    /**
     * Every saved class except "unknown", each with its example texts.
     */
    List<TemplateDetails> getAllTemplatesExceptUnknown();

    List<String> getTemplateNames();

    /**
     * Empty when no saved class has that name.
     */
    Optional<TemplateDetails> getTrainingData(String classname);

    /**
     * @return false when there is no saved class of that name (or it cannot be saved)
     */
    boolean deleteClassification(String classname);
}
