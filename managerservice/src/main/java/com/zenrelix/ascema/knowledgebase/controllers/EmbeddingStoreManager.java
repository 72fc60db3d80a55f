package com.zenrelix.ascema.knowledgebase.controllers;

import com.zenrelix.ascema.endpointcommon.domain.EmbeddingResult;
import com.zenrelix.ascema.knowledgebase.neo4j.EmbeddingStoreNeo4j;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.ai.vectorstore.filter.Filter;

/**
 * Keeps one embedding store per knowledge base search template, all under the embeddings folder,
 * and routes documents, lookups, saves and deletes to the store of their template.
 * <p>
 * A template's store is opened when its first document comes in, or at start for the templates
 * that already have a finished run; a lookup on a template whose store is not open finds nothing.
 */
public class EmbeddingStoreManager {

    private static final Logger LOG = Logger.getLogger(EmbeddingStoreManager.class.getName());

    /**
     * The folder that holds the stores and the embedding model files.
     */
    private final String workingFolder;

    /**
     * Guarded by this object's lock; every read and write of stores and opening happens in a
     * synchronized block or method.
     */
    private final Map<String, IEmbeddingStore> stores = new HashMap<>();

    /**
     * The templates whose stores init opens; a lookup waits for them.
     */
    private final Set<String> opening = new HashSet<>();

    public EmbeddingStoreManager(String workingFolder) {
        this.workingFolder = workingFolder;
    }

    /**
     * Opens the stores of the templates that already have a finished run. They are opened on a
     * thread of their own, so that the manager's start does not wait for the database and the
     * model; a lookup on one of them waits until it is open.
     */
    public void init(Set<String> templateIds) {
        synchronized (this) {
            // Filled before the thread starts, so a lookup that arrives before the thread reaches
            // a template still counts it as wanted and opens it itself.
            opening.addAll(templateIds);
        }
        // Templates open one after another on this one thread, in the set's iteration order.
        Thread t = new Thread(() -> templateIds.forEach(this::openIfWanted), "knowledge base stores");
        t.setDaemon(true);
        t.start();
    }

    /** Opens the store unless its template was deleted meanwhile. */
    private synchronized void openIfWanted(String templateId) {
        if (opening.contains(templateId)) {
            store(templateId);
        }
    }

    /**
     * @return the template's store, opened first when it is not open yet
     */
    private synchronized IEmbeddingStore store(String templateId) {
        // The store is built while holding the manager's lock, so every other call on the manager
        // waits until it is open; this is how a lookup waits for init.
        return stores.computeIfAbsent(templateId, id -> new EmbeddingStoreNeo4j(workingFolder, id));
    }

    /**
     * Embeds the result's text into its template's store.
     *
     * @param replace whether earlier chunks of the same document are removed first
     */
    public void addDocument(EmbeddingResult result, boolean replace) {
        // Opens the store for any template, even one init was never given; this is how a
        // template's first document creates its store. Only the open holds the lock.
        store(result.getTaskTemplateId()).addDocument(result, replace);
    }

    /**
     * @return the best matching documents in the template's store, at most numResults of them
     */
    public List<KnowledgeBaseResponse> getMatchingDocuments(String templateId, String searchQuery,
            int numResults, Optional<Filter.Expression> filter) {
        synchronized (this) {
            if (!stores.containsKey(templateId) && !opening.contains(templateId)) {
                LOG.log(Level.INFO, "No knowledge base for template {0} yet: no run has sent it documents",
                        templateId);
                return Collections.emptyList();
            }
        }
        try {
            // A failure inside the store is logged and returned as an empty list, so callers see
            // the same result as for no matches.
            return store(templateId).getMatchingDocuments(searchQuery, numResults, filter);
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Knowledge base lookup failed for template " + templateId, ex);
            return Collections.emptyList();
        }
    }

    /**
     * Saves the template's store once a run has finished.
     */
    public void save(String templateId) {
        IEmbeddingStore s;
        synchronized (this) {
            s = stores.get(templateId);
        }
        // A template whose store was never opened in this run is not saved.
        if (s != null) {
            s.save();
        }
    }

    /**
     * Deletes the template's store and everything embedded in it.
     *
     * @param name the user asking, for the log
     * @return whether the store was deleted
     */
    public boolean deleteModel(String name, String templateId) {
        IEmbeddingStore s;
        synchronized (this) {
            // Removed first, so init's thread no longer opens this template.
            opening.remove(templateId);
            s = stores.remove(templateId);
            if (s == null) {
                // not open: what an earlier start of the manager embedded is still deleted
                s = new EmbeddingStoreNeo4j(workingFolder, templateId);
            }
        }
        try {
            // Runs outside the lock, so calls for other templates are not held up by the delete.
            s.delete();
            LOG.log(Level.INFO, "Knowledge base of template {0} deleted by {1}", new Object[] {templateId, name});
            return true;
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Could not delete the knowledge base of template " + templateId, ex);
            return false;
        }
    }
}
