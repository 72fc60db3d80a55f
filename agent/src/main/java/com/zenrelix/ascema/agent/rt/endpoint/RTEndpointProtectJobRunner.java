/*
 * Runs a real-time protection job: on start it subscribes itself to the protection manager, then
 * scans each new or modified file it is handed and reports matches. A file passes a quarantine
 * check, an extension or file name filter, a cache lookup and folder exclusions before matching;
 * matches may raise a user alert and are sent through the server client. The runner also listens
 * on the event bus for sync folder changes so its watched locations follow moved folders, and
 * stopping unsubscribes it and reports the stop reason.
 */
package com.zenrelix.ascema.agent.rt.endpoint;

import com.zenrelix.ascema.agent.cache.CacheManager;
import com.zenrelix.ascema.agent.cache.FileInfo;
import com.zenrelix.ascema.agent.filesystem.FileSystemInfo;
import com.zenrelix.ascema.agent.filesystem.SystemFolders;
import com.zenrelix.ascema.agent.filesystem.cache.FileInfoCache;
import com.zenrelix.ascema.agent.quarantine.QuarantineManager;
import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.SyncFolderConfigChangedEvent;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.FilenamePatternMatcher;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.matching.MatcherWrapper;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.google.common.eventbus.Subscribe;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * job runner for real time protection
 * 
 */
public class RTEndpointProtectJobRunner extends BaseSearchJobRunner  implements IFileEventCallback {
    private static final Logger LOG=Logger.getLogger(RTEndpointProtectJobRunner.class.getName());

    
    private final RTCommand command;
    
    private final EndpointRTProtectionManager manager;
    private final FileInfoCache fileCache=CacheManager.getInstance().getLocalFileCache();
  
    private final ExtensionMatcher extensionMatcher;
 
    protected final  FilenamePatternMatcher filenamePatternMatcher;

    private final SystemFolders sysfolders;
  
 
    private final boolean ignoreHidded;
    private final boolean ignoreSystemFolders;

    private final FileSystemInfo fsInfo;

    private final QuarantineManager qManager;
    private final MatcherWrapper matchesWrapper;

    /**
     * Guards against registering twice on the event bus, since both the constructor and run
     * register.
     */
    private boolean busRegistered;

   

    public RTEndpointProtectJobRunner(  WorkPackage wp,
      EndpointRTProtectionManager manager,
      QuarantineManager qManager)   {
        // The job command must be an RTCommand; its common settings configure the base runner.
        super(wp,((RTCommand)wp.job().command()).getConfig().getCommon());   
        this.command=(RTCommand)job.command();
        this.manager=manager;
        this.qManager=qManager;
        

        RTSearchConfiguration config=command.getConfig();

        this.extensionMatcher=new ExtensionMatcher(config.getCommon().isAllFileExtensions(),
           config.getCommon().getExtensions());
        this.filenamePatternMatcher=new FilenamePatternMatcher(config.getCommon().getPatterns());

        this.sysfolders=SystemFolders.getInstance();
      
        // Both flags are the inverse of the configuration's search settings, so true means skip.
        this.ignoreHidded=!config.getEndpoint().isSearchHiddenFolders();
        this.ignoreSystemFolders= !config.getEndpoint().isSearchSystemFolders();
        this.fsInfo=new FileSystemInfo();
        this.matchesWrapper=new MatcherWrapper(wp,searchCommon,runSubPartsInParallel);
    
        // Registration happens at construction, so sync folder events are received even before run
        // is called.
        registerOnBus();
    }

    private synchronized void registerOnBus() {
        if (!busRegistered) {
            EventBus.eventBus.register(this);
            busRegistered=true;
        }
    }

    private synchronized void unregisterFromBus() {
        if (busRegistered) {
            EventBus.eventBus.unregister(this);
            busRegistered=false;
        }
    }
                  
    @Override
    public void stopJob(StopReason reason, String s)    {
        
        // Unsubscribing removes all of this runner's watched areas, matched by equality, before
        // the stop status is reported.
        manager.unsubscribe(this);
        unregisterFromBus();
   
        
        
        switch (reason) {
            case CANCEL:
               notifyCanceled(null);            
               break;
            case QUIET_TIME:
                notifyPausedForQuietTime(null);

                break;
            case PAUSE:
                notifyPaused(null);
                break;
            case LOST_CONNECTION:
                notifyUnavailable(null,s);
                break;
            // Other stop reasons send no notification.
            default:
                break;
        }  
    }

    @Override
    public void run() {
                
        notifyStart();
        // Registers again in case an earlier stop unregistered the runner; the flag makes this a
        // no-op otherwise.
        registerOnBus();
        // Returns right after subscribing; scanning happens later, on the manager's event
        // callbacks.
        manager.subscribe(command.getConfig(),this);
        
    }
      

    @Override
    public void processDelete(Path path, NamedArea area)   {        
    }
    
     /**
      * 
      * new path
      * 
      * 
      * @param path - path to new file
      * @param attrs 
      * @param area - where the file was detected
      */
    @Override
    public void processNew(Path path, BasicFileAttributes attrs,NamedArea area)  {
        
        // Checked before any filtering, so a just-reverted file is neither scanned nor sent.
        if (qManager.justReverted(path)) {
            LOG.log(Level.INFO,"Ignoring file just reverted from quarantine {0}",path.toString());
            return;
        }
            
        boolean extOK=extensionMatcher.matches(path.getFileName());
        boolean onlyMatchFilePathPatterns=false;
        // A file with an unaccepted extension is kept only when its name matches a configured
        // pattern, and the flag then tells the matcher it got through by name alone. A path with
        // no file name, such as a root, is dropped.
        if (!extOK)  {
            Path fName=path.getFileName();
            
            if  (fName==null || !filenamePatternMatcher.matches(fName.toString()))
                return;
            
            onlyMatchFilePathPatterns=true;
        }
    
     
        
        // The cache lookup comes before the folder checks, so files in excluded folders still
        // reach the cache; an empty result ends processing.
        Optional<FileInfo> infoOpt=fileCache.getFileInfo(path, attrs,extensionMatcher,matchesWrapper.isRunClassification(), this);
        if (!infoOpt.isPresent())
            return;
            
        Path dir=path.getParent();
        // A path with no parent skips all folder exclusions.
        if (dir!=null) {
            if (sysfolders.isAlwaysIgnore(dir))
            {
                LOG.log(Level.INFO,"Always ignore {0}",dir);
                return;
            }
            
            if (ignoreHidded) {
                if (sysfolders.isHidden(dir))   {
                    LOG.log(Level.INFO,"ignore hidden {0}",dir);                    
                    return;
                }
            }
            if (ignoreSystemFolders) {
                 if (sysfolders.isSystemFolder(dir))   {
                    LOG.log(Level.INFO,"ignore system folder {0}",dir); 
                    return;
                }
                
            }
            // Network folders are always skipped, whatever the configuration says.
            if (fsInfo.isRemoteFolder(dir.toFile())) {
                LOG.log(Level.INFO,"ignore network folder {0}",dir); 
                    return;
            }
            
        }
        
        FileInfo fi=infoOpt.get();
        
        // Matching runs on the cached file info with the detected area; an empty list means
        // nothing is alerted or sent.
        List<SearchResult> matches=matchesWrapper.getMatches(null, fi,area,"", onlyMatchFilePathPatterns, BaseResult.ResultType.RT_PROTECT_RESULT);
     
        if (!matches.isEmpty()) {
             alertIfNeeded(path, matches, area);
            //get connection with src to see if we have one
            //if yes, send result
            Optional<IEndpointClient> client=con.getClientOrWait();
            if (client.isPresent()) {
                for (SearchResult res:matches)   {
                    boolean ok=client.get().sendResult(res); 
                    if (! ok)   {
                        LOG.log(Level.WARNING,"add result failed");
                    }
                }
            }   
        }
    }

    private void  alertIfNeeded(Path path, List<SearchResult> matches, NamedArea area)  {
        // Alerts are raised only for jobs set to act automatically.
        if (!job.isPerformActionAutomatically())    {
            return;
        }
        
        StringBuilder builder=new StringBuilder();
        // The heading names where the file was found; an unknown area type is logged and the alert
        // goes out without a heading.
        switch (area.getAreaType()) {
            case EXTERNAL_STORAGE:
                builder.append("Moved to external storage\n");
                break;
            case FOLDER:
                builder.append("In protected folder\n");
                break;
            case SYNC_FOLDER:
                builder.append("In cloud sync folder\n");
                break;
            default:
                LOG.log(Level.WARNING,"unknown area type {0}",area.getAreaType());
                break;
        }
        builder.append(path.toString());        
        builder.append("\nData Types:\n");
        boolean alert=false;
            for (SearchResult res:matches) {

                    alert=true;
                    for (PatternMatchResult pm:res.getResults())  {
                        // Every pattern result is marked as auto-alerted, even when there are no
                        // UI details and no alert is posted.
                        SearchResult.setStatusOnPatternMatch(pm, ResultStatus.ALERTED, ResultStatusReason.ALERTED_AUTO, "");
                        builder.append(pm.getDisplayName());
                    }                          
                }
            // The alert is posted on the event bus only when the work package has UI details to
            // address it to.
            if (alert && workPack.uidetails().isPresent())  {
                AlertMsg alertMsg=new AlertMsg("Sensitive data",builder.toString());
                EventBus.eventBus.post(new AlertEvent(alertMsg, workPack.uidetails().get()));
            }
    }

    /**
     * Identity rests on the command alone, so the manager's tree and drive callback set treat
     * runners with equal commands as the same callback, and unsubscribing one removes the other's
     * entries too.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.command);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RTEndpointProtectJobRunner other = (RTEndpointProtectJobRunner) obj;
        if (!Objects.equals(this.command, other.command)) {
            return false;
        }
        return true;
    }

    @Subscribe
    public void notifySyncFolderChange(SyncFolderConfigChangedEvent ev) {
        SyncFolder sf = ev.getSyncFolder();
        RTSearchConfiguration config = command.getConfig();
        List<SyncFolder> monitoredSyncFolders = config.getEndpoint().getSyncFolders();
        // Acts only when this job monitors the changed sync folder; the manager then swaps the old
        // locations for the new ones for this runner.
        if (CollectionUtils.isNotEmpty(monitoredSyncFolders)) {
            if (monitoredSyncFolders.contains(sf)) {
                manager.resubscribeOnFolderChange(command.getConfig(), this, ev);
            }
        }
    }
    
}
