/*
 * Turns EmbeddingResult objects into embedded text chunks in an embedded Neo4j vector store and
 * searches them, with one node label and vector index per template id. The constructor wires a
 * token splitter, a local transformer embedding model and a DDNeo4jVectorStore over the shared
 * database from Neo4jInstance. addDocument hashes path plus content and looks up the hash stored
 * under the document's location hash, skipping unchanged input; otherwise it may delete older
 * chunks, then builds metadata, splits and adds. getMatchingDocuments runs a vector and a
 * full-text search with the same request and lets Scorer merge them.
 */
package com.zenrelix.ascema.knowledgebase.neo4j;

import com.zenrelix.ascema.endpointcommon.domain.EmbeddingResult;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.knowledgebase.controllers.IEmbeddingStore;
import com.zenrelix.ascema.knowledgebase.controllers.KnowledgeBaseResponse;
import com.zenrelix.ascema.knowledgebase.embeddingmodels.ModelConstants;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.lang.System.Logger.Level;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.neo4j.graphdb.GraphDatabaseService;
import org.springframework.ai.document.Document;
import org.springframework.ai.transformer.splitter.TokenTextSplitter;
import org.springframework.ai.transformers.TransformersEmbeddingModel;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.filter.Filter;
import org.springframework.ai.vectorstore.filter.FilterExpressionBuilder;

public class EmbeddingStoreNeo4j implements IEmbeddingStore {

    private static final System.Logger LOG = System.getLogger(EmbeddingStoreNeo4j.class.getName());

    private TransformersEmbeddingModel embeddingModel;
    private TokenTextSplitter splitter;
    private DDNeo4jVectorStore embeddingStore;
    private final String templateId;
    /**
     * Murmur3 128-bit hex strings serve as both location and content hashes and are stored in
     * metadata, so changing the function would stop existing chunks from being found by location.
     */
    private final HashFunction func = Hashing.murmur3_128();

    /**
     * Read once when the class loads and shared by all instances.
     */
    private static final double SIMILARITY_THRESHOLD = ModelConstants.getThreshold();

    public EmbeddingStoreNeo4j(String workingFolder, String templateUUID)  {

        // These are JVM-wide system properties, so every instance in the process shares whichever
        // working folder was set last.
        System.setProperty("DJL_CACHE_DIR", workingFolder);

        // disable djl usage tracking
        System.setProperty("OPT_OUT_TRACKING","true");

        templateId = templateUUID;

        try {

            // Each chunk is at most ModelConstants.getMaxTokens() tokens, and one document yields
            // at most 20000 chunks.
            splitter = TokenTextSplitter.builder().withChunkSize(ModelConstants.getMaxTokens()).withMaxNumChunks(20000).build();

            // Dashes are stripped so the UUID fits a label and index name: "ab-cd" gives label
            // "abcd" and index "indexabcd".
            String name = templateUUID.replaceAll("-","");

            // Only the first caller's workingFolder opens the database; later folders get the same
            // singleton.
            GraphDatabaseService neo4j = Neo4jInstance.getInstance(workingFolder).getGraphDb();

            embeddingModel = new TransformersEmbeddingModel();
            ModelConstants.decorateModel(embeddingModel);
            embeddingModel.setResourceCacheDirectory(workingFolder);
            // Must run after the model is decorated and given its cache folder, because
            // dimensions() below needs the loaded model.
            embeddingModel.afterPropertiesSet();

            // one store per template id
            embeddingStore = DDNeo4jVectorStore.builder(neo4j, embeddingModel)
                    .embeddingDimension(embeddingModel.dimensions())
                    .label(name)
                    .indexName("index"+name)
                    .build();
            embeddingStore.init();

        } catch (Exception ex)  {

           // The failure is only logged; fields not yet assigned stay null and later calls fail on
           // them.
           LOG.log(Level.ERROR,(String)null,ex);
        }

    }

    @Override
    public void addDocument(EmbeddingResult res, boolean replace)  {


        try {
            StringBuilder text = new StringBuilder();
            // The file path is part of the embedded text, so renaming a file changes its content
            // hash and the path words become searchable.
            text.append(res.getFilePath()).append(" ").append(res.uncompress());

            String contentHash = func.newHasher().putString(text.toString(),
                   StandardCharsets.UTF_8).hash().toString();

            // check if the update is actually required.
            String existingContentHash = findOldContentHash(res);
            // Null means no chunk exists at this location yet; equal hashes return before any
            // delete or add, whatever replace is.
            if   (existingContentHash != null)  {
                if (existingContentHash.equals(contentHash))  {
                    LOG.log(Level.INFO,"Document not changed {0}",res.getFilePath()+":"+res.getSubPath());
                    return;
                }
            }

            // With replace false, earlier chunks at this location stay next to the new ones.
            if (replace) {
                deleteOld(res);
            }

            LOG.log(Level.DEBUG, "add document to embedding knowledgebase");

            // A copy, so the caller's metadata is untouched; the fixed keys below overwrite any
            // same-named entries.
            Map<String, Object> md = new HashMap<>(res.getMetadata());
            md.put("file_path", res.getFilePath());
            md.put("source", res.getDeviceName());
            md.put("link", res.getLink());
            md.put("subpath", res.getSubPath());
            md.put("templateId", res.getTaskTemplateId());
            // This is a location hash, not a content hash: the same template, path, subpath and
            // device always give the same value, so findOldContentHash and deleteOld can find earlier
            // chunks.
            md.put("hash", documentLocationHash(res));

            md.put("content_hash", contentHash);

            FileDates fd = res.getFileDates();
            if (fd == null)  {
                fd = new FileDates();
            }

            // Missing created or accessed dates are stored as 0 epoch milliseconds.
            md.put("created_date",fd.getCreated().isPresent()
                    ? fd.getCreated().get().toEpochMilli() : 0L);
            md.put("modified_date",fd.getModified().toEpochMilli());
            md.put("accessed_date",fd.getAccessed().isPresent()
                    ? fd.getAccessed().get().toEpochMilli() : 0L);
            md.put("owner",res.getOwner());

            // Null values are removed, so keys such as link are simply absent when unset.
            md.values().removeIf(Objects::isNull);

            Document doc = new Document(text.toString(), md);

            // Each chunk carries the document metadata, which is what lets the hash lookup and
            // deleteOld find it later.
            List<Document> splitDocuments = splitter.apply(List.of(doc));

            embeddingStore.add(splitDocuments);

            LOG.log(Level.INFO, "embed {0}",
                    res.getFilePath()   + ":"
                    + res.getSubPath()
                    + "(" + splitDocuments.size()+ " parts)");

        }   catch (Exception e)  {

            // Only the message is logged and the exception is swallowed, so callers cannot tell
            // the add failed.
            LOG.log(Level.WARNING, e.getMessage());
        }

    }

    /**
     * Null parts are appended as the text "null", and the same template, path, subpath and device
     * always give the same hash.
     */
    private String documentLocationHash(EmbeddingResult res)  {
        StringBuilder b = new StringBuilder();
        b.append(res.getTaskTemplateId());
        b.append(res.getFilePath());
        b.append(res.getSubPath());
        b.append(res.getDeviceName());

        return func.newHasher().putString(b.toString(),
                StandardCharsets.UTF_8).hash().toString();
    }

    /**
     * Returns what findContentHash finds for chunks matching both template and location;
     * addDocument treats null as no earlier version.
     */
    private String findOldContentHash(EmbeddingResult res)  {
        FilterExpressionBuilder b = new FilterExpressionBuilder();
        FilterExpressionBuilder.Op sameTemplate = b.eq("templateId", res.getTaskTemplateId());
        FilterExpressionBuilder.Op sameLocation = b.eq("hash", documentLocationHash(res));

        FilterExpressionBuilder.Op sameDocument = b.and(sameTemplate, sameLocation);
        return embeddingStore.findContentHash(sameDocument.build());
    }



    /**
     * Uses the same filter as findOldContentHash; a failure is logged and addDocument still goes
     * on to add the new chunks.
     */
    private void deleteOld(EmbeddingResult res)  {

        try {

            FilterExpressionBuilder b = new FilterExpressionBuilder();
            FilterExpressionBuilder.Op sameTemplate = b.eq("templateId", res.getTaskTemplateId());
            FilterExpressionBuilder.Op sameLocation = b.eq("hash", documentLocationHash(res));

            FilterExpressionBuilder.Op deleteOldVersion = b.and(sameTemplate, sameLocation);
            embeddingStore.delete(deleteOldVersion.build());

        }   catch (Exception e)   {

            LOG.log(Level.WARNING,"Invalid filter expression",e);
        }

    }

    @Override
    public List<KnowledgeBaseResponse> getMatchingDocuments(String searchQuery, int numResults, Optional<Filter.Expression> expOpt) {

        // Asks for ten more hits than requested so Scorer still has enough after removing
        // duplicates: numResults 5 asks for 15.
        SearchRequest.Builder builder = SearchRequest.builder()
                .query(searchQuery)
                .topK(numResults + 10)
                .similarityThreshold(SIMILARITY_THRESHOLD);

        // The filter is part of the request, so it restricts both the vector and the full-text
        // search.
        if (expOpt.isPresent())  {
            builder = builder.filterExpression(expOpt.get());
        }

        SearchRequest searchRequest = builder.build();

        List<Document> docs = embeddingStore.similaritySearch(searchRequest);
        List<Document> fulltext = embeddingStore.doSimilaritySearchFullText(searchRequest);

        return Scorer.score(fulltext, docs, numResults);
    }

    @Override
    public void save() {
        //Neo4j writes are stored already
    }

    @Override
    public void delete()   {
        // Deletes chunks whose stored templateId equals this store's id, then drops the vector
        // index.
        embeddingStore.delete("templateId == '"+templateId+"'");
        embeddingStore.deleteIndex();
    }

}
