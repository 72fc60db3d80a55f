/*
 * Serializable bean of LDAP settings with a getter and setter per field and no validation or
 * logic; values pass through unchanged in both directions. It groups primary and secondary domain
 * and URL pairs, a user DN pattern and group attribute, three group-name lists, and several
 * boolean switches.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.util.List;

public class WebLDAPConfig implements Serializable {
    
    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 42;

    /**
     * Every boolean here defaults to false and every String and List to null until its setter
     * runs, since no constructor or initializer sets them.
     */
    private boolean enabled;
    private String domainPrimary;
    private String domainSecondary;
    private String urlPrimary;
    private String urlSecondary;
    private String userDnPattern;
    private String groupAttribute;
    /**
     * The three group lists are stored and returned as the same object references, so changes a
     * caller makes to a list after setting or getting it alter this config too.
     */
    private List<String> auditGroups;
    private List<String> adminGroups;
    private List<String> basicGroups;
    private boolean createLocalUsersDisabled;
    private boolean allowSelfSigned;
    private boolean ldapEnabledForIndividualReports;
    private boolean ignoreLdapFailuresForIndividualReports;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDomainPrimary() {
        return domainPrimary;
    }

    public void setDomainPrimary(String domainPrimary) {
        this.domainPrimary = domainPrimary;
    }

    public String getDomainSecondary() {
        return domainSecondary;
    }

    public void setDomainSecondary(String domainSecondary) {
        this.domainSecondary = domainSecondary;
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

    public String getUserDnPattern() {
        return userDnPattern;
    }

    public void setUserDnPattern(String userDnPattern) {
        this.userDnPattern = userDnPattern;
    }

    public String getGroupAttribute() {
        return groupAttribute;
    }

    public void setGroupAttribute(String groupAttribute) {
        this.groupAttribute = groupAttribute;
    }

    public List<String> getAuditGroups() {
        return auditGroups;
    }

    /**
     * No copy or null check: passing null leaves the getter returning null.
     */
    public void setAuditGroups(List<String> auditGroups) {
        this.auditGroups = auditGroups;
    }

    public List<String> getAdminGroups() {
        return adminGroups;
    }

    public void setAdminGroups(List<String> adminGroups) {
        this.adminGroups = adminGroups;
    }

    public List<String> getBasicGroups() {
        return basicGroups;
    }

    public void setBasicGroups(List<String> basicGroups) {
        this.basicGroups = basicGroups;
    }

    public boolean isCreateLocalUsersDisabled() {
        return createLocalUsersDisabled;
    }

    public void setCreateLocalUsersDisabled(boolean createLocalUsersDisabled) {
        this.createLocalUsersDisabled = createLocalUsersDisabled;
    }

    /**
     * allowSelfSigned is only stored here; nothing in this class acts on it.
     */
    public boolean isAllowSelfSigned() {
        return allowSelfSigned;
    }

    public void setAllowSelfSigned(boolean allowSelfSigned) {
        this.allowSelfSigned = allowSelfSigned;
    }

    /**
     * The two individual-report switches are independent booleans; this class does not tie
     * ignoreLdapFailuresForIndividualReports to ldapEnabledForIndividualReports.
     */
    public boolean isLdapEnabledForIndividualReports() {
        return ldapEnabledForIndividualReports;
    }

    public void setLdapEnabledForIndividualReports(boolean ldapEnabledForIndividualReports) {
        this.ldapEnabledForIndividualReports = ldapEnabledForIndividualReports;
    }

    public boolean isIgnoreLdapFailuresForIndividualReports() {
        return ignoreLdapFailuresForIndividualReports;
    }

    public void setIgnoreLdapFailuresForIndividualReports(boolean ignoreLdapFailuresForIndividualReports) {
        this.ignoreLdapFailuresForIndividualReports = ignoreLdapFailuresForIndividualReports;
    }
    
    
}
