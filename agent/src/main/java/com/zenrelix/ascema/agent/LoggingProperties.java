/*
 * Supplies log file paths to the Log4j configuration as a lookup plugin: the SEVERELOGPATH key
 * yields the errors file and every other key yields the main log file, both placed directly in the
 * working folder.
 */
package com.zenrelix.ascema.agent;

import com.zenrelix.ascema.core.settings.WorkingFolder;

import java.io.File;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.AbstractLookup;

/**
 * The plugin name is the prefix the configuration uses, as in ${MyProperties:SEVERELOGPATH}.
 */
@Plugin(name = "MyProperties", category = "Lookup")
public class LoggingProperties extends AbstractLookup {

    static String logfilename = "agent-log.txt";
    static String severelogfilename = "agent-errors.txt";

    @Override
    public String lookup(final LogEvent event, final String key) {
        // The comparison is case-sensitive, so a misspelt key silently gets the main log path.
        if (key.equals("SEVERELOGPATH")) {
            return getSevereLogFilePath();
        } else {
            return getLogFilePath();
        }
    }

    public static String getLogFilePath() {
        return WorkingFolder.getWorkingFolder() + File.separator + logfilename;
    }

    public static String getSevereLogFilePath() {
        return WorkingFolder.getWorkingFolder() + File.separator + severelogfilename;
    }

}
