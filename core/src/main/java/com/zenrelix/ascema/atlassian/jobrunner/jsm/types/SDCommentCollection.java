/*
 * Parses one page of comments. The base class takes the paging fields, then each "values" object
 * becomes an SDComment, in order. An absent array leaves the list empty. SDRequest also builds one
 * from its embedded "comments" object, with the request's self link as the URL.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDCommentCollection extends SdBaseCollection<SDCommentCollection> {
    private static final long serialVersionUID = 42L;

    private final List<SDComment> comments;

    public SDCommentCollection(JSONObject obj, String url) {
        super(obj, url);
        comments = new ArrayList<>();
        final JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject val = arr.getJSONObject(i);
                comments.add(new SDComment(val));
            }
        }
    }

    /**
     * Counts parsed comments, overriding the base class's JSON "size" value.
     */
    @Override
    public int getSize() {
        return this.comments.size();
    }

    @Override
    public SDCommentCollection create(JSONObject obj, String url) {
        return new SDCommentCollection(obj, url);
    }

    /**
     * @return the comments
     */
    public List<SDComment> getComments() {
        return comments;
    }

}
