package com.zenrelix.ascema.endpointcommon.emailalerts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

/**
 * Builds the plain text and HTML bodies of alert emails. The HTML is laid out by the template
 * {@value #TEMPLATE_FILE} in the working folder, which an administrator may restyle: the alert
 * goes where {@value #CONTENT} stands. The template is written with a plain default when the
 * folder has none.
 */
public class EmailFormatter {

    static final String TEMPLATE_FILE = "alertemail.html";
    static final String CONTENT = "{{content}}";

    private static final String DEFAULT_TEMPLATE = "<!DOCTYPE html>\n"
            + "<html>\n"
            + "<head><meta charset=\"UTF-8\"></head>\n"
            + "<body style=\"font-family: Arial, Helvetica, sans-serif; font-size: 14px;\">\n"
            + CONTENT + "\n"
            + "</body>\n"
            + "</html>\n";

    private final String template;

    /**
     * @param workingFolder the folder holding (or to hold) the template
     * @throws IOException if the template cannot be read or the default written
     */
    public EmailFormatter(String workingFolder) throws IOException {
        Path path = Paths.get(workingFolder, TEMPLATE_FILE);
        // An existing template is never overwritten, so an administrator's edits survive restarts.
        if (!Files.exists(path)) {
            // The working folder must already exist; writing into a missing one fails with an
            // IOException.
            Files.writeString(path, DEFAULT_TEMPLATE, StandardCharsets.UTF_8);
        }
        // The template is read once here; later edits to the file apply only to formatters made
        // afterwards.
        template = Files.readString(path, StandardCharsets.UTF_8);
    }

    /**
     * The text, then the link on a line of its own after a blank line; no link line when the
     * link is null or empty.
     */
    public String getPlainTextEmailBody(String bodytext, String link) {
        StringBuilder sb = new StringBuilder(bodytext);
        if (link != null && !link.isEmpty()) {
            sb.append("\n\n").append(link);
        }
        return sb.toString();
    }

    public String getHtmlEmailBody(String bodytext, String link) {
        // replace substitutes every occurrence, so each content marker gets the alert. A template
        // without the marker yields an email with no alert text.
        return template.replace(CONTENT, paragraph(bodytext) + linkParagraph(link));
    }

    /**
     * A digest: the wrapping text, then one block per alert, blocks apart by a blank line, each
     * its text with the link on the next line (no link line when it has none).
     */
    public String getPlainTextEmailBodyMultiple(String bodywrap, Collection<EmailToSend> emails) {
        StringBuilder sb = new StringBuilder(bodywrap);
        for (EmailToSend e : emails) {
            sb.append("\n\n").append(e.getBodytext());
            if (e.getLink() != null && !e.getLink().isEmpty()) {
                sb.append("\n").append(e.getLink());
            }
        }
        return sb.toString();
    }

    public String getHtmlEmailBodyMultiple(String bodywrap, Collection<EmailToSend> emails) {
        StringBuilder sb = new StringBuilder(paragraph(bodywrap));
        sb.append("<ul>\n");
        for (EmailToSend e : emails) {
            // Escaping comes before line breaks become br tags, or the tags themselves would be
            // escaped and show as text.
            sb.append("<li>").append(escape(e.getBodytext()).replace("\n", "<br>\n"));
            if (e.getLink() != null && !e.getLink().isEmpty()) {
                sb.append("<br>\n").append(anchor(e.getLink()));
            }
            sb.append("</li>\n");
        }
        sb.append("</ul>\n");
        return template.replace(CONTENT, sb.toString());
    }

    private static String paragraph(String text) {
        return "<p>" + escape(text).replace("\n", "<br>\n") + "</p>\n";
    }

    private static String linkParagraph(String link) {
        if (link == null || link.isEmpty()) {
            return "";
        }
        return "<p>" + anchor(link) + "</p>\n";
    }

    private static String anchor(String link) {
        String escaped = escape(link);
        // The same escaped text serves as href and as the visible link. In an attribute &amp;
        // reads back as &, so "a?x=1&y=2" still opens "a?x=1&y=2".
        return "<a href=\"" + escaped + "\">" + escaped + "</a>";
    }

    /**
     * Escapes the characters HTML gives a meaning to, so text from results or settings shows as
     * written.
     */
    private static String escape(String text) {
        // One pass over the characters, so an entity added here is never escaped again. For
        // example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
