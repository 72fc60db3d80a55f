/*
 * Builds one export row for a database match by pairing a header list with values taken from a
 * stored result. setHeaders must run first. It frames the caller's column names with Table in
 * front and the match columns after, adds Match Text when decrypting, and stores the list both in
 * a shared static and in a per-thread slot. The constructor prefers the thread's list and falls
 * back to the static one, so each row keeps the list it was built against even if headers are set
 * again later. fieldNames, fieldValues and toJson then read that list and the values position by
 * position.
 */
package com.zenrelix.ascema.managerservice.controllers.results.export;

import com.zenrelix.ascema.managerdomain.domain.DatabaseResultStored;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;
import com.zenrelix.ascema.managerpersistence.results.ResultEncryptorCache;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Each instance is one export row whose values line up by position with the header list that was
 * set on the building thread when the instance was built.
 */
public class DBExportData implements IExportData {

    private final List<String> vals = new ArrayList<>();
    private static List<String> headers = null;
    /**
     * Holds the list most recently built by setHeaders on this thread; the constructor reads it
     * before the static field.
     */
    private static final ThreadLocal<List<String>> threadHeaders = new ThreadLocal<>();
    private final List<String> rowHeaders;

    public static void setHeaders(List<String> headers, boolean decrypt) {
        List<String> built = new ArrayList<>();
        built.add("Table");
        built.addAll(headers);
        built.add("Matching Column");
        built.add("Pattern Name");
        built.add("Confidence");
        built.add("Classification Labels");

        if (decrypt) {
            built.add("Match Text");
        }
        DBExportData.headers = built;
        threadHeaders.set(built);
        
    }

    public DBExportData(DatabaseResultStored s, boolean decrypt, ClassificationLabelStore labelStore) {
        List<String> localHeaders = threadHeaders.get();
        rowHeaders = localHeaders != null ? localHeaders : headers;
        vals.add(s.getTableFullName());
        vals.addAll(s.getRowval());
        // getColNum is used directly as an index into the framed list, where index 0 is Table, so
        // the matching column's name is looked up there.
        vals.add(rowHeaders.get(s.getColNum()));
        vals.add(s.getPatternDisplayName());
        vals.add(s.getConfidenceLevel().getDisplayName());
        Set<String> labels = labelStore.getForPatternOrDefault(s.getPatternDisplayName(), s.getPatternName());
        vals.add(String.join(",", labels));
        // This flag must match the one given to setHeaders, or the values and header names fall
        // out of step by one.
        if (decrypt) {
            String decrypted = ResultEncryptorCache.getInstance().getEncryptorForDeviceId(s.getDeviceId()).dec(s.getMatchingText());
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
        JsonObject obj = new JsonObject();
        // Each value is paired with the header at the same position, and a later duplicate header
        // name replaces the earlier property in the object.
        for (int i = 0; i < vals.size(); i++) {
            obj.addProperty(rowHeaders.get(i), vals.get(i));
        }
        return obj.toString();
    }

}
