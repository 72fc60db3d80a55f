/*
 * Converts between typed cloud items and the CloudItemsMessage that carries them, using each
 * item's string property map as the transported form. toMessage flattens the items into a list of
 * maps tagged with one item type. fromMessage reads that tag to pick which item class to rebuild
 * from each map, so a round trip restores the right classes only when the tag matches the items
 * that were sent.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Common functions for endpoint implementers
 */
public class CloudItemsFactory {
    private static final Logger LOG = Logger.getLogger(CloudItemsFactory.class.getName());    
    
    // to endpoint message
    public static CloudItemsMessage toMessage(String deviceId, Collection<? extends BaseCloudItem> spaces, CloudItemType type) {
        // Maps are added in the collection's iteration order; an empty collection yields a message
        // with an empty property list. The type argument is not checked against the items
        // themselves.
        List<Map<String,String>> props = new ArrayList<>();
        for (BaseCloudItem sp : spaces) {
            props.add(sp.getProperties());
        }
        
        return new CloudItemsMessage(deviceId, type, props);
    }
    
    //****** Conversion from platform messages
    public static List<? extends BaseCloudItem> fromMessage(CloudItemsMessage msg) {  
        // Each case builds one item per property map, in message order, through that item class's
        // map constructor.
        switch (msg.getPlatformType()) {
            case BITBUCKET_REPO: {
                List<BitbucketRepo> ret = new ArrayList<>();
                for (Map<String,String> props: msg.getProperties()) {
                    ret.add(new BitbucketRepo(props));
                }
                
                return ret;
            }
            
            case CONFLUENCE_SPACE: {
                List<AtlassianSpace> ret = new ArrayList<>();
                for (Map<String,String> props: msg.getProperties()) {
                    ret.add(new AtlassianSpace(props));
                }
                
                return ret;
            }
            
            case JIRA_PROJECT: {
                List<JiraProject> ret = new ArrayList<>();
                for (Map<String,String> props: msg.getProperties()) {
                    ret.add(new JiraProject(props));
                }
                
                return ret;
            }

            case JIRA_SECURITY_LEVEL: {
                List<JiraIssueSecurityLevel> ret = new ArrayList<>();
                for (Map<String,String> props: msg.getProperties()) {
                    ret.add(new JiraIssueSecurityLevel(props));
                }
                
                return ret;
            }

            case GOOGLE_DRIVE_LABELS: {
                List<GoogleDriveLabel> ret = new ArrayList<>();
                for (Map<String,String> props: msg.getProperties()) {
                    ret.add(new GoogleDriveLabel(props));
                }
                
                return ret;
            }
                        
            case MIP_LABEL: {
                List<MIPLabel> ret = new ArrayList<>();
                for (Map<String,String> props: msg.getProperties()) {
                    ret.add(new MIPLabel(props));
                }
                
                return ret;
            }
            
            // Service desk maps are rebuilt as JiraServiceDesk, whose map constructor hands the
            // map to the base item, so key, name and hostname are read back from the same entries.
            case JIRA_SERVICE_DESK: {
                List<JiraServiceDesk> ret = new ArrayList<>();
                for (Map<String,String> props: msg.getProperties()) {
                    ret.add(new JiraServiceDesk(props));
                }
                
                return ret;
            }
                
        }

        // Reached for NONE and for any type without a case; the caller gets an immutable empty
        // list rather than null, so adding to it throws UnsupportedOperationException.
        LOG.log(Level.SEVERE, "unknown platform object type {0}", msg.getPlatformType());        
        return Collections.emptyList();
    }
    
}
