/*
 * Holds LDAP settings copied from the SettingsFile singleton when the object is constructed.
 * toWebLdapConfig converts them to the web DTO, and the two static update methods write an
 * LDAPConfig or a WebLDAPConfig back to the settings. Group lists are stored in the settings as
 * comma-joined strings and are split and trimmed on load. An instance never rereads the settings,
 * and three of its fields are final, so new saved values, including the save time, are seen only
 * through a new instance such as the one update(WebLDAPConfig) returns.
 */
package com.zenrelix.ascema.managerservice.rest.security.ad;

import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.web.WebLDAPConfig;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * LDAP settings read from the settings file.
 *
 * An empty search filter or group attribute is replaced by its default.
 */
public class LDAPConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private static final String DUMMY_PWD = "dummypwd";
    /**
     * Used in place of an empty search filter, both when loading and in getSearchFilterOrDefault.
     */
    private static final String DEFAULT_SEARCH_FILTER = "(&(objectClass=user)(sAMAccountName={0}))";
    private static final String DEFAULT_GROUP_ATTR = "memberOf";

    private boolean enabled;
    private String domainPrimary;
    private String domainSecondary;
   
    private String urlPrimary;  // could be empty
    private String urlSecondary;  // could be empty
    private String userDnPattern; // user.dn=(&(objectClass=user)(sAMAccountName={0}))
    private String groupAttribute;  // default memberOf
    private List<String> auditGroups;
    private List<String> adminGroups;
    private List<String> basicGroups;
    private boolean allowSelfSignedldaps; 
    
    private boolean createLocalUsersDisabled;
    
    /**
     * Fixed at construction; the update methods write a new save time to the settings, but only a
     * freshly constructed config reports it.
     */
    private final long lastModifiedMillis; // time the ldap config was last saved to the settings file
    /**
     * These two are final with no setters, so update(LDAPConfig) writes back whatever values this
     * instance read at construction.
     */
    private final boolean ldapEnabledForIndividualReports;
    private final boolean ignoreLdapFailuresForIndividualReports;

    
    /**
     * isEmpty and toLowerCase are called on setting values, so each getter used here must return a
     * non-null string or this constructor throws.
     */
    public LDAPConfig() {
        SettingsFile settings = SettingsFile.getInstance();
        enabled = settings.getLDAPEnabled();
        domainPrimary = settings.getLDAPDomainPrimary();
        domainSecondary = settings.getLDAPDomainSecondary();
        urlPrimary = settings.getLDAPPrimaryUrl();
        urlSecondary =  settings.getLDAPSecondaryUrl();
       
        userDnPattern =  settings.getLDAPUserDnPattern();
        if(userDnPattern.isEmpty()) {
            userDnPattern = DEFAULT_SEARCH_FILTER;
        }

        groupAttribute = settings.getLDAPGroupAttribute();
        if(groupAttribute.isEmpty()) {
            groupAttribute = DEFAULT_GROUP_ATTR;
        }

        createLocalUsersDisabled = settings.getLDAPDisableLocalUsers();
        allowSelfSignedldaps = settings.getLDAPAllowSelfSigned();
        
        // A stored value such as "Admins, Ops" becomes ["Admins", "Ops"]; an empty value becomes
        // an empty list.
        auditGroups =  groupStringToList(settings.getLDAPAuditGroups());
        adminGroups =  groupStringToList(settings.getLDAPAdminGroups());
        basicGroups =  groupStringToList(settings.getLDAPBasicGroups());
        
        ldapEnabledForIndividualReports = settings.getLDAPEnabledForIndividualReports();
        ignoreLdapFailuresForIndividualReports = settings.getIgnoreLDAPFailureForIndividualReports();
        lastModifiedMillis = settings.getLDAPLastSaved();
    }
    
    /**
     * Group attribute and search filter go through the default-returning getters, so the DTO never
     * receives an empty value for them; the group lists are passed as the field references, not as
     * the unmodifiable views the getters return.
     */
    public WebLDAPConfig toWebLdapConfig() {
        WebLDAPConfig ret = new WebLDAPConfig();
        ret.setAdminGroups(adminGroups);
        ret.setAuditGroups(auditGroups);
        ret.setBasicGroups(basicGroups);
        ret.setCreateLocalUsersDisabled(createLocalUsersDisabled);
        ret.setDomainPrimary(domainPrimary);
        ret.setDomainSecondary(domainSecondary);
        ret.setEnabled(enabled);
        ret.setGroupAttribute(getGroupAttribute());
        ret.setUrlPrimary(urlPrimary);
        ret.setUrlSecondary(urlSecondary);
        ret.setUserDnPattern(getSearchFilterOrDefault());
        ret.setAllowSelfSigned(allowSelfSignedldaps);
        ret.setLdapEnabledForIndividualReports(ldapEnabledForIndividualReports);
        ret.setIgnoreLdapFailuresForIndividualReports(ignoreLdapFailuresForIndividualReports);
        return ret;
    }
    
    /**
     * Writes every field unconditionally, so a group attribute or search filter emptied through
     * the setters is saved as empty; only the domains are lowercased. The new save time is written
     * to the settings but not to this instance.
     */
    public static void update(LDAPConfig config) {
        SettingsFile settings = SettingsFile.getInstance();
        String dom = config.domainPrimary.toLowerCase();
        settings.setLDAPDomainPrimary(dom);
        dom = config.domainSecondary.toLowerCase();
        settings.setLDAPDomainSecondary(dom);
        settings.setLDAPPrimaryUrl(config.urlPrimary);
        settings.setLDAPSecondaryUrl(config.urlSecondary);
        settings.setLDAPGroupAttribute(config.groupAttribute);
        settings.setLDAPAuditGroups(groupsToString(config.auditGroups));
        settings.setLDAPAdminGroups(groupsToString(config.adminGroups));
        settings.setLDAPBasicGroups(groupsToString(config.basicGroups));
        settings.setLDAPUserDnPattern(config.userDnPattern);
        settings.setLDAPEnabled(config.enabled);
        settings.setLDAPEnabledForIndividualReports(config.ldapEnabledForIndividualReports);
        settings.setIgnoreLDAPFailureForIndividualReports(config.isIgnoreLdapFailuresForIndividualReports());
        settings.setLDAPDisableLocalUsers(config.createLocalUsersDisabled);
        settings.setLDAPAllowSelfSigned(config.allowSelfSignedldaps);
        settings.setLDAPLastSaved(Instant.now().toEpochMilli());
    }
    
    /**
     * 
     * @param config
     * @return a new config read back from the settings
     */
    public static LDAPConfig update(WebLDAPConfig config) {
        // Unlike the LDAPConfig overload, an empty group attribute or user DN pattern in the DTO
        // leaves the stored value unchanged instead of clearing it. The returned instance rereads
        // the settings, so it reflects the new save time and the applied defaults.
        SettingsFile settings = SettingsFile.getInstance();
        String dom = config.getDomainPrimary().toLowerCase();
        settings.setLDAPDomainPrimary(dom);
        dom = config.getDomainSecondary().toLowerCase();
        settings.setLDAPDomainSecondary(dom);
        settings.setLDAPPrimaryUrl(config.getUrlPrimary());
        settings.setLDAPSecondaryUrl(config.getUrlSecondary());
        if(!config.getGroupAttribute().isEmpty()) {
            settings.setLDAPGroupAttribute(config.getGroupAttribute());
        }
        
        settings.setLDAPAuditGroups(groupsToString(config.getAuditGroups()));
        settings.setLDAPAdminGroups(groupsToString(config.getAdminGroups()));
        settings.setLDAPBasicGroups(groupsToString(config.getBasicGroups()));
        if(!config.getUserDnPattern().isEmpty()) {
            settings.setLDAPUserDnPattern(config.getUserDnPattern());
        }
        settings.setLDAPEnabled(config.isEnabled());
        settings.setLDAPEnabledForIndividualReports(config.isLdapEnabledForIndividualReports());
        settings.setIgnoreLDAPFailureForIndividualReports(config.isIgnoreLdapFailuresForIndividualReports());
        settings.setLDAPDisableLocalUsers(config.isCreateLocalUsersDisabled());
        settings.setLDAPAllowSelfSigned(config.isAllowSelfSigned());
        settings.setLDAPLastSaved(Instant.now().toEpochMilli());
        return new LDAPConfig();
    }
    
    /**
     * True only when the primary URL and primary domain are both set and at least one of the three
     * group lists is non-empty; the secondary server is not considered.
     */
    public boolean hasEnoughDetails() {
        boolean hasPrim = !urlPrimary.isEmpty() && !domainPrimary.isEmpty();
        return  hasPrim && (!auditGroups.isEmpty() || !adminGroups.isEmpty() || !basicGroups.isEmpty());
    }
    
    public String getSearchFilterOrDefault() {
        // The constructor already replaces an empty pattern, so this fallback matters only after
        // setUserDnPattern("") has been called.
        if(!userDnPattern.isEmpty()) {
            return userDnPattern;
        }
        return DEFAULT_SEARCH_FILTER;
    }
    
    /**
     * A server is included only when both its URL and domain are non-empty, primary first; for
     * example, a secondary URL with an empty secondary domain yields only the primary pair, and
     * the result may be empty.
     */
    public List<UrlAndDomain> getUrlAndDomains() {
        List<UrlAndDomain> ret = new ArrayList<>();
        if(!urlPrimary.isEmpty() && !domainPrimary.isEmpty()) {
            ret.add(new UrlAndDomain(urlPrimary, domainPrimary));
        }
        if(!urlSecondary.isEmpty() && !domainSecondary.isEmpty()) {
            ret.add(new UrlAndDomain(urlSecondary, domainSecondary));
        }
        return ret;
    }

    
    public String getDomainPrimary() {
        return domainPrimary;
    }
    
    public String getDomainSecondary() {
        return domainSecondary;
    }

    public void setDomainSecondary(String domainSecondary) {
        this.domainSecondary = domainSecondary;
    }

    public void setDomainPrimary(String domainPrimary) {
        // Only the primary domain is lowercased here; setDomainSecondary stores its value as
        // given, and lowercasing happens for both domains only when update writes them to the
        // settings.
        String dom = domainPrimary.toLowerCase();
        this.domainPrimary = dom;
    }

    public String getUrlPrimary() {
        return urlPrimary;
    }

    public void setUrlPrimary(String urlPrimary) {
        this.urlPrimary = urlPrimary;
    }

    public String getUrlSecondary() {
        return urlSecondary;
    }

    public void setUrlSecondary(String urlSecondary) {
        this.urlSecondary = urlSecondary;
    }

    public String getGroupAttribute() {
        // As with the search filter, this fallback matters only after the attribute has been set
        // to an empty string.
        if(!groupAttribute.isEmpty()) {
            return groupAttribute;
        }
        return DEFAULT_GROUP_ATTR;
    }

    public void setGroupAttribute(String groupAttribute) {
        this.groupAttribute = groupAttribute;
    }

    public List<String> getAuditGroups() {
        // Returns a read-only view of the list; the list setters keep the caller's list reference
        // as given.
        return Collections.unmodifiableList(auditGroups);
    }

    public void setAuditGroups(List<String> auditGroups) {
        this.auditGroups = auditGroups;
    }
    
    /**
     * These take the same comma-separated form as the settings file and parse it with
     * groupStringToList.
     */
    public void setAuditGroupsStr(String s) {
        this.auditGroups = groupStringToList(s);
    }
    
    public void setAdminGroupsStr(String s) {
        this.adminGroups = groupStringToList(s);
    }
    public void setBasicGroupsStr(String s) {
        this.basicGroups = groupStringToList(s);
    }

    public List<String> getAdminGroups() {
        return Collections.unmodifiableList(adminGroups);
    }

    public void setAdminGroups(List<String> adminGroups) {
        this.adminGroups = adminGroups;
    }

    public List<String> getBasicGroups() {
        return Collections.unmodifiableList(basicGroups);
    }

    public void setBasicGroups(List<String> basicGroups) {
        this.basicGroups = basicGroups;
    }

    public String getUserDnPattern() {
        return userDnPattern;
    }

    public void setUserDnPattern(String userDnPattern) {
        this.userDnPattern = userDnPattern;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLdapEnabledForIndividualReports() {
        return ldapEnabledForIndividualReports;
    }

    public boolean isIgnoreLdapFailuresForIndividualReports() {
        return ignoreLdapFailuresForIndividualReports;
    }

    public boolean isCreateLocalUsersDisabled() {
        return createLocalUsersDisabled;
    }

    public void setCreateLocalUsersDisabled(boolean createLocalUsersDisabled) {
        this.createLocalUsersDisabled = createLocalUsersDisabled;
    }

    public long getLastModifiedMillis() {
        return lastModifiedMillis;
    }
    
    public boolean usingUserPrincipalName() {
        // Plain substring tests on the pattern, so both or neither can be true; the default filter
        // makes usingSAMAccountName true.
        return userDnPattern.contains("userPrincipalName");
    }
    
    public boolean usingSAMAccountName() {
        return userDnPattern.contains("sAMAccountName");
    }
    
    public boolean isAllowSelfSignedldaps() {
        return allowSelfSignedldaps;
    }

    public void setAllowSelfSignedldaps(boolean allowSelfSignedldaps) {
        this.allowSelfSignedldaps = allowSelfSignedldaps;
    }

    private static List<String> groupStringToList(String ldapAuditGroups) {
        // Splits on commas and trims each part; an empty string gives an immutable empty list, and
        // "a,,b" keeps an empty middle entry. The result of Arrays.asList is fixed-size, so
        // entries cannot be added or removed.
        if(ldapAuditGroups.isEmpty()) {
            return Collections.emptyList();
        }
        String[] result = Arrays.stream(ldapAuditGroups.split(",")).map(String::trim).toArray(String[]::new);
        return Arrays.asList(result);
    }
    
    private static String groupsToString(List<String> auditGroups) {
        // Joins with a bare comma, so ["a", "b"] is stored as "a,b" and loads back unchanged.
        return String.join(",", auditGroups);
    }
}
