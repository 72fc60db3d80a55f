/*
 * Serves the manager's administrative settings as REST endpoints under /api/admin/settings. Many
 * handlers read or write a single value on the shared SettingsFile instance. Others hand off to
 * injected collaborators: jmsManager for manager role, master link and attached secondaries;
 * proxySettings for UI host, port and protocol; jettyssl for UI certificates; derbyBackup for
 * database backups; importExport for task export and import; auditLogManager for the audit log
 * file and its appenders. Structured POST parameters arrive as JSON text in one request parameter
 * and are turned into objects by the editors that initBinder registers. Several text getters
 * answer 204 with an empty body when the stored value is empty, and 200 with the value otherwise.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointcommon.domain.ConfiguredAlertMethods;
import com.zenrelix.ascema.managercore.auditlog.AuditLogFormat;
import com.zenrelix.ascema.managercore.domain.ManagerRole;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerdomain.web.PortsInfo;
import com.zenrelix.ascema.managerdomain.web.SMTPSettings;
import com.zenrelix.ascema.managerdomain.web.UISSLSettings;
import com.zenrelix.ascema.managerdomain.web.WebFolder;
import com.zenrelix.ascema.managerdomain.web.WebLDAPConfig;
import com.zenrelix.ascema.managerdomain.web.WebSecondaryConfig;
import com.zenrelix.ascema.managerdomain.web.importexport.ImportExportFormat;
import com.zenrelix.ascema.managerservice.Application;
import com.zenrelix.ascema.managerservice.LoggingSettings;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogConfigurator;
import com.zenrelix.ascema.managerservice.controllers.AlertingController;
import com.zenrelix.ascema.managerservice.controllers.BuildVersion;
import com.zenrelix.ascema.managerservice.controllers.DerbyBackup;
import com.zenrelix.ascema.managerservice.controllers.FolderBrowser;
import com.zenrelix.ascema.managerservice.controllers.ImportExportService;
import com.zenrelix.ascema.managerservice.controllers.MailSender;
import com.zenrelix.ascema.managerservice.controllers.ProxySettings;
import com.zenrelix.ascema.managerservice.controllers.jettyssl.JettySSL;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.messaging.JMSManager;
import com.zenrelix.ascema.managerservice.rest.security.ad.LDAPConfig;
import com.google.gson.Gson;

import java.beans.PropertyEditorSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@RestController
@RequestMapping("/api/admin/settings")
public class SettingsRestService {

    /**
     * Class-wide logger. The catch blocks below call Logger.getLogger with the same class name,
     * which returns this same named logger, so their SEVERE entries land in the same place.
     */
    private final static Logger LOG = Logger.getLogger(SettingsRestService.class.getName());

    @Autowired
    private JMSManager jmsManager;
    @Autowired
    private ProxySettings proxySettings;
    @Autowired
    private AuditLogConfigurator auditLogManager;
    @Autowired
    private LicenseManager licenseManager;
    @Autowired
    AlertingController alertController;
    @Autowired
    private JettySSL jettyssl;

    @Autowired
    private DerbyBackup derbyBackup;

    @Autowired
    private BuildVersion buildVersion;

    @Autowired
    private ImportExportService importExport;

    /**
     * Taken once, when the controller is built, from SettingsFile.getInstance(). Every settings
     * getter and setter in this class goes through it, except testSMTPSettings, which reads the
     * stored password through a fresh getInstance() call.
     */
    private final SettingsFile settings = SettingsFile.getInstance();

    /**
     * The whole restart is delegated to Application.restart(). The void return means a successful
     * call sends the client no body.
     */
    @GetMapping(value = "/restart")
    void restart() {
        Application.restart();
    }

    @PostMapping(value = "/policytext")
    public void setPolicyTextString(@RequestParam("policytext") String text) {
        // Only the stripped text is stored. Comparing it with the raw input is just a way to
        // detect whether anything was removed: identical strings store the text unchanged and log
        // nothing, while any difference logs a warning once.
        var withoutxss = DataValidation.stripXSS(text);
        if (!withoutxss.equals(text)) {
            LOG.warning("Stripped potential XSS from policytext");
        }
        settings.setPolicyTextString(withoutxss);
    }

    /**
     * Answers 204 No Content with an empty body when no policy text is stored, so the UI can tell
     * "unset" from a value. The stored value must be non-null, because isEmpty() is called on it
     * directly.
     */
    @GetMapping("/policytext")
    public ResponseEntity<String> getPolicyTextString() {
        var ret = settings.getPolicyTextString();
        if (ret.isEmpty()) {
            return ResponseEntity
                    .status(HttpStatus.NO_CONTENT)
                    .body("");
        } else {
            return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(ret);
        }
    }

    /**
     * Unlike the policy text above, the URL goes to settings exactly as sent, with no stripping or
     * format check.
     */
    @PostMapping(value = "/policyurl")
    public void setPolicyUrl(@RequestParam("policyurl") String url) {
        settings.setPolicyURL(url);
    }

    @GetMapping("/policyurl")
    public ResponseEntity<String> getPolicyUrl() {
        var ret = settings.getPolicyURL();
        if (ret.isEmpty()) {
            return ResponseEntity
                    .status(HttpStatus.NO_CONTENT)
                    .body("");
        } else {
            return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(ret);
        }
    }

    // Returns a placeholder, never the real secret
    @GetMapping("/sharedsecret")
    public ResponseEntity<String> getSharedSecret() {
        return ResponseEntity
                .status(HttpStatus.OK)
                .body("NOT_THE_SECRET");
    }

    /**
     * Builds a new PortsInfo on each call instead of copying values from settings here. Whatever
     * port numbers the client sees come from PortsInfo's own construction.
     */
    @GetMapping(value = "/portInfo")
    public PortsInfo getPortInfo() {
        return new PortsInfo();
    }

    /**
     * info arrives as JSON text and is decoded by the PortsInfo editor in initBinder. The three
     * ports are written one after another, then logged together. The handler returns true once the
     * setters return, whatever values were sent.
     */
    @PostMapping(value = "/portInfo")
    public boolean putPortInfo(@RequestParam(name = "info") PortsInfo info) {
        settings.setJMDNSPort(info.getJmDnsPort());
        settings.setMessageServerPort(info.getMessageServerPort());
        settings.setUDPDiscoveryPort(info.getUdpPort());
        LOG.log(Level.INFO, "set jmdns={0} messages server port={1} udpPort={2}", new Object[]{info.getJmDnsPort(), info.getMessageServerPort(), info.getUdpPort()});
        return true;
    }

    /**
     * Unlike the port setters above, the boolean comes from jmsManager.setMasterPort, so a refusal
     * there reaches the client as false.
     */
    @PostMapping(value = "/masterport")
    public boolean putMasterPort(@RequestParam(name = "port") int port) {
        return jmsManager.setMasterPort(port);
    }

    /**
     * Reads go through the static ProxySettings.getPort(), while the matching POST writes through
     * the injected proxySettings bean. The host and protocol pairs below follow the same split.
     */
    @GetMapping("/proxyuiport")
    public ResponseEntity<Integer> getProxyUIPort() {
        return ResponseEntity
                .status(HttpStatus.OK)
                .body((ProxySettings.getPort()));
    }

    @PostMapping(value = "/proxyuiport")
    public void putProxyUIPort(@RequestParam("port") int port) {
        proxySettings.setPort(port);
    }

    @GetMapping("/uihost")
    public ResponseEntity<String> getUIHost() {
        return ResponseEntity
                .status(HttpStatus.OK)
                .body((ProxySettings.getHost()));
    }

    @PostMapping(value = "/uihost")
    public boolean putUIHost(@RequestParam("host") String host) {
        proxySettings.setHost(host);
        return true;
    }

    /**
     * The plain HTTP UI port lives in settings rather than in ProxySettings. It is also the value
     * stopIUSSL may overwrite when SSL is turned off.
     */
    @GetMapping("/uiport")
    public ResponseEntity<Integer> getUIPort() {
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(settings.getUIPort());
    }

    @PostMapping(value = "/uiport")
    public boolean putUIPort(@RequestParam("port") int port) {
        LOG.log(Level.INFO, "Set http UI Port {0}", port);
        settings.setUIPort(port);
        return true;
    }

    @GetMapping("/uiprot")
    public ResponseEntity<String> getUIProtocol() {
        return ResponseEntity
                .status(HttpStatus.OK)
                .body((ProxySettings.getProtocol()));
    }

    @PostMapping(value = "/uiprot")
    public boolean putUIProtocol(@RequestParam("prot") String prot) {
        proxySettings.setProtocol(prot);
        return true;
    }

    @GetMapping(value = "/primarymainui")
    public boolean getPrimaryIsMainUI() {
        return ProxySettings.getPrimaryIsMainUI();
    }

    /**
     * Returns whatever proxySettings.setPrimaryIsMainUI reports, not a fixed true like most
     * setters here.
     */
    @PostMapping(value = "/primarymainui")
    public boolean setPrimaryIsMainUI(@RequestParam(name = "main") boolean main) {
        return proxySettings.setPrimaryIsMainUI(main);
    }

    /**
     * The server log text comes from LoggingSettings. An empty log maps to 204, like the policy
     * getters.
     */
    @GetMapping("/serverlog")
    public ResponseEntity<String> getServerlog() {
        var serverlog = LoggingSettings.getServerLog();
        if (serverlog.isEmpty()) {
            return ResponseEntity
                    .status(HttpStatus.NO_CONTENT)
                    .body("");
        } else {
            return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(serverlog);
        }
    }

    @GetMapping("/auditindividual")
    public boolean getAuditIndividualMatches() {
        return settings.getAuditIndividualMatches();
    }

    @PostMapping(value = "/auditindividual")
    public boolean setAuditIndividualMatches(@RequestParam(name = "set") boolean set) {
        settings.setAuditIndividualMatches(set);
        return true;
    }

    /**
     * Loads the whole audit log into memory and decodes it with the platform default charset. Both
     * an absent log path and a read failure leave serverlog as "", so the client gets 204 in
     * either case; only the read failure is also logged at SEVERE.
     */
    @GetMapping("/auditlog")
    public ResponseEntity<String> getAuditlog() {
        var pathOpt = auditLogManager.getLogFilePath();
        String serverlog = "";
        if (pathOpt.isPresent()) {
            Path path = pathOpt.get();
            try {
                byte[] encoded = Files.readAllBytes(path);
                serverlog = new String(encoded, Charset.defaultCharset());
            } catch (IOException ex) {
                Logger.getLogger(SettingsRestService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (serverlog.isEmpty()) {
            return ResponseEntity
                    .status(HttpStatus.NO_CONTENT)
                    .body("");
        } else {
            return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(serverlog);
        }
    }

    @GetMapping(value = "/managerrole")
    public String getManagerRole() {
        // Sends the role's display name, the same form getManagerRoles lists and putManagerRole
        // accepts through ManagerRole.fromString.
        return settings.getManagerRole().getDisplayName();
    }

    @GetMapping(value = "/issecondary")
    public boolean getIsSecondary() {
        return settings.getManagerRole().equals(ManagerRole.SECONDARY);
    }

    @GetMapping(value = "/isprimary")
    public boolean getIsPrimary() {
        return settings.getManagerRole().equals(ManagerRole.PRIMARY);
    }

    @GetMapping(value = "/isstandalone")
    public boolean getIsStandalone() {
        return settings.getManagerRole().equals(ManagerRole.STANDALONE);
    }

    /**
     * Builds the roles the UI may offer, using the license limit on secondary managers. When that
     * limit is zero or negative, only STANDALONE and SECONDARY are listed, so PRIMARY is left out.
     * For example, a limit of 0 yields two names and a limit of 3 yields every ManagerRole
     * constant, in declaration order.
     */
    @GetMapping(value = "/availablemanagerroles")
    public List<String> getManagerRoles() {
        List<String> ret = new ArrayList<>();
        if (licenseManager.getMaxSecondaryManagers() <= 0) {
            ret.add(ManagerRole.STANDALONE.getDisplayName());
            ret.add(ManagerRole.SECONDARY.getDisplayName());
        } else {
            for (var r : ManagerRole.values()) {
                ret.add(r.getDisplayName());
            }
        }
        return ret;
    }

    /**
     * The text is mapped to a role by ManagerRole.fromString. The switch itself goes through
     * jmsManager rather than settings, so the returned boolean is that call's outcome.
     */
    @PostMapping(value = "/setmanagerrole")
    public boolean putManagerRole(@RequestParam(name = "role") String s) {
        ManagerRole role = ManagerRole.fromString(s);
        return jmsManager.setManagerRole(role);
    }

    /**
     * Read straight from settings, although the matching setter /setmasterurl goes through
     * jmsManager.setMasterUrl.
     */
    @GetMapping(value = "/masterurl")
    public String getMasterHost() {
        return settings.getMasterHost();
    }

    @PostMapping(value = "/setmasterurl")
    public boolean putMasterUrl(@RequestParam(name = "url") String url) {

        return jmsManager.setMasterUrl(url);
    }

    @GetMapping(value = "/serverlocation")
    public String getServerLocation() {
        return settings.getManagerName();
    }

    @GetMapping(value = "/attachedslaves")
    public List<WebSecondaryConfig> getAttachedSlaves() {
        return jmsManager.getAttachedSlaves();
    }

    @GetMapping(value = "/numattachedslaves")
    public int getNumAttachedSlaves() {
        // Fetches the attached list again and counts it, so the number reflects jmsManager's state
        // at this call, not at an earlier /attachedslaves request.
        return jmsManager.getAttachedSlaves().size();
    }

    /**
     * The secondary is named in the URL path. Whether it existed is decided by
     * jmsManager.deleteSlave, whose boolean is returned as is.
     */
    @DeleteMapping(value = "/deleteslave/{name}")
    public boolean deleteSlave(@PathVariable(name = "name") String name) {
        return jmsManager.deleteSlave(name);
    }

    @PostMapping(value = "/setserverlocation")
    public boolean putServerLocation(@RequestParam(name = "location") String loc) {
        return jmsManager.setServerName(loc);
    }

    /**
     * This setter and the three below each store one reports URL in its own settings field. None
     * of them validates the URL, and each always returns true.
     */
    @PostMapping(value = "/alerturl")
    public boolean setAlertUrl(@RequestParam(name = "url") String url) {
        settings.setIndividualReportsUrl(url);
        return true;
    }

    @PostMapping(value = "/o365alerturl")
    public boolean setO365AlertUrl(@RequestParam(name = "url") String url) {
        settings.setO365ReportsUrl(url);
        return true;
    }

    @PostMapping(value = "/googlealerturl")
    public boolean setGoogleAlertUrl(@RequestParam(name = "url") String url) {
        settings.setGoogleReportsUrl(url);
        return true;
    }

    @PostMapping(value = "/atlassianalerturl")
    public boolean setAtlassianAlertUrl(@RequestParam(name = "url") String url) {
        settings.setAtlassianReportsUrl(url);
        return true;
    }

    @GetMapping("/auditformat")
    public ResponseEntity<AuditLogFormat> getAuditFormat() {
        AuditLogFormat ret = settings.getAuditLogFormat();
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(ret);
    }

    /**
     * The format arrives as the enum's position, not its name. "0" selects the first
     * AuditLogFormat constant and "1" the second. Non-numeric text throws NumberFormatException,
     * and a number outside 0..values().length-1 throws ArrayIndexOutOfBoundsException; both happen
     * before settings change. Reordering the enum constants changes what every stored client value
     * means.
     */
    @PostMapping(value = "/auditformat")
    public boolean putAuditLogFormat(@RequestParam(name = "format") String f) {
        Integer i = Integer.valueOf(f);
        AuditLogFormat format = AuditLogFormat.values()[i];
        LOG.log(Level.INFO, "Set Use audit log format {0}", format.toString());
        settings.setAuditLogFormat(format);
        return true;
    }

    @GetMapping("/splunkenabled")
    public ResponseEntity<Boolean> getSplunkEnabled() {
        Boolean ret = settings.getUseSplunkTcp();
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(ret);
    }

    /**
     * The flag is saved before auditLogManager.updateAppenders() runs, so the appender update can
     * read the new value in the same request.
     */
    @PostMapping(value = "/splunkenabled")
    public boolean putSplunkEnabled(@RequestParam(name = "enabled") boolean b) {
        LOG.log(Level.INFO, "Set Use splunk tcp{0}", b);
        settings.setUseSplunkTcp(b);
        auditLogManager.updateAppenders();
        return true;
    }

    @GetMapping("/splunkport")
    public ResponseEntity<Integer> getSplunkPort() {
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(settings.getSplunkPort());
    }

    @GetMapping(value = "/splunkhost")
    public String getSplunkHost() {
        return settings.getSplunkHost();
    }

    @GetMapping(value = "/splunkssl")
    public boolean getSplunkSSL() {
        return settings.getSplunkUseSSL();
    }

    /**
     * Host, port and SSL flag are stored as three separate writes, in that order. Unlike
     * putSplunkEnabled, this handler does not call updateAppenders.
     */
    @PostMapping(value = "/splunklocation")
    public boolean putSplunkUrlAndPort(@RequestParam(name = "host") String host, @RequestParam("port") int port, @RequestParam(name = "ssl") boolean ssl) {
        LOG.log(Level.INFO, "Set Splunk Host {0}", host);
        settings.setSplunkHost(host);
        LOG.log(Level.INFO, "Set Splunk Port {0}", port);
        settings.setSplunkPort(port);
        LOG.log(Level.INFO, "Set Splunk ssl {0}", ssl);
        settings.setSplunkUseSSL(ssl);
        return true;
    }

    /**
     * Copies each SMTP field from settings into a new transfer object. The password is the one
     * field not taken from settings.
     */
    @GetMapping("/smtp")
    public ResponseEntity<SMTPSettings> getSMTPSettings() {
        SMTPSettings ret = new SMTPSettings();

        ret.setCcEmail(settings.getSMTPAlertCC());
        ret.setFromEmail(settings.getSMTPAlertFrom());
        ret.setHost(settings.getSMTPHost());
        ret.setPort(settings.getSMTPPort());
        ret.setUseSSL(settings.getUseSMTPSSL());
        ret.setUseStartSSL(settings.getUseSMTPStartSSL());
        ret.setUser(settings.getSMTPUser());
        ret.setProtocol(settings.getSMTPProt());
        ret.setPwd("##DUMMY##"); // Don't send pwd, replace with dummy

        return ResponseEntity
                .status(HttpStatus.OK)
                .body(ret);
    }

    /**
     * The client sends back the object from getSMTPSettings as JSON, decoded by the SMTPSettings
     * editor. Cc, from, host and user are trimmed, so each must be non-null; a null one throws at
     * its trim after the earlier setters have already been applied.
     */
    @PostMapping(value = "/smtp")
    public boolean putSMTPSettings(@RequestParam(name = "settings") SMTPSettings b) {
        LOG.log(Level.INFO, "Set smtp");
        settings.setSMTPAlertCC(b.getCcEmail().trim());
        settings.setSMTPAlertFrom(b.getFromEmail().trim());
        settings.setSMTPHost(b.getHost().trim());
        settings.setSMTPPort(b.getPort());
        settings.setUseSMPTSSL(b.isUseSSL());
        settings.setUseSMPTStartSSL(b.isUseStartSSL());
        settings.setSMTPProt(b.getProtocol());
        // The password is stored only when it is non-null, non-empty and not the "##DUMMY##"
        // marker. A form echoed back unchanged therefore keeps the stored password, and so does an
        // empty field.
        if (b.getPwd() != null && !b.getPwd().isEmpty() && !b.getPwd().equals("##DUMMY##")) {
            settings.setSMTPPwd(b.getPwd());
        }
        settings.setSMTPUSer(b.getUser().trim());
        return true;
    }

    /**
     * Sends the test using the settings posted in this request, not the stored ones, so a form can
     * be tried before it is saved. The answer is the literal "OK" on success; otherwise it is
     * MailSender's last error message.
     */
    @PostMapping(value = "/smtptest")
    public String testSMTPSettings(@RequestParam(name = "settings") SMTPSettings b, @RequestParam(name = "to") String to) {
        // Put the stored password if dummy value is sent
        if ("##DUMMY##".equals(b.getPwd())) {
            b.setPwd(SettingsFile.getInstance().getSMTPPwd());
        }
        // Subject and body are fixed texts, so a received test mail shows only that the host,
        // port, credentials and recipient work.
        boolean ok = MailSender.send(b, to, "test alert", "Test of Data Discovery email alerting");
        if (ok) {
            return "OK";
        } else {
            return MailSender.getLastErrorMessage();
        }
    }

    @GetMapping(value = "/o365alertfrom")
    public ResponseEntity<String> getO365AlertFrom() {
        String ret = settings.getO365AlertFrom();
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(ret);
    }

    @PostMapping(value = "/o365alertfrom")
    public boolean putO365AlertFrom(@RequestParam(name = "from") String from) {
        LOG.log(Level.INFO, "Set O365 alert from {0}", from);
        settings.setO365AlertFrom(from);
        return true;
    }

    @GetMapping(value = "/o365alertcc")
    public ResponseEntity<String> getO365AlertCC() {
        String ret = settings.getO365AlertCC();
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(ret);
    }

    @PostMapping(value = "/o365alertcc")
    public boolean putO365AlertCC(@RequestParam(name = "cc") String cc) {
        LOG.log(Level.INFO, "Set O365 alert cc {0}", cc);
        settings.setO365AlertCC(cc);
        return true;
    }

    /**
     * The Google cc endpoints map onto the Gmail-named settings fields.
     */
    @GetMapping(value = "/googlealertcc")
    public ResponseEntity<String> getGoogleAlertCC() {
        String ret = settings.getGmailAlertCC();
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(ret);
    }

    @PostMapping(value = "/googlealertcc")
    public boolean putGoogleAlertCC(@RequestParam(name = "cc") String cc) {
        LOG.log(Level.INFO, "Set Google alert cc {0}", cc);
        settings.setGmailAlertCC(cc);
        return true;
    }

    @GetMapping("/alertconfig")
    public ResponseEntity<ConfiguredAlertMethods> getAlertConfig() {
        ConfiguredAlertMethods ret = alertController.getConfigSettings();
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(ret);
    }

    /**
     * The alert method configuration is decoded from JSON by the ConfiguredAlertMethods editor and
     * saved through alertController, which also supplies the GET above.
     */
    @PostMapping(value = "/alertconfig")
    public boolean putAlertConfig(@RequestParam(name = "settings") ConfiguredAlertMethods b) {
        LOG.log(Level.INFO, "Set alert settings {0}", b);
        alertController.saveConfig(b);
        return true;
    }

    /**
     * Turns UI SSL off in settings and chooses which plain port the UI uses afterwards. With a
     * stored SSL port of 8443 and port=8080, the UI port becomes 8080. With port=8443, the UI port
     * already in settings is kept and only logged.
     */
    @PostMapping(value = "/nouissl")
    public boolean stopIUSSL(@RequestParam(name = "port") int port) {
        settings.setUISSL(false);
        if (port != settings.getUISSLPort()) {
            // The http port and the ssl port is not the same and will need to be updated to be usable again
            settings.setUIPort(port);
            LOG.log(Level.INFO, "unset ssl for UI port is now {0}", port);
        } else {
            LOG.log(Level.INFO, "unset ssl for UI port is now {0}", settings.getUIPort());
        }
        return true;
    }

    @GetMapping("/uisslconfig")
    public ResponseEntity<UISSLSettings> getUISSLConfig() {
        // The snapshot is built entirely from settings by UISSLSettings.fromSettingsFile, so it
        // shows what is stored, not what the running server currently uses.
        UISSLSettings ret = UISSLSettings.fromSettingsFile(settings);
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(ret);
    }

    /**
     * Configures UI SSL from uploaded PEM-style parts. The key file is required, while each
     * certificate upload becomes Optional.empty() when absent or empty, and jettyssl.fromCerts
     * decides the result. An IOException while opening the streams is logged and yields false.
     */
    @PostMapping(value = "/uisslfromcerts")
    public boolean putUISSLConfigFromCerts(@RequestParam(name = "key") MultipartFile key, @RequestParam(name = "certs") MultipartFile certs, @RequestParam(name = "certs2") MultipartFile certs2, @RequestParam(name = "port") int port) {
        InputStream keyStr = null;
        try {
            LOG.log(Level.INFO, "Set ui ssl settings from certs");
            keyStr = key.getInputStream();
            Optional<InputStream> certStr = Optional.empty();
            Optional<InputStream> certStr2 = Optional.empty();
            if (certs != null && !certs.isEmpty()) {
                certStr = Optional.of(certs.getInputStream());
            }
            if (certs2 != null && !certs2.isEmpty()) {
                certStr2 = Optional.of(certs2.getInputStream());
            }
            return jettyssl.fromCerts(keyStr, certStr, certStr2, port);
        } catch (IOException ex) {
            Logger.getLogger(SettingsRestService.class
                    .getName()).log(Level.SEVERE, null, ex);

        }
        return false;
    }

    /**
     * Same as the upload variant, but with file paths on the server. The key path is passed as
     * sent, while null or empty certificate paths become Optional.empty().
     */
    @PostMapping(value = "/uisslfromcertspath")
    public boolean putUISSLConfigFromCertsPath(@RequestParam(name = "key") String key, @RequestParam(name = "certs") String certs, @RequestParam(name = "certs2") String certs2, @RequestParam(name = "port") int port) {
        LOG.log(Level.INFO, "Set ui ssl settings from file");
        Optional<String> certOpt = Optional.empty();
        Optional<String> certOpt2 = Optional.empty();
        if (certs != null && !certs.isEmpty()) {
            certOpt = Optional.of(certs);
        }
        if (certs2 != null && !certs2.isEmpty()) {
            certOpt2 = Optional.of(certs2);
        }
        return jettyssl.fromCertsPath(key, certOpt, certOpt2, port);
    }

    /**
     * The keystore upload is read fully into a byte array. Its original client filename is passed
     * along with the passwords, the alias and the port, and jettyssl.fromKeyStore decides the
     * result. An IOException while reading the upload is logged and yields false.
     */
    @PostMapping(value = "/uisslfromkeystore")
    public boolean putUISSLConfigFromKeyStore(@RequestParam(name = "keystore") MultipartFile keystore, @RequestParam(name = "keystorepwd") String keystorepwd, @RequestParam(name = "keypwd") String keypwd, @RequestParam(name = "alias") String alias, @RequestParam(name = "port") int port) {
        InputStream keyStr = null;
        try {
            LOG.log(Level.INFO, "Set ui ssl settings from ks");
            keyStr = keystore.getInputStream();
            byte[] bytes = IOUtils.toByteArray(keyStr);
            String name = keystore.getOriginalFilename();
            return jettyssl.fromKeyStore(bytes, name, keystorepwd, keypwd, alias, port);
        } catch (IOException ex) {
            Logger.getLogger(SettingsRestService.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    @PostMapping(value = "/uisslfromkeystorepath")
    public boolean putUISSLConfigFromKeyStorePath(@RequestParam(name = "keystore") String keystore, @RequestParam(name = "keystorepwd") String keystorepwd, @RequestParam(name = "keypwd") String keypwd, @RequestParam(name = "alias") String alias, @RequestParam(name = "port") int port) {
        LOG.log(Level.INFO, "Set ui ssl settings from ks path");
        return jettyssl.fromKeyStorePath(keystore, keystorepwd, keypwd, alias, port);
    }

    @PostMapping(value = "/getsubdir")
    public List<WebFolder> getSubDir(@RequestParam(name = "path") String path,
                                     @RequestParam(name = "ext") List<String> extensions) {
        // A new FolderBrowser is built for each request with the extension list, so the filter is
        // never shared between calls.
        FolderBrowser fsbrowser = new FolderBrowser(extensions);
        return fsbrowser.browse(path);
    }

    @GetMapping(value = "/buildversion")
    public String getBuildInfo() {
        return buildVersion.getBuildVersionAtTime();
    }

    /**
     * The logo always lives under the fixed name built here in the icon folder, the same name the
     * upload and download handlers use. A missing file still counts as success, so unsetting twice
     * returns true both times.
     */
    @PostMapping(value = "/unsetlogo")
    public boolean unsetLogo() {
        Path folder = WorkingFolder.getIconFolder().toPath();
        String filename = "logo." + "stored";
        try {
            Files.delete(folder.resolve(filename));
            return true;
        } catch (NoSuchFileException e) {
            LOG.info("No logo file to unset");
            return true;
        } catch (IOException ex) {
            Logger.getLogger(SettingsRestService.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * The upload is written under the fixed logo name, and REPLACE_EXISTING overwrites any earlier
     * logo. The client's original filename is only logged, never used as a path.
     * try-with-resources closes the upload stream on both success and failure.
     */
    @PostMapping(value = "/uploadlogo")
    public boolean handleLogoFileUpload(@RequestParam("file") MultipartFile file) {
        Path folder = WorkingFolder.getIconFolder().toPath();
        String filename = "logo." + "stored";
        try (InputStream inputStream = file.getInputStream()) {
            Files.copy(inputStream, folder.resolve(filename),
                    StandardCopyOption.REPLACE_EXISTING);
            LOG.log(Level.INFO, "Stored logo {0}", file.getOriginalFilename());
            return true;
        } catch (IOException ex) {
            Logger.getLogger(SettingsRestService.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        return false;

    }

    /**
     * Serves the stored logo as a generic byte stream under the same fixed name. The handler falls
     * through to 404 when the resource reports neither exists() nor isReadable(), or when the path
     * cannot form a URL.
     */
    @GetMapping(value = "/logo")
    public ResponseEntity<Resource> getLogo() {
        try {
            Path folder = WorkingFolder.getIconFolder().toPath();
            String filename = "logo." + "stored";
            Path toFile = folder.resolve(filename);
            Resource resource = new UrlResource(toFile.toUri());
            if (resource.exists() || resource.isReadable()) {
                return ResponseEntity.ok()
                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                        .body(resource);
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(SettingsRestService.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        return ResponseEntity.notFound().build();
    }

    @GetMapping(value = "/companyname")
    public ResponseEntity<String> getCompanyName() {
        String ret = settings.getCompanyName();
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(ret);
    }

    @PostMapping(value = "/companyname")
    public boolean putCompanyName(@RequestParam(name = "name") final String name) {
        LOG.log(Level.INFO, "Set company name {0}", name);
        settings.setCompanyName(name);
        return true;
    }

    @GetMapping(value = "/defaultalertsubject")
    public ResponseEntity<String> getDefaultAlertSubject() {
        String ret = settings.getDefaultAlertSubject();
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(ret);
    }

    @PostMapping(value = "/defaultalertsubject")
    public boolean putDefaultAlertSubject(@RequestParam(name = "alert_subject") final String alertSubject) {
        LOG.log(Level.INFO, "Set Default Alert Subject {0}", alertSubject);
        settings.setDefaultAlertSubject(alertSubject);
        return true;
    }

    /**
     * An empty stored repository setting is reported as WorkingFolder's default folder, so the
     * client always sees a path and never an empty string.
     */
    @GetMapping(value = "/datarepo")
    public String getDataRepo() {
        String ret = settings.getDataRepository();
        if (ret.isEmpty()) {
            ret = WorkingFolder.getDefaultDataRepoFolder();
        }
        return ret;
    }

    /**
     * The folder is stored only if it exists and is a directory; otherwise the handler logs a
     * warning and returns false, and settings stay unchanged. For example, an existing regular
     * file passes the first check but fails the second.
     */
    @PostMapping(value = "/datarepo")
    public boolean putDataRepo(@RequestParam(name = "folder") final String folder) {
        var f = new File(folder);
        if (!f.exists()) {
            LOG.log(Level.WARNING, "Folder does not exist {0}", folder);
            return false;
        }
        if (!f.isDirectory()) {
            LOG.log(Level.WARNING, "Not a folder {0}", folder);
            return false;
        }
        settings.setDataRepository(folder);
        return true;
    }

    /**
     * True only when both the per-report LDAP flag and the global LDAP flag are set. With LDAP
     * disabled globally, a stored true for individual reports still reads as false.
     */
    @GetMapping(value = "/ldapindividualreports")
    public boolean getLDAPEnabledForIndividualReports() {
        return settings.getLDAPEnabledForIndividualReports() && settings.getLDAPEnabled();
    }

    /**
     * Masked the same way: the ignore-failures flag only reads as true while LDAP itself is
     * enabled.
     */
    @GetMapping(value = "/ldapindividualreportsignorefailures")
    public boolean getLDAPIgnoreFailuresForIndividualReports() {
        return settings.getIgnoreLDAPFailureForIndividualReports() && settings.getLDAPEnabled();
    }
    
    /**
     * A new LDAPConfig is built for each GET and converted to its web form. Updates go through the
     * static LDAPConfig.update instead.
     */
    @GetMapping(value = "/ldapconfig")
    public ResponseEntity<WebLDAPConfig> getLdapConfig() {
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(new LDAPConfig().toWebLdapConfig());
    }

    @PostMapping(value = "/ldapconfig")
    public boolean putLdapConfig(@RequestParam(name = "config") final WebLDAPConfig config) {
        LDAPConfig.update(config);
        return true;
    }

    @GetMapping(value = "/availableexport")
    public ImportExportFormat getAvailableToExport() {
        return importExport.getAllToExport();
    }

    /**
     * Builds a download name from the caller, the current time and the build version. A missing
     * principal becomes "unknown". The instant is cut to whole seconds so toString prints no
     * fraction, and removing '-' and ':' turns yyyy-MM-ddTHH:mm:ssZ into yyyyMMddTHHmmssZ.
     */
    @PostMapping(value = "/selectedexport")
    public ResponseEntity<ByteArrayResource> selectedExportToString(final Principal principal, @RequestParam(name = "selected") ImportExportFormat format) {
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }
        Instant instant = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String version = buildVersion.getBuildVersion();
        String str = instant.toString().replace("-", "").replace(":", "");
        String filename = "DataDiscoveryTaskExport_" + name + "_" + str + "_" + version + ".json";

        String content = importExport.exportToString(name, format);
        // getBytes() with no argument encodes the export text in the platform default charset. The
        // filename is sent as the raw Content-Disposition header value.
        ByteArrayResource body = new ByteArrayResource(content.getBytes());
        return ResponseEntity.ok()
                .header("Content-Disposition", filename)
                .body(body);
    }

    /**
     * Parses an uploaded export file as UTF-8 text into an ImportExportFormat without applying it.
     * An empty Optional from importExport answers 422 Unprocessable Content, and a failure reading
     * the upload answers 500 with no body.
     */
    @PostMapping(value = "/convertImport")
    public ResponseEntity<ImportExportFormat> convertImportFile(@RequestParam(name = "file") MultipartFile file) {
        try {
            byte[] bytes = file.getBytes();
            String s = new String(bytes, "UTF-8");
            Optional<ImportExportFormat> ret = importExport.fullImportFromString(s);
            if (ret.isEmpty()) {
                return ResponseEntity
                        .unprocessableContent()
                        .build();
            }
            return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(ret.get());
        } catch (IOException ex) {
            Logger.getLogger(SettingsRestService.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(null);
    }

    /**
     * Applies the entries the client selected from the converted import. Like the export, it
     * records the caller's name, or "unknown" when no principal is present.
     */
    @PostMapping(value = "/selectedimport")
    public ImportExportFormat importSelected(final Principal principal, @RequestParam(name = "selected")
            ImportExportFormat format) {

        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }
        return importExport.importSelected(name, format);
    }

    @GetMapping(value = "/allowedcontentreason")
    public boolean getAllowedContentReason() {
        return settings.getAllowedContentReason();
    }

    @PostMapping(value = "/allowedcontentreason")
    public boolean setAllowedContentReason(@RequestParam(name = "set") boolean set) {
        settings.setAllowedContentReason(set);
        return true;
    }

    /**
     * Tells the UI whether backups apply at all, based on derbyBackup.usingDerbyDb(). The backup
     * endpoints below delegate to derbyBackup and return its results unchanged.
     */
    @GetMapping(value = "/canbackupdb")
    public boolean getCanBackupDb() {
        return derbyBackup.usingDerbyDb();
    }

    @PostMapping(value = "/backupdb")
    public boolean backupdb() {
        return derbyBackup.backup();
    }

    @GetMapping(value = "/isbackingupdb")
    public boolean isBackingUp() {
        return derbyBackup.isBackingUp();
    }

    @GetMapping(value = "/listdbbackups")
    public List<String> listDbBackups() {
        return derbyBackup.listBackups();
    }

    /**
     * The backup is identified by one of the names that /listdbbackups returns.
     */
    @PostMapping(value = "/deletedbbackup")
    public boolean deletebackup(@RequestParam(name = "name") String name) {
        return derbyBackup.deleteBackup(name);
    }

    @GetMapping(value = "/servertimezone")
    public String getServerTimeZone() {
        // Reports the JVM's default zone ID, for example "UTC", not any zone kept in settings.
        ZoneId z = ZoneId.systemDefault();
        return z.getId();
    }

    @GetMapping(value = "/allowedknowledgeBase")
    public boolean getAllowedKnowledgeBase() {
        return settings.getKBaseEnabled();
    }

    @PostMapping(value = "/allowedknowledgeBase")
    public boolean setAllowedKnowledgeBase(@RequestParam(name = "set") boolean set) {
        settings.setKBaseEnabled(set);
        return true;
    }

    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        dataBinder.registerCustomEditor(
                PortsInfo.class, new PropertyEditorSupport() {
            // Each editor keeps the decoded object in its own field and overrides getValue to
            // return it, instead of using PropertyEditorSupport's own setValue storage.
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                // The text must be JSON for the target class. Malformed text makes Gson throw, and
                // the binding of that parameter fails before the handler runs.
                value = new Gson().fromJson(text, PortsInfo.class);
            }
        });
        dataBinder.registerCustomEditor(
                SMTPSettings.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, SMTPSettings.class);
            }
        });
        dataBinder.registerCustomEditor(
                ConfiguredAlertMethods.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, ConfiguredAlertMethods.class);
            }
        });
        dataBinder.registerCustomEditor(
                UISSLSettings.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, UISSLSettings.class);
            }
        });
        dataBinder.registerCustomEditor(
                WebLDAPConfig.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, WebLDAPConfig.class);
            }
        });
        // Unlike the Gson editors, this one catches the parse error itself. The failure is only
        // logged and value keeps its previous content, which is null for a newly registered
        // editor, so the handler can receive a null format.
        dataBinder.registerCustomEditor(
                ImportExportFormat.class, new PropertyEditorSupport() {
            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                try {
                    // A new ObjectMapper is created for each conversion. Jackson, not Gson, is
                    // used here, so the Jackson mapping rules decide how ImportExportFormat is
                    // read.
                    ObjectMapper mapper = new ObjectMapper();
                    value = mapper.readValue(text, ImportExportFormat.class);
                } catch (JacksonException ex) {
                    Logger.getLogger(SettingsRestService.class
                            .getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }
}
