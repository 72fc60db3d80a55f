/*
 * Trains the StoreManager's working classification from uploaded files. addTemplate and reTrain
 * change a copy of the working classification, train it, and only then install it with
 * mgr.setWorking, so a failed read or training leaves the working copy unchanged. Work on the
 * store is done while holding the manager's monitor. checkTraining and reTrain remember each
 * file's parsed text in checked, keyed by file name, because a FileHolder's stream is used up once
 * read; save and discardChanges clear that memory.
 */
package com.zenrelix.ascema.endpointclassification;

import com.zenrelix.ascema.endpointclassification.classification.Classification;
import com.zenrelix.ascema.endpointclassification.classification.StoreManager;
import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.endpointclassification.types.TrainingResult;
import com.zenrelix.ascema.parsers.ParserFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trains the working copy of a StoreManager. The text of a file is read through the parsers; a
 * change is made on a copy that becomes the working copy only once it has been trained.
 */
public class ModelCreationWrapper implements ModelCreationInterface {

    private static final Logger LOG = Logger.getLogger(ModelCreationWrapper.class.getName());

    private final StoreManager mgr;
    /**
     * The text of each file checked since the last save or discard, by file name: reTrain gets
     * these files again after their streams have been read.
     */
    private final Map<String, String> checked = new HashMap<>();

    public ModelCreationWrapper(StoreManager mgr) {
        this.mgr = mgr;
    }

    @Override
    public TrainingResult addTemplate(String name, List<FileHolder> examples, String owner) {
        if (name == null || name.isBlank()) {
            return failure("A class needs a name");
        }
        if (examples.isEmpty()) {
            return failure("No example files for " + name);
        }
        synchronized (mgr) {
            Classification c = mgr.getWorkingStore().classification().copy();
            // The name is checked before any file is read, so a clash costs no parsing.
            if (c.get(name) != null) {
                return failure("A class named " + name + " exists already");
            }
            Classification.Template t = new Classification.Template(name, owner);
            try {
                for (FileHolder fh : examples) {
                    t.examples.put(fh.getFileName(), read(fh));
                }
                c.put(t);
                // Training covers every class, not just the new one; a file with no words or a
                // failed training returns failure before setWorking.
                c.train();
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Cannot add class {0}: {1}", new Object[]{name, ex.getMessage()});
                return failure(ex.getMessage());
            }
            mgr.setWorking(c);
        }
        TrainingResult ret = success("Added " + name);
        // The result lists the example files under the new class as given; they are not
        // classified.
        ret.getResult().put(name, new ArrayList<>(examples));
        return ret;
    }

    @Override
    public TrainingResult checkTraining(String name, List<FileHolder> candidates) {
        synchronized (mgr) {
            Classification c = mgr.getWorkingStore().classification();
            // The name only has to exist; the candidates are classified against every class, and
            // the working copy is used as is since nothing is changed.
            if (c.get(name) == null) {
                return failure("No class named " + name);
            }
            Map<String, String> texts = new HashMap<>();
            try {
                for (FileHolder fh : candidates) {
                    texts.put(fh.getFileName(), read(fh));
                }
            } catch (IOException ex) {
                return failure("Failed to read files " + ex.getMessage());
            }
            // Texts are merged only after every candidate has been read, so a failed read leaves
            // checked untouched. Two files with the same name share one entry, the later text
            // winning.
            checked.putAll(texts);
            return classify(c, candidates);
        }
    }

    @Override
    public TrainingResult reTrain(String templateName, List<FileHolder> oldFiles, List<FileHolder> newFiles) {
        synchronized (mgr) {
            Classification c = mgr.getWorkingStore().classification().copy();
            Classification.Template t = c.get(templateName);
            // "unknown" is the one class made on demand, with an empty owner.
            if (t == null && Classification.UNKNOWN.equals(templateName)) {
                t = new Classification.Template(Classification.UNKNOWN, "");
                c.put(t);
            }
            if (t == null) {
                return failure("No class named " + templateName);
            }
            // The old files are classified too, so the result shows where they fall once taken out
            // of this class.
            List<FileHolder> all = new ArrayList<>(oldFiles);
            try {
                for (FileHolder fh : oldFiles) {
                    // Old files are taken out by name from this class only.
                    t.examples.remove(fh.getFileName());
                }
                for (FileHolder fh : newFiles) {
                    // A file already checked reuses its text; otherwise its stream is read now. A
                    // text read here stays in checked even if the retrain then fails.
                    if (!checked.containsKey(fh.getFileName())) {
                        checked.put(fh.getFileName(), read(fh));
                    }
                    String text = checked.get(fh.getFileName());
                    // Removing the name from every class, this one included, before adding it here
                    // keeps each file name in one class only.
                    for (Classification.Template other : c.getTemplates()) {
                        other.examples.remove(fh.getFileName());
                    }
                    t.examples.put(fh.getFileName(), text);
                    all.add(fh);
                }
                // Any class left with no examples fails the whole retrain. For example,
                // reTrain("invoice", [a.pdf], []) when a.pdf is invoice's only example fails with
                // "invoice would have no example files left".
                for (Classification.Template other : c.getTemplates()) {
                    if (other.examples.isEmpty()) {
                        return failure(other.name + " would have no example files left");
                    }
                }
                c.train();
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Cannot retrain {0}: {1}", new Object[]{templateName, ex.getMessage()});
                return failure(ex.getMessage());
            }
            mgr.setWorking(c);
            return classify(c, all);
        }
    }

    @Override
    public void save() {
        try {
            // On failure the exception is rethrown unchecked and checked is kept.
            mgr.save();
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot save the classification model", ex);
        }
        checked.clear();
    }

    @Override
    public void discardChanges() {
        mgr.discardChanges();
        checked.clear();
    }

    private TrainingResult classify(Classification c, List<FileHolder> files) {
        TrainingResult ret = success("Classified " + files.size() + " files");
        for (FileHolder fh : files) {
            // A file whose text was never remembered, such as one only passed to addTemplate, is
            // classified from the empty string, which has no words and so falls under "unknown".
            String text = checked.getOrDefault(fh.getFileName(), "");
            // Result keys are only the classes that received at least one file.
            ret.getResult().computeIfAbsent(c.classify(text), k -> new ArrayList<>()).add(fh);
        }
        return ret;
    }

    /**
     * The file's text through the parsers; a file with no words cannot teach or be classified.
     */
    private static String read(FileHolder fh) throws IOException {
        String text = ParserFactory.buildSimpleParser().parse(fh.getInputStream(), fh.getFileName());
        // A text with no words throws, so each caller returns a failure carrying this message.
        if (Classification.tokens(text).length == 0) {
            throw new IOException(fh.getFileName() + " has no words");
        }
        return text;
    }

    private static TrainingResult success(String message) {
        TrainingResult ret = new TrainingResult();
        ret.setIsSuccess(true);
        ret.setMessage(message);
        return ret;
    }

    private static TrainingResult failure(String message) {
        TrainingResult ret = new TrainingResult();
        ret.setIsSuccess(false);
        ret.setMessage(message);
        return ret;
    }
}
