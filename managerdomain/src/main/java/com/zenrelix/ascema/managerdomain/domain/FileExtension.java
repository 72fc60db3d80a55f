/*
 * Persists a named group of file extensions, keyed by its display name, with the extensions held
 * in an eagerly loaded element collection so they are present whenever the entity is read. The
 * getters getExtensions, getCleanExtensions and getExtensionsAsString all build new objects from
 * the set. update, setExtensions and addExtension change the stored set in place or swap its
 * reference.
 */
package com.zenrelix.ascema.managerdomain.domain;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

@Entity
public class FileExtension implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private final String displayname;

    @ElementCollection(fetch = FetchType.EAGER)
    @Column(nullable = false)
    private Set<String> extensions;
    
    public FileExtension() {
        this.displayname = "";
        this.extensions = new TreeSet<>();
    }

    public FileExtension(String displayname, Set<String> extensions) {        
        this.displayname = displayname;
        this.extensions = extensions;
    }
    
    /**
     * Takes only the extension set from in, as a reference rather than a copy, so both objects
     * share one set afterwards. The display name is the key and stays as it was.
     */
    public void update(FileExtension in) {
        this.extensions = in.extensions;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void addExtension(String in) {
        this.extensions.add(in);
    }

    public SortedSet<String> getExtensions() {
        // Returns a sorted copy, so callers changing the result do not touch the persisted set.
        return new TreeSet<>(this.extensions);
    }
    
    /**
    * No punctation
    */
    public SortedSet<String> getCleanExtensions() {
        SortedSet<String> ret = new TreeSet<>();
        for (String x: this.extensions) {
            // Strips the leading run of characters that are not ASCII letters, digits or a
            // backslash, e.g. ".txt" becomes "txt" and "*.pdf" becomes "pdf". Entries that clean
            // to the same text collapse into one element.
            ret.add(x.replaceAll("^[^a-zA-Z0-9\\\\s]+", ""));            
        }
        return ret;
    }

    public void setExtensions(Set<String> extensions) {
        this.extensions = extensions;
    }
        
    public String getExtensionsAsString() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Joins in the set's own iteration order with ", ", e.g. a TreeSet of "doc" and "pdf"
        // gives "doc, pdf". An empty set gives an empty string.
        for(String exString: this.extensions) {
            if(first) {
                sb.append(exString);
                first = false;
            } else {
                sb.append(", ").append(exString);
            }
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 71 * hash + Objects.hashCode(this.displayname);
        hash = 71 * hash + Objects.hashCode(this.extensions);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FileExtension other = (FileExtension) obj;
        if (!Objects.equals(this.displayname, other.displayname)) {
            return false;
        }
        if (!Objects.equals(this.extensions, other.extensions)) {
            return false;
        }
        return true;
    }                      
    
}
