package com.zenrelix.ascema.atlassian.jobrunner.rest;

/**
 * Helpers shared by the Atlassian REST clients.
 */
public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * The scheme and host of a url, without its path, query or trailing slash, e.g.
     * "https://x.example:8443/bitbucket/projects" gives "https://x.example:8443". A host given
     * without a scheme is taken as https.
     */
    public static String getDomainName(String url) {
        String s = url.trim();
        String scheme = "https://";
        int sep = s.indexOf("://");
        if (sep >= 0) {
            scheme = s.substring(0, sep + 3);
            s = s.substring(sep + 3);
        }
        int end = s.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return scheme + s.substring(0, end);
    }
}
