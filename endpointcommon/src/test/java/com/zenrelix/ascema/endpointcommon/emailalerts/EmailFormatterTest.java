/*
 * Checks the email formatter in two ways. A new formatter writes its default template into the
 * given folder when none is there, and otherwise uses the template already present. Plain-text
 * bodies join the summary and links with blank lines. HTML bodies escape the text and place it
 * where the template's content marker stands.
 */
package com.zenrelix.ascema.endpointcommon.emailalerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmailFormatterTest {

    @TempDir
    Path folder;

    @Test
    void defaultTemplateIsWrittenAndTextIsEscapedIntoIt() throws Exception {
        EmailFormatter f = new EmailFormatter(folder.toString());
        assertTrue(Files.exists(folder.resolve(EmailFormatter.TEMPLATE_FILE)));

        // The ampersand in the link must become &amp; inside the href, the same escaping the text
        // gets, so the query string stays valid HTML.
        String html = f.getHtmlEmailBody("Found <secret> & more", "https://ui/report?a=1&b=2");
        assertTrue(html.contains("<p>Found &lt;secret&gt; &amp; more</p>"));
        assertTrue(html.contains("<a href=\"https://ui/report?a=1&amp;b=2\">"));
        assertEquals("Found it\n\nhttps://ui/r", f.getPlainTextEmailBody("Found it", "https://ui/r"));
        // An empty link gives the summary alone, with no trailing blank lines.
        assertEquals("Found it", f.getPlainTextEmailBody("Found it", ""));
    }

    @Test
    void anExistingTemplateIsUsedAndDigestsListEveryAlert() throws Exception {
        // The template is written before the formatter is built, so the constructor finds it and
        // keeps it instead of writing the default; the div around the marker shows where the
        // content lands.
        Files.writeString(folder.resolve(EmailFormatter.TEMPLATE_FILE), "<div>" + EmailFormatter.CONTENT + "</div>");
        EmailFormatter f = new EmailFormatter(folder.toString());
        // The third alert repeats the second, and the expected bodies below hold only two entries,
        // in insertion order.
        LinkedHashSet<EmailToSend> alerts = new LinkedHashSet<>(List.of(
                new EmailToSend("a@x", "l1", "t", "first", "Jira"),
                new EmailToSend("a@x", "l2", "t", "second", "Jira"),
                new EmailToSend("a@x", "l2", "t", "second", "Jira")));

        // Each entry is the alert text followed by its link on the next line, and a blank line
        // separates the summary and each entry.
        assertEquals("Two users\n\nfirst\nl1\n\nsecond\nl2", f.getPlainTextEmailBodyMultiple("Two users", alerts));
        String html = f.getHtmlEmailBodyMultiple("Two users", alerts);
        assertTrue(html.startsWith("<div><p>Two users</p>"));
        assertTrue(html.contains("<li>first<br>\n<a href=\"l1\">l1</a></li>"));
        assertTrue(html.endsWith("</ul>\n</div>"));
    }
}
