package com.zenrelix.ascema.endpointcommon.emailalerts;

import java.util.Objects;

/**
 * One alert to email: who to, its title and text, the link to the user's report and the platform
 * area (e.g. "Confluence") the sensitive data was found in.
 */
public class EmailToSend {

    private final String email;
    private final String link;
    private final String title;
    private final String bodytext;
    private final String area;

    public EmailToSend(String email, String link, String title, String bodytext, String area) {
        this.email = email;
        this.link = link;
        this.title = title;
        this.bodytext = bodytext;
        this.area = area;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getBodytext() {
        return bodytext;
    }

    public String getArea() {
        return area;
    }

    /**
     * Compared by every field: alerts are gathered in sets, so one user found in many results
     * is emailed once.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof: an instance of a subclass never equals an EmailToSend,
        // which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EmailToSend other = (EmailToSend) obj;
        return Objects.equals(email, other.email)
                && Objects.equals(link, other.link)
                && Objects.equals(title, other.title)
                && Objects.equals(bodytext, other.bodytext)
                && Objects.equals(area, other.area);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, as hash sets require; a change to one needs the same
        // change to the other. All fields are final, so the hash cannot change while the alert
        // sits in a set.
        return Objects.hash(email, link, title, bodytext, area);
    }
}
