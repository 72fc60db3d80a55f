package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.SpecialFolder;
import com.zenrelix.ascema.endpointcommon.domain.SpecialFolderType;

import java.io.Serializable;

/**
 * Web form of a {@link SpecialFolder}. The type is held as the display name of its
 * {@link SpecialFolderType}, the same names the UI is given to choose from; the path is only used
 * by the OTHER type.
 */
public class WebSpecialFolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String path;

    public WebSpecialFolder() {
    }

    public WebSpecialFolder(SpecialFolder in) {
        // The type is stored by display name, so renaming a type's display name stops older values
        // from mapping back.
        this.type = in.getType().getDisplayName();
        this.path = in.getPath();
    }

    /**
     * Looks the type up by display name; a name that matches no type throws
     * IllegalArgumentException.
     */
    public SpecialFolder toSpecialFolder() {
        // The match is exact and case-sensitive. If two types shared a display name, the first one
        // declared would win.
        for (SpecialFolderType t : SpecialFolderType.values()) {
            if (t.getDisplayName().equals(type)) {
                return new SpecialFolder(t, path);
            }
        }
        throw new IllegalArgumentException("Unknown special folder type " + type);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
