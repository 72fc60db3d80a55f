/*
 * Picks and caches the root directory for the manager's data and builds named subfolders under it,
 * creating each on demand. getWorkingFolder starts from a platform default and lets a redirect.txt
 * there point elsewhere, copying or comparing the ini file when it does. setBasePathForTesting can
 * pre-empt this with a per-user test root, because the root is chosen only while basePath is
 * empty. The state is static and unsynchronized, and once set the root does not change for the
 * life of the process.
 */
package com.zenrelix.ascema.managercore.settings;

import com.zenrelix.ascema.managercore.BrandingStrings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public class WorkingFolder {
    /**
     * Empty means not yet chosen; both setters test this, so whichever of setBasePathForTesting or
     * getWorkingFolder runs first wins.
     */
    private static String basePath = "";
    private static boolean setForTesting = false;

    /**
     * Name of the ini file copied or compared when a redirect moves the working folder.
     */
    public static String INIFILENAME = "ascemaserver.ini";


    /**
     * Returns true if it set the test root and false if a root was already chosen, in which case
     * the testing flag also stays false. On Windows the root is ascematest under LOCALAPPDATA,
     * elsewhere ascematest under the home directory; getWorkingFolder creates it later.
     */
    public static boolean setBasePathForTesting() {
        if (basePath.isEmpty()) {
            setForTesting = true;
            Platform platform = Platform.getPlatform();
            if (platform.equals(Platform.WINDOWS)) {
                basePath = System.getenv("LOCALAPPDATA") + File.separator + "ascematest";
            }
            else {
                basePath = System.getProperty("user.home") + File.separator + "ascematest";
            }
            return true;
        }
        return false;
    }

    public static boolean isSetForTesting() {
        return setForTesting;
    }

    /**
     * The platform default, redirect and ini handling run only on the first resolution. Every
     * call, including later ones, re-creates the root if it is missing and returns the path
     * string.
     */
    public static String getWorkingFolder() {
        if (basePath.isEmpty()) {
            Platform platform = Platform.getPlatform();
            if (platform.equals(Platform.WINDOWS)) {
                basePath = System.getenv("ProgramData") + File.separator + BrandingStrings.SHORT_COMPANY_NAME +
                        File.separator + "DataDiscoveryManager";
            }
            else {
                basePath = "/var/opt/" + BrandingStrings.SHORT_COMPANY_NAME + "/datadiscoverymanager";
            }

            // is there a redirect file?
            String installerBasePath = basePath;
            // redirect.txt holds a single path; surrounding whitespace such as a trailing
            // newline is not part of the path.
            String redirFilePath = basePath + File.separator + "redirect.txt";
            // installerBasePath keeps the default location so the installer's ini can still be
            // found after basePath moves.
            File f = new File(redirFilePath);
            // Without a redirect file, the platform default stays the root.
            if (f.exists()) {
                try {
                    boolean changedWorkingFolder = false;
                    // Files.readString decodes UTF-8 and throws on malformed bytes; the catch
                    // below reports this and keeps the default.
                    String redir = Files.readString(f.toPath()).strip();
                    if (redir != null && !redir.isEmpty()) {
                        f = new File(redir);
                        // An existing directory is used as is. A path naming a regular file goes
                        // to mkdirs, which returns false, so the default is kept.
                        if (f.exists() && f.isDirectory()) {
                            basePath = redir;
                            System.out.println("redirect working dir to " + redir);
                            changedWorkingFolder = true;
                        }
                        else {
                            System.out.println("create folder " + redir);
                            boolean ok = f.mkdirs();
                            if (ok) {
                                System.out.println("folder created, redirect working dir to " + redir);
                                basePath = redir;
                                changedWorkingFolder = true;
                            }
                            else {
                                System.out.println("Failed to create folder " + redir + " falling back to " + basePath);
                            }
                        }
                    }
					// Reached only after basePath has switched, so an IOException in the ini
					// handling below leaves the redirect in effect; pathToNewIni uses redir, which
					// equals basePath here.
					if (changedWorkingFolder) {
						// copy the ascemaserver.ini from the installer's folder to the new folder
						// if it doesn't exist there, otherwise compare the dates of both ini files
						// and warn the user if the installer's ini is newer
						String pathToNewIni = redir + File.separator + INIFILENAME;
						String pathToInstallerIni = installerBasePath + File.separator + INIFILENAME;
						File newIni = new File(pathToNewIni);
						File installerIni = new File(pathToInstallerIni);
						FileTime newFT = null;
						FileTime installerFT = null;
						// The ini is copied only when the redirected folder lacks one, so an
						// existing working ini is never overwritten by this step.
						if (!newIni.exists() && installerIni.exists()) {
							Files.copy(installerIni.toPath(), newIni.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
						else {
							if (newIni.exists()) {
								BasicFileAttributes attr = Files.readAttributes(newIni.toPath(), BasicFileAttributes.class);
								newFT = attr.lastModifiedTime();
							}
							if (installerIni.exists()) {
								BasicFileAttributes attr = Files.readAttributes(installerIni.toPath(), BasicFileAttributes.class);
								installerFT = attr.lastModifiedTime();
							}
							// The warning needs both files: a working ini last modified before the
							// installer's gives compareTo < 0 and prints to stderr, while equal
							// times print nothing.
							if (newFT != null && installerFT != null) {
								if (newFT.compareTo(installerFT) < 0) {
									System.err.println("Ini file created by the installer is newer than the one in the working folder, perhaps you meant to edit that one?");
								}
							}
						}
					}
                }
                catch (IOException ex) {
                    // report and carry on with the base path chosen so far
                    System.err.println(ex.getMessage());
                }
            }
            // Printed once, when the root is first chosen.
            System.out.println("base path is " + basePath);
        }
        // The mkdirs result is ignored, so a root that cannot be created is still returned.
        File wFolder = new File(basePath);
        if (!wFolder.exists()) {
            wFolder.mkdirs();
        }
        return basePath;
    }

    /**
     * Unlike the other getters this returns a File. Each getter resolves the root first, so
     * calling any of them triggers the redirect logic.
     */
    public static File getIconFolder() {
        String s = getWorkingFolder();
        s += File.separator + "icons";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return dbFolder;
    }

    /**
     * Each getter appends one fixed subfolder name to the root, e.g. root/db, creates it if
     * absent, and returns the path even if creation failed.
     */
    public static String getDbFolder() {
        String s = getWorkingFolder();
        s += File.separator + "db";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    public static String getDbBackupFolder() {
        String s = getWorkingFolder();
        s += File.separator + "dbbackup";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    public static String getMessageQFolder() {
        String s = getWorkingFolder();
        s += File.separator + "amq";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    public static String getLargeMessageFolder() {
        String s = getWorkingFolder();
        s += File.separator + "lmq";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    public static String getDefaultDataRepoFolder() {
        String s = getWorkingFolder();
        s += File.separator + "retrievalresults";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    public static String getChatFolder() {
        String s = getWorkingFolder();
        s += File.separator + "embeddings";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }



   public static String getKeyStoreFolder() {
        String s = getWorkingFolder();
        s += File.separator + "ks";
        java.io.File dbFolder = new java.io.File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
   }

    public static String getExportFolder() {
        String s = getWorkingFolder();
        s += File.separator + "export";
        File dbFolder = new File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    public static String getClassificationFolder() {
        String s = getWorkingFolder();
        s += File.separator + "classification";
        java.io.File dbFolder = new java.io.File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    /**
     * Nested one level deeper, at cache/ugs under the root, so the cache folder is created first.
     */
    public static String getUserGroupCacheFolder() {
        String s = getBaseCacheFolder();
        s += File.separator + "ugs";
        java.io.File dbFolder = new java.io.File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }

    private static String getBaseCacheFolder() {
        String s = getWorkingFolder();
        s += File.separator + "cache";
        java.io.File dbFolder = new java.io.File(s);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return s;
    }


}
