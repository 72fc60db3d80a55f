/*
 * Works out how many agents of each kind and how many secondary managers this manager may run. On
 * a primary or standalone manager the limits come from a signed license file in the working
 * folder; on a secondary they come from an allocation sent by the primary. After injection, init
 * reads the file, computes the local allocation, stores it as this manager's SecondaryConfig, logs
 * the limits and posts admin notifications. The public getMax getters read the cached allocation,
 * while the private licenseGetMax helpers fall back to fixed limits when there is no license or it
 * is past its grace period. setLicense validates and saves a new license, and shrinks stored
 * allocations when the new license lowers any limit.
 */
package com.zenrelix.ascema.managerservice.license;

import com.zenrelix.ascema.license.ReadonlyAscemaLicense;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.domain.ManagerRole;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerdomain.domain.LicenseAllocation;
import com.zenrelix.ascema.managerdomain.domain.Notification;
import com.zenrelix.ascema.managerdomain.domain.NotificationType;
import com.zenrelix.ascema.managerdomain.domain.SecondaryConfig;
import com.zenrelix.ascema.managerevents.LicenseChangeEvent;
import com.zenrelix.ascema.managerevents.NotificationEvent;
import com.zenrelix.ascema.managerevents.ServerNameChangeEvent;
import com.zenrelix.ascema.managerpersistence.ISecondaryConfigRepository;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.ILicenseManager;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.DateUtils;
import org.bouncycastle.openpgp.PGPException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LicenseManager implements ILicenseManager {

    private static final Logger LOG = Logger.getLogger(LicenseManager.class.getName());
    /**
     * Months added to the license end date before it counts as expired; isExpired drops this grace
     * for licenses that last one month or less.
     */
    private final int MONTHS_GRACE_PERIOD = 1;

    /**
     * The MAX_*_WITHOUT_LICENSE values are the limits used by the licenseGetMax helpers when no
     * license is loaded or it has expired; setFullAllocation copies them into the allocation.
     */
    private final int MAX_ENDPOINTS_WITHOUT_LICENSE = 3;
    private final int MAX_FILESERVERS_WITHOUT_LICENSE = 1;
    private final int MAX_ALFRESCO_WITHOUT_LICENSE = 1;
    private final int MAX_O365_WITHOUT_LICENSE = 1;
    private final int MAX_GOOGLE_WITHOUT_LICENSE = 1;
    private final int MAX_ATLASSIAN_WITHOUT_LICENSE = 1;
    private final int MAX_SECONDARY_MANAGERS_WITHOUT_LICENSE = 0;

    /**
     * Window before the end date in which startup posts an "expiring soon" warning.
     */
    private final int DAYS_BEFORE_EXPIRY_TO_START_NOTIFICATIONS = 10;

    /**
     * Path of the license file, fixed by init under the working folder.
     */
    private File licFile;
    /**
     * Cached limits read by every getMax getter except getMaxSecondaryManagers. Null until init
     * runs, so those getters must not be called before startup finishes.
     */
    private LicenseAllocation allocatedLicense = null;
    /**
     * True only after a license was parsed or installed. It stays false on a secondary because
     * init returns before reading the file.
     */
    private boolean licenseExists;
    /**
     * Parsed license; null whenever licenseExists is false.
     */
    private ReadonlyAscemaLicense license = null;
    private final SettingsFile settings = SettingsFile.getInstance();

    @Autowired private ISecondaryConfigRepository allocationsRepo;
    
    /**
     * The constructor does no work because allocationsRepo is not injected yet; setup waits for
     * the PostConstruct callback.
     */
    public LicenseManager() throws LicenseProblemException {}

    /**
     * Runs after the repository has been injected, which init needs for findById and save.
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        // register this class as a consumer
        MessageBus.getBus().register(this);
        
        // Registration comes first, so this bean is already subscribed before init posts its
        // notifications on the same bus.
        init();
    }

    @PreDestroy
    public void destroy() throws Exception {
        // remove consumer registration
        MessageBus.getBus().unregister(this);
    }
    
    /**
     * Keeps the stored config keyed by name in step with a server rename. If no config has the old
     * name, nothing changes.
     */
    @Subscribe
    public void onServerNameChange(ServerNameChangeEvent ev) {
        SecondaryConfig conf = allocationsRepo.findByName(ev.getOldName());
        if (conf != null) {
            conf.setName(ev.getNewName());
            allocationsRepo.save(conf);
        }
    }
    
    /**
     * Builds the license path, then follows one of two paths by role. A secondary skips the file
     * and waits for setAllocations. Any other role loads the license, computes limits, logs them
     * and notifies admins.
     */
    private void init() {

        Path folder = Paths.get(WorkingFolder.getWorkingFolder());
        String filePath = folder.normalize().toAbsolutePath().toString() + File.separator + "ascemalicense.txt";

        this.licFile = new File(filePath);
        // The early return leaves licenseExists false, so setLocalAllocations takes its no-license
        // branch and stores the fixed defaults until the primary sends real numbers.
        if (this.isRunningAsSecondary()) {
            this.setLocalAllocations(); 
            LOG.info("Waiting for primary to send license allocation");
            return;
        }
        

        this.licenseExists = this.licFile.exists();
        if (this.licenseExists) {
            try {
                java.util.logging.Logger.getLogger(LicenseManager.class.getName()).log(java.util.logging.Level.INFO, "Found license");
                // Parsing can throw IOException or PGPException. The catch then treats the manager
                // as unlicensed, so the fixed defaults apply.
                this.license = new ReadonlyAscemaLicense(this.licFile);
                if (this.isExpired()) {
                    java.util.logging.Logger.getLogger(LicenseManager.class.getName()).log(java.util.logging.Level.INFO, "License Expired");
                } else {
                    java.util.logging.Logger.getLogger(LicenseManager.class.getName()).log(java.util.logging.Level.INFO, "Not Expired");
                }
                java.util.logging.Logger.getLogger(LicenseManager.class.getName()).log(java.util.logging.Level.INFO, "Company {0}",
                        this.license.getCompany());
                java.util.logging.Logger.getLogger(LicenseManager.class.getName()).log(java.util.logging.Level.INFO, "Plan {0}",
                        this.license.getPlanTitle());
            } catch (IOException | PGPException ex) {
                LOG.log(Level.SEVERE, "Failed to load license {0}", ex.getLocalizedMessage());
                licenseExists = false;
            }
        } else {
            java.util.logging.Logger.getLogger(LicenseManager.class.getName()).log(java.util.logging.Level.INFO, "No license");
        }
        // Must run after licenseExists and license are final, because the allocation is derived
        // from them.
        this.setLocalAllocations();
        LOG.log(Level.INFO, "Max Endpoints {0}", this.getMaxEndpointAgents());
        LOG.log(Level.INFO, "Max Fileservers {0}", this.getMaxFileservers());
        LOG.log(Level.INFO, "Max Alfresco {0}", this.getMaxAlfrescoAgents());
        LOG.log(Level.INFO, "Max O365 {0}", this.getMaxO365Agents());
        LOG.log(Level.INFO, "Max Google {0}", this.getMaxGoogleAgents());
        LOG.log(Level.INFO, "Max Atlassian {0}", this.getMaxAtlassianAgents());
        LOG.log(Level.INFO, "Max Secondary {0}", this.getMaxSecondaryManagers());
        // This is called only after the allocation is set. When licenseExists is false, isExpired
        // would read the allocation's expiry date, so the order matters.
        this.notifyAdminsIfrequired();

        if (this.licenseExists) {
            java.util.logging.Logger.getLogger(LicenseManager.class.getName()).log(java.util.logging.Level.INFO, "Expires {0}",
                    this.license.getUntil());
        }
    }
    
    /**
     * Reuses a stored allocation only when a config exists for this manager's UUID and a license
     * is loaded. Otherwise it computes the full allocation from the license, or from the defaults,
     * and overwrites the stored config.
     */
    private void setLocalAllocations() {
        Optional<SecondaryConfig> mgrOpt = this.allocationsRepo.findById(this.settings.getUUID());
        if (mgrOpt.isPresent() && this.licenseExists) {
            SecondaryConfig conf = mgrOpt.get();
            this.allocatedLicense = conf.getAllocation();
        } else {
            this.setFullAllocation();
            SecondaryConfig config = new SecondaryConfig(this.settings.getUUID(), this.settings.getManagerName(), this.allocatedLicense);
            this.allocationsRepo.save(config);
        }
    }
    
    /**
     * Setting new general license reduction / increase. Reported by primary as it happens.
     */
    public void setAllocations(LicenseAllocation allocations) {
        // Copies the incoming values into a new object, so the cached allocation does not share an
        // instance with the caller's argument.
        allocatedLicense = new LicenseAllocation(allocations.getNumEndpoints(), allocations.getNumFileservers(),
                allocations.getNumAlfresco(), allocations.getNumO365(), 
                allocations.getNumAtlassian(), allocations.getNumGoogle(), allocations.getMasterLicenseExpires());        
        
        Optional<SecondaryConfig> opt = this.allocationsRepo.findById(this.settings.getUUID());
        SecondaryConfig ourConfig;
        // The first allocation a secondary receives creates its config. Later ones update the
        // existing record.
        if (!opt.isPresent()) {
            ourConfig = new SecondaryConfig(this.settings.getUUID(), this.settings.getManagerName(), allocations);
        } else {
            ourConfig = opt.get();
        }
        ourConfig.setAllocation(allocations);
        this.allocationsRepo.save(ourConfig);
        LOG.info("License allocations from Primary:");
        LOG.log(Level.INFO, "Max Endpoints {0}", allocations.getNumEndpoints());
        LOG.log(Level.INFO, "Max Fileservers {0}", allocations.getNumFileservers());
        LOG.log(Level.INFO, "Max Alfresco {0}", allocations.getNumAlfresco());
        LOG.log(Level.INFO, "Max O365 {0}", allocations.getNumO365());
        LOG.log(Level.INFO, "Max Google {0}", allocations.getNumGoogle());
        LOG.log(Level.INFO, "Max Atlassian {0}", allocations.getNumAtlassian());
        LOG.log(Level.INFO, "Expires {0}", allocations.getMasterLicenseExpires());
    }
    
    public LicenseAllocation getAllocatedLicense() {
        return this.allocatedLicense;
    }
    
    /**
     * Gives this manager everything the license allows, or the fixed defaults. With no license,
     * the expiry is the current time, so the allocation is already at its end date when it is
     * built.
     */
    private void setFullAllocation() {
        this.allocatedLicense = new LicenseAllocation(this.licenseGetMaxEndpointAgents(), this.licenseGetMaxFileservers(),                
                this.licenseGetMaxAlfrescoAgents(), this.licenseGetMaxO365Agents(),                 
                this.licenseGetMaxAtlassianAgents(), this.licenseGetMaxGoogleAgents(), this.licenseGetExpires());    
    }
    
    /**
     * Uses the license's end date when a license is loaded. Otherwise it uses the expiry carried
     * in the allocation, which on a secondary is the primary's license expiry.
     */
    public Date getExpireDate() {
        Date expires;
        if (this.licenseExists) {
            expires = this.license.getUntil();
        } else {
            expires = this.allocatedLicense.getMasterLicenseExpires();
        }
        return expires;
    }

    /**
     * Empty when no license is loaded, which makes isExpired skip its short-license check.
     */
    public Optional<Date> getStartDate() {
        if (this.licenseExists) {
            return Optional.of(this.license.getFrom());
        }
        return Optional.empty();
    }

    /**
     * The expiry limit is the end date plus one grace month. The exception is a license that ends
     * no later than one month after its start, which gets no grace. Example: a license running 12
     * months stays valid until 13 months after its start. A license ending 20 days after its start
     * expires on that day, because its end is not after start plus one month.
     */
    public boolean isExpired() {
        Date expires = this.getExpireDate();
        Date withGrace = DateUtils.addMonths(expires, MONTHS_GRACE_PERIOD);
        Optional<Date> start = this.getStartDate();
        if (start.isPresent()) {
            // if license length < grace period then there is only the license length
            Date startPlusOneMonth = DateUtils.addMonths(start.get(), MONTHS_GRACE_PERIOD);
            if (expires.after(startPlusOneMonth)) {
                // has month grace period
            } else {
                // is within month
                withGrace = expires;
            }
        }
        Date now = new Date();
        // Strictly before now, so a license whose grace limit equals the current instant is not
        // yet expired.
        boolean ret = withGrace.before(now);
        if (ret) {
            LOG.log(Level.WARNING, "License expired at {0} it is now {1}. exists={2}", new Object[]{expires, now, this.licenseExists});
        }
        return ret;
    }

    /**
     * set to client license
     *
     * @param licenseStr license string
     * @return true if success
     * @throws com.zenrelix.ascema.managerservice.license.LicenseProblemException can't set it
     */
 
    public final boolean setLicense(String licenseStr) throws LicenseProblemException {
        // The license is parsed before anything is written. An unparsable or badly signed string
        // throws into the catch, leaving the old file and state as they were.
        try {        
            // check valid
            ReadonlyAscemaLicense old = null;
            ReadonlyAscemaLicense lic = new ReadonlyAscemaLicense(licenseStr);
            if (this.licenseExists) {
                old = this.license;
                java.util.logging.Logger.getLogger(LicenseManager.class.getName()).log(java.util.logging.Level.INFO, "Replacing license {0}",
                        this.license.getId());
            } else {
                java.util.logging.Logger.getLogger(LicenseManager.class.getName()).log(java.util.logging.Level.INFO, "Install new license");
                try {
                    // On a first install the file is created explicitly. If it already exists, the
                    // exception is logged and the write below overwrites it.
                    Files.createFile(this.licFile.toPath());
                } catch (FileAlreadyExistsException ex) {
                    LOG.info("License file already exists - overwrite");
                    
                }
            }
            // CREATE with TRUNCATE_EXISTING replaces any previous content completely. The string
            // is encoded with the platform default charset.
            Files.write(this.licFile.toPath(), licenseStr.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            this.licenseExists = true;
            this.license = lic;
            // A license that allows no secondary managers forces the role to STANDALONE, so the
            // next branch always runs for such a license.
            if (this.license.getNumSecondaryManager() <=0) {
                this.settings.setManagerRole(ManagerRole.STANDALONE);
            }            
            // A standalone manager takes the whole license. Otherwise allocations are reduced only
            // when some limit went down; raised limits leave existing allocations as they are.
            if (this.isRunningAsStandalone()) {
                this.setFullAllocation();
                SecondaryConfig config = new SecondaryConfig(this.settings.getUUID(), this.settings.getManagerName(), this.allocatedLicense);
                this.allocationsRepo.save(config);
            } else if (this.oldLicenseExceedsNewLicense(old)) {
                this.adjustAllocations();
            }
            this.notifyLicenseInstalled();
            // Posted after the state and stored configs are updated, so subscribers see the new
            // license.
            MessageBus.getBus().post(new LicenseChangeEvent(this.license));
            return true;
        } catch (IOException | PGPException ex) {
            throw new LicenseProblemException("Can't set license", ex);
        }
    }

    public final ReadonlyAscemaLicense getLicense() {
        return license;
    }

    @Override
    public final boolean isLicenseExists() {
        return licenseExists;
    }

    public final int getMaxEndpointAgents() {    
        return this.allocatedLicense.getNumEndpoints();
        
    }   
    
    public final int getMaxFileservers() {        
        return this.allocatedLicense.getNumFileservers();
    }

    public final int getMaxAlfrescoAgents() {        
        return this.allocatedLicense.getNumAlfresco();
    }

    public final int getMaxO365Agents() {        
        return this.allocatedLicense.getNumO365();
    }
    
    public Integer getMaxGoogleAgents() {        
        return this.allocatedLicense.getNumGoogle();
    }

    public final int getMaxAtlassianAgents() {        
        return this.allocatedLicense.getNumAtlassian();
    }
    
    /**
     * Reads the license directly instead of the cached allocation, so it reflects expiry at the
     * moment of the call. It returns 0 with no license or an expired one.
     */
    public int getMaxSecondaryManagers() {
        if (this.licenseExists && !isExpired()) {
            return this.license.getNumSecondaryManager();
        } else {
            return MAX_SECONDARY_MANAGERS_WITHOUT_LICENSE;
        }
    }
    
    /**
     * Each licenseGetMax helper takes its number from the license while it is loaded and within
     * grace, and the matching constant otherwise. The short-circuit skips isExpired when no
     * license is loaded.
     */
    private int licenseGetMaxEndpointAgents() {
        if (licenseExists && !isExpired()) {
            return this.license.getNumEndpoints();
        } else {
            return MAX_ENDPOINTS_WITHOUT_LICENSE;
        }
    }
    
    /**
     * The current time stands in when no license is loaded.
     */
    private Date licenseGetExpires() {
        if (licenseExists) {
            return this.license.getUntil();
        } else {
            return new Date();
        }
    }

    private int licenseGetMaxFileservers() {
        if (licenseExists && !isExpired()) {
            return this.license.getNumFileserver();
        } else {
            return MAX_FILESERVERS_WITHOUT_LICENSE;
        }
    }

    private int licenseGetMaxAlfrescoAgents() {
        if (licenseExists && !isExpired()) {
            return this.license.getNumAlfresco();
        } else {
            return MAX_ALFRESCO_WITHOUT_LICENSE;
        }
    }

    private int licenseGetMaxO365Agents() {
        if (licenseExists && !isExpired()) {
            return this.license.getNumO365();
        } else {
            return MAX_O365_WITHOUT_LICENSE;
        }
    }
    
    private int licenseGetMaxGoogleAgents() {
        if (licenseExists && !isExpired()) {
            return this.license.getNumGoogle();
        } else {
            return MAX_GOOGLE_WITHOUT_LICENSE;
        }
    }

    private int licenseGetMaxAtlassianAgents() {
        if (licenseExists && !isExpired()) {
            return this.license.getNumAtlassian();
        } else {
            return MAX_ATLASSIAN_WITHOUT_LICENSE;
        }
    }
    
    /**
     * Called only from setLicense after license is set, so license is non-null here.
     */
    private void notifyLicenseInstalled() {
        if (this.isExpired()) {
            Notification n = new Notification("Expired License installed", "Your License expired on " + this.license.getUntil().toString() + " . Please contact sales to renew it.", NotificationType.WARNING);
            MessageBus.getBus().post(NotificationEvent.createForAdminLicenseMessage(n));
        } else {
            Notification n = new Notification("License installed", "Your License is successfully installed. You can view Licence details under Administration", NotificationType.SUCCESS);
            MessageBus.getBus().post(NotificationEvent.createForAdminLicenseMessage(n));
        }
    }

    /**
     * Posts at most one notification. It reports no license (not on a secondary), expiring within
     * ten days, or expired. Example: with an end date 7 days away and not expired, now is after
     * the end minus 10 days, so the warning is posted.
     */
    private void notifyAdminsIfrequired() {
        if (!this.licenseExists) {
            if (!this.isRunningAsSecondary()) {
                Notification n = new Notification("You do not have a licence", "You do not have a licence. Please contact sales.", NotificationType.ERROR);
                MessageBus.getBus().post(NotificationEvent.createForAdminLicenseMessage(n));
            }            
        } else if (!this.isExpired()) {            
            // Measured from the raw end date, not the grace limit, so the warning window closes at
            // the end date while isExpired may still return false during the grace month.
            Date tendaysbeforeexpiry = DateUtils.addDays(this.license.getUntil(), -DAYS_BEFORE_EXPIRY_TO_START_NOTIFICATIONS);
            Date now = new Date();
            if (now.after(tendaysbeforeexpiry)) {
                Notification n = new Notification("License expiring soon", "Your License expires on " + this.license.getUntil().toString() + " . Please contact sales to renew it.", NotificationType.WARNING);
                MessageBus.getBus().post(NotificationEvent.createForAdminLicenseMessage(n));
            }
        } else {
            Notification n = new Notification("License Expired", "Your License expired on " + this.license.getUntil().toString() + " . Please contact sales to renew it.", NotificationType.ERROR);
            MessageBus.getBus().post(NotificationEvent.createForAdminLicenseMessage(n));                        
        }        
    }
    
    private boolean isRunningAsSecondary() {
        return this.settings.getManagerRole().equals(ManagerRole.SECONDARY);
    }

    private boolean isRunningAsStandalone() {
        return this.settings.getManagerRole().equals(ManagerRole.STANDALONE);
    }    
    
    /** 
     * reduce the allocations amongst this primary manager and slaves. Called when an existing license is replaced by one with less abilities.
     */
    private void adjustAllocations() {
        java.util.logging.Logger.getLogger(LicenseManager.class.getName()).log(java.util.logging.Level.INFO, "reduced license allowance");
        List<SecondaryConfig> slaves = new ArrayList<>();
        SecondaryConfig primary = null;
        Integer totalAlfresco = 0;
        Integer totalEndpoint = 0;
        Integer totalFileserver = 0;
        Integer totalO365 = 0;
        Integer totalGoogle = 0;
        Integer totalAtlassian = 0;
        // loop through all managers collecting total usage and slaves to reduce
        for (SecondaryConfig conf : this.allocationsRepo.findAll()) {
            if (conf.getUuid().equals(this.settings.getUUID())) {
                primary = conf;
            } else {
                slaves.add(conf);
            }
            LicenseAllocation allocation = conf.getAllocation();
            totalAlfresco += allocation.getNumAlfresco();
            totalEndpoint += allocation.getNumEndpoints();
            totalFileserver += allocation.getNumFileservers();
            totalO365 += allocation.getNumO365();
            totalGoogle += allocation.getNumGoogle();
            totalAtlassian += allocation.getNumAtlassian();
        }
        // The primary is trimmed first. Secondaries are trimmed in the order findAll returns them,
        // and the loop stops at the first secondary whose allocation did not change.
        if (primary != null) {
            this.changeAllocation(totalEndpoint, totalFileserver, totalAlfresco, totalO365, totalAtlassian, totalGoogle, primary);        
        }
        for (SecondaryConfig sc : slaves) {
            boolean changed = this.changeAllocation(totalEndpoint, totalFileserver, totalAlfresco, totalO365, totalAtlassian, totalGoogle, sc);
            if (!changed) {
                break;
            }            
        }
    }
        
    /**
     * For each category, takes units away from this manager until the total passed in falls to the
     * license limit or this manager has none left. Example: limit 10 endpoints, total 14, manager
     * holds 6: four units are removed and it keeps 2. It saves a new allocation only if some count
     * dropped, and reports whether it did.
     */
    private boolean changeAllocation(Integer totalEndpoint, Integer totalFileserver, Integer totalAlfresco, Integer totalO365, Integer totalAtlassian, Integer totalGoogle, SecondaryConfig sc) {
        int allowedAlfreco = this.license.getNumAlfresco();
        int allowedFileserver = this.license.getNumFileserver();
        int allowedEndpoint = this.license.getNumEndpoints();
        int allowedO365 = this.license.getNumO365();        
        int allowedAtlassian = this.license.getNumAtlassian();
        int allowedGoogle = this.license.getNumGoogle();

        boolean changed = false;
        LicenseAllocation la = sc.getAllocation();
        
        // Each of these loops changes only local copies. The caller's totals and the stored
        // allocation stay the same until the allocation is replaced below.
        int countAlf = la.getNumAlfresco();
        while (countAlf > 0 && (totalAlfresco > allowedAlfreco)) {
            totalAlfresco--;
            countAlf--;
            changed = true;
        }

        int countO365 = la.getNumO365();
        while (countO365 > 0 && (totalO365 > allowedO365)) {
            totalO365--;
            countO365--;
            changed = true;
        }

        int countGoogle = la.getNumGoogle();
        while (countGoogle > 0 && (totalGoogle > allowedGoogle)) {
            totalGoogle--;
            countGoogle--;
            changed = true;
        }

        int countAtlassian = la.getNumAtlassian();
        while (countAtlassian > 0 && (totalAtlassian > allowedAtlassian)) {
            totalAtlassian--;
            countAtlassian--;
            changed = true;
        }

        int countEp = la.getNumEndpoints();
        while (countEp > 0 && (totalEndpoint > allowedEndpoint)) {
            totalEndpoint--;
            countEp--;
            changed = true;

        }
        int countFs = la.getNumFileservers();
        while (countFs > 0 && (totalFileserver > allowedFileserver)) {
            totalFileserver--;
            countFs--;
            changed = true;
        }
        if (changed) {
            // new allocation for this manager
            LicenseAllocation newAllocation = new LicenseAllocation(countEp, countFs, countAlf, countO365, countAtlassian, countGoogle, this.licenseGetExpires());
            sc.setAllocation(newAllocation);            
            this.allocationsRepo.save(sc);            
        }
        return changed;
    }
    
    /**
     * A null old license, as on a first install, never triggers a reduction. Otherwise any single
     * category being lower in the new license is enough.
     */
    private boolean oldLicenseExceedsNewLicense(ReadonlyAscemaLicense old) {
        if (old == null) {
            return false;
        } else {
            return old.getNumAtlassian() > this.license.getNumAtlassian() 
                    || old.getNumO365() > this.license.getNumO365() 
                    || old.getNumGoogle() > this.license.getNumGoogle() 
                    || old.getNumAlfresco() > this.license.getNumAlfresco() 
                    || old.getNumEndpoints() > this.license.getNumEndpoints()
                    || old.getNumFileserver() > this.license.getNumFileserver();
        }            
    }
}
