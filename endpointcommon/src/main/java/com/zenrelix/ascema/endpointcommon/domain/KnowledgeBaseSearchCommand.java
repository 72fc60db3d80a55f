package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;

/**
 * A search whose content the agents send back as embeddings to build a knowledge base.
 */
public class KnowledgeBaseSearchCommand extends SearchCommand {

    private static final long serialVersionUID = 1L;

    /**
     * A public knowledge base is open to every caller; a private one only to signed-in users.
     */
    private boolean isPublic;

    public KnowledgeBaseSearchCommand(UnifiedSearchConfiguration config, boolean isPublic) {
        super(CommandType.KNOWLEDGEBASE_SEARCH, config);
        this.isPublic = isPublic;
    }

    /**
     * With the name isIsPublic, bean readers see the property as "isPublic", matching setIsPublic.
     */
    public boolean isIsPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }
}
