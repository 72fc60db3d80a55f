/*
 * Keeps watched folder paths as a forest of nodes, each holding the callback and area pairs
 * registered for its folder, so a file path can be mapped to every callback watching a folder that
 * contains it. Roots are the folders to watch: adding a path above existing roots adopts them as
 * children, and removing callbacks drops or flattens nodes left empty. Add and remove report
 * whether the caller should refresh its watched roots, and every public method locks the tree.
 */
package com.zenrelix.ascema.agent.rt.endpoint;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 *
 * 
 * folder tree structure
 * 
 * tree is automatically re-organised as elements are added 
 * or removed
 * 
 */
public class CallbackTree {
    
    private static class Node    {
        
        private final Path path;

        /**
         * A set, so adding the same callback and area twice leaves one entry.
         */
        private final Set<CallbackArea> callbacks;
        private final List<Node> children;
        
        public Node(Path path, NamedArea area,IFileEventCallback cb)    {
            this.path=path;
            this.children=new ArrayList<>();
            this.callbacks=new HashSet<>();
            callbacks.add(new CallbackArea(cb,area));
        }
        
        /**
         * adds a child node
         * 
         */
        public Node addChild(Path path, NamedArea area,IFileEventCallback cb)    {
            Node ret=new Node(path,area,cb);
            children.add(ret);
            return ret;
            
        }

        public Set<CallbackArea> getCallbacks() {
            return callbacks;
        }
        
    }
    
    private final List<Node> roots;
    
    public CallbackTree()   {
        roots=new ArrayList<>();
    }
    
    /**
     * get paths to monitor 
     * 
     */
    public synchronized List<Path> getRoots()    {
        List<Path> ret=new ArrayList<>();
        for (Node n:roots)  {
            ret.add(n.path);
        }
        return ret;
    }
    
    /**
     * get callbacks for a file event that
     * matches the given filepath
     * 
     */
    public synchronized Set<CallbackArea> getCallbacks(Path filepath)    {

        Set<CallbackArea> ret=new HashSet<>();
        for (Node r:roots)  {
            // Path.startsWith compares whole name elements, so root /a matches /a and /a/x but not
            // /ab, and a root also matches an event on its own folder path.
            if (filepath.startsWith(r.path)) {
                ret.addAll(r.callbacks);
                // Nodes below are tested against the file's parent, so they fire for files inside
                // their folder: with root /a and child /a/b, event /a/b/c.txt returns both sets,
                // while event /a/b returns only those of /a.
                ret.addAll(getCallbacksRecursive(r,filepath.getParent()));
            }

        }
    
        return ret;
        
    }
    
    private Set<CallbackArea> getCallbacksRecursive(Node node, Path path)  {
      
        Set<CallbackArea> ret=new HashSet<>();
        if (path==null) {
            return ret;
        }

        
        if (path.startsWith(node.path)) {
             ret.addAll(new HashSet<>(node.callbacks));
        } 
        // Every child is visited even when this node fails, because insertIntoTree does not move
        // existing children under a newly added sibling, so siblings may nest.
        for (Node c:node.children)  {
            ret.addAll(getCallbacksRecursive(c, path));
        }
        
        return ret;
    }
   
    
    /**
     * removes callback from tree
     * 
     * @param callback
     * @return true if tree structure modified
     */
    public synchronized boolean removeFromTree(IFileEventCallback callback)  {
        
        //find and remove callback 
        for (Node r:roots)  {
            removeCallback(r,callback,null);          
        }
        
        return reorganiseTree();
     
        
    }
    
    public synchronized boolean removeFromTree(IFileEventCallback callback, NamedArea area)  {
        
        //find and remove callback 
        for (Node r:roots)  {
            removeCallback(r,callback,area);          
        }
                   
        return reorganiseTree();
      
    }
    
    private void removeCallback(Node r, IFileEventCallback callback, NamedArea area)   {
        List<CallbackArea> toRemove=new ArrayList<>();
        for (CallbackArea cr:r.callbacks)  {
            // A null area matches every area registered for the callback.
            if (cr.getCallback().equals(callback) && (area==null ||  area.equals(cr.getArea()) ) ) {
                toRemove.add(cr);
            }
        }
        r.callbacks.removeAll(toRemove);
        
        for (Node c:r.children)  {
            removeCallback(c,callback,area);
        }
    }
    
    /**
     * 
     * reorganise tree to remove nodes with no callbacks 
     */
    private boolean reorganiseTree()    {
        
          boolean  ret=false;
          ListIterator<Node> iter=roots.listIterator();
          while (iter.hasNext())    {
              // shakeTree calls next itself, so each pass handles exactly one root.
              boolean modifiedroot=shakeTree(null,iter);
              if (modifiedroot)
                  ret=true;
          }
          return ret;
        
    }
    
    /**
     * Prunes the subtree first, then drops an empty leaf or replaces a node with no callbacks by
     * its already pruned children. Nested calls have a non-null parent and never set the flag, so
     * true means only that the root list changed.
     */
    private boolean shakeTree(Node parent, ListIterator<Node> childIterator)   {
        boolean ret=false;
      
        Node currentNode=childIterator.next();
        
        ListIterator<Node> iter=currentNode.children.listIterator();
        while (iter.hasNext())    {
            boolean modifiedroot=shakeTree(currentNode,iter);
            if (modifiedroot)
                  ret=true;
        }
        
        if (currentNode.callbacks.isEmpty() && currentNode.children.isEmpty()) {
            childIterator.remove();
            if (parent==null)  {
             ret=true;   
            }
           
        }
        else if (currentNode.callbacks.isEmpty())    {
            if (parent==null)  {
             ret=true;   
            }
            childIterator.remove();
            for (Node ch:currentNode.children)  {
                // ListIterator.add inserts before the cursor, so promoted children are not
                // revisited by the calling loop.
                childIterator.add(ch);
            }
        }
 
        return ret;
        
    }
    
    /**
     * add path to tree
     * 
     * @param path
     * @param callback
     * @return true if tree modified
     */
    public synchronized boolean add(Path path, NamedArea area, IFileEventCallback callback)    {
        
        for (Node r:roots)  {
            if (r.path.equals(path)) {
                // Returns true although the root list is unchanged; a path under a root, below,
                // returns false.
                r.getCallbacks().add(new CallbackArea(callback,area));
                return true;
            }
            if (path.startsWith(r.path)) {
                insertIntoTree(r,path, area,callback);
                return false;
            }
        }
        //add new root not found
        Node newNode=new Node(path,area,callback);
        roots.add(newNode);
        
        ListIterator<Node> iter=roots.listIterator();
        while (iter.hasNext())  {
            Node c=iter.next();
            //check if new node is parent of any children in roots
            if (c.path.startsWith(path) && ! c.path.equals(path))   {
                newNode.children.add(c);
                iter.remove();
            }
        }
        return true;
        
    }
    
    private void insertIntoTree(Node r,  Path path, NamedArea area, IFileEventCallback callback)   {
        
        if (r.path.equals(path)) {
            r.getCallbacks().add(new CallbackArea(callback,area));
          
            return;
        }
        // Descends into the first child whose folder contains the path, otherwise the path becomes
        // a new child here.
        for (Node c:r.children)  {
            if (path.startsWith(c.path))    {
                insertIntoTree(c, path,area,callback);
                return;
            }
        }
        r.addChild(path,area,callback);
        
        
    }
    
    
    
    
}
