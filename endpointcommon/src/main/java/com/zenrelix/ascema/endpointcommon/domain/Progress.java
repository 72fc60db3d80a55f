/*
 * Immutable snapshot of one device's job progress, built once through the Jackson creator
 * constructor and then only read. There are no setters, so each new report from the agent is a new
 * instance. toString gives a single line with the chunk counts shown as a fraction, for logging.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Progress of a job on one device, as the agent reports it: totals searched so far and how many
 * of the job's chunks of work are done.
 */
public class Progress implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long totalFiles;
    private final long totalSize;
    /**
     * An estimate from 0 to 100; the agent cannot know the total before it has searched.
     */
    private final int percentageCompleteGuess;
    private final int totalChunks;
    private final int chunksComplete;
    /**
     * Chunks that finished with an error are counted here, separately from chunksComplete.
     */
    private final int chunksCompleteWithError;
    private final long durationSeconds;

    @JsonCreator
    public Progress(@JsonProperty("totalFiles") long totalFiles,
            @JsonProperty("totalSize") long totalSize,
            @JsonProperty("percentageCompleteGuess") int percentageCompleteGuess,
            @JsonProperty("totalChunks") int totalChunks,
            @JsonProperty("chunksComplete") int chunksComplete,
            @JsonProperty("chunksCompleteWithError") int chunksCompleteWithError,
            @JsonProperty("durationSeconds") long durationSeconds) {
        this.totalFiles = totalFiles;
        this.totalSize = totalSize;
        // Stored exactly as sent. Nothing here keeps the guess within 0 to 100, or keeps
        // chunksComplete at or below totalChunks.
        this.percentageCompleteGuess = percentageCompleteGuess;
        this.totalChunks = totalChunks;
        this.chunksComplete = chunksComplete;
        this.chunksCompleteWithError = chunksCompleteWithError;
        this.durationSeconds = durationSeconds;
    }

    public long getTotalFiles() {
        return totalFiles;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getPercentageCompleteGuess() {
        return percentageCompleteGuess;
    }

    public int getTotalChunks() {
        return totalChunks;
    }

    public int getChunksComplete() {
        return chunksComplete;
    }

    public int getChunksCompleteWithError() {
        return chunksCompleteWithError;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    @Override
    public String toString() {
        // Chunks are printed as complete over total. For example, chunksComplete 3 and totalChunks
        // 10 print "chunksComplete=3/10".
        return "Progress{totalFiles=" + totalFiles + ", totalSize=" + totalSize
                + ", percentageCompleteGuess=" + percentageCompleteGuess + ", chunksComplete=" + chunksComplete
                + "/" + totalChunks + ", chunksCompleteWithError=" + chunksCompleteWithError
                + ", durationSeconds=" + durationSeconds + '}';
    }
}
