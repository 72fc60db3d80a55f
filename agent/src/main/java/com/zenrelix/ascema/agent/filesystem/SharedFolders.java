package com.zenrelix.ascema.agent.filesystem;

import com.zenrelix.ascema.core.settings.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The folders this device shares on the network: on Windows those {@code net share} lists (but
 * the administrative shares, whose names end in $), elsewhere the paths of the shares in Samba's
 * {@code /etc/samba/smb.conf}. Only folders that exist are returned.
 */
public final class SharedFolders {

    private static final Logger LOG = Logger.getLogger(SharedFolders.class.getName());

    private static final Path SMB_CONF = Path.of("/etc/samba/smb.conf");

    private SharedFolders() {
    }

    public static Set<File> getSharedFolders() {
        Set<File> ret = new LinkedHashSet<>();
        try {
            if (Platform.getPlatform().equals(Platform.WINDOWS)) {
                addWindowsShares(ret);
            } else if (Files.isReadable(SMB_CONF)) {
                addSambaShares(Files.readAllLines(SMB_CONF), ret);
            }
        } catch (IOException ex) {
            LOG.log(Level.INFO, "Cannot list shared folders: {0}", ex.getMessage());
        }
        // Non-directories are dropped as the last step, even after a failed command, so anything
        // collected before an error is still filtered and returned.
        ret.removeIf(f -> !f.isDirectory());
        return ret;
    }

    /**
     * Lines of {@code net share} read {@code NAME   C:\path   remark}.
     */
    private static void addWindowsShares(Set<File> ret) throws IOException {
        Process process = new ProcessBuilder("net", "share").redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Fields are split on runs of two or more spaces, or on any whitespace right
                // before a drive path, so "docs C:\docs" still gives ["docs", "C:\docs"]. The
                // header line fails the drive check.
                String[] parts = line.trim().split("\\s{2,}|\\s+(?=[A-Za-z]:\\\\)");
                if (parts.length >= 2 && !parts[0].endsWith("$") && parts[1].matches("[A-Za-z]:\\\\.*")) {
                    ret.add(new File(parts[1]));
                }
            }
        }
    }

    static void addSambaShares(List<String> conf, Set<File> ret) {
        for (String line : conf) {
            String l = line.trim();
            if (l.startsWith("path") && l.contains("=")) {
                String value = l.substring(l.indexOf('=') + 1).trim();
                // A path holding % is skipped, because a Samba substitution such as %U has no
                // single folder. For example, "path = /srv/public" adds /srv/public.
                if (!value.isEmpty() && !value.contains("%")) {
                    ret.add(new File(value));
                }
            }
        }
    }
}
