/*
 * Sends one email through Jakarta Mail using the host, port, protocol, SSL flags and credentials
 * in an SMTPSettings. Success is reported as a boolean, and the text of a failure is kept for
 * getLastErrorMessage. Mail property keys are built from the protocol name; for protocol "smtps"
 * the host key is mail.smtps.host. getStoredSettings builds an SMTPSettings from the values saved
 * in SettingsFile.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.web.SMTPSettings;
import com.sun.mail.util.MailSSLSocketFactory;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailSender {
    private static final Logger LOG = Logger.getLogger(MailSender.class.getName());
    /**
     * Static and shared by every caller. A send that succeeds does not clear it, so it always
     * holds the most recent failure.
     */
    private static String lastErrorMessage;

    /**
     * Passes an empty HTML body, which makes send use the plain-text path.
     */
    public static boolean send(SMTPSettings settings, String recipientEmail, String title, String message ) {
        return send(settings, recipientEmail, title, message, "");
    }

    public static boolean send( SMTPSettings settings, String recipientEmail, String title, String message, String htmlmessage ) {


        try {

            String smtpHost = settings.getHost();
            int smtpPort = settings.getPort();
            String user = settings.getUser();
            String from = settings.getFromEmail();
            // A non-empty global from-override replaces the from address in the given settings.
            if (!SettingsFile.getInstance().getSMTPAlertFromOverride().isEmpty()) {
                from = SettingsFile.getInstance().getSMTPAlertFromOverride();
            }
            String pwd = settings.getPwd();
            Boolean useSSL = settings.isUseSSL();
            Boolean useStartSSL = settings.isUseStartSSL();
            // Credentials are used only when both user and password contain non-whitespace text.
            Boolean authenticate = !user.isBlank() && !pwd.isBlank();
            String protocol = settings.getProtocol();
            String ccEmail = settings.getCcEmail();
            boolean isSmtps = protocol.equals("smtps");

            // Host and port are checked before any mail property is written.
            if (smtpHost.isEmpty()) {
                lastErrorMessage= "No host set";
                LOG.warning( "Can't send mail message - no smpt host");
                return false;
            }

            if (smtpPort==0) {
                lastErrorMessage= "No port set";
                LOG.warning( "Can't send mail message - no port");
                return false;
            }

            // These are the JVM-wide system properties, so the keys set below stay in place after
            // this call and are overwritten by the next one.
            Properties props = System.getProperties();

            // Pins TLSv1.2. The constructor can throw GeneralSecurityException, which the last
            // catch handles.
            MailSSLSocketFactory sslSocketFactory = new MailSSLSocketFactory("TLSv1.2");
            props.put("mail."+protocol+".ssl.socketFactory", sslSocketFactory);

            props.put("mail.transport.protocol", protocol);
            props.setProperty("mail."+protocol+".host", smtpHost);
            props.setProperty("mail."+protocol+".port", Integer.toString(smtpPort));
            props.setProperty("mail."+protocol+".ssl.enable", useSSL.toString());
            props.setProperty("mail."+protocol+".starttls.enable", useStartSSL.toString());
            if (authenticate) {
                // With credentials present, auth is true only when SSL, STARTTLS or the smtps
                // protocol is in use. For example, protocol "smtp" with both flags false gives
                // "false".
                props.setProperty("mail."+protocol+".auth", Boolean.toString(useSSL || useStartSSL || isSmtps));
            }
            else {
                props.setProperty("mail."+protocol+".auth", "false");
            }

            // Get the default Session object.
            Session session = Session.getInstance(props);

            // Create a default MimeMessage object.
            MimeMessage msg = new MimeMessage(session);

            // Set From: header field of the header.
            msg.setFrom(new InternetAddress(from));

            // Set To: header field of the header.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipientEmail,false));

            // A CC list is parsed in non-strict mode, the same way as the recipient list.
            if (ccEmail.length()>0)
                msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccEmail,false));

            // Set Subject: header field
            msg.setSubject(title);

            // When HTML is given it becomes the whole body and the plain message is not sent.
            if (htmlmessage!=null && !htmlmessage.isEmpty()) {
                // Send the HTML message
                msg.setContent( htmlmessage, "text/html" );
            }else {
                // Now set the actual message
                msg.setText(message, "utf-8");
            }

            msg.setSentDate(new Date());

            // getTransport picks the protocol set in mail.transport.protocol; try-with-resources
            // closes the connection even if sending throws.
            try (Transport t = session.getTransport()) {
                if (authenticate) {
                    t.connect(smtpHost, user, pwd);
                } else {
                    t.connect();
                }
                // getAllRecipients covers both TO and CC addresses.
                t.sendMessage(msg, msg.getAllRecipients());
            }
            return true;
        }
        catch (AddressException ex )
        {
            // AddressException is a subclass of MessagingException, so this catch must stay ahead
            // of the next one.
            lastErrorMessage= ex.toString();
            LOG.log(Level.WARNING, "Failed to send message - adressing error {0}", lastErrorMessage);
        }
        catch (MessagingException ex )
        {
            lastErrorMessage= ex.toString();
            LOG.log(Level.WARNING, "Failed to send message - messaging error {0}", lastErrorMessage);
        }
        catch (GeneralSecurityException ex)
        {
            lastErrorMessage= ex.toString();
            LOG.log(Level.WARNING, "Failed to send message - ssl error {0}", lastErrorMessage);
        }
        return false;
    }

    /**
     * Copies the stored fields as they are; the from-override is applied in send, not here.
     */
    public static SMTPSettings getStoredSettings() {
        SettingsFile settings = SettingsFile.getInstance();

        SMTPSettings ret = new SMTPSettings();

        ret.setCcEmail(settings.getSMTPAlertCC());
        ret.setFromEmail(settings.getSMTPAlertFrom());
        ret.setHost(settings.getSMTPHost());
        ret.setPort(settings.getSMTPPort());
        ret.setProtocol(settings.getSMTPProt());
        ret.setPwd(settings.getSMTPPwd());
        ret.setUseSSL(settings.getUseSMTPSSL());
        ret.setUseStartSSL(settings.getUseSMTPStartSSL());
        ret.setUser(settings.getSMTPUser());
        return ret;
    }

    public static String getLastErrorMessage() {
        return lastErrorMessage;
    }
}
