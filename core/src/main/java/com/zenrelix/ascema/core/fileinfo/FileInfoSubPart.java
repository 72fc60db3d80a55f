package com.zenrelix.ascema.core.fileinfo;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * One searchable part of a file or item: the file's own text, a document embedded in it (an
 * archive entry, an e-mail attachment...), or a field of a cloud item. Matches are reported per
 * part, under the part's name.
 */
public class FileInfoSubPart implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Where the part is in its file, e.g. "/report.docx" for an archive entry; empty for the
     * file's own text. For a cloud item, the field it holds, e.g. "Description".
     */
    private final String name;
    private final String text;
    /**
     * The XHTML of the part, when the parser kept it; else empty.
     */
    private final String xml;
    /**
     * A TreeMap keeps keys sorted and is Serializable, as the caches need.
     */
    private final TreeMap<String, String> metadata;
    /**
     * A link that opens the part, for cloud items; else empty.
     */
    private String link = "";
    private boolean isEmail = false;
    private boolean isEmailAttachment = false;
    /**
     * Null unless the part is an attachment whose e-mail is known.
     */
    private EmailSubPartDetails emailParts = null;

    public FileInfoSubPart(String name, String text, String xml, Map<String, String> metadata) {
        // Nulls become empty strings, so these getters never return null.
        this.name = name == null ? "" : name;
        this.text = text == null ? "" : text;
        this.xml = xml == null ? "" : xml;
        // metadata must not be null, or building the TreeMap throws a NullPointerException. The
        // copy keeps later changes to the caller's map out of the part.
        this.metadata = new TreeMap<>(metadata);
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getXml() {
        return xml;
    }

    public Map<String, String> getMetadata() {
        // The live map, not a copy.
        return metadata;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link == null ? "" : link;
    }

    /**
     * Whether the part is an e-mail message (a .eml or .msg file, or one inside a mailbox).
     */
    public boolean isIsEmail() {
        return isEmail;
    }

    public void setIsEmail(boolean isEmail) {
        this.isEmail = isEmail;
    }

    public boolean isIsEmailAttachment() {
        return isEmailAttachment;
    }

    public void setIsEmailAttachment(boolean isEmailAttachment) {
        this.isEmailAttachment = isEmailAttachment;
    }

    public Optional<EmailSubPartDetails> getEmailParts() {
        return Optional.ofNullable(emailParts);
    }

    public void setEmailParts(EmailSubPartDetails emailParts) {
        this.emailParts = emailParts;
    }

    /**
     * What a result for this part says about it: for an e-mail attachment, the e-mail it came
     * with; else empty.
     */
    public String getInfo() {
        // Built on each call from the e-mail's sender and subject.
        return emailParts == null ? "" : emailParts.getDescription();
    }

    /**
     * The part's text, which is what is stored when a part is retrieved.
     */
    @Override
    public String toString() {
        return text;
    }
}
