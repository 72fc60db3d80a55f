/*
 * Holds one unprocessable-result row for export as six text fields, taken from a stored result
 * plus the task name. fieldNames and fieldValues both walk the declared fields by reflection, so
 * each value sits at the same index as its field's name. toJson lets Jackson build the object from
 * the getters. nullData gives an all-empty placeholder that isNullData recognises.
 */
package com.zenrelix.ascema.managerservice.controllers.results.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.managerdomain.domain.UnprocessableResultStored;
import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnprocessableExportData implements IExportData{
    private String taskInstanceName;
    private String deviceName;
    private String filePath;
    private String reason;
    private String reasonType;
    private String link;
    
    public static UnprocessableExportData nullData(){
        UnprocessableExportData ret=new UnprocessableExportData();
        ret.deviceName="";
        ret.filePath="";
        ret.taskInstanceName="";
        ret.reasonType="";
        ret.reason="";
        ret.link="";
        return ret;
    }
    
    /**
     * Checks only deviceName and filePath, so a row with both empty counts as the placeholder
     * whatever its other fields hold.
     */
    public boolean isNullData(){
        return deviceName.isEmpty()&&filePath.isEmpty();
    }
    
    public static UnprocessableExportData fromResult(UnprocessableResultStored s,final String taskName){
        UnprocessableExportData ret=new UnprocessableExportData();
        ret.taskInstanceName=taskName; 
        ret.deviceName = s.getDeviceName();
	ret.filePath = s.getFilePath();
	ret.reason = s.getReason();
        ret.reasonType = s.getReasonType().toString();
        ret.link=s.getLink();
        return ret;
    }

    @Override
    public List<String> fieldNames() {   
        List<String> ret=new ArrayList<>();
        // Any field added to the class becomes a column here and in fieldValues, with its Java
        // name as the header.
        for(Field f:UnprocessableExportData.class.getDeclaredFields()) {
            ret.add(f.getName());
         }   
        return ret;
    }

    @Override
    public List<String> fieldValues() {
        List<String> ret=new ArrayList<>();
        for(Field f:UnprocessableExportData.class.getDeclaredFields()) {
            try {
                // Reading private fields works because the lookup runs inside the declaring class.
                // A null value becomes an empty string so the row keeps one value per name.
                Object obj=f.get(this);
                if(obj!=null){
                    ret.add(obj.toString());
                }else{
                    ret.add("");
                }
                
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                Logger.getLogger(UnprocessableExportData.class.getName()).log(Level.SEVERE, null, ex);
            }
         }   
        return ret;
    }

    @Override
    public String toJson(ObjectMapper mapper) throws JsonProcessingException {
        // Jackson serialises through the public getters, giving properties named after the six
        // fields.
        return mapper.writeValueAsString(this);
    }

    public String getTaskInstanceName() {
        return taskInstanceName;
    }

    public String getReasonType() {
        return reasonType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getReason() {
        return reason;
    }

    public String getLink() {
        return link;
    }

}
