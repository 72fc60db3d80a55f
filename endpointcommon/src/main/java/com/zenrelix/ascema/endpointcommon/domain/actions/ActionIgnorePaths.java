package com.zenrelix.ascema.endpointcommon.domain.actions;

import java.io.Serializable;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Paths where actions are not performed. A path covers itself and everything below it on the
 * same host.
 */
public class ActionIgnorePaths implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Kept sorted by HostAndPath order. Adding a null entry throws.
     */
    private SortedSet<HostAndPath> paths;

    public ActionIgnorePaths() {
        this.paths = new TreeSet<>();
    }

    public ActionIgnorePaths(SortedSet<HostAndPath> paths) {
        // Makes a copy that keeps the given set's ordering; later changes to either set do not
        // show in the other.
        this.paths = new TreeSet<>(paths);
    }

    public void add(HostAndPath hp) {
        paths.add(hp);
    }

    /**
     * True if one of the paths covers hp, so actions on hp are ignored.
     */
    public boolean alreadyContained(HostAndPath hp) {
        for (HostAndPath p : paths) {
            if (isCoveredBy(hp, p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reverse of alreadyContained: true if hp covers one of the paths.
     */
    public boolean haveContainedBy(HostAndPath hp) {
        for (HostAndPath p : paths) {
            if (isCoveredBy(p, hp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds hp and drops the paths it covers, so the set never holds a path below another.
     * Example: adding C:\data to {C:\data\a, C:\docs} leaves {C:\data, C:\docs}.
     */
    public void addRemovingContainedBy(HostAndPath hp) {
        paths.removeIf(p -> isCoveredBy(p, hp));
        paths.add(hp);
    }

    public SortedSet<HostAndPath> getPaths() {
        return paths;
    }

    /**
     * Same host and the same path or one below it. The parent must end at a separator ('/' or
     * '\'), so C:\data covers C:\data\a.txt but not C:\database.
     */
    private static boolean isCoveredBy(HostAndPath child, HostAndPath parent) {
        // Hosts must match exactly, case included.
        if (!child.host().equals(parent.host())) {
            return false;
        }
        String c = child.path();
        String p = parent.path();
        // A plain, case-sensitive prefix test, so C:\Data does not cover C:\data\a.
        if (!c.startsWith(p)) {
            return false;
        }
        // Equal length means the same path. A parent that ends in a separator already marks a
        // folder boundary, so C:\ covers C:\x.
        if (c.length() == p.length() || p.endsWith("/") || p.endsWith("\\")) {
            return true;
        }
        // c is longer than p here, so this index exists. The next character must begin a new path
        // part.
        char next = c.charAt(p.length());
        return next == '/' || next == '\\';
    }
}
