/*
 * Carries out quarantine jobs on the agent. doAction takes the QuarantineCommand from a Job, sends
 * it to delete, quarantine or revert handling, and returns the QuarantineResult that the handler
 * filled in. Quarantining copies the file into a timestamped subfolder of the quarantine folder
 * and encrypts the copy to a ".enc" file, using a password built from the device id and the file
 * name. It then deletes the original and leaves a placeholder text file that points to the server
 * UI. Reverting decrypts the ".enc" file, copies it back to the original path or a free
 * alternative, and cleans up; permanent delete removes the placeholder and the encrypted copy. A
 * short-lived cache lets justReverted report recently restored targets, and emergencyDecryptFolder
 * decrypts a whole folder from the console.
 */
package com.zenrelix.ascema.agent.quarantine;

import com.zenrelix.ascema.agent.BrandingStrings;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.core.settings.deviceinfo.DeviceInfo;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineCommand;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.Strings;

/**
 * handle file (un)quarantines delete
 */
public class QuarantineManager {

    private static final Logger LOG = Logger.getLogger(QuarantineManager.class.getName());

    /**
     * Suffix of the encrypted quarantine copy; revert and delete both rebuild that name as
     * command.getQuarantinedPath() plus this suffix, so it must match what quarantineFile writes.
     */
    private static final String ENC_EXT = ".enc";

    /**
     * Parent of the per-quarantine timestamped subfolders, resolved once per instance.
     */
    private final Path quarantineFolder = Paths.get(WorkingFolder.getQuarantineFolder());
    /**
     * Marker put into a file name to form the placeholder name; fileIsPlaceholder recognises
     * placeholders by this substring alone.
     */
    private static final String QUARANTINE_PLACEHOLDER = "_CONTENT_QUARANTINED_BY_" + BrandingStrings.SHORT_COMPANY_NAME.toUpperCase();
    /**
     * Device description copied into every result built by doAction.
     */
    private final String deviceDescription = DeviceInfo.getDeviceDescription();
    /**
     * Keeps at most five reverted target paths, each for twenty seconds after it is put. The shown
     * code only calls put and getIfPresent, so the identity loader is not reached here.
     */
    private final LoadingCache<Path, Path> lastNRevertedFiles = CacheBuilder.newBuilder().maximumSize(5).expireAfterWrite(20, TimeUnit.SECONDS).build(
            new CacheLoader<Path, Path>() {
        @Override
        public Path load(Path key) {
            return key;
        }
    });

    /**
     * Lookup never loads, so a path that was never reverted, has expired or was evicted by five
     * newer reverts gives false.
     */
    public boolean justReverted(Path path) {
        return (lastNRevertedFiles.getIfPresent(path) != null);
    }

    /**
     * Console recovery routine that decrypts every ".enc" file in a folder next to itself. It
     * returns false only when the path is missing or is not a directory; per-file failures are
     * printed but still return true. When deviceId is null or empty, getPwd uses this agent's
     * UUID.
     */
    public static boolean emergencyDecryptFolder(String folderPath, String deviceId) {

        System.out.println("Descrypt all files in " + folderPath);
        File folder = new File(folderPath);
        if (!folder.exists()) {
            System.out.println("Folder does not exist");
            return false;
        }

        if (!folder.isDirectory()) {
            System.out.println("Not a directory - give path to parent folder of file(s) you want recovering");
            return false;
        }

        File[] files = folder.listFiles();

        System.out.println("found " + files.length + " files..");

        for (File file : files) {
            String filename = file.getName();
            // Files without the suffix, including outputs of an earlier run, are skipped.
            if (!filename.endsWith(ENC_EXT)) {
                System.out.println("Ignoring file " + filename 
                        + " that does not end with " + ENC_EXT
                        + " encrypted files have the format <originalFileName>" + ENC_EXT);
                continue;
            }
            // Example: "/q/t/report.docx.enc" is decrypted to "/q/t/report.docx".
            String filePathOut = Strings.CS.removeEnd(file.getAbsolutePath(), ENC_EXT);

            try {
                File outFile = new File(filePathOut);
                // The password is keyed on the output name, which is the original file name, and
                // quarantineFile used that same name when it encrypted.
                FileEncrypterDecrypter encDec = new FileEncrypterDecrypter(getPwd(outFile, deviceId));
                System.out.println("decrypt " + file.getAbsolutePath() + "  -> " + filePathOut);
                encDec.decrypt(file.toPath(), outFile.toPath());
                System.out.println("OK");
            }
            catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidAlgorithmParameterException | InvalidKeyException | IOException ex) {
                System.out.println("Failure - can't recover " + ex.getLocalizedMessage());
                // Removes any partial output so a failed decrypt does not leave a broken file
                // under the original name.
                new File(filePathOut).delete();
            }

            System.out.println();
        }

        return true;
    }

    /**
     * Each branch first builds a result whose type matches the action, then the handler marks it
     * failed, quarantined, deleted or reverted. The cast assumes the job carries a
     * QuarantineCommand.
     */
    public QuarantineResult doAction(Job job) {

        QuarantineCommand command = (QuarantineCommand) job.command();

        switch (command.getAction()) {
            case DELETE: {
                QuarantineResult ret = new QuarantineResult(QuarantineResult.TYPE.DELETED, job, deviceDescription, command.getFilePath(), command.getGroupName(), command.getSearchResultId());
                deletePermanently(command, ret);
                return ret;
            }
            case QUARANTINE: {
                QuarantineResult ret = new QuarantineResult(QuarantineResult.TYPE.QUARANTINED, job, deviceDescription, command.getFilePath(), command.getGroupName(), command.getSearchResultId());
                quarantineFile(command, ret);
                return ret;
            }
            case UNQUARANTINE: {
                QuarantineResult ret = new QuarantineResult(QuarantineResult.TYPE.REVERTED, job, deviceDescription, command.getFilePath(), command.getGroupName(), command.getSearchResultId());
                revertFile(command, ret);
                return ret;
            }
            default: {
                // Unknown actions touch no file and return an ERROR result already marked failed.
                QuarantineResult ret = new QuarantineResult(QuarantineResult.TYPE.ERROR, job, deviceDescription, command.getFilePath(), command.getGroupName(), command.getSearchResultId());
                LOG.log(Level.WARNING, "Unknown quarantine action {0}", command.getAction());
                ret.fail("unknown action " + command.getAction());
                return ret;
            }
        }
    }

    private void quarantineFile(QuarantineCommand command, QuarantineResult ret) {

        LOG.log(Level.INFO, "Quarantine file {0}", command.getFilePath());
        File toQuarantine = new File(command.getFilePath());

        if (!toQuarantine.exists()) {
            LOG.log(Level.WARNING, "File to quarantine does not exist? {0}", command.getFilePath());
            ret.fail("File to quarantine not found at " + command.getFilePath());
            return;
        }

        // rename to self to see if it is locked by some crap
        boolean canRename = toQuarantine.renameTo(toQuarantine);
        // A locked file fails the job before anything is copied, so the original is left as it
        // was.
        if (!canRename) {
            LOG.log(Level.WARNING, "File to quarantine possibly locked? {0}  ", command.getFilePath());
            ret.fail("File to quarantine possibly locked? " + command.getFilePath() + ". Try again later");
            return;
        }

        // Each quarantine gets its own folder named after the current local time, with colons,
        // which Windows file names forbid, replaced by hyphens; a time of 10:15:30 becomes
        // 10-15-30.
        String qFolderPath = quarantineFolder + File.separator + LocalDateTime.now().toString().replace(":", "-");

        File qFolder = Paths.get(qFolderPath).toFile();
        // The mkdir result is ignored; if the folder is missing, the copy below throws an
        // IOException and the job fails.
        qFolder.mkdir();

        // This unencrypted name is what setQuarantined records; the ".enc" name is later derived
        // from it by adding ENC_EXT.
        String qFilepath = qFolderPath + File.separator + toQuarantine.getName();
        Path qPath = Paths.get(qFilepath);

        // copy to quarantinefolder/name, then encrypt the copy
        try {
            // No REPLACE_EXISTING option is given, so an existing file at qPath makes this throw.
            Files.copy(toQuarantine.toPath(), qPath, StandardCopyOption.COPY_ATTRIBUTES);
            try {
                // encrypt..

                FileEncrypterDecrypter encDec = new FileEncrypterDecrypter(getPwd(toQuarantine, ""));
                // The password comes from the original file name and the agent UUID; revertFile
                // rebuilds the same password from qPath, which has that same name.
                String toPath = qFilepath + ENC_EXT;
                encDec.encrypt(qPath, Paths.get(toPath));
                // quarantined file is encrypted
                // delete unencrypted copy in quarantine folder

                deleteFile(qPath.toFile());
            }
            catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException ex) {
                // failed to encrypt, the unencrypted copy stays in the quarantine folder
                Logger.getLogger(QuarantineManager.class.getName()).log(Level.SEVERE, "Failed to encrypt file", ex.getLocalizedMessage());
            }

            // orig file is now in quarantine, replace it with a placeholder
            deleteFile(toQuarantine);
            // The placeholder is created in the original file's folder, under the name from
            // getPlaceHolderPath.
            Path placeholder = getPlaceHolderPath(toQuarantine.toPath());
            placeholder.toFile().createNewFile();
            SettingsFile settings = SettingsFile.getInstance();
            // The URL is joined with no added separators apart from the colon before the port, so
            // the settings values supply the rest.
            String finalurl = settings.getServerUIProtocol() + settings.getServerUIHostOrServerUrl() + ":" + settings.getServerUIPort() + settings.getServerUIAlertUrl() + "&selectedStatus=2";
            String toWrite = "This file has been quarantined by the " + BrandingStrings.PRODUCT_NAME + ". To permanently delete this file, or to request that the file be reverted, please go to:\n" + finalurl;
            // getBytes uses the platform's default charset.
            Files.write(placeholder, toWrite.getBytes());
        }
        catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
            // The copy is present here only if the IOException came before the encrypted copy
            // replaced it.
            if (qPath.toFile().exists()) {
                // remove the unencrypted copy left in the quarantine folder
                if (!deleteFile(qPath.toFile())) {
                    Logger.getLogger(QuarantineManager.class.getName()).log(Level.SEVERE, "Failed to delete unencrypted version of file {0} ", qPath.toString());
                }
            }
            ret.fail("Failed to quarantine " + ex.getLocalizedMessage());
            return;
        }
        // Also reached when encryption failed, in which case qFilepath names the unencrypted copy.
        ret.setQuarantined(qFilepath);
    }

    /**
     * Uses the original path to find the placeholder and the quarantined path to find the
     * encrypted copy. Individual delete failures are only logged, and the result is marked deleted
     * in every case.
     */
    private void deletePermanently(QuarantineCommand command, QuarantineResult ret) {
        File origFile = new File(command.getFilePath());
        LOG.log(Level.INFO, " delete quarantined file {0}", command.getFilePath());

        File placeholder = getPlaceHolderPath(origFile.toPath()).toFile();

        if (placeholder.exists() && !deleteFile(placeholder)) {
            // still should try and delete the quarantined file
            LOG.log(Level.WARNING, "Failed to delete placeholder in deletePerm. {0}", placeholder.toString());
        }

        Path qPath = Paths.get(command.getQuarantinedPath() + ENC_EXT);

        deleteFile(qPath.toFile());
        File parentFile = qPath.getParent().toFile();
        // The timestamped folder is removed only once nothing else is left in it.
        if (parentFile.isDirectory() && parentFile.list().length == 0) {
            deleteFile(qPath.getParent().toFile());
        }
        ret.setDeleted();
    }

    /**
     * Order matters: pick a free target name, decrypt ".enc" back to qPath, copy qPath to the
     * target, then delete the quarantine copy, the emptied folder and the placeholder.
     */
    private void revertFile(QuarantineCommand command, QuarantineResult ret) {
        LOG.log(Level.INFO, " UnQuarantine file {0}", command.getFilePath());
        Path qPath = Paths.get(command.getQuarantinedPath());
        Path encQPath = Paths.get(command.getQuarantinedPath() + ENC_EXT);

        Path origTarget = Paths.get(command.getFilePath());
        // Null means the original name and every tried alternative already exist.
        Path target = findFilenameToRevert(origTarget);
        if (target == null) {
            ret.fail("Filename exists in unquarantine " + command.getFilePath());
            return;
        }

        if (!target.equals(origTarget)) {
            // original name is taken, reverted under another name
            ret.warn(origTarget.getFileName() + " existed in destination folder. Instead reverted to " + target.getFileName());
        }

        // decrypt

        try {
            // qPath has the original file's name, so this rebuilds the password that was used for
            // encryption.
            FileEncrypterDecrypter encDec = new FileEncrypterDecrypter(getPwd(qPath.toFile(), ""));
            encDec.decrypt(encQPath, qPath);
            // delete encrypted quarantine file

            deleteFile(encQPath.toFile());
        }
        catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidAlgorithmParameterException | InvalidKeyException | IOException ex) {
            Logger.getLogger(QuarantineManager.class.getName()).log(Level.SEVERE, "Failed to decrypt", ex.getLocalizedMessage());
            // without an encrypted copy the quarantined file was kept unencrypted and is copied below
            if (encQPath.toFile().exists()) {
                // Stopping here leaves the target, the quarantine copies and the placeholder
                // untouched.
                ret.fail("Failed to decrypt " + ex.getLocalizedMessage());
                return;
            }
        }

        try {
            // The target is recorded before the copy, so justReverted already reports it while the
            // file is being written; it stays recorded even if the copy fails.
            lastNRevertedFiles.put(target, target);
            // With no REPLACE_EXISTING option, a file created at the target after
            // findFilenameToRevert checked it makes this copy fail.
            Files.copy(qPath, target, StandardCopyOption.COPY_ATTRIBUTES);
        }
        catch (Exception ex) {
            Logger.getLogger(QuarantineManager.class.getName()).log(Level.SEVERE, null, ex);
            ret.fail("Failed to copy file " + ex.getLocalizedMessage());
            return;
        }
        // delete unencrypted from quarantine folder

        deleteFile(qPath.toFile());
        Path root = qPath.getParent();
        if (root.toFile().list().length == 0) {
            //delete directory
            deleteFile(root.toFile());
        }

        // The placeholder is looked up from the original path, not the target, because
        // quarantineFile created it beside the original.
        File placeholder = getPlaceHolderPath(Paths.get(command.getFilePath())).toFile();
        if (placeholder.exists()) {
            deleteFile(placeholder);
        }

        ret.setReverted(target.toString());
    }

    /**
     * Puts the marker before the last extension, or appends it when there is no dot or the only
     * dot is the first character. Example: "/d/report.pdf" becomes "/d/report" + marker + ".pdf",
     * while ".profile" becomes ".profile" + marker. A bare name with no parent stays a relative
     * path.
     */
    private Path getPlaceHolderPath(Path file) {
        Path root = file.getParent();
        String filename = file.getFileName().toString();
        int index = filename.lastIndexOf('.');

        if (index > 0) {
            String placeholderName = filename.substring(0, index) + QUARANTINE_PLACEHOLDER + filename.substring(index);
            if (root == null) {
                return Paths.get(placeholderName);
            }
            return Paths.get(root.toString(), placeholderName);
        }
        filename = filename + QUARANTINE_PLACEHOLDER;

        if (root == null) {
            return Paths.get(filename);
        }
        return Paths.get(root.toString(), filename);
    }

    /**
     * used to work out if this was a file I erased when I quarantined
     *
     * @param path file to check
     * @return true if the file name marks a quarantine placeholder
     */
    public static boolean fileIsPlaceholder(Path path) {
        // Only the file name is checked, and the marker may appear anywhere in it.
        return (path.getFileName().toString().contains(QUARANTINE_PLACEHOLDER));
    }

    /**
     * The password is the device id, then fixed text, then the file's name without its folders. A
     * null or empty id falls back to the agent UUID, so quarantine and revert on one device give
     * matching passwords.
     */
    private static String getPwd(File quarantinePath, String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = SettingsFile.getInstance().getUUID();
        }

        return deviceId + "somerandom#crap" + quarantinePath.getName();
    }

    /**
     * If orig is free it is returned unchanged. Otherwise, for an existing "/d/a.txt" it tries
     * "/d/a.txt.unquarantined", then ".unquarantined1" to ".unquarantined9". When the counter
     * passes 10 it returns null without checking ".unquarantined10".
     */
    private Path findFilenameToRevert(Path orig) {
        Path path = orig;

        if (path.toFile().exists()) {
            // file exists
            path = Paths.get(orig.toAbsolutePath().toString() + ".unquarantined");
            if (path.toFile().exists()) {
                // try another
                int i = 1;
                while (path.toFile().exists()) {
                    path = Paths.get(orig.toAbsolutePath().toString() + ".unquarantined" + Integer.toString(i));
                    if (++i > 10) {
                        // give up
                        return null;
                    }
                }
            }
        }
        return path;
    }

    /**
     * Makes a read-only file writable first, because File.delete can fail on such files on
     * Windows. It still tries the delete if that fails, and returns whether the delete succeeded;
     * it also removes empty directories.
     */
    private boolean deleteFile(File f) {
        if (!f.canWrite()) {
            boolean ret = f.setWritable(true);
            if (!ret) {
                LOG.log(Level.WARNING, "Failed to make file writable for delete {0}", f.getAbsolutePath());
            }
        }
        boolean ret = f.delete();
        if (!ret) {
            LOG.log(Level.WARNING, "Failed to delete {0}", f.getAbsolutePath());
        }
        return ret;
    }
}
