package com.zenrelix.ascema.knowledgebase.controllers;

import com.zenrelix.ascema.endpointcommon.domain.EmbeddingResult;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.ai.vectorstore.filter.Filter;

/**
 * Keeps one embedding store per knowledge base search template, all under the embeddings folder,
 * and routes documents, lookups, saves and deletes to the store of their template.
 * <p>
 * NOT COMPLETE: the embedding store itself (the Neo4j / Spring AI store of the knowledge base
 * module) is not built yet, and the later knowledge base issue completes this class. Until then
 * every call takes its caller's failure path: documents are dropped, lookups find nothing and
 * deletes report false, each with a logged warning.
 */
public class EmbeddingStoreManager {

    private static final Logger LOG = Logger.getLogger(EmbeddingStoreManager.class.getName());

    private static final String NO_STORE = "Knowledge base embedding store is not available: {0}";

    /**
     * The folder that holds the stores and the embedding model files.
     */
    private final String workingFolder;

    public EmbeddingStoreManager(String workingFolder) {
        this.workingFolder = workingFolder;
    }

    /**
     * Opens the stores of the templates that already have a finished run.
     */
    public void init(Set<String> templateIds) {
        LOG.log(Level.WARNING, NO_STORE, "not opening " + templateIds.size() + " stores in " + workingFolder);
    }

    /**
     * Embeds the result's text into its template's store.
     *
     * @param replace whether earlier chunks of the same document are removed first
     */
    public void addDocument(EmbeddingResult result, boolean replace) {
        LOG.log(Level.WARNING, NO_STORE, "dropping " + result.getFilePath());
    }

    /**
     * @return the best matching documents in the template's store, at most numResults of them
     */
    public List<KnowledgeBaseResponse> getMatchingDocuments(String templateId, String searchQuery,
            int numResults, Optional<Filter.Expression> filter) {
        LOG.log(Level.WARNING, NO_STORE, "no lookup for template " + templateId);
        return Collections.emptyList();
    }

    /**
     * Saves the template's store once a run has finished.
     */
    public void save(String templateId) {
        LOG.log(Level.WARNING, NO_STORE, "not saving template " + templateId);
    }

    /**
     * Deletes the template's store and everything embedded in it.
     *
     * @param name the user asking, for the log
     * @return whether the store was deleted
     */
    public boolean deleteModel(String name, String templateId) {
        LOG.log(Level.WARNING, NO_STORE, "not deleting template " + templateId + " for " + name);
        return false;
    }
}
