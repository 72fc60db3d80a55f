/*
 * Parses one page of organisations. The base class reads the paging fields, then each object in
 * the "values" array becomes an Organisation, in array order. A missing "values" array leaves the
 * list empty. create builds another page of the same type from new JSON and its URL.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganisationCollection extends SdBaseCollection<OrganisationCollection> {
    private static final long serialVersionUID = 42L;

    private final List<Organisation> orgs;

    public OrganisationCollection(JSONObject obj, String url) {
        super(obj, url);
        orgs = new ArrayList<>();
        final JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject val = arr.getJSONObject(i);
                orgs.add(new Organisation(val));
            }
        }
    }

    /**
     * Returns the number of organisations actually parsed, in place of the page's "size" field
     * that the base class returns.
     */
    @Override
    public int getSize() {
        return this.orgs.size();
    }

    @Override
    public OrganisationCollection create(JSONObject obj, String url) {
        return new OrganisationCollection(obj, url);
    }

    /**
     * @return the orgs
     */
    public List<Organisation> getOrgs() {
        return orgs;
    }

}
