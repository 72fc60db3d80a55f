package com.zenrelix.ascema.knowledgebase.controllers;

import com.zenrelix.ascema.endpointcommon.domain.EmbeddingResult;

import java.util.List;
import java.util.Optional;

import org.springframework.ai.vectorstore.filter.Filter;

/**
 * The embedding store of one knowledge base search template: the text the agents send is split,
 * embedded and kept here, and lookups find the best matching documents in it.
 */
public interface IEmbeddingStore {

    /**
     * Embeds the result's text into the store.
     *
     * @param replace whether earlier chunks of the same document are removed first
     */
    void addDocument(EmbeddingResult res, boolean replace);

    /**
     * @param expOpt a filter over the metadata stored with each chunk, when given
     * @return the best matching documents, at most numResults of them
     */
    List<KnowledgeBaseResponse> getMatchingDocuments(String searchQuery, int numResults,
            Optional<Filter.Expression> expOpt);

    /**
     * Makes what was added so far durable, once a run has finished.
     */
    void save();

    /**
     * Removes everything the store holds, and the store itself.
     */
    void delete();
}
