package com.zenrelix.ascema.patternmatching.patterns;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the entries of a CSV text (an uploaded keyword or ignore list) as one list: values are
 * separated by commas or line ends, may be quoted with '"' (a doubled quote inside stands for
 * one), are trimmed, and empty ones are dropped.
 */
public final class KeywordListCsvHelper {

    private KeywordListCsvHelper() {
    }

    public static List<String> parseCsv(String text) {
        List<String> ret = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                // Inside quotes, a doubled quote is one literal quote: "a""b" gives a"b.
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    value.append(c);
                }
            } else if (c == '"') {
                // A quote opens quoting even in the middle of a value. Commas and line ends inside
                // quotes stay in the value, so "x, y" is one entry.
                quoted = true;
            } else if (c == ',' || c == '\n' || c == '\r') {
                // A "\r\n" line end leaves an empty value between its two characters, which add
                // drops.
                add(ret, value);
            } else {
                value.append(c);
            }
        }
        // Flushes the last value. An unclosed quote keeps everything after it in that value.
        add(ret, value);
        return ret;
    }

    private static void add(List<String> ret, StringBuilder value) {
        String s = value.toString().trim();
        if (!s.isEmpty()) {
            ret.add(s);
        }
        value.setLength(0);
    }
}
