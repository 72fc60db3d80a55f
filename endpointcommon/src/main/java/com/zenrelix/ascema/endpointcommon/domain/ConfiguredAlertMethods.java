package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;

/**
 * The ways the manager alerts users about sensitive data, as set in its alert settings: a popup on
 * the endpoint, an email over SMTP, or an email sent by an agent through the O365 or Gmail account
 * it searches. Clients read and send it as JSON with the field names below.
 */
public class ConfiguredAlertMethods implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Email over SMTP; the O365 and Gmail flags below cover the agent-sent kinds.
     */
    private boolean alertByEmail;
    /**
     * Field and accessor names are the JSON names clients use, so renaming one changes the JSON.
     */
    private boolean alertByPopup;
    private boolean alertByO365Email;
    private boolean alertByGmail;
    /**
     * Alert again on later runs about data already alerted on.
     */
    private boolean repeatAlerts;

    /**
     * Every method off.
     */
    public ConfiguredAlertMethods() {
    }

    public boolean isAlertByEmail() {
        return alertByEmail;
    }

    public void setAlertByEmail(boolean alertByEmail) {
        this.alertByEmail = alertByEmail;
    }

    public boolean isAlertByPopup() {
        return alertByPopup;
    }

    public void setAlertByPopup(boolean alertByPopup) {
        this.alertByPopup = alertByPopup;
    }

    public boolean isAlertByO365Email() {
        return alertByO365Email;
    }

    public void setAlertByO365Email(boolean alertByO365Email) {
        this.alertByO365Email = alertByO365Email;
    }

    public boolean isAlertByGmail() {
        return alertByGmail;
    }

    public void setAlertByGmail(boolean alertByGmail) {
        this.alertByGmail = alertByGmail;
    }

    public boolean isRepeatAlerts() {
        return repeatAlerts;
    }

    public void setRepeatAlerts(boolean repeatAlerts) {
        this.repeatAlerts = repeatAlerts;
    }

    /**
     * True if alerts go out by any kind of email: SMTP, O365 or Gmail.
     */
    public boolean hasAnyEmail() {
        // Popup is not counted, and repeatAlerts only changes when alerts go out, not whether they
        // do.
        return alertByEmail || alertByO365Email || alertByGmail;
    }

    @Override
    public String toString() {
        // Holds only flags, so it is fit for logs.
        return "email=" + alertByEmail + ", popup=" + alertByPopup + ", o365=" + alertByO365Email
                + ", gmail=" + alertByGmail + ", repeat=" + repeatAlerts;
    }
}
