/*
 * Manages backups of the embedded Derby database: it lists and deletes backup folders under the
 * working backup folder and reports whether a backup is running. Both backup methods first require
 * usingDerbyDb, then build the target path with createFolderName and pass it to a Derby system
 * procedure over a connection from the injected DataSource. A static flag lets only one plain
 * backup run at a time across all instances, and the per-minute folder name stops a second plain
 * backup within the same minute.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerdomain.db.ManagerDatabaseCredentials;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DerbyBackup {
    private static final Logger LOG = Logger.getLogger(DerbyBackup.class.getName());
    /**
     * Static, so the guard covers every instance of the service; it is set only inside backup and
     * cleared in that method's finally block.
     */
    private static final AtomicBoolean backingUp  = new AtomicBoolean(false);
    
    @Autowired private DataSource ds;
    @Autowired BuildVersion buildVersion;
    
    
    public boolean usingDerbyDb() {
        ManagerDatabaseCredentials creds = ManagerDatabaseCredentials.getInstance();
        // Derby is treated as in use whenever the shared credentials do not report allGood.
        return !creds.allGood();
    }
  
    public boolean isBackingUp (){
        return backingUp.get();
    }
    
    public List<String> listBackups () {
        List<String> ret = new ArrayList<>();
        File [] directories = new File(WorkingFolder.getDbBackupFolder()).listFiles(File::isDirectory);
        if (directories != null) {
            for (File d : directories) {
                ret.add(d.getName());
            }
        }
        // Names share the Backup(V…)_ prefix followed by a zero-padded date, so within one build
        // version, reverse lexical order puts the newest backup first.
        ret.sort(Comparator.reverseOrder());
        return ret;        
    }
    
    public boolean deleteBackup (String name) {
        // only direct children of the backup folder may be deleted
        if (name != null && (name.contains("..") || name.contains("/") || name.contains("\\"))) {
            LOG.log(Level.WARNING, "invalid backup folder name {0}", name);
            return false;
        }
        String path = WorkingFolder.getDbBackupFolder() + File.separator + name;
        File f = new File(path);
        // Anything that is not an existing directory, including a plain file with that name, is
        // refused rather than deleted.
        if (f.exists() && f.isDirectory()) {
            try {
                FileUtils.deleteDirectory(f);
                return true;
            } catch (IOException ex) {
                Logger.getLogger(DerbyBackup.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        } else {
            LOG.log(Level.WARNING, "backup folder not found {0}", path);
            return false;
        }       
    }
    
    public boolean backup () {
        if (!usingDerbyDb()) {
            LOG.warning("Not using derbydb - can't backup");
            return false;
        }
        String backupdirectory = createFolderName();
        File f = new File(backupdirectory);
        // The folder name has minute resolution, so a second call within the same minute finds the
        // earlier backup and stops here.
        if (f.exists()) {
            LOG.log(Level.WARNING, "The backup folder {0} already exists - not backing up again this minute", backupdirectory);
            return false;            
        }
        // Checked after the folder test, so a refused call never takes the flag; compareAndSet
        // makes the check and the claim a single atomic step.
        if (!backingUp.compareAndSet(false, true)) {
            LOG.warning("already backing up, not starting");
            return false;
        }
     
        LOG.log(Level.INFO, "Attempt db backup to {0}", backupdirectory);
        try (Connection conn = ds.getConnection();
            CallableStatement cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)"))
        {
            cs.setString(1, backupdirectory);
            cs.execute(); 
            LOG.log(Level.INFO, "backed up database to {0}", backupdirectory);
            return true;
        } 
        catch (SQLException ex) 
        {
            LOG.log(Level.SEVERE, null, ex);
            return false;
        } finally {
            // Runs on success and on SQLException alike, so a failed backup does not leave
            // isBackingUp stuck at true.
            backingUp.set(false);
        }
    }
    
    public boolean backupAndStartRestoreLog () {
        if (!usingDerbyDb()) {
            LOG.warning("Not using derbydb - can't backup with restore");
            return false;
        }              
        String backupdirectory = createFolderName();        
        LOG.log(Level.INFO, "Attempt db backup to {0}. Starting restore log", backupdirectory);
        try (Connection conn = ds.getConnection();
            CallableStatement cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE_AND_ENABLE_LOG_ARCHIVE_MODE(?)"))
        {
            cs.setString(1, backupdirectory);            
            cs.execute();            
            LOG.log(Level.INFO, "backed up database and started recovery log in {0}.", backupdirectory);    
            return true;
        } 
        catch (SQLException ex) 
        {
            LOG.log(Level.SEVERE, null, ex);      
            return false;
        }                   
    }
    
    private String createFolderName () {
        String root = WorkingFolder.getDbBackupFolder();       
        SimpleDateFormat todaysDate = new SimpleDateFormat("yyyy-MM-dd@HH-mm");
        String dateStr = todaysDate.format( Calendar.getInstance().getTime());       
        // Yields root/Backup(V<build version>)_yyyy-MM-dd@HH-mm; the pattern has no seconds, which
        // is why names collide within a minute.
        return root + File.separator + "Backup(V" + buildVersion.getBuildVersion() + ")_" + dateStr;
    }
    
    
}
