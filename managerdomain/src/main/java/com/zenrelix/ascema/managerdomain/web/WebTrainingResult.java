/*
 * Carries a training outcome to the web layer: a success flag, a message, and a map from names to
 * example files. The TrainingResult constructor rebuilds that map with each FileHolder wrapped in
 * a WebFileHolder; the other two constructors leave the map empty.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.endpointclassification.types.TrainingResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebTrainingResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean isSuccess;
    private String message;
    /**
     * Initialised here so every constructor, including the no-argument one, starts with an empty
     * map rather than null.
     */
    private Map<String, List<WebFileHolder>> result = new HashMap<> ();

    public WebTrainingResult () {

    }

    public WebTrainingResult (boolean isSuccess, String message) {

        this.isSuccess = isSuccess;
        this.message = message;

    }

    public WebTrainingResult (TrainingResult res) {

        isSuccess = res.isIsSuccess ();
        message = res.getMessage ();

        // Each key's list is copied into a new list, so the map returned by getResult shares no
        // list objects with res.
        for ( String name : res.getResult ().keySet () ) {

            List<FileHolder> files = res.getResult ().get (name);
            List<WebFileHolder> webFiles = new ArrayList<> ();

            for ( FileHolder fh : files ) {
                WebFileHolder wfh = new WebFileHolder (fh);
                webFiles.add (wfh);
            }

            result.put (name, webFiles);

        }

    }

    public boolean isIsSuccess () {
        return isSuccess;
    }

    public String getMessage () {
        return message;
    }

    public Map<String, List<WebFileHolder>> getResult () {
        return result;
    }

}
