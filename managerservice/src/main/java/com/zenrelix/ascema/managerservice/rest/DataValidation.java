package com.zenrelix.ascema.managerservice.rest;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks and cleaning for text that users enter and that later ends up in file names, CSV files
 * or web pages.
 */
public final class DataValidation {

    /**
     * A spreadsheet reads a cell that starts with one of these as a formula.
     */
    private static final String CSV_INJECTION_SYMBOLS = "=+-@\t\r";

    /**
     * Separators after which a spreadsheet may start a new cell.
     */
    private static final Pattern CSV_CELL_SEPARATORS = Pattern.compile("[,;|\"'\\n]");

    /**
     * Rejected anywhere in a name; this set includes both the Windows and the Unix path
     * separators.
     */
    private static final String FILENAME_FORBIDDEN = "<>:\"/\\|?*";
    private static final int MAX_FILENAME_LENGTH = 255;

    /**
     * Names Windows keeps for devices, with or without an extension.
     */
    private static final Set<String> RESERVED_NAMES = Set.of("CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    /**
     * DOTALL lets .*? run across line breaks, so an element whose content spans several lines is
     * still removed whole. CASE_INSENSITIVE matches <SCRIPT> and <Script> alike.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    /**
     * Elements that run code or load other content, removed with what they hold.
     */
    private static final Pattern DANGEROUS_ELEMENT = Pattern.compile(
            "<\\s*(script|style|iframe|frame|frameset|object|embed|applet)\\b[^>]*>.*?<\\s*/\\s*\\1\\s*>", FLAGS);

    /**
     * Any remaining opening or closing tag of those elements, and of the ones that change the
     * page itself.
     */
    private static final Pattern DANGEROUS_TAG = Pattern.compile(
            "<\\s*/?\\s*(script|style|iframe|frame|frameset|object|embed|applet|meta|link|base|form)\\b[^>]*>", FLAGS);

    /**
     * An event handler attribute such as onclick="..." inside a tag; group 1 is the tag before
     * it, which is kept.
     */
    private static final Pattern EVENT_ATTRIBUTE = Pattern.compile(
            "(<[^>]*?)[\\s/]+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", FLAGS);

    /**
     * URL schemes that run script.
     */
    private static final Pattern SCRIPT_SCHEME = Pattern.compile(
            "(javascript|vbscript|livescript)\\s*:|data\\s*:\\s*text/html", FLAGS);

    /**
     * Only static helpers; never instantiated.
     */
    private DataValidation() {
    }

    /**
     * A name is usable as a file name on Windows and Unix when it is not blank, at most 255
     * characters, holds no control character or any of {@code < > : " / \ | ? *}, does not end
     * with a dot or a space and is not a device name such as CON or COM1 (with any extension).
     */
    public static boolean isValidNameForFilesystem(String name) {
        if (name == null || name.isBlank() || name.length() > MAX_FILENAME_LENGTH) {
            return false;
        }
        for (char c : name.toCharArray()) {
            // Control characters below 0x20 and DEL (0x7f) are rejected along with the forbidden
            // set.
            if (c < 0x20 || c == 0x7f || FILENAME_FORBIDDEN.indexOf(c) >= 0) {
                return false;
            }
        }
        if (name.endsWith(".") || name.endsWith(" ")) {
            return false;
        }
        // Only the part before the first dot counts as the base, so "con.txt" and "CON.tar.gz" are
        // both rejected. Trimming also rejects "CON .txt", and Locale.ROOT keeps the upper-casing
        // independent of the default locale.
        int dot = name.indexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        return !RESERVED_NAMES.contains(base.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * True when the text, or any part of it after a CSV separator, quote or line break, starts
     * with a formula symbol, so a spreadsheet opening it could run it as a formula.
     */
    public static boolean containsCSVInjectionPayload(String text) {
        if (text == null) {
            return false;
        }
        // Limit -1 keeps empty trailing parts, and empty parts never match. For example
        // "name,=SUM(A1)" splits into "name" and "=SUM(A1)", and the second part makes this true.
        for (String part : CSV_CELL_SEPARATORS.split(text, -1)) {
            if (startsWithCsvInjectionSymbol(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the first character is one of {@code = + - @}, a tab or a carriage return; false
     * for an empty string.
     */
    public static boolean startsWithCsvInjectionSymbol(String s) {
        return s != null && !s.isEmpty() && CSV_INJECTION_SYMBOLS.indexOf(s.charAt(0)) >= 0;
    }

    /**
     * Removes what would run script when the text is shown as HTML: script-like elements with
     * their content, their stray tags, event handler attributes and script URL schemes. Other
     * text and markup is left exactly as it was, so clean text comes back equal to the input.
     * The removal repeats until nothing changes, so a payload cannot rebuild itself from the
     * pieces left by one pass.
     */
    public static String stripXSS(String text) {
        if (text == null) {
            return null;
        }
        String previous;
        String current = text;
        do {
            previous = current;
            // Whole elements go first. Stripping the bare tags first would leave a script's body
            // behind as plain text.
            current = DANGEROUS_ELEMENT.matcher(current).replaceAll("");
            current = DANGEROUS_TAG.matcher(current).replaceAll("");
            // $1 puts back the tag text before the attribute, so only the handler is dropped. Each
            // match must start at '<', so a tag with two handlers loses one handler per pass, and
            // the loop removes the rest.
            current = EVENT_ATTRIBUTE.matcher(current).replaceAll("$1");
            current = SCRIPT_SCHEME.matcher(current).replaceAll("");
        } while (!current.equals(previous));
        return current;
    }
}
