package com.zenrelix.ascema.agent;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.WorkingFolder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Gives the tests of one JVM a working folder of their own, set before the agent's settings are
 * first read (the settings and the working folder are read once per process), with a free port
 * for a test message broker.
 */
public final class TestWorkingFolder {

    private TestWorkingFolder() {
    }

    public static synchronized void ensure() {
        // An existing value, from an earlier call or the command line, is kept because the
        // settings are read only once and would not see a new folder.
        if (System.getProperty(WorkingFolder.WORKING_FOLDER_PROPERTY) != null) {
            return;
        }
        try {
            Path wf = Files.createTempDirectory("agent-test");
            int port;
            // Port 0 makes the system pick a free port, which is released when the socket closes
            // so the test broker can bind it.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Files.writeString(wf.resolve(SettingsFile.FILENAME), "MESSAGE_SERVER_PORT=" + port + "\n");
            // Set last, so the property only ever names a folder whose settings file is already
            // written.
            System.setProperty(WorkingFolder.WORKING_FOLDER_PROPERTY, wf.toString());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
