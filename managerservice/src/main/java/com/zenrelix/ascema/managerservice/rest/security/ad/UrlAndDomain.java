package com.zenrelix.ascema.managerservice.rest.security.ad;

/**
 * One directory server to log in against: its LDAP URL (for example
 * {@code ldaps://dc1.example.com:636}) and the domain its users belong to ({@code example.com}).
 */
public class UrlAndDomain {

    private final String url;
    private final String domain;

    public UrlAndDomain(String url, String domain) {
        this.url = url;
        this.domain = domain;
    }

    public String getUrl() {
        return url;
    }

    public String getDomain() {
        return domain;
    }
}
