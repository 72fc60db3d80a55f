/*
 * Identifies one issue, comment or attachment of a service request and turns that identity into
 * one string and back. Each public constructor fixes the content type and takes the issue id from
 * the SDRequest. The item id is the issue id again, the comment id, or the attachment's content
 * URL. toSerialisedString joins type, issue id and item id with "##", and fromString splits them
 * apart again.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.util.Optional;

public class JSMConfirmInfo {
    
    public enum CONTENT_TYPE {
        ISSUE,
        COMMENT,
        ATTACHMENT
    }

    private final CONTENT_TYPE type;
    private final String issueId;
    private final String itemId;

    /**
     * Package-private; fromString uses it to rebuild an instance from its three serialised parts.
     */
    JSMConfirmInfo(CONTENT_TYPE type, String issueId, String id) {
        this.type = type;
        this.issueId = issueId;
        this.itemId = id;
    }

    public JSMConfirmInfo(SDAttachment attach, SDRequest issue) {
        type = CONTENT_TYPE.ATTACHMENT;
        issueId = issue.getIssueId();
        itemId = attach.getContentUrl();
    }

    public JSMConfirmInfo(SDRequest issue) {
        type = CONTENT_TYPE.ISSUE;
        issueId = issue.getIssueId();
        itemId = issue.getIssueId();
    }

    public JSMConfirmInfo(SDComment comment, SDRequest issue) {
        type = CONTENT_TYPE.COMMENT;
        issueId = issue.getIssueId();
        itemId = comment.getId();
    }

    /**
     * @return the type
     */
    public CONTENT_TYPE getType() {
        return type;
    }

    /**
     * @return the issueId
     */
    public String getIssueId() {
        return issueId;
    }

    /**
     * @return the id
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * Example: an ISSUE with issue id 10001 gives "ISSUE##10001##10001".
     */
    public String toSerialisedString() {
        return type.name() + "##" + issueId + "##" + itemId;
    }

    public static Optional<JSMConfirmInfo> fromString(String in) {
        if (in.contains("##")) {
            final String[] parts = in.split("##");
            // String.split drops trailing empty parts, so "ISSUE##10001##" gives two parts and an
            // empty result. An item id containing "##" gives more than three parts and also an
            // empty result.
            if (parts.length == 3) {
                // valueOf throws IllegalArgumentException for a first part that is not a
                // CONTENT_TYPE name, so an unknown type is not turned into an empty result.
                final CONTENT_TYPE ct = CONTENT_TYPE.valueOf(parts[0]);
                final String id = parts[1];
                final String self = parts[2];
                return Optional.of(new JSMConfirmInfo(ct, id, self));
            }
        }
        return Optional.empty();
    }
}
