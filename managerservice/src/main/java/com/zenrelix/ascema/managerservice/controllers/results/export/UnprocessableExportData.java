/*
 * Holds one unprocessable-file result as six string fields and exposes it as an export row.
 * fromResult copies a stored result and a task name in, while nullData builds a row of empty
 * strings, which isNullData recognises by its empty device name and file path. fieldNames and
 * fieldValues both walk getDeclaredFields, so adding a field here adds both a column name and a
 * value. toJson hands the object to the given mapper, which reads it through the public getters.
 */
package com.zenrelix.ascema.managerservice.controllers.results.export;

import com.zenrelix.ascema.managerdomain.domain.UnprocessableResultStored;
import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class UnprocessableExportData implements IExportData {

    private String taskInstanceName;
    private String deviceName;
    private String filePath;
    private String reason;
    private String reasonType;
    private String link;

    public static UnprocessableExportData nullData() {
        UnprocessableExportData ret = new UnprocessableExportData();
        ret.deviceName = "";
        ret.filePath = "";
        ret.taskInstanceName = "";
        ret.reasonType = "";
        ret.reason = "";
        ret.link = "";
        return ret;
    }

    public boolean isNullData() {
        // A row from fromResult whose device name and file path are both empty also counts as null
        // data.
        return deviceName.isEmpty() && filePath.isEmpty();
    }

    public static UnprocessableExportData fromResult(UnprocessableResultStored stored, String taskName) {
        UnprocessableExportData ret = new UnprocessableExportData();
        ret.taskInstanceName = taskName;
        ret.deviceName = stored.getDeviceName();
        ret.filePath = stored.getFilePath();
        ret.reason = stored.getReason();
        ret.reasonType = stored.getReasonType().toString();
        ret.link = stored.getLink();
        return ret;
    }

    @Override
    public List<String> fieldNames() {
        List<String> ret = new ArrayList<>();
        for (Field f : UnprocessableExportData.class.getDeclaredFields()) {
            ret.add(f.getName());
        }
        return ret;

    }

    @Override
    public List<String> fieldValues() {
        List<String> ret = new ArrayList<>();
        for (Field f : UnprocessableExportData.class.getDeclaredFields()) {
            try {
                // The private fields can be read without setAccessible because this call runs
                // inside the class that declares them.
                Object obj = f.get(this);
                if (obj != null) {
                    ret.add(obj.toString());
                } else {
                    // A null field becomes an empty string, so the value list keeps one entry per
                    // field name.
                    ret.add("");
                }
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                // If a field can't be read, it is logged and skipped, which leaves the values one
                // shorter than the names.
                Logger.getLogger(UnprocessableExportData.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ret;
    }

    @Override
    public String toJson(ObjectMapper mapper) throws JsonProcessingException {
        // Jackson finds the six public getters, so the JSON properties carry the same names as the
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
