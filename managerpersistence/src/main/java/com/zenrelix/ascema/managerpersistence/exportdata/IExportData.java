package com.zenrelix.ascema.managerpersistence.exportdata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * Defines the methods the export data structures should have.
 */
public interface IExportData {

    /**
     * Column names; must be in the same order as fieldValues.
     */
    List<String> fieldNames();

    /**
     * Row values; one per name, in the same order as fieldNames.
     */
    List<String> fieldValues();

    String toJson(ObjectMapper mapper) throws JsonProcessingException;

}
