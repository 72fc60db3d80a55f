package com.zenrelix.ascema.endpointclassification;

import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.endpointclassification.types.TrainingResult;

import java.util.List;

/**
 * Trains the working copy of the classification from example files until it is saved or its
 * changes discarded.
 */
public interface ModelCreationInterface {

    /**
     * Adds a class learnt from the example files; a name already in use fails.
     */
    TrainingResult addTemplate(String name, List<FileHolder> examples, String owner);

    /**
     * Classifies the candidate files with the working copy: the result maps each class (or
     * "unknown") to the files that fall under it.
     */
    TrainingResult checkTraining(String name, List<FileHolder> candidates);

    /**
     * Takes the old files from the class's examples and makes the new ones its examples (taking
     * them from any other class), trains again, and classifies all of them as checkTraining does.
     * The class "unknown" is made when it is first given files.
     */
    TrainingResult reTrain(String templateName, List<FileHolder> oldFiles, List<FileHolder> newFiles);

    /**
     * Keeps the working copy's changes and forgets the texts of the files checked so far.
     */
    void save();

    /**
     * Drops the working copy's changes since the last save, along with the texts of the files
     * checked.
     */
    void discardChanges();
}
