/*
 * Holds one JSON response's list of service desks: the base class takes the object and URL, and
 * each entry of its "values" array becomes a ServiceDesk.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDeskCollection extends SdBaseCollection<ServiceDeskCollection> {

    private static final long serialVersionUID = 42L;

    private final List<ServiceDesk> serviceDesks = new ArrayList<>();

    public ServiceDeskCollection(JSONObject obj, String url) {
        super(obj, url);
        JSONArray arr = obj.optJSONArray("values");
        // A response without "values" leaves the list empty, so getSize returns 0.
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject val = arr.getJSONObject(i);
                serviceDesks.add(new ServiceDesk(val));
            }
        }
    }

    @Override
    public int getSize() {
        return serviceDesks.size();
    }

    @Override
    public ServiceDeskCollection create(JSONObject obj, String url) {
        return new ServiceDeskCollection(obj, url);
    }

    public List<ServiceDesk> getServiceDesks() {
        return serviceDesks;
    }
}
