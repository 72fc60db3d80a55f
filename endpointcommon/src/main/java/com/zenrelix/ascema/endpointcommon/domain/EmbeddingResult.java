package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CompressionUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The text of one file or item that an agent found in a knowledge base search, sent to the manager
 * to be embedded into that search template's knowledge base. The text is held GZIP compressed so
 * large documents travel small.
 */
public class EmbeddingResult extends BaseResult {

    private static final long serialVersionUID = 1L;

    /**
     * The knowledge base search template, which names the store the text goes into.
     */
    private final String taskTemplateId;
    /**
     * A link that opens the item, for cloud items; may be empty.
     */
    private final String link;
    private final FileDates fileDates;
    private final String owner;
    /**
     * Extra properties of the item (such as those read by the parser); stored beside every chunk.
     */
    private final HashMap<String, String> metadata;
    private final byte[] compressedText;

    public EmbeddingResult(Job job,
            String deviceName,
            String filePath,
            String subPath,
            String link,
            FileDates fileDates,
            String owner,
            Map<String, String> metadata,
            String text) {
        // The text is not passed to the base result; it lives only in compressedText.
        super(ResultType.EMBEDDING_RESULT, job, deviceName, filePath, subPath, "");
        // Read from the job once. A job made by Job.createFromSearchResult has an empty template
        // id, so its results name no store.
        this.taskTemplateId = job.getTaskTemplateId();
        this.link = link;
        this.fileDates = fileDates;
        this.owner = owner;
        // The map is copied, so later changes to the caller's map do not reach this result. A null
        // map throws NullPointerException.
        this.metadata = new HashMap<>(metadata);
        try {
            // Encoded as UTF-8 here and decoded as UTF-8 in uncompress, so the two charsets must
            // change together. A null text throws NullPointerException.
            this.compressedText = CompressionUtils.compress(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // Compressing into memory does not do I/O that can fail.
            throw new UncheckedIOException(ex);
        }
    }

    public String getTaskTemplateId() {
        return taskTemplateId;
    }

    public String getLink() {
        return link;
    }

    /**
     * @return the item's dates; may be null when the source gave none
     */
    public FileDates getFileDates() {
        return fileDates;
    }

    public String getOwner() {
        return owner;
    }

    public Map<String, String> getMetadata() {
        // Returns the held map, not a copy, so changes made by a caller stay in this result.
        return metadata;
    }

    /**
     * @return the text of the item
     * @throws IOException if the held bytes are not valid GZIP data
     */
    public String uncompress() throws IOException {
        return new String(CompressionUtils.decompress(compressedText), StandardCharsets.UTF_8);
    }
}
