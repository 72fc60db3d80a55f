/*
 * Points Spring Boot's log file and a separate error log file into the logs folder under the
 * working folder, and reads both back as one string for display. getServerLog takes the paths from
 * those system properties, so setLoggingProperties must have run first.
 */
package com.zenrelix.ascema.managerservice;

import com.zenrelix.ascema.managerservice.rest.SettingsRestService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingSettings {

    static void setLoggingProperties(String workingFolder) {
        System.setProperty("logging.file.name", workingFolder + File.separator + "logs" + File.separator + "manager-log.txt");
        System.setProperty("logging.errorfile.name", workingFolder + File.separator + "logs" + File.separator + "manager-error-log.txt");
    }    
    
    public static String getServerLog(){
        
        Path path = Paths.get(System.getProperty("logging.file.name"));
        StringBuilder serverlog = new StringBuilder();
        try {
            // Both files are read as ISO-8859-1, which maps every byte to a character. If either
            // read fails, the error is logged and whatever was already appended is returned, which
            // may be an empty string.
            serverlog.append(Files.readString(path, StandardCharsets.ISO_8859_1));
            
            path = Paths.get(System.getProperty("logging.errorfile.name"));
            String errors = Files.readString(path, StandardCharsets.ISO_8859_1);
            if (errors != null && !errors.isEmpty()){
                serverlog.append("=====  ERRORS =====\n");
                serverlog.append(errors);
            }
        } catch (IOException ex) {
            Logger.getLogger(SettingsRestService.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return serverlog.toString();
    }
    
}
