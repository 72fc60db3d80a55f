/*
 * Classifies scan areas by platform: each value names one area of a hosted service, or NONE for a
 * local endpoint or file server. The isX predicates test whether a value belongs to a platform
 * family, and each matching getAllForX method returns that same family as an array. getDisplayName
 * maps each value to a label for people to read. The predicates, the arrays and the label switch
 * each list their values by hand, so a new constant must be added to each of them. Otherwise it
 * tests false, is left out of the array, or shows an empty label.
 */
package com.zenrelix.ascema.endpointcommon.domain;

public enum CloudPlatformAreaType {
    NONE,
    O365_ONE_DRIVE,
    O365_ONE_NOTE,
    O365_CHAT,
    O365_MAIL,
    O365_SHAREPOINT,
    O365_CALENDAR,
    O365_TEAM, // Microsoft 365 Teams chat
    ALFRESCO,
    ATLASSIAN_CONFLUENCE,
    ATLASSIAN_JIRA,
    ATLASSIAN_BITBUCKET,
    ATLASSIAN_SERVICE_MANAGEMENT,
    GOOGLE_MAIL,
    GOOGLE_DRIVE,
    GOOGLE_CALENDAR
    ;

    /**
     * Calls equals on the argument, so a null type throws NullPointerException; the same holds for
     * every isX method here.
     */
    public static boolean isAtlassian(CloudPlatformAreaType cloudAreaType) {
        return cloudAreaType.equals(ATLASSIAN_BITBUCKET) 
                || cloudAreaType.equals(ATLASSIAN_CONFLUENCE)
                || cloudAreaType.equals(ATLASSIAN_JIRA)
                || cloudAreaType.equals(ATLASSIAN_SERVICE_MANAGEMENT);
    }

    public static CloudPlatformAreaType[] getAllForAtlassian() {
        // A new array is built on each call, so a caller may change it without affecting later
        // calls; its four members are exactly those isAtlassian accepts.
        return new CloudPlatformAreaType[]{
            ATLASSIAN_BITBUCKET,
            ATLASSIAN_CONFLUENCE,
            ATLASSIAN_JIRA,
            ATLASSIAN_SERVICE_MANAGEMENT
        };
    }

    
    /**
     * Accepts the three GOOGLE_ values, the same set getAllForGoogle returns.
     */
    public static boolean isGoogle(CloudPlatformAreaType cloudAreaType) {
        return cloudAreaType.equals(GOOGLE_CALENDAR) 
                || cloudAreaType.equals(GOOGLE_DRIVE)
                || cloudAreaType.equals(GOOGLE_MAIL);
    }

    public static CloudPlatformAreaType[] getAllForGoogle() {
        return new CloudPlatformAreaType[]{
            GOOGLE_CALENDAR,
            GOOGLE_DRIVE,
            GOOGLE_MAIL
        };
    }

    
    public static boolean isAlfresco(CloudPlatformAreaType cloudAreaType) {
        return cloudAreaType.equals(ALFRESCO);
    }

    public static CloudPlatformAreaType[] getAllForAlfresco() {
        return new CloudPlatformAreaType[]{
            ALFRESCO
        };
    }
    
    /**
     * Only NONE counts, so every value tied to a hosted platform, ALFRESCO included, gives false.
     */
    public static boolean isEndpointOrFileserver(CloudPlatformAreaType cloudAreaType) {
        return cloudAreaType.equals(NONE);
    }
    
    /**
     * Accepts all seven O365_ values, O365_CHAT and O365_TEAM both among them, matching the array
     * from getAllForO365.
     */
    public static boolean isO365(CloudPlatformAreaType cloudAreaType) {
        return cloudAreaType.equals(CloudPlatformAreaType.O365_CALENDAR) || 
                cloudAreaType.equals(CloudPlatformAreaType.O365_CHAT)
                || cloudAreaType.equals(CloudPlatformAreaType.O365_MAIL) 
                || cloudAreaType.equals(CloudPlatformAreaType.O365_TEAM)
                || cloudAreaType.equals(CloudPlatformAreaType.O365_ONE_DRIVE)
                || cloudAreaType.equals(CloudPlatformAreaType.O365_ONE_NOTE)
                || cloudAreaType.equals(CloudPlatformAreaType.O365_SHAREPOINT);
    }

    public static CloudPlatformAreaType[] getAllForO365() {
        return new CloudPlatformAreaType[]{
            O365_CALENDAR,
            O365_CHAT,
            O365_MAIL,
            O365_TEAM,
            O365_ONE_DRIVE,
            O365_ONE_NOTE,
            O365_SHAREPOINT
        };
    }
    
    

    /**
     * Switching on a null argument throws NullPointerException. NONE maps to an empty string, and
     * any value without a case would also return the initial empty string.
     */
    public static String getDisplayName(CloudPlatformAreaType cloudAreaType) {
        String s = "";
        switch (cloudAreaType) {
            case NONE:
                s = "";
                break;
            case O365_ONE_DRIVE:
                s = "M365 OneDrive";
                break;

            case O365_ONE_NOTE:
                s = "M365 OneNote";
                break;

            case O365_CHAT:
                s = "M365 Chat";
                break;

            case O365_MAIL:
                s = "M365 Outlook";
                break;
            case O365_SHAREPOINT:
            	s = "M365 Sharepoint";
            	break;    
            case O365_CALENDAR:
                s = "M365 Calendar";
                break;
            // Labelled apart from O365_CHAT ("M365 Chat"), so the two chat areas stay
            // distinguishable in displays.
            case O365_TEAM:
                s = "M365 Teams Chat";
                break;
            case ALFRESCO:
                s = "Alfresco";
                break;   
            case ATLASSIAN_CONFLUENCE:
                s = "Atlassian Confluence";
                break;   
            case ATLASSIAN_JIRA:
                s = "Atlassian Jira";
                break; 
            case ATLASSIAN_BITBUCKET:
                s = "Atlassian Bitbucket";
                break;
            case ATLASSIAN_SERVICE_MANAGEMENT:
                s = "Atlassian Jira Service Management";
                break;
            case GOOGLE_MAIL:
                s = "GMail";
                break;    
            case GOOGLE_DRIVE:
                s = "GDrive";
                break;    
            case GOOGLE_CALENDAR:
                s = "Google Calendar";
                break;  
                
        }
        return s;
    }

}
