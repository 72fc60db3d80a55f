package com.zenrelix.ascema.indexingcommon.endpoint.alfresco;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Alfresco aspects of one host, as a tree: each aspect sits below the aspect it extends.
 * The lists returned are the tree's own, and the tree is built by adding to them.
 */
public class AspectTree implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String hostname;
    /**
     * This list is final and never replaced. The tree is built by adding nodes to the list that
     * getRoots returns.
     */
    private final List<Node> roots;

    public AspectTree() {
        // The hostname is empty rather than null, so getHostname never returns null from this
        // constructor.
        this("");
    }

    public AspectTree(String hostname) {
        this.hostname = hostname;
        this.roots = new ArrayList<>();
    }

    public String getHostname() {
        return hostname;
    }

    public List<Node> getRoots() {
        return roots;
    }

    /**
     * An aspect with the aspects that extend it.
     */
    public static class Node implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Aspect data;
        private final List<Node> children;

        public Node() {
            // The result is a node with null data, so readers of getData must allow for null.
            this(null);
        }

        public Node(Aspect data) {
            this.data = data;
            this.children = new ArrayList<>();
        }

        public Aspect getData() {
            return data;
        }

        public List<Node> getChildren() {
            return children;
        }
    }
}
