package com.zenrelix.ascema.managerservice.controllers.results.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.managerdomain.domain.DatabaseResultStored;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;
import com.zenrelix.ascema.managerpersistence.results.ResultEncryptorCache;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One export row for a database match; its column names are the list set on the building
 * thread.
 */
public class DBExportData implements IExportData{
private final List<String> vals=new ArrayList<>();
private static List<String> headers=null;
private static final ThreadLocal<List<String>> threadHeaders=new ThreadLocal<>();
private final List<String> rowHeaders;

    /**
     * Must run before any instance is built, because the constructor looks up the matching column
     * name in this list; rows built later on the same thread keep the list set there.
     */
    public static void setHeaders(List<String> headers, boolean decrypt){
        List<String> built=new ArrayList<>();
        built.add("Table");
        built.addAll(headers);   
        built.add("Matching Column");
        built.add("Pattern Name");
        built.add("Confidence");
        built.add("Classification Labels");  
        if(decrypt){
            built.add("Match Text");
        }
        DBExportData.headers=built;
        threadHeaders.set(built);
    }
    
    public DBExportData(DatabaseResultStored s,boolean decrypt,ClassificationLabelStore labelStore){
        List<String> localHeaders=threadHeaders.get();
        rowHeaders=localHeaders!=null ? localHeaders : headers;
        vals.add(s.getTableFullName());
        vals.addAll(s.getRowval());   
        // getColNum indexes the headers, where index 0 is "Table", so it points straight at
        // the matching row column.
        vals.add(rowHeaders.get(s.getColNum()));
        vals.add(s.getPatternDisplayName());
        vals.add(s.getConfidenceLevel().getDisplayName());   
        Set<String> labels=labelStore.getForPatternOrDefault(s.getPatternDisplayName(), s.getPatternName()); 
        // Labels are joined with commas inside a single field; CSV escaping quotes the value.
        vals.add(String.join(",", labels)); 
        if(decrypt){
            // Adds the decrypted match only when decrypt is set, so values stay aligned with
            // headers built with the same flag.
            final String decrypted=ResultEncryptorCache.getInstance().getEncryptorForDeviceId(s.getDeviceId()).dec(s.getMatchingText());
            vals.add(decrypted);  
        }           
    }

    @Override
    public List<String> fieldValues() {
       return vals;
    }

    @Override
    public List<String> fieldNames() {
        return rowHeaders;
    }

    @Override
    public String toJson(ObjectMapper mapper) throws JsonProcessingException {
        JsonObject obj=new JsonObject();
        for(int i=0;i<vals.size();i++){
            // Pairs values with headers by position, so the two lists must be the same length and
            // in the same order.
            obj.addProperty(rowHeaders.get(i), vals.get(i));
        }
        return obj.toString();
    }

}
