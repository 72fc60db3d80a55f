/*
 * Reads the build version and build time from Spring Boot's BuildProperties once at startup, turns
 * the epoch-millisecond time into an ISO-8601 instant, and keeps the resulting strings for the
 * getters.
 */
package com.zenrelix.ascema.managerservice.controllers;

import jakarta.annotation.PostConstruct;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Service;

@Service
public class BuildVersion {

    private static final Logger LOG = Logger.getLogger(BuildVersion.class.getName());

    private String buildVersion;
    private String buildVersionAtTime;
    private String isoTime;

    @Autowired
    private BuildProperties buildProps;

    @PostConstruct
    public void init() {
        buildVersion = buildProps.getVersion();
        // A missing version becomes "unknown", so the getters never return null for it.
        if (buildVersion == null) {
            buildVersion = "unknown";
        }
        // Build time is stored as an epoch-millisecond string. A missing value becomes empty,
        // which makes parseLong throw below.
        String timeMillis = buildProps.get("time");
        if (timeMillis == null) {
            timeMillis = "";
        }
        buildVersionAtTime = buildVersion + "@" + timeMillis;
        try {
            // On a parse failure the fallback "version@raw" value set just above remains. With no
            // version and no time this gives "unknown@" and an empty isoTime.
            final Instant instant = Instant.ofEpochMilli(Long.parseLong(timeMillis));
            isoTime = instant.toString();
            buildVersionAtTime = buildVersion + "@" + isoTime;
        } catch (NumberFormatException | DateTimeException ex) {
            LOG.warning(ex.getMessage());
            isoTime = "";
        }
        LOG.log(Level.INFO, "Build Version {0}", buildVersionAtTime);
    }

    /**
     * @return the buildVersionAtTime
     */
    public String getBuildVersionAtTime() {
        return buildVersionAtTime;
    }

    /**
     * @return the buildVersion
     */
    public String getBuildVersion() {
        return buildVersion;
    }

    /**
     * @return the isoTime
     */
    public String getIsoTime() {
        return isoTime;
    }
}
