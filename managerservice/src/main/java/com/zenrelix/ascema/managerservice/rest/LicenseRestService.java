package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.license.ReadonlyAscemaLicense;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.domain.LicenseAllocation;
import com.zenrelix.ascema.managerdomain.web.LicenseDetails;
import com.zenrelix.ascema.managerdomain.web.WebSecondaryConfig;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.license.LicenseProblemException;
import com.zenrelix.ascema.managerservice.messaging.serverserver.MasterEnd;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletResponse;

import java.beans.PropertyEditorSupport;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * REST endpoints under /api/admin/license for uploading the manager license, reading its limits
 * and managing per-manager allocations of it.
 */
@RestController
@RequestMapping("/api/admin/license")
public class LicenseRestService {

    private static final Logger LOG = Logger.getLogger(LicenseRestService.class.getName());

    @Autowired
    private LicenseManager manager;

    @Autowired
    private MasterEnd master;

    /**
     * Upload a license from a string (typically entered in on the text field)
     *
     *
     * @param s the license text
     * @return true if the parsing was successful, otherwise false
     */
    @PostMapping("/asstring")
    public boolean uploadLicenseAsString(
            @RequestParam("license") String s) {

        try {
            // Returns whatever the license manager reports. A LicenseProblemException is logged
            // and turned into false, so callers only ever see a boolean.
            return manager.setLicense(s);
        } catch (LicenseProblemException ex) {
            Logger.getLogger(LicenseRestService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Upload a license from a stream (typically uploaded from the upload dialog
     *
     *
     * @param in the license file
     * @return true if the parsing was successful, otherwise false
     */
    @PostMapping("/asfile")
    public boolean uploadLicenseAsFile(
            @RequestParam("file") MultipartFile in) {
        try {
            byte[] bytes = in.getBytes();
            // The upload is decoded as UTF-8 before parsing. A failure to read the upload is
            // logged and reported as false, the same way as a license that fails to parse.
            String s = new String(bytes, "UTF-8");
            return manager.setLicense(s);
        } catch (LicenseProblemException | IOException ex) {
            Logger.getLogger(LicenseRestService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Get a representation of the current license
     *
     *
     * @return the current license in use terms of number of agents allowed and
     * other features, or HTTP status 204 no content
     */
    @GetMapping("/license")
    public ResponseEntity<LicenseDetails> getLicense() {
        ReadonlyAscemaLicense lic = manager.getLicense();
        // No license installed gives 204 with an empty body, not an error status, so clients must
        // treat 204 as "no license".
        if (lic == null) {
            return ResponseEntity.status(HttpStatus.NO_CONTENT).body(null);
        }
        return ResponseEntity.status(HttpStatus.OK).body(new LicenseDetails(lic));
    }

    /**
     * Get maximum number of agents licensed for
     *
     *
     * @param response Http servlet data
     * @return the number of permitted agents
     */
    @GetMapping("/getmaxendpointagents")
    public int getMaxEndpointAgents(HttpServletResponse response) {
        return manager.getMaxEndpointAgents();

    }

    /**
     * Get maximum number of file server agents licensed for
     *
     *
     * @param response Http servlet data
     * @return the number of permitted file server agents
     */
    @GetMapping("/getmaxfileservers")
    public int getMaxFileServers(HttpServletResponse response) {
        return manager.getMaxFileservers();
    }

    /**
     * Get maximum number of Alfresco agents licensed for
     *
     *
     * @param response Http servlet data
     * @return the number of permitted Alfresco agents
     */
    @GetMapping("/getmaxalfresco")
    public int getMaxAlfresco(HttpServletResponse response) {
        return this.manager.getMaxAlfrescoAgents();
    }

    /**
     * Get maximum number of Office 365 agents licensed for
     *
     *
     * @param response Http servlet data
     * @return the number of permitted Office 365 agents
     */
    @GetMapping("/getmaxo365")
    public int getMaxO365(HttpServletResponse response) {
        return this.manager.getMaxO365Agents();
    }

    /**
     * Get maximum number of Google agents licensed for
     *
     *
     * @param response Http servlet data
     * @return the number of permitted Google agents
     */
    @GetMapping("/getmaxgoogle")
    public int getMaxGoogle(HttpServletResponse response) {
        return this.manager.getMaxGoogleAgents();
    }

    /**
     * Get maximum number of Atlassian agents licensed for
     *
     *
     * @param response Http servlet data
     * @return the number of permitted Atlassian agents
     */
    @GetMapping("/getmaxatlassian")
    public int getMaxAtlassian(HttpServletResponse response) {
        return this.manager.getMaxAtlassianAgents();
    }

    /**
     * Get maximum number of secondary managers licensed for
     *
     *
     * @param response Http servlet data
     * @return the number of permitted secondary managers
     */
    @GetMapping("/getmaxsecondarymanagers")
    public int getMaxSecondaryManagers(HttpServletResponse response) {
        return this.manager.getMaxSecondaryManagers();
    }

    /**
     * Get whether Alfresco is licensed for
     *
     *
     * @param response Http servlet data
     * @return true if Alfresco is permitted
     */
    @GetMapping("/alfrescoenabled")
    public boolean getAlfrescoEnabled(HttpServletResponse response) {
        // A feature counts as enabled only when its agent limit is above zero. A limit of zero or
        // a negative limit both read as disabled. The other *enabled endpoints follow the same
        // rule.
        return this.manager.getMaxAlfrescoAgents() > 0;
    }

    /**
     * Get whether Office 365 is licensed for
     *
     *
     * @param response Http servlet data
     * @return true if Office 365 is permitted
     */
    @GetMapping("/o365enabled")
    public boolean getO365Enabled(HttpServletResponse response) {
        return this.manager.getMaxO365Agents() > 0;
    }

    /**
     * Get whether Google is licensed for
     *
     *
     * @param response Http servlet data
     * @return true if Google is permitted
     */
    @GetMapping("/googleenabled")
    public boolean getGoogleEnabled(HttpServletResponse response) {
        return this.manager.getMaxGoogleAgents() > 0;
    }

    /**
     * Get whether file servers are licensed for
     *
     *
     * @param response Http servlet data
     * @return true if file servers are permitted
     */
    @GetMapping("/fileserverenabled")
    public boolean getFileserverEnabled(HttpServletResponse response) {
        return this.manager.getMaxFileservers() > 0;
    }

    /**
     * Get whether Atlassian is permitted for
     *
     *
     * @param response Http servlet data
     * @return true if Atlassian is permitted
     */
    @GetMapping("/atlassianenabled")
    public boolean getAtlassianEnabled(HttpServletResponse response) {
        return this.manager.getMaxAtlassianAgents() > 0;
    }

    /**
     * Get whether the license is expired
     *
     *
     * @param response Http servlet data
     * @return true if the current license has expired
     */
    @GetMapping("/expired")
    public boolean getExpired(HttpServletResponse response) {
        // Lets clients cache the expiry flag for 5 seconds, so frequent polling does not hit the
        // license manager on every request.
        response.setHeader("Cache-Control", "max-age=5");
        return this.manager.isExpired();
    }

    /**
     *
     * @param response Http servlet data
     * @return true if a license exists
     */
    @GetMapping("/exists")
    public boolean getExists(HttpServletResponse response) {
        return this.manager.isLicenseExists();
    }

    /**
     * Set allocations for this secondary license
     *
     * @param msg the configuration
     * @return true if successful
     */
    @PostMapping("/setallocations")
    public boolean setAllocations(
            @RequestParam("allocation") WebSecondaryConfig msg) {
        // The allocation parameter arrives as JSON and is turned into a WebSecondaryConfig by the
        // editor registered in initBinder.
        LOG.log(Level.INFO, "Set allocation for {0}", msg);
        // Allocations can only be sent while the master end is running. Otherwise nothing is sent
        // and false is returned.
        if (master.isRunning()) {
            // Every allocation takes its expiry from the current license's expiry date, not from
            // the request.
            LicenseAllocation alloc = new LicenseAllocation(msg.getNumEndpoints(),
                    msg.getNumFileservers(), msg.getNumAlfresco(), msg.getNumO365(),
                    msg.getNumAtlassian(), msg.getNumGoogle(), this.manager.getExpireDate());
            // send via communications interface rather than saving to config file directly
            master.allocateLicense(msg.getUuid(), alloc);
            // True means the allocation was handed to the master end, not that the secondary has
            // applied it.
            return true;
        }
        return false;
    }

    /**
     * Return current allocations for the current manager (master or slave) and
     * state
     *
     *
     * @param slavename callsign name for this manager
     * @return a representation of current allocations in this secondary manager
     */
    @GetMapping("/getallocations/{slavename}")
    public WebSecondaryConfig getAllocation(@PathVariable("slavename") String slavename) {
        // When running as master, the named attached secondary is looked up through the master
        // end.
        if (master.isRunning()) {
            return master.getAttachedSlave(slavename);
        } else {
            String name = SettingsFile.getInstance().getManagerName();
            String uuid = SettingsFile.getInstance().getUUID();
            // When not running as master, only this manager's own name, or an empty name, gets an
            // answer. An empty name means "this manager". Any other name falls through to null.
            if (slavename.isEmpty() || slavename.equals(name)) {
                LicenseAllocation lic = this.manager.getAllocatedLicense();
                if (lic != null) {
                    return new WebSecondaryConfig(uuid, slavename, lic.getNumEndpoints(),
                            lic.getNumFileservers(), lic.getNumAlfresco(), lic.getNumO365(),
                            lic.getNumAtlassian(), lic.getNumGoogle(),
                            lic.getMasterLicenseExpires());
                }
                // No allocated license yet gives all-zero counts, with an expiry of the current
                // time.
                return new WebSecondaryConfig(uuid, slavename, 0, 0, 0, 0, 0, 0,
                        new Date());
            }
        }
        // Reached for a name that is neither this manager nor empty when not running as master.
        // The response then has no body.
        return null;
    }

    /**
     * Used to unmarshall a JSON request parameter
     *
     * @param dataBinder the web binding data
     */
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        // A WebSecondaryConfig request parameter is parsed from its JSON text with Gson. A Gson
        // parse error surfaces as a binding failure for the request.
        dataBinder.registerCustomEditor(WebSecondaryConfig.class, new PropertyEditorSupport() {

            Object value;

            @Override
            public java.lang.Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws java.lang.IllegalArgumentException {
                value = new Gson().fromJson(text, WebSecondaryConfig.class);
            }
        });
    }

}
