package com.zenrelix.ascema.atlassian.jobrunner.jira;

import java.util.regex.Pattern;

/**
 * Goes through the issues of one Jira project.
 *
 * <p>The iteration itself is not yet done: the later Atlassian connector issue completes it. What
 * is here is the turning of Jira's rendered (HTML) fields into the plain text that is searched,
 * which the Jira Service Management code uses too.
 */
public class JiraRootFolderIterator {

    private static final Pattern BREAKS = Pattern.compile("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6])>");
    private static final Pattern TAGS = Pattern.compile("<[^>]*>");

    private JiraRootFolderIterator() {
    }

    /**
     * The text of an HTML field: line and block ends become new lines, other tags go, and the
     * common entities are turned back into their characters, e.g. "a<br/>b &amp; c" gives
     * "a\nb & c". Text without tags comes back as it was.
     */
    public static String parseHtmlFields(String html) {
        if (html == null) {
            return "";
        }
        String text = BREAKS.matcher(html).replaceAll("\n");
        text = TAGS.matcher(text).replaceAll("");
        return text.replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&")
                .strip();
    }
}
