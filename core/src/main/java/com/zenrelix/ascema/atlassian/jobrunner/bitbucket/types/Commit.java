package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import org.json.JSONObject;

/**
 * A commit. Cloud gives "hash", "date" (ISO 8601 with an offset) and an author whose user has a
 * "display_name"; on-prem gives "id", "authorTimestamp" (epoch milliseconds, kept as text) and an
 * author with "displayName" and "emailAddress".
 */
public class Commit {

    private final String hash;
    private final String message;
    private final String date;
    private final Author author;

    public Commit(JSONObject obj) {
        // Cloud's "hash" takes precedence; on-prem's "id" is used only when "hash" is absent.
        hash = obj.optString("hash", obj.optString("id"));
        message = obj.optString("message");
        // "authorTimestamp" marks on-prem. A timestamp of 1700000000000 is kept as the text
        // "1700000000000". A value that is not a number reads as "0".
        date = obj.has("authorTimestamp") ? String.valueOf(obj.optLong("authorTimestamp")) : obj.optString("date");
        JSONObject auth = obj.optJSONObject("author");
        author = auth == null ? null : new Author(auth);
    }

    public String getHash() {
        return hash;
    }

    public String getMessage() {
        return message;
    }

    /**
     * As the server gave it: ISO 8601 on cloud, epoch milliseconds on-prem.
     */
    public String getDate() {
        return date;
    }

    /**
     * Null when the commit names no author.
     */
    public Author getAuthor() {
        return author;
    }

    /**
     * Who made a commit. Cloud gives the e-mail address only in "raw" ("Name &lt;address&gt;").
     */
    public static class Author {

        private final String displayName;
        private final String emailAddress;

        Author(JSONObject obj) {
            JSONObject user = obj.optJSONObject("user");
            String raw = obj.optString("raw");
            // On-prem "displayName" comes first, then "name". For cloud, the user's "display_name"
            // replaces both below.
            String name = obj.optString("displayName", obj.optString("name"));
            if (user != null) {
                name = user.optString("display_name", name);
            }
            String email = obj.optString("emailAddress");
            int lt = raw.indexOf('<');
            // The search for '>' starts after '<'. When there is no '<', the lt >= 0 check below
            // rules out any match.
            int gt = raw.indexOf('>', lt + 1);
            // The address is the trimmed text between the first '<' and the '>' after it. It is
            // used only when no "emailAddress" was given.
            if (email.isEmpty() && lt >= 0 && gt > lt) {
                email = raw.substring(lt + 1, gt).trim();
            }
            // lt > 0 requires text before '<', so a raw value that starts with '<' yields no name.
            if (name.isEmpty() && lt > 0) {
                name = raw.substring(0, lt).trim();
            }
            displayName = name;
            emailAddress = email;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * "" when not known.
         */
        public String getEmailAddress() {
            return emailAddress;
        }
    }
}
