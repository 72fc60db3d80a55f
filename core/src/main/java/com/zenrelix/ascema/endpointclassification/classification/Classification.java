package com.zenrelix.ascema.endpointclassification.classification;

import com.zenrelix.ascema.tokeniser.ClassificationTokeniser;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import opennlp.tools.doccat.DoccatFactory;
import opennlp.tools.doccat.DoccatModel;
import opennlp.tools.doccat.DocumentCategorizerME;
import opennlp.tools.doccat.DocumentSample;
import opennlp.tools.util.CollectionObjectStream;
import opennlp.tools.util.TrainingParameters;

/**
 * The document classes, each with the text of its example files, and the model trained from them.
 * Training, prediction and the model's serialised form are Apache OpenNLP's document categoriser
 * (maximum entropy over the words ClassificationTokeniser gives).
 *
 * <p>Besides the named classes the model always has the outcome "unknown", trained from one
 * sample holding only a word the tokeniser never gives: its score is that of a document with no
 * evidence. A file goes under its best class when that class is at least {@link #MIN_ODDS} times
 * as likely as "unknown", else under "unknown". Files given to a class named "unknown" teach it
 * what matches none of the others.
 */
public class Classification {

    public static final String UNKNOWN = "unknown";

    static final String NO_EVIDENCE = "\u0000";
    static final double MIN_ODDS = 3.0;
    static final String MODEL_FILE = "model.bin";
    static final String TEMPLATES_FILE = "templates.json";

    /**
     * One class: its name, who made it and its examples' text by file name.
     */
    public static class Template {

        public String name;
        public String owner;
        public Map<String, String> examples = new LinkedHashMap<>();

        public Template() {
        }

        public Template(String name, String owner) {
            this.name = name;
            this.owner = owner;
        }
    }

    /**
     * What templates.json holds.
     */
    public static class Saved {

        public long timestamp;
        public List<Template> templates = new ArrayList<>();
    }

    private final Map<String, Template> templates = new TreeMap<>();
    /**
     * The serialised DoccatModel, empty while there is no class.
     */
    private byte[] model = new byte[0];
    private long timestamp;
    private DocumentCategorizerME categoriser;

    public Template get(String name) {
        return templates.get(name);
    }

    public List<Template> getTemplates() {
        return new ArrayList<>(templates.values());
    }

    public void put(Template t) {
        templates.put(t.name, t);
    }

    public boolean remove(String name) {
        return templates.remove(name) != null;
    }

    /**
     * Seconds since the epoch at which this classification was saved, 0 if never.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The trained model as OpenNLP serialises it (what an agent keeps), empty when there is no
     * class.
     */
    public byte[] convertToBytesForTransmission() throws IOException {
        return model.clone();
    }

    /**
     * A copy whose templates can be changed without changing this one.
     */
    public Classification copy() {
        Classification c = new Classification();
        for (Template t : templates.values()) {
            Template n = new Template(t.name, t.owner);
            n.examples.putAll(t.examples);
            c.put(n);
        }
        c.model = model;
        c.timestamp = timestamp;
        c.categoriser = categoriser;
        return c;
    }

    /**
     * Trains the model anew from every template's examples.
     */
    public void train() throws IOException {
        if (templates.isEmpty()) {
            model = new byte[0];
            categoriser = null;
            return;
        }
        List<DocumentSample> samples = new ArrayList<>();
        for (Template t : templates.values()) {
            for (String text : t.examples.values()) {
                samples.add(new DocumentSample(t.name, tokens(text)));
            }
        }
        samples.add(new DocumentSample(UNKNOWN, new String[]{NO_EVIDENCE}));
        TrainingParameters params = TrainingParameters.defaultParams();
        // a few examples per class: every word counts
        params.put(TrainingParameters.CUTOFF_PARAM, 1);
        params.put(TrainingParameters.ITERATIONS_PARAM, 100);
        DoccatModel m = DocumentCategorizerME.train("und", new CollectionObjectStream<>(samples), params,
                new DoccatFactory());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        m.serialize(bos);
        model = bos.toByteArray();
        categoriser = new DocumentCategorizerME(m);
    }

    /**
     * @return the class the text falls under, or "unknown"
     */
    public String classify(String text) {
        String[] words = tokens(text);
        if (categoriser == null || words.length == 0) {
            return UNKNOWN;
        }
        double[] p = categoriser.categorize(words);
        String best = categoriser.getBestCategory(p);
        if (p[categoriser.getIndex(best)] < MIN_ODDS * p[categoriser.getIndex(UNKNOWN)]) {
            return UNKNOWN;
        }
        return best;
    }

    /**
     * The lower-case words of a text, as ClassificationTokeniser splits it.
     */
    public static String[] tokens(String text) {
        List<String> ret = new ArrayList<>();
        try (ClassificationTokeniser tok = new ClassificationTokeniser(text)) {
            while (tok.hasMoreTokens()) {
                ret.add(tok.getNextToken().term);
            }
        }
        return ret.toArray(new String[0]);
    }

    /**
     * Reads the classification saved in the folder; an empty one when none was saved.
     */
    static Classification read(Path folder) throws IOException {
        Classification c = new Classification();
        Path file = folder.resolve(TEMPLATES_FILE);
        if (!Files.exists(file)) {
            return c;
        }
        Saved saved = new Gson().fromJson(Files.readString(file), Saved.class);
        for (Template t : saved.templates) {
            c.put(t);
        }
        c.timestamp = saved.timestamp;
        Path modelFile = folder.resolve(MODEL_FILE);
        if (!c.templates.isEmpty() && Files.exists(modelFile)) {
            c.model = Files.readAllBytes(modelFile);
            c.categoriser = new DocumentCategorizerME(new DoccatModel(new ByteArrayInputStream(c.model)));
        }
        return c;
    }

    /**
     * Saves this classification in the folder with the given time stamp; each file is written
     * beside the old one first.
     */
    void write(Path folder, long timestamp) throws IOException {
        Files.createDirectories(folder);
        Saved saved = new Saved();
        saved.timestamp = timestamp;
        saved.templates.addAll(templates.values());
        Path tmp = folder.resolve(MODEL_FILE + ".new");
        Files.write(tmp, model);
        Files.move(tmp, folder.resolve(MODEL_FILE), StandardCopyOption.REPLACE_EXISTING);
        tmp = folder.resolve(TEMPLATES_FILE + ".new");
        Files.writeString(tmp, new Gson().toJson(saved));
        Files.move(tmp, folder.resolve(TEMPLATES_FILE), StandardCopyOption.REPLACE_EXISTING);
        this.timestamp = timestamp;
    }
}
