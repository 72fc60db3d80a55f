/*
 * Tests the manager settings against a temporary home folder. An ini file in the working folder
 * supplies values at the first start. A setting changed through SettingsFile is kept in a new
 * instance, and the UUID stays the same.
 */
package com.zenrelix.ascema.managercore.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsFileTest {

    /**
     * Static because user.home is set from it and the working folder is derived from that.
     */
    @TempDir
    static Path home;

    @Test
    void iniValuesAreTakenAtFirstStartAndSettingsSurviveAReload() throws Exception {
        // Must come before setBasePathForTesting and getWorkingFolder so that the working folder
        // resolves under the temporary home.
        System.setProperty("user.home", home.toString());
        WorkingFolder.setBasePathForTesting();
        String folder = WorkingFolder.getWorkingFolder();
        Files.createDirectories(Path.of(folder));
        Files.writeString(Path.of(folder, WorkingFolder.INIFILENAME),
                "; manager settings\n[server]\nuiport = 9443\n");

        SettingsFile settings = SettingsFile.getInstance();
        assertEquals(9443, settings.getUIPort());
        settings.setLDAPPrimaryUrl("ldap://directory.example:389");

        String onDisk = Files.readString(new File(folder, "epserverconfig.txt").toPath());
        // The URL does not appear in plain form in epserverconfig.txt, yet the reload below reads
        // it back.
        assertFalse(onDisk.contains("directory.example"));

        // The private constructor is called through reflection to get a second instance beside the
        // singleton, as a restart would.
        Constructor<SettingsFile> ctor = SettingsFile.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        SettingsFile reloaded = ctor.newInstance();
        assertEquals("ldap://directory.example:389", reloaded.getLDAPPrimaryUrl());
        // The ini port and the UUID survive the reload.
        assertEquals(9443, reloaded.getUIPort());
        assertEquals(settings.getUUID(), reloaded.getUUID());
    }
}
