/*
 * Maps each action kind to the cloud platform it acts on, and fixes how an action is written to
 * JSON. Platform matching works on the prefix of the constant's name, so the name given to a new
 * constant decides which areas accept it. The JSON form is the constant's position in the
 * declaration, so the order of the constants is part of the wire format.
 */
package com.zenrelix.ascema.endpointcommon.domain.actions;

import com.fasterxml.jackson.annotation.JsonValue;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

/** 
 * An action to be performed on one or multiple set of documents as part of a category
 */
public enum ActionType {
    // alfresco
    ALFRESCO_TAG,
    ALFRESCO_ASPECT,
    ALFRESCO_MOVE,
    ALFRESCO_COPY,

    // atlassian confluence
    CONFLUENCE_LABEL,
    CONFLUENCE_COMMENT,
    CONFLUENCE_MOVE, 
    CONFLUENCE_COPY, 
    CONFLUENCE_RESTRICT_TO_OWNER,
    CONFLUENCE_RESTRICT_TO_USER,
    CONFLUENCE_RESTRICT_TO_GROUP,
        
    // atlassian issues
    JIRA_LABEL,
    JIRA_RESTRICT_TO_SEC_LEVEL,
    
    // Atlassian service management
    JSM_LABEL, 

    // google
    GOOGLE_DRIVE_REMOVE_ANYONE,
    GOOGLE_DRIVE_REMOVE_DOMAIN,
    GOOGLE_DRIVE_RESTRICT_TO_OWNER,
    GOOGLE_DRIVE_LABEL,
    GOOGLE_MAIL_LABEL,
    
    // microsoft office 365
    O365_DRIVE_OWNER,
    O365_SHAREPOINT_OWNER,
    O365_DRIVE_DOMAIN,
    O365_SHAREPOINT_DOMAIN,
    O365_OUTLOOK_CATEGORY,
    O365_CALENDAR_CATEGORY,
    ;
    
    
    // whether the given action applies to the platform of the given area
    public static boolean appliesTo(ActionType type, NamedArea area) {
        // Delegates using only the area's cloud platform type.
        return appliesTo(type, area.getCloudAreaType());
    }
    
    public static boolean appliesTo(ActionType type, CloudPlatformAreaType area) {
        boolean ret = false;
        // A null area makes this switch throw NullPointerException; an area type with no case here
        // leaves the result false.
        switch (area) {
            case NONE: ret = false; break;
            
            case ALFRESCO: ret = type.toString().startsWith("ALFRESCO_"); break;
                
            case ATLASSIAN_CONFLUENCE: ret = type.toString().startsWith("CONFLUENCE_"); break;
            case ATLASSIAN_SERVICE_MANAGEMENT: ret = type.toString().startsWith("JSM_"); break;
            case ATLASSIAN_JIRA: ret = type.toString().startsWith("JIRA_"); break; 
                
            case GOOGLE_DRIVE: ret = type.toString().startsWith("GOOGLE_DRIVE_"); break;
            case GOOGLE_MAIL: ret = type.toString().startsWith("GOOGLE_MAIL_"); break;

            case O365_SHAREPOINT: ret = type.toString().startsWith("O365_SHAREPOINT_"); break;
            // One Drive uses the O365_DRIVE_ prefix, so O365_DRIVE_OWNER and O365_DRIVE_DOMAIN
            // match while O365_SHAREPOINT_DOMAIN does not.
            case O365_ONE_DRIVE: ret = type.toString().startsWith("O365_DRIVE_"); break;
            // Mail matches the O365_OUTLOOK_ prefix, which selects only O365_OUTLOOK_CATEGORY
            // among the constants above.
            case O365_MAIL: ret = type.toString().startsWith("O365_OUTLOOK_"); break;
            case O365_CALENDAR: ret = type.toString().startsWith("O365_CALENDAR_"); break;
        }
        
        return ret;
    }
    
    /**
     * Serializes as the ordinal, for example ALFRESCO_TAG is 0 and CONFLUENCE_LABEL is 4;
     * inserting or reordering constants changes what stored or sent numbers mean.
     */
    @JsonValue
    public int toValue() {
        return ordinal();
    }
}
