/*
 * Copies a classification template's name, owner principal name and example files into a
 * serializable web object, wrapping each FileHolder example in a WebFileHolder.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.endpointclassification.types.TemplateDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WebTemplateDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<WebFileHolder> examples;
    private String createdBy;
    private String name;

    /**
     * Leaves every field null, including examples, so getExamples returns null for such an
     * instance.
     */
    public WebTemplateDetails () {

    }

    public WebTemplateDetails (TemplateDetails td) {

        this.name = td.name;
        this.createdBy = td.ownerPrincipleName;

        examples = new ArrayList<> ();

        // Builds a fresh list in the iteration order of td.examples, one wrapper per entry.
        for ( FileHolder fh : td.examples ) {
            examples.add (new WebFileHolder (fh));
        }

    }

    public List<WebFileHolder> getExamples () {
        return examples;
    }

    public String getCreatedBy () {
        return createdBy;
    }

    public String getName () {
        return name;
    }

}
