package com.zenrelix.ascema.managerservice.auditlog;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.managerdomain.domain.BaseMatchStored;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;

/**
 * An audit event that is built with setters and then serialised once by toLogString. Most adders
 * create their part on first use, and repeated calls overwrite that part's fields.
 */
public interface ILogEvent {

    /** 
     * Outputs the event in the format specified.
     * @return an empty string if no log is required
     */
    String toLogString();

    /** 
     * Add the Device parts, part the event part
     * @param dd Device details
     */
    void addDeviceParts(DeviceRegistration dd);
    
    /**
     * ok maps to the outcome "success" or "failure", and reason is stored with it.
     */
    void addEventReason(boolean ok, String reason);

    /** 
     * Add to event - Server Name, File Name (no path), IP Address, Area
     * 
     * @param path
     * @param checksum
     * @param host
     * @param area 
     */
    void addFileParts(String path, String checksum, String host, String area);
    
    /** 
     * Add the file parts to the event file
     * @param path
     */
    void addFileParts(String path );

    /** 
     * Add the Pattern part to the event
     * @param name
     * @param type 
     */
    void addPatternParts(String name, String type);
    
    /** 
     * Add the Pattern and the ingnore state to the event
     * @param name
     * @param ingnore 
     */
    void addPatternIgnoreParts(String name, String ingnore);

    /** 
     * Add the Dabase perform results parts to the event
     * @param pm
     * @param sr 
     */
    void addResultParts( PatternMatchResult pm, DatabaseSearchResult sr );
    
    /** 
     * Add the results parts to the event
     * @param pm
     * @param sr the top level result from which the base match came  
     */
    void addResultParts( BaseMatchStored pm, SearchResultStored sr );
    
    /** 
     * Add the results to the event
     * @param sr 
     */
    void addResultTopLevel(SearchResultStored sr);
    
    /** 
     * Add the singature to the event
     * @param signture 
     */
    void addSigniture(String signture);
    
    /** 
     * Add the Task instance parts to the event
     * like Name & createdBy
     * @param inst 
     */
    void addTaskInstanceParts(TaskInstance inst);


    /**
     * Add the Action parts to the event
     * @param audit 
     */
    void setActionParts(ActionResult audit);

    /** 
     * Set the Alerted email address (not the user name)
     * @param email 
     */
    void setAlertedEmail(String email);

    /** 
     * Set the area of the file in the event
     * @param field 
     */
    void setArea(String field);
    
    /** 
     * Set the previous value for the device
     * @param previous
     */
    void setDevicePrevious(String previous);
    
    /** 
     * Set the File created data to the event
     * @param field 
     */
    void setFileCreated(String field);

    /** 
     * Set the File version - is current or is prior version 
     * @param isCurrent 
     */
    void setFileVersion(boolean isCurrent);
    
    /** 
     * Set the Task or Web user and Device (manager or device) name
     * @param executor
     * @param name 
     */
    void setUsers(String executor, String name);
    
    /** 
     * Set Classification name
     * @param name 
     */
    void setClassificationName(String name);

    /** 
     * Set status, status reason and custom reason
     * @param status
     * @param reason
     * @param custom 
     */
    void setStatusReasons(ResultStatus status, ResultStatusReason reason, String custom);
    
    /** 
     * Set the manager name
     * @param name 
     */
    void setManagerName(String name);

    /** 
     * Set the parts defining the file retrieval location
     * @param retrieval 
     */
    void setRetrievalParts(RetrievalResult retrieval);

    /** 
     * Set the task name
     * @param name 
     */
    void setTaskName(String name);

    /**
     * The event id used to enable correlation with other logs etc
     * @return 
     */
     String getEventId();
     
     
     /** 
      * A variety of actions that can occur e.g. Task instance created
      * or audit digest generated
      * @return 
      */
     String getEventType();    

    /**
     * Set the query and user submitting the query for the knowledge base service calls
     * @param webUser The user initiating the query
     * @param query The query being made to the knowledge base
     */
    void setQuery(String webUser, String query);
}
