/*
 * Parses one page of service requests. The base class stores the paging fields, then each "values"
 * object becomes a full SDRequest with its embedded comments and fields. Without "values" the list
 * is empty. create builds another page from new JSON and its URL.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDRequestCollection extends SdBaseCollection<SDRequestCollection> {
    private static final long serialVersionUID = 42L;

    private final List<SDRequest> requests;

    public SDRequestCollection(JSONObject obj, String url) {
        super(obj, url);
        requests = new ArrayList<>();
        final JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject val = arr.getJSONObject(i);
                requests.add(new SDRequest(val));
            }
        }
    }

    /**
     * Counts parsed requests, overriding the base class's "size" read from the JSON.
     */
    @Override
    public int getSize() {
        return this.requests.size();
    }

    @Override
    public SDRequestCollection create(JSONObject obj, String url) {
        return new SDRequestCollection(obj, url);
    }

    /**
     * @return the requests
     */
    public List<SDRequest> getRequests() {
        return requests;
    }

}
