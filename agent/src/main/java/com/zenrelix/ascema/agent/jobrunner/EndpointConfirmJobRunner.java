/*
 * Confirms whether the pattern matches recorded in a confirm command still hold for one file. run
 * first works out where the file now is. A path under a local, shared or (when enabled) network
 * root is used as is; otherwise the external drives are searched for one whose name gives the
 * command's area, possibly mounted under another root. If no device is found, every match is
 * marked ALERTED; if the file has gone, all are marked redacted. Otherwise the file is parsed
 * recursively, each parse result is checked, and any failed check makes the outcome notOK.
 */
package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.agent.filesystem.FileSystemInfo;
import com.zenrelix.ascema.agent.filesystem.SharedFolders;
import com.zenrelix.ascema.agent.rt.endpoint.EndpointRTProtectionManager;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserHints;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.UnprocessableReason;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.usbdrivedectector.USBStorageDevice;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EndpointConfirmJobRunner extends BaseConfirmJobRunner {

    private static final Logger LOG = Logger.getLogger(EndpointConfirmJobRunner.class.getName());
    /**
     * Supplies the attached external drives, used to relocate files whose recorded path is under
     * no drive root.
     */
    private final EndpointRTProtectionManager protectManager;

    public EndpointConfirmJobRunner(WorkPackage wp, EndpointRTProtectionManager protectManager) {
        super(wp);
        this.protectManager = protectManager;
    }

    @Override
    public void run() {
        notifyStart();
        File file = new File(command.getFilePath());

        boolean pathIsOnDriveRoots = fileIsOnDriveRoots(file);

        if (!pathIsOnDriveRoots) {
            //might be on external drive - it's the only external ones we care about here
            File newPath = getPathOnExternalDrive(file);
            if (newPath == null) {
                LOG.log(Level.WARNING, "Can't find drive for filepath {0}", command.getFilePath());
                for (PatternMatchResult pm : command.getResults()) {
                    // The file cannot be reached, so each match stays alerted rather than cleared,
                    // with DEVICE_REMOVED as the reason and an empty detail.
                    SearchResult.setStatusOnPatternMatch(pm, ResultStatus.ALERTED, ResultStatusReason.DEVICE_REMOVED, "");
                }

                notOK();
                return;
            } else {
                file = newPath;
            }
        }

        if (!file.exists()) {
            LOG.log(Level.INFO, "Confirm file has gone {0}", file.getAbsolutePath());
            setAllRedactedAndReturnOK();
            
            return;
        }

        // An AtomicBoolean because the anonymous callback cannot assign a local. It starts true
        // and is only ever set to false, so one failed check decides the outcome.
        AtomicBoolean ok = new AtomicBoolean(true);

        ParserRecursive parser = ParserFactory.buildRecurisveParser();
        final Path path = file.toPath();
        parser.parse(ParserHints.fromJustFilePath(path.toString()), path, new IParserCallback() {
            @Override
            public void callback(ParseResult res) {
                // checkParsed gets the top-level file name and the flag so far; the callback may
                // fire once per parsed part, such as each entry of an archive.
                boolean OK = checkParsed(path.getFileName().toString(), res, ok.get());
                if (!OK) {
                    ok.set(false);
                }
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                if (ex.getReasonType().equals(UnprocessableReason.ZERO_BYTE)) {
                    // An empty file is handled like a file that has gone.
                    setAllRedactedAndReturnOK();
                } else {

                    notOK();
                }
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                // A password-protected file is checked against its metadata alone, wrapped in a
                // ParseResult so the same check applies.
                ParseResult res = new ParseResult(ex.getMetadata());
                boolean OK = checkParsed(path.getFileName().toString(), res, ok.get());
                if (!OK) {
                    ok.set(false);
                }
            }
        });

        if (ok.get()) {
            returnOK();
        } else {
            notOK();
        }

    }

    /**
     * True when the normalized path lies under a local root, a shared folder, or a remote root
     * when settings follow network shares. Path.startsWith compares whole name elements, so
     * C:\data matches C:\data\a.txt but not C:\database\a.txt.
     */
    private boolean fileIsOnDriveRoots(File file) {
        Path toCheck = file.toPath().normalize();
        FileSystemInfo fsInfo = new FileSystemInfo();
        Map<String, Set<File>> allRoots = fsInfo.getRoots();
        Set<File> driveRoots = allRoots.get("local");
        driveRoots.addAll(SharedFolders.getSharedFolders());
        if (SettingsFile.getInstance().getFollowNetworkShares()) {
            driveRoots.addAll(allRoots.get("remote"));
        }
        for (File dr : driveRoots) {
            Path rootPath = dr.toPath().normalize();
            if (toCheck.startsWith(rootPath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Drives whose device name does not give the command's area are skipped. On a matching drive
     * whose root contains the path, the path is returned unchanged. If only the area matches, the
     * path's elements are re-rooted there: E:\docs\a.txt with the drive now at F:\ becomes
     * F:\docs\a.txt, since subpath drops the root.
     */
    File getPathOnExternalDrive(File file) {
        Path toCheck = file.toPath().normalize();
        List<USBStorageDevice> drives = protectManager.getExternalDrives();
        for (USBStorageDevice dr : drives) {
            Path rootPath = dr.getRootDirectory().toPath().normalize();
            NamedArea na = NamedArea.fromExternalDrive(dr.getDeviceName());
            if (toCheck.startsWith(rootPath) && command.getArea().equals(na)) {
                return file;
            } else if (command.getArea().equals(na)) {
                LOG.log(Level.INFO, "Found same external volume name with different drive letter {0}", dr);
                return rootPath.resolve(toCheck.subpath(0, toCheck.getNameCount())).toFile();
            }
        }
        //if we get here - could be a network share
        if (file.toPath().getParent() != null && file.toPath().getParent().toFile().exists()) {
            return file;
        }
        return null;
    }

}
