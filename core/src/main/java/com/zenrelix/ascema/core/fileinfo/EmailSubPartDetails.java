package com.zenrelix.ascema.core.fileinfo;

import com.zenrelix.ascema.parsers.ParsedMetadata;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.apache.tika.metadata.TikaCoreProperties;

/**
 * The e-mail an attachment came with: its sender, recipients and subject, kept with the
 * attachment's part so the attachment is reported, and matched by e-mail address patterns, as
 * part of that e-mail.
 */
public class EmailSubPartDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Tika names the e-mail fields "Message:From", "Message:To-Email" and so on.
     */
    private static final String MESSAGE_PREFIX = "Message:";

    /**
     * The e-mail's "Message:..." entries and its subject, by metadata name.
     */
    private final TreeMap<String, String> metadata = new TreeMap<>();
    private final String subject;

    /**
     * @param emailMetadata the metadata of the e-mail document itself
     */
    public EmailSubPartDetails(ParsedMetadata emailMetadata) {
        for (Map.Entry<String, String> e : emailMetadata.getMetadataAsMap().entrySet()) {
            // Only the e-mail's own "Message:" fields are kept, not the rest of the e-mail
            // document's metadata.
            if (e.getKey().startsWith(MESSAGE_PREFIX)) {
                metadata.put(e.getKey(), e.getValue());
            }
        }
        String title = emailMetadata.get(TikaCoreProperties.TITLE);
        // A missing title gives an empty subject, and getDescription then drops the ": subject"
        // tail.
        subject = title == null ? "" : title;
        // An empty subject is not stored, so patterns never see an empty title entry.
        if (!subject.isEmpty()) {
            metadata.put(TikaCoreProperties.TITLE.getName(), subject);
        }
    }

    public String getSubject() {
        return subject;
    }

    /**
     * The sender as Tika gives it, e.g. "Ann Lee &lt;ann@example.com&gt;"; empty when unknown.
     */
    public String getFrom() {
        // With no sender the description reads "Attachment of e-mail from " with nothing after it.
        return metadata.getOrDefault(MESSAGE_PREFIX + "From", "");
    }

    /**
     * The e-mail's fields, to be checked by metadata patterns along with the attachment's own.
     */
    public Map<String, String> getMetadata() {
        // This is the live map, not a copy.
        return metadata;
    }

    /**
     * E.g. "Attachment of e-mail from Ann Lee &lt;ann@example.com&gt;: Quarterly figures".
     */
    public String getDescription() {
        return "Attachment of e-mail from " + getFrom() + (subject.isEmpty() ? "" : ": " + subject);
    }
}
