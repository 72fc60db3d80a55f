package com.zenrelix.ascema.managerservice.auditlog;

import com.zenrelix.ascema.managercore.settings.WorkingFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Writes audit lines through java.util.logging into rotating files under the working folder's
 * "auditlog" directory.
 */
public class LogFileAppender implements ILogAppender {
    
    /**
     * Rotation produces auditlog0.txt to auditlog19.txt. Generation 0 is the file currently being
     * written.
     */
    private final String FILENAME = "auditlog%g.txt";      // %g is a generation number to distinguish the rotated logs
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes per file, so about 80 MiB across 20 files.
     */
    private final int MAX_SIZE = (4 * 1024 * 1024);         // the maximum number of bytes to write to any one file
    private final int MAX_FILES = 20;                       // the maximum number of files to create
    private static final Logger AUDIT_LOG = Logger.getLogger("audit");
    private Path logFolder;

    public LogFileAppender() {
        try {
            String folder = WorkingFolder.getWorkingFolder() + File.separator + "auditlog";
            
            File f = new File(folder);
            if(! f.exists()) {
                f.mkdirs();
            }
            
            logFolder = f.toPath();
            
            String logPath = folder + File.separator + FILENAME;
            
            // append=true keeps adding to existing files after a restart instead of truncating
            // them.
            FileHandler handler = new FileHandler(logPath, MAX_SIZE, MAX_FILES, true);
            handler.setFormatter(new Formatter() {

                @Override
                public String format(LogRecord record) {
                    // Writes only the raw message, with no level or time prefix, so each line is
                    // exactly the event's JSON.
                    return record.getMessage();
                }    
            });
            
            AUDIT_LOG.addHandler(handler);
            // Keeps audit lines out of the root logger's console output.
            AUDIT_LOG.setUseParentHandlers(false);
            
        } catch (IOException ex) {
            Logger.getLogger(LogFileAppender.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    
    /** 
     * Log the string to the Audit log
     * @param str 
     */
    @Override
    public void log(String str) {
        // A failed constructor leaves AUDIT_LOG with no handler, and since parent handlers are not
        // switched off in that case, lines then go to the parent handlers.
        AUDIT_LOG.info(str);
    }    
    
    
    /** 
     * Return the most recent log file (in case there are a number of them)
     * @return the path to the most recent log file if any 
     */
    /*package*/ Optional<Path> getLogFilePath() {
        
        // logFolder stays null if the constructor threw before setting it. Files.list then fails
        // and is not caught here.
        try (Stream<Path> paths = Files.list(logFolder)) {
            // Chooses by last-modified time, because generation numbers do not sort by recency.
            // The folder may also hold the handler's .lck file.
            return paths.filter(f -> ! (Files.isDirectory(f))).max(Comparator.comparingLong(f ->f.toFile().lastModified())); 
        } catch (IOException ex) {
            Logger.getLogger(LogFileAppender.class.getName()).log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
    }
    
}
