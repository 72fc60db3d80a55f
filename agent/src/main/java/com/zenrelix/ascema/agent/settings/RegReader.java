package com.zenrelix.ascema.agent.settings;

import com.zenrelix.ascema.core.settings.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads values from the Windows registry with the {@code reg query} command, as the sync folder
 * detectors need. Elsewhere there is no registry and every value reads as empty.
 */
public final class RegReader {

    private static final Logger LOG = Logger.getLogger(RegReader.class.getName());

    private RegReader() {
    }

    /**
     * The default value of a key, e.g. {@code HKEY_CURRENT_USER\Software\Dropbox}; empty when
     * there is none.
     */
    public static String readRegistry(String location) {
        return query(new String[]{"reg", "query", location, "/ve"});
    }

    /**
     * A named value of a key; empty when there is none.
     */
    public static String readRegistry(String location, String key) {
        return query(new String[]{"reg", "query", location, "/v", key});
    }

    /**
     * The data of the first value line of reg's answer, which reads
     * {@code    NAME    REG_SZ    DATA}.
     */
    private static String query(String[] command) {
        // Off Windows no process is started.
        if (!Platform.getPlatform().equals(Platform.WINDOWS)) {
            return "";
        }
        try {
            // Error output is merged into the one stream so reg cannot block on an unread stderr.
            // Its error text has no indented REG_ line, so it gives no data.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String ret = "";
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
                    consoleCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int type = line.indexOf("REG_");
                    // Only the first indented line with a type counts, but the loop reads on to
                    // drain the output.
                    if (ret.isEmpty() && line.startsWith(" ") && type >= 0) {
                        // Data starts at the first four-space gap after the type: "    Path
                        // REG_SZ    C:\a b" gives "C:\a b". A value with no data gives empty.
                        int data = line.indexOf("    ", type);
                        ret = data < 0 ? "" : line.substring(data).trim();
                    }
                }
            }
            // The output is fully read before the wait, so reg never stalls on a full pipe.
            process.waitFor();
            return ret;
        } catch (IOException ex) {
            LOG.log(Level.INFO, "Cannot read registry {0}: {1}", new Object[]{command[2], ex.getMessage()});
            return "";
        } catch (InterruptedException ex) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
            return "";
        }
    }

    private static Charset consoleCharset() {
        // reg writes in the console's code page. Without a stdout encoding property, or with an
        // unknown name, the default charset is used.
        String name = System.getProperty("stdout.encoding", System.getProperty("sun.stdout.encoding"));
        try {
            return name == null ? Charset.defaultCharset() : Charset.forName(name);
        } catch (IllegalArgumentException ex) {
            return Charset.defaultCharset();
        }
    }
}
