package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.SpecialFolder;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTEndpointSearchConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for the filters for an endpoint with <b>Real Time Protection</b>.
 * <br/><br/>
 * The following configurations are provided :
 * <br/>
 * syncFolders - the loosely defined sync folder names for the MAC/Windows
 * <br/>
 * specialFolders - A predefined set of folders that can be included or excluded
 * <br/>
 * protectExternalDrives - Whether or not to protect external drives Windows/Mac
 * <br/>
 * searchHiddenFolders - search folders marked as hidden or not Windows/Mac
 * <br/>
 * searchSystemFolders - search folders marked as system folders or not Windows/Mac
 * <br/>
 * quarantine - set to true to allow files to be quarantined in real time protection Windows/Mac
 *
 */
public class RTEndpointFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists are null after the no-argument constructor, so toRTEndpointSearchConfiguration
     * needs them set first or it throws.
     */
    private List<String> syncFolders;
    private List<WebSpecialFolder> specialFolders;
    private boolean protectExternalDrives;
    /**
     * The three flags default to false when nothing is set, while protectExternalDrives defaults
     * to false implicitly.
     */
    private boolean searchHiddenFolders = false;
    private boolean searchSystemFolders = false;
    private boolean quarantine = false;

    public RTEndpointFilter() {

    }

    /**
     * Converts a {@link RTEndpointSearchConfiguration} to a {@link RTEndpointFilter}.
     * @param in The settings to convert.
     */
    public RTEndpointFilter(RTEndpointSearchConfiguration in) {
        // Only the display name of each sync folder is kept. Rebuilding goes through
        // addSyncFolder, so any other SyncFolder details come from that method rather than from
        // this object.
        this.syncFolders = new ArrayList<>();
        for (SyncFolder sf : in.getSyncFolders()) {
            this.syncFolders.add(sf.getDisplayName());
        }

        this.specialFolders = new ArrayList<>();
        for (SpecialFolder f : in.getSpecialFolders()) {
            this.specialFolders.add(new WebSpecialFolder(f));
        }

        this.protectExternalDrives = in.isProtectExternalDrives();
        this.searchHiddenFolders = in.isSearchHiddenFolders();
        this.searchSystemFolders = in.isSearchSystemFolders();
        this.quarantine = in.isQuarantine();
    }

    /**
     * Converts this container back into a {@link RTEndpointSearchConfiguration}.
     * @return The search configuration built from these filters.
     */
    public RTEndpointSearchConfiguration toRTEndpointSearchConfiguration() {
        // Rebuilds a fresh configuration from this filter's fields. Special folders are replaced
        // as a whole list, while sync folders are added one at a time.
        RTEndpointSearchConfiguration ret = new RTEndpointSearchConfiguration();
        //add special folders
        List<SpecialFolder> specs = new ArrayList<>();
        for (WebSpecialFolder sf : this.specialFolders) {
            specs.add(sf.toSpecialFolder());
        }
        ret.setSpecialFolders(specs);

        //add sync folders
        for (String sf : this.syncFolders) {
            ret.addSyncFolder(sf);
        }
        //add misc settings
        ret.setProtectExternalDrives(this.protectExternalDrives);
        ret.setSearchHiddenFolders(this.searchHiddenFolders);
        ret.setSearchSystemFolders(this.searchSystemFolders);
        ret.setQuarantine(this.quarantine);

        return ret;
    }

    public List<String> getSyncFolders() {
        return syncFolders;
    }

    public void setSyncFolders(List<String> syncFolders) {
        this.syncFolders = syncFolders;
    }

    public List<WebSpecialFolder> getSpecialFolders() {
        return specialFolders;
    }

    public void setSpecialFolders(List<WebSpecialFolder> specialFolders) {
        this.specialFolders = specialFolders;
    }

    public boolean isProtectExternalDrives() {
        return protectExternalDrives;
    }

    public void setProtectExternalDrives(boolean protectExternalDrives) {
        this.protectExternalDrives = protectExternalDrives;
    }

    public boolean isSearchHiddenFolders() {
        return searchHiddenFolders;
    }

    public void setSearchHiddenFolders(boolean searchHiddenFolders) {
        this.searchHiddenFolders = searchHiddenFolders;
    }

    public boolean isSearchSystemFolders() {
        return searchSystemFolders;
    }

    public void setSearchSystemFolders(boolean searchSystemFolders) {
        this.searchSystemFolders = searchSystemFolders;
    }

    public boolean isQuarantine() {
        return quarantine;
    }

    public void setQuarantine(boolean quarantine) {
        this.quarantine = quarantine;
    }
}
