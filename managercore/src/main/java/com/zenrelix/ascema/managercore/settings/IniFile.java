/*
 * Parses the whole file once in the constructor into a map of sections, each a map from key to
 * value, and answers lookups from those maps. Section and key names are stored lower-cased, and
 * both names are lower-cased again at lookup. Values are trimmed but keep their case.
 */
package com.zenrelix.ascema.managercore.settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an ini file: [section] headers, key=value lines, ';' and '#' comment lines. Section and
 * key names are matched ignoring case.
 */
public class IniFile {

    private final Map<String, Map<String, String>> sections = new HashMap<>();

    public IniFile(String path) throws IOException {
        // Keys that come before the first header go into the section named by the empty string.
        Map<String, String> current = sections.computeIfAbsent("", s -> new HashMap<>());
        for (String raw : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                // A section name seen again adds to the same map, and a later key of the same name
                // overwrites the earlier value.
                current = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim().toLowerCase(), s -> new HashMap<>());
            } else if (line.contains("=")) {
                // Splits at the first '=', so a value may contain '=': "a = b=c" gives key "a" and
                // value "b=c"; lines without '=' are skipped.
                int eq = line.indexOf('=');
                current.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
            }
        }
    }

    public String getString(String section, String key, String defaultValue) {
        // Both a missing section and a missing key give the default value.
        Map<String, String> values = sections.get(section.toLowerCase());
        if (values == null) {
            return defaultValue;
        }
        return values.getOrDefault(key.toLowerCase(), defaultValue);
    }
}
