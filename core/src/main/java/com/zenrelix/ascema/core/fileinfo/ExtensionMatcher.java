package com.zenrelix.ascema.core.fileinfo;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells whether a file's extension is one a search looks into. Extensions are compared without
 * case and without a leading "." or "*.", so "PDF", ".pdf" and "*.pdf" all mean pdf; a name with
 * no extension only passes when every extension is searched.
 */
public class ExtensionMatcher {

    private final boolean allFileExtensions;
    private final Set<String> extensions = new HashSet<>();

    /**
     * @param allFileExtensions when true every file passes and the set is not looked at
     */
    public ExtensionMatcher(boolean allFileExtensions, Set<String> extensions) {
        this.allFileExtensions = allFileExtensions;
        // A null set adds nothing, so only allFileExtensions lets files pass.
        if (extensions != null) {
            for (String ext : extensions) {
                this.extensions.add(normalise(ext));
            }
        }
    }

    /**
     * @param name a file name, or a path whose last part is the file name
     */
    public boolean matches(String name) {
        if (allFileExtensions) {
            return true;
        }
        if (name == null) {
            return false;
        }
        // Both separators are cut, so "C:\docs/a.PDF" gives "a.PDF".
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String fileName = name.substring(cut + 1);
        int dot = fileName.lastIndexOf('.');
        // No dot, or a trailing dot as in "notes.", means no extension. A leading dot counts, so
        // ".bashrc" has the extension bashrc.
        if (dot < 0 || dot == fileName.length() - 1) {
            return false;
        }
        // Only the last extension counts, so "a.tar.gz" is checked as gz.
        return extensions.contains(normalise(fileName.substring(dot + 1)));
    }

    /**
     * A path with no file name (a root) never passes unless every extension is searched.
     */
    public boolean matches(Path path) {
        if (allFileExtensions) {
            return true;
        }
        Path fileName = path == null ? null : path.getFileName();
        return fileName != null && matches(fileName.toString());
    }

    private static String normalise(String ext) {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is.
        String ret = ext.trim().toLowerCase(Locale.ROOT);
        // One "*" is cut and then one ".", so "*.pdf" and ".pdf" both become "pdf".
        if (ret.startsWith("*")) {
            ret = ret.substring(1);
        }
        if (ret.startsWith(".")) {
            ret = ret.substring(1);
        }
        return ret;
    }
}
