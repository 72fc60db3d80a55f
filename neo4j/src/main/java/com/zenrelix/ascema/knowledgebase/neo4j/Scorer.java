/*
 * Merges vector and full-text hits into at most maxResults responses: the best vector hits fill up
 * to half the slots, rounded up, and full-text hits not already chosen fill the rest. Duplicates
 * collapse through KnowledgeBaseResponse equality in HashSets, and ranking uses its natural
 * ordering.
 */
package com.zenrelix.ascema.knowledgebase.neo4j;

import com.zenrelix.ascema.knowledgebase.controllers.KnowledgeBaseResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.ai.document.Document;

public class Scorer {

    public static List<KnowledgeBaseResponse> score(List<Document> fullText, List<Document> embed, int maxResults) {

        Set<KnowledgeBaseResponse> ftUnique = new HashSet<>();
        for (Document d:fullText) {

            KnowledgeBaseResponse resp = new KnowledgeBaseResponse(d.getScore(), d.getMetadata(), true);
            ftUnique.add(resp);
        }

        Set<KnowledgeBaseResponse> embedUnique = new HashSet<>();
        for (Document d:embed) {

            KnowledgeBaseResponse resp = new KnowledgeBaseResponse(d.getScore(), d.getMetadata(), false);
            embedUnique.add(resp);
        }

        List<KnowledgeBaseResponse> retEmbed = new ArrayList<>(embedUnique);

        Collections.sort(retEmbed);

        List<KnowledgeBaseResponse> ret = new ArrayList<>();

        // With maxResults 5, ceil(2.5) gives 3 vector slots; with only 1 vector hit, 1 slot is
        // used and full text may fill 4.
        int embedCount = Math.min(retEmbed.size(), (int) Math.ceil(maxResults / 2.0));
        for(int i=0;i<embedCount;i++) {
            //Push the top half of embedded docs onto the results
            KnowledgeBaseResponse resp = retEmbed.get(i);
            ret.add(resp);
            // Drops any equal full-text entry so the same response is not returned twice.
            ftUnique.remove(resp);
        }

        List<KnowledgeBaseResponse> retFt = new ArrayList<>(ftUnique);
        Collections.sort(retFt);

        //Add the best fulltext until we hit the limit
        int ftCount = Math.min(retFt.size(), maxResults-embedCount);
        for(int i=0;i<ftCount;i++) {

            ret.add(retFt.get(i));
        }

        return ret;
    }
}
