package com.zenrelix.ascema.knowledgebase.controllers;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;

/**
 * One document found by a knowledge base lookup: its score, the metadata stored with it (path,
 * source device, link, dates, owner and the item's own properties) and whether the full-text search
 * rather than the vector search found it.
 * <p>
 * Two responses are equal when they are about the same document, that is when the location hash
 * stored in their metadata ("hash") is the same, whatever their scores or search kind. Every chunk
 * of a document carries the same metadata, so a set keeps one response per document. Responses sort
 * best score first; a response without a score sorts last.
 */
public class KnowledgeBaseResponse implements Comparable<KnowledgeBaseResponse> {

    private static final String HASH_KEY = "hash";

    /**
     * reverseOrder puts higher scores first and nullsLast puts missing scores after every real
     * one, e.g. 0.9, 0.4, null.
     */
    private static final Comparator<Double> BY_SCORE =
            Comparator.nullsLast(Comparator.<Double>reverseOrder());

    private final Double score;
    private final Map<String, Object> metadata;
    private final boolean fullText;

    public KnowledgeBaseResponse(Double score, Map<String, Object> metadata, boolean fullText) {
        this.score = score;
        this.metadata = metadata;
        this.fullText = fullText;
    }

    public Double getScore() {
        return score;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public boolean isFullText() {
        return fullText;
    }

    @Override
    public int compareTo(KnowledgeBaseResponse o) {
        // Equal scores compare as 0 for different documents, so a sorted set keeps only one of
        // them. Copies of one document with different scores compare as unequal.
        return BY_SCORE.compare(score, o.score);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KnowledgeBaseResponse other)) {
            return false;
        }
        // A response with no "hash" entry equals every other response without one, because both
        // lookups give null.
        return Objects.equals(metadata.get(HASH_KEY), other.metadata.get(HASH_KEY));
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, so equal responses hash alike; a missing hash gives 0.
        return Objects.hashCode(metadata.get(HASH_KEY));
    }
}
