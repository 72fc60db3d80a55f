/*
 * Parses one page of queues. The base class keeps the paging fields, then every object in "values"
 * becomes an SDQueue, in order. The list stays empty when "values" is absent. create gives another
 * QueueCollection for the next page's JSON and URL.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueueCollection extends SdBaseCollection<QueueCollection> {
    private static final long serialVersionUID = 42L;

    private final List<SDQueue> queues;

    public QueueCollection(JSONObject obj, String url) {
        super(obj, url);
        queues = new ArrayList<>();
        final JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject val = arr.getJSONObject(i);
                queues.add(new SDQueue(val));
            }
        }
    }

    /**
     * Counts parsed SDQueue objects instead of returning the JSON "size" value held by the base
     * class.
     */
    @Override
    public int getSize() {
        return this.queues.size();
    }

    @Override
    public QueueCollection create(JSONObject obj, String url) {
        return new QueueCollection(obj, url);
    }

    /**
     * @return the queues
     */
    public List<SDQueue> getQueues() {
        return queues;
    }

}
