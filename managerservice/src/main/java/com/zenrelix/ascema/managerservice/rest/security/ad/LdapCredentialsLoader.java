/*
 * Seeds LDAP settings from an ldap.txt properties file in the working folder. updateFromConfig is
 * the entry point. When the file is absent, it copies the bundled template of the same name from
 * the classpath root into the folder. When the file is present, it reads it only if its
 * modification time is later than the value a fresh LDAPConfig reports from getLastModifiedMillis.
 * loadDefaultsFromFile fills that config key by key and stops early when a required key is
 * missing, and LDAPConfig.update receives the config only if hasEnoughDetails accepts it. I/O
 * failures are logged rather than thrown.
 */
package com.zenrelix.ascema.managerservice.rest.security.ad;

import com.zenrelix.ascema.managercore.settings.WorkingFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class LdapCredentialsLoader
{
    private static final Logger LOG = Logger.getLogger(LdapCredentialsLoader.class.getName());
    
    /**
     * The same name serves for the file in the working folder and for the template resource at the
     * classpath root.
     */
    private static final String OVERRIDE_CONFIG = "ldap.txt";

    /**
     * These are the property keys read from ldap.txt, and Properties lookup is case-sensitive, so
     * the file must use these exact spellings. URL1 and DOMAIN1 are required, at least one of the
     * three group keys must be set, and the rest are optional.
     */
    private static final String PRIM_DOMAIN = "DOMAIN1";
    private static final String SEC_DOMAIN = "DOMAIN2";
    private static final String PRIMARY_URL = "URL1";
    private static final String SECONDARY_URL = "URL2";
    private static final String USER_DN_PATTERN = "USER_DN_PATTERN";
    private static final String GROUP_ATTRIBUTE = "GROUP_ATTRIBUTE";
    private static final String AUDIT_GROUPS = "AUDIT_GROUPS";
    private static final String ADMIN_GROUPS = "ADMIN_GROUPS";
    private static final String BASIC_GROUPS = "BASIC_GROUPS";    
    private static final String CREATE_LOCAL_DISABLED = "CREATE_LOCAL_USERS_DISABLED";    
    private static final String ALLOW_SELF_SIGNED = "ALLOW_SELF_SIGNED";    

    public static void updateFromConfig()
    {
        // The new config supplies both the timestamp compared below and the object that
        // loadDefaultsFromFile fills in. Any value the file does not set keeps whatever the new
        // LDAPConfig already holds.
        LDAPConfig config = new LDAPConfig();
        //make sure the config file exists
        File folder = new File(WorkingFolder.getWorkingFolder());
        Path workingPath = folder.toPath();
        Path tryOne = Paths.get(workingPath.toString(), OVERRIDE_CONFIG);
        if(Files.exists(tryOne))
        {
            LOG.info("read ldap template");
            //Check if the file has been modified - toMillis();
            try
            {
                BasicFileAttributes attr = Files.readAttributes(tryOne, BasicFileAttributes.class);
                FileTime ft = attr.lastModifiedTime();
                long millis = ft.toMillis();
                // The comparison is strictly later, so a file whose time equals the stored millis
                // counts as not new and an unchanged file is not reapplied on every call.
                if(millis > config.getLastModifiedMillis())
                {
                    LOG.info("ldap.txt is later than settings last modified");
                    loadDefaultsFromFile(tryOne, config);
                    // loadDefaultsFromFile can return part-way and leave the config partly filled,
                    // so this check decides whether such a config is applied.
                    if(config.hasEnoughDetails())
                    {
                        LOG.info("Updating ldap config");
                        LDAPConfig.update(config);
                    } 
                    else 
                    {
                        LOG.info("Not enough info to set ldap");
                    }
                } 
                else 
                {
                    LOG.info("ldap template is not new");
                }
            } 
            catch (IOException ex) 
            {
                Logger.getLogger(LdapCredentialsLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else 
        {
            //no config file yet, so copy in the template
            copyFile();
        }
    }
    
    private static void copyFile()
    {
        try 
        {
            LOG.info("Copy template ldap file");
            // The leading slash makes the lookup relative to the classpath root rather than to
            // this class's package.
            URL inputUrl = LdapCredentialsLoader.class.getResource("/"+ OVERRIDE_CONFIG);
            File dest = new File(WorkingFolder.getWorkingFolder() + File.separator 
                + OVERRIDE_CONFIG);
            // The copied file is only written here; it is read on a later call to
            // updateFromConfig.
            FileUtils.copyURLToFile(inputUrl, dest);
        } 
        catch (IOException ex) 
        {
            Logger.getLogger(LdapCredentialsLoader.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }
   
    /**
     * Fills config in a fixed order: the required primary URL and domain, then the three group
     * lists, then the optional secondary URL, secondary domain, user DN pattern, group attribute
     * and the two boolean flags. A return part-way leaves the setters already called in effect.
     */
    private static void loadDefaultsFromFile(Path configFile, LDAPConfig config)
    {
        LOG.log(Level.INFO, "init ldap credentials from config file? {0}", 
            configFile);        
                    
        BufferedReader reader = null;
        try 
        {
            Properties props = new Properties();
            reader = new BufferedReader(new FileReader(configFile.toFile()));
            // Properties parses key=value lines. getProperty returns null for an absent key, and
            // each check below treats a present but empty or whitespace-only value the same way
            // through isBlank.
            props.load(reader);

            // Records whether any of the audit, admin or basic group lists was given; with none,
            // the file is abandoned before enabling.
            boolean aGroupSet = false;

            //Load Primary URL
            String value = props.getProperty(PRIMARY_URL);
            if(value == null || value.isBlank())
            {
                LOG.log(Level.INFO, "required ldap setting PRIMARY_URL not set in ldap.txt, ignoring config file");
                return;
            }
            config.setUrlPrimary(value);
            LOG.log(Level.INFO, "set ldap url {0}", StringUtils.truncate(value, 1) + "...");

            //load primary domain
            value = props.getProperty(PRIM_DOMAIN);
            if(value == null || value.isBlank())
            {
                LOG.log(Level.INFO, "required ldap setting DOMAIN not set in ldap.txt, ignoring config file");
                return;
            }
            config.setDomainPrimary(value);
            LOG.log(Level.INFO, "set ldap domain {0}", StringUtils.truncate(value, 1) + "...");

            //load Audit Groups
            value = props.getProperty(AUDIT_GROUPS);
            if(value == null || value.isBlank())
            {
                LOG.log(Level.INFO, "no audit groups configured");
            }
            else 
            {
                config.setAuditGroupsStr(value);
                LOG.log(Level.INFO, "set ldap audit groups {0}", StringUtils.truncate(value, 1) + "...");
                aGroupSet = true;
            }
            
            //load Admin Groups
            value = props.getProperty(ADMIN_GROUPS);
            if(value == null || value.isBlank())
            {
                LOG.log(Level.INFO, "no admin groups configured");
            }
            else 
            {
                config.setAdminGroupsStr(value);
                LOG.log(Level.INFO, "set ldap admin groups {0}", StringUtils.truncate(value, 1) + "...");
                aGroupSet = true;
            }
            
            //load basic Groups
            value = props.getProperty(BASIC_GROUPS);
            if(value == null || value.isBlank())
            {
                LOG.log(Level.INFO, "no basic groups configured");
            }
            else 
            {
                config.setBasicGroupsStr(value);
                LOG.log(Level.INFO, "set ldap basic groups {0}", StringUtils.truncate(value, 1) + "...");
                aGroupSet = true;
            }
            
            // Enabled is set only here, after at least one group list was found, so a file without
            // groups never turns LDAP on through this method. The optional keys after this point
            // are read only in that case.
            if(aGroupSet == false)
            {
                LOG.info("No groups configured, so no logins will have a role, ignoring config file");
                return;
            } 
            else 
            {
                //Disabled if we don't have any groups
                config.setEnabled(true);
            }
            
            //load secondary url
            value = props.getProperty(SECONDARY_URL);
            if(value == null || value.isBlank())
            {
                LOG.log(Level.INFO, "no secondary url configured");
            }
            else 
            {
                config.setUrlSecondary(value);
                LOG.log(Level.INFO, "set ldap secondary url {0}", StringUtils.truncate(value, 1) + "...");
            }

            //load secondary domain
            value = props.getProperty(SEC_DOMAIN);
            if(value == null || value.isBlank())
            {
                LOG.log(Level.INFO, "no secondary domain configured");
            }
            else 
            {
                config.setDomainSecondary(value);
                LOG.log(Level.INFO, "set ldap secondary domain {0}", StringUtils.truncate(value, 1) + "...");
            }

            //load userDnPattern
            value = props.getProperty(USER_DN_PATTERN);
            if(value == null || value.isBlank())
            {
                LOG.log(Level.INFO, "use default user dn pattern");
            }
            else 
            {
                config.setUserDnPattern(value);
                LOG.log(Level.INFO, "set ldap user dn pattern {0}", StringUtils.truncate(value, 1) + "...");
            }

            //load GROUP_ATTRIBUTE
            value = props.getProperty(GROUP_ATTRIBUTE);
            if(value == null || value.isBlank())
            {
                LOG.log(Level.INFO, "use default group attribute");
            }
            else 
            {
                config.setGroupAttribute(value);
                LOG.log(Level.INFO, "set ldap group attribute {0}", StringUtils.truncate(value, 1) + "...");
            }   
            
            value = props.getProperty(CREATE_LOCAL_DISABLED);
            if(value == null || value.isBlank())
            {
                LOG.log(Level.INFO, "use default local users disabled {0}", config.isCreateLocalUsersDisabled());
            }
            else 
            {
                // Any value other than true in any letter case, such as yes or 1, sets the flag to
                // false.
                boolean flag = "true".equalsIgnoreCase(value);
                config.setCreateLocalUsersDisabled(flag);
                LOG.log(Level.INFO, "local users disabled is {0}", flag);
            }              
            
            value = props.getProperty(ALLOW_SELF_SIGNED);
            if(value == null || value.isBlank())
            {
                LOG.log(Level.INFO, "use default local users disabled {0}", config.isCreateLocalUsersDisabled());
            }
            else 
            {
                boolean flag = "true".equalsIgnoreCase(value);
                config.setAllowSelfSignedldaps(flag);
                LOG.log(Level.INFO, "allow self signed is {0}", flag);
            }             
        } 
        catch (FileNotFoundException ex) 
        {
            Logger.getLogger(LdapCredentialsLoader.class.getName()).log(Level.SEVERE, null, ex);
        } 
        catch (IOException ex) 
        {
            Logger.getLogger(LdapCredentialsLoader.class.getName()).log(Level.SEVERE, null, ex);
        } 
        finally 
        {
            try 
            {
                // The finally block also runs on the early returns above, so the reader is closed
                // on every path that opened it.
                if(reader != null)
                    reader.close();
            } 
            catch (IOException ex) 
            {
                Logger.getLogger(LdapCredentialsLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }                  
    }    
}
