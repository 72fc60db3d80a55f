/*
 * Stores text chunks for semantic and keyword search in an embedded Neo4j database, behind the
 * Spring AI vector store API. init creates the vector and full-text indexes that both searches
 * query. doAdd embeds chunks and writes one node per chunk. doSimilaritySearch embeds the query
 * and asks the vector index, while doSimilaritySearchFullText asks the full-text index with the
 * escaped words. Deletes and searches take Spring AI filter expressions, which
 * CypherFilterConverter writes as Cypher conditions on the stored metadata properties, and every
 * statement matches on the store's own label.
 */
package com.zenrelix.ascema.knowledgebase.neo4j;

import java.lang.System.Logger.Level;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.springframework.ai.document.Document;
import org.springframework.ai.embedding.EmbeddingOptions;
import org.springframework.ai.observation.conventions.VectorStoreProvider;
import org.springframework.ai.observation.conventions.VectorStoreSimilarityMetric;
import org.springframework.ai.vectorstore.AbstractVectorStoreBuilder;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.filter.Filter;
import org.springframework.ai.vectorstore.filter.converter.AbstractFilterExpressionConverter;
import org.springframework.ai.vectorstore.observation.AbstractObservationVectorStore;
import org.springframework.ai.vectorstore.observation.VectorStoreObservationContext;

/**
 * A Spring AI vector store in the embedded Neo4j database: each chunk is a node with the store's
 * label, holding its id, text, embedding and, under "metadata." names, its metadata. A vector index
 * (cosine) over the embeddings and a full-text index over the texts serve the two searches; both
 * take the same metadata filter, turned into a Cypher condition.
 */
public class DDNeo4jVectorStore extends AbstractObservationVectorStore {

    private static final System.Logger LOG = System.getLogger(DDNeo4jVectorStore.class.getName());

    /**
     * Node property names. Metadata keys are stored behind the METADATA prefix, so the key source
     * becomes the property metadata.source and cannot clash with id, text or embedding.
     */
    private static final String ID = "id";
    private static final String TEXT = "text";
    private static final String EMBEDDING = "embedding";
    private static final String METADATA = "metadata.";

    private final GraphDatabaseService db;
    private final int embeddingDimension;
    private final String label;
    private final String indexName;
    private final String fullTextIndexName;
    private final CypherFilterConverter filterConverter = new CypherFilterConverter();

    private DDNeo4jVectorStore(Builder builder) {
        super(builder);
        this.db = builder.db;
        this.embeddingDimension = builder.embeddingDimension;
        this.label = builder.label;
        this.indexName = builder.indexName;
        // The full-text index is named after the vector index, so an index named kb1 gives
        // kb1_fulltext.
        this.fullTextIndexName = builder.indexName + "_fulltext";
    }

    public static Builder builder(GraphDatabaseService db, org.springframework.ai.embedding.EmbeddingModel model) {
        return new Builder(db, model);
    }

    /**
     * Creates the store's vector and full-text indexes when they are not there yet, and waits until
     * they are online.
     */
    public void init() {
        // IF NOT EXISTS means a repeated init leaves existing indexes in place. The dimension must
        // equal the length of the model's embeddings, 384 by default from the builder.
        db.executeTransactionally("CREATE VECTOR INDEX " + quote(indexName) + " IF NOT EXISTS FOR (n:"
                + quote(label) + ") ON (n." + EMBEDDING + ") OPTIONS {indexConfig: {`vector.dimensions`: "
                + embeddingDimension + ", `vector.similarity_function`: 'cosine'}}");
        db.executeTransactionally("CREATE FULLTEXT INDEX " + quote(fullTextIndexName) + " IF NOT EXISTS FOR (n:"
                + quote(label) + ") ON EACH [n." + TEXT + "]");
        // Waits up to 300 seconds for the indexes to come online, so searches made right after
        // init find them ready.
        db.executeTransactionally("CALL db.awaitIndexes(300)");
    }

    @Override
    public void doAdd(List<Document> documents) {
        // All chunks are embedded before the transaction opens. embeddings.get(i) is paired with
        // documents.get(i), so the model must return one vector per document, in the same order.
        List<float[]> embeddings = embeddingModel.embed(documents, EmbeddingOptions.builder().build(),
                batchingStrategy);
        try (Transaction tx = db.beginTx()) {
            for (int i = 0; i < documents.size(); i++) {
                Document d = documents.get(i);
                Node n = tx.createNode(Label.label(label));
                n.setProperty(ID, d.getId());
                n.setProperty(TEXT, d.getText());
                n.setProperty(EMBEDDING, embeddings.get(i));
                // Neo4j properties hold only simple values and arrays of them. Numbers and
                // booleans are kept as they are and any other value is stored as its string: a
                // list [a, b] becomes "[a, b]" and null becomes "null".
                for (Map.Entry<String, Object> e : d.getMetadata().entrySet()) {
                    Object v = e.getValue();
                    n.setProperty(METADATA + e.getKey(),
                            v instanceof Number || v instanceof Boolean ? v : String.valueOf(v));
                }
            }
            // A single commit covers the whole batch; if any node fails, none of the batch is
            // kept.
            tx.commit();
        }
    }

    /**
     * @return the "content_hash" metadata of a chunk that matches the filter, or null when none does
     */
    public String findContentHash(Filter.Expression filter) {
        // LIMIT 1 takes any one chunk that matches the filter and reads its hash property.
        String q = "MATCH (node:" + quote(label) + ") WHERE " + filterConverter.convertExpression(filter)
                + " RETURN node.`" + METADATA + "content_hash` AS h LIMIT 1";
        // With no row the callback returns null. The value is cast to String, which is how doAdd
        // stores non-numeric metadata.
        return db.executeTransactionally(q, Map.of(), r -> r.hasNext() ? (String) r.next().get("h") : null);
    }

    @Override
    public void doDelete(List<String> idList) {
        // DETACH DELETE also removes each node's relationships; ids that have no node are passed
        // over.
        db.executeTransactionally("MATCH (node:" + quote(label) + ") WHERE node." + ID
                + " IN $ids DETACH DELETE node", Map.of("ids", idList));
    }

    @Override
    protected void doDelete(Filter.Expression filter) {
        // count(*) after the delete counts the deleted rows and yields one row even when nothing
        // matched, so r.next() always finds a row and gives 0 in that case.
        long deleted = db.executeTransactionally("MATCH (node:" + quote(label) + ") WHERE "
                + filterConverter.convertExpression(filter) + " DETACH DELETE node RETURN count(*) AS c",
                Map.of(), r -> (Long) r.next().get("c"));
        LOG.log(Level.DEBUG, "Deleted {0} chunks", deleted);
    }

    /**
     * Drops the store's two indexes.
     */
    public void deleteIndex() {
        // Only the two indexes are dropped; the nodes stay. IF EXISTS lets this run when an index
        // is already gone.
        db.executeTransactionally("DROP INDEX " + quote(indexName) + " IF EXISTS");
        db.executeTransactionally("DROP INDEX " + quote(fullTextIndexName) + " IF EXISTS");
    }

    @Override
    public List<Document> doSimilaritySearch(SearchRequest request) {
        // Neo4j's cosine score is (1 + cosine) / 2 and lies between 0 and 1, and the request's
        // threshold is compared on that scale: 0.6 asks for a cosine of 0.2 or more.
        float[] embedding = embeddingModel.embed(request.getQuery());
        String where = "score >= $threshold";
        if (request.hasFilterExpression()) {
            where += " AND " + filterConverter.convertExpression(request.getFilterExpression());
        }
        // The index first returns its k nearest nodes, and the threshold and filter are then
        // applied to those. Fewer than topK results can therefore come back even when more chunks
        // match the filter.
        return query("CALL db.index.vector.queryNodes($index, $k, $embedding) YIELD node, score WHERE " + where
                + " RETURN node, score", Map.of("index", indexName, "k", request.getTopK(), "embedding", embedding,
                        "threshold", request.getSimilarityThreshold()));
    }

    /**
     * The chunks whose text best matches the request's words, by the full-text index's score (which
     * has no upper bound, so the request's similarity threshold does not apply), at most topK of
     * them.
     */
    public List<Document> doSimilaritySearchFullText(SearchRequest request) {
        // With no threshold to apply here, the filter opens its own WHERE clause.
        String where = request.hasFilterExpression()
                ? " WHERE " + filterConverter.convertExpression(request.getFilterExpression()) : "";
        // the question is matched as plain words: characters of the Lucene query syntax are escaped
        return query("CALL db.index.fulltext.queryNodes($index, $query) YIELD node, score" + where
                + " RETURN node, score LIMIT $k", Map.of("index", fullTextIndexName,
                        "query", QueryParser.escape(request.getQuery()), "k", request.getTopK()));
    }

    /**
     * Documents are built inside the callback because the nodes belong to the transaction that
     * executeTransactionally closes when it returns.
     */
    private List<Document> query(String cypher, Map<String, Object> params) {
        return db.executeTransactionally(cypher, params, r -> {
            List<Document> ret = new ArrayList<>();
            while (r.hasNext()) {
                ret.add(toDocument(r.next()));
            }
            return ret;
        });
    }

    /**
     * Turns a result row back into a Document. Only properties with the metadata prefix become
     * metadata, with the prefix cut off (metadata.content_hash becomes content_hash); the
     * embedding is not returned.
     */
    private static Document toDocument(Map<String, Object> row) {
        Node node = (Node) row.get("node");
        Map<String, Object> md = new HashMap<>();
        for (Map.Entry<String, Object> e : node.getAllProperties().entrySet()) {
            if (e.getKey().startsWith(METADATA)) {
                md.put(e.getKey().substring(METADATA.length()), e.getValue());
            }
        }
        return Document.builder().id((String) node.getProperty(ID)).text((String) node.getProperty(TEXT))
                .metadata(md).score(((Number) row.get("score")).doubleValue()).build();
    }

    @Override
    public VectorStoreObservationContext.Builder createObservationContextBuilder(String operationName) {
        // Reports the vector index name as the collection name.
        return VectorStoreObservationContext.builder(VectorStoreProvider.NEO4J.value(), operationName)
                .collectionName(indexName)
                .dimensions(embeddingDimension)
                .similarityMetric(VectorStoreSimilarityMetric.COSINE.value());
    }

    /** A schema name in backquotes, as Cypher takes a name that starts with a digit. */
    private static String quote(String name) {
        // Backquotes inside the name are doubled, so my`kb gives `my``kb`.
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Turns a Spring AI filter into a Cypher condition over the "metadata." properties of the node
     * named node; strings become quoted Cypher literals.
     */
    private static final class CypherFilterConverter extends AbstractFilterExpressionConverter {

        @Override
        protected void doExpression(Filter.Expression e, StringBuilder context) {
            // For example, kb == 'a' AND n > 3 becomes (node.`metadata.kb` = 'a' AND
            // node.`metadata.n` > 3).
            switch (e.type()) {
                case AND, OR -> {
                    context.append('(');
                    convertOperand(e.left(), context);
                    context.append(e.type() == Filter.ExpressionType.AND ? " AND " : " OR ");
                    convertOperand(e.right(), context);
                    context.append(')');
                }
                case ISNULL, ISNOTNULL -> {
                    convertOperand(e.left(), context);
                    context.append(e.type() == Filter.ExpressionType.ISNULL ? " IS NULL" : " IS NOT NULL");
                }
                // Cypher has no NOT IN operator, so the whole membership test is negated: NOT
                // node.`metadata.x` IN followed by the value list.
                case NIN -> {
                    context.append("NOT ");
                    convertOperand(e.left(), context);
                    context.append(" IN ");
                    convertOperand(e.right(), context);
                }
                default -> {
                    convertOperand(e.left(), context);
                    context.append(switch (e.type()) {
                        case EQ -> " = ";
                        case NE -> " <> ";
                        case GT -> " > ";
                        case GTE -> " >= ";
                        case LT -> " < ";
                        case LTE -> " <= ";
                        case IN -> " IN ";
                        // Any expression type that no case above handles is rejected with
                        // IllegalArgumentException.
                        default -> throw new IllegalArgumentException("Not a filter operator: " + e.type());
                    });
                    convertOperand(e.right(), context);
                }
            }
        }

        @Override
        protected void doKey(Filter.Key key, StringBuilder context) {
            // A key given in outer quotes, such as 'file name', is used without them. The full
            // property name is then backquoted, so spaces and dots in keys are kept.
            String k = hasOuterQuotes(key.key()) ? removeOuterQuotes(key.key()) : key.key();
            context.append("node.").append(quote(METADATA + k));
        }

        @Override
        protected void doSingleValue(Object value, StringBuilder context) {
            if (value instanceof String s) {
                // Backslashes are escaped before quotes, because escaping quotes first would
                // double the backslash just added. O'Brien becomes 'O\'Brien'.
                context.append('\'').append(s.replace("\\", "\\\\").replace("'", "\\'")).append('\'');
            } else {
                // Numbers and booleans go in as their text, for example 3 or true.
                context.append(value);
            }
        }

        @Override
        protected void doStartGroup(Filter.Group group, StringBuilder context) {
            context.append('(');
        }

        @Override
        protected void doEndGroup(Filter.Group group, StringBuilder context) {
            context.append(')');
        }
    }

    public static final class Builder extends AbstractVectorStoreBuilder<Builder> {

        private final GraphDatabaseService db;
        /**
         * The defaults are 384 dimensions, the node label Document and the index name index.
         * Stores that share one database need their own label and index name.
         */
        private int embeddingDimension = 384;
        private String label = "Document";
        private String indexName = "index";

        private Builder(GraphDatabaseService db, org.springframework.ai.embedding.EmbeddingModel model) {
            super(model);
            this.db = db;
        }

        public Builder embeddingDimension(int dimension) {
            this.embeddingDimension = dimension;
            return this;
        }

        /** The label of the store's nodes: one label per store. */
        public Builder label(String label) {
            this.label = label;
            return this;
        }

        /** The vector index's name; the full-text index is named after it. */
        public Builder indexName(String indexName) {
            this.indexName = indexName;
            return this;
        }

        @Override
        public DDNeo4jVectorStore build() {
            return new DDNeo4jVectorStore(this);
        }
    }
}
