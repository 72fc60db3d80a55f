package com.zenrelix.ascema.agent.filesystem;

import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.usbdrivedectector.USBDeviceDetectorManager;
import com.zenrelix.ascema.usbdrivedectector.USBStorageDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.filechooser.FileSystemView;

/**
 * Sorts file system roots into local and remote, leaving out removable USB media and unreadable
 * roots.
 */
public class FileSystemInfo {

	public final static String LOCAL = "local";
	public final static String REMOTE = "remote";

	private static final Logger LOG = Logger.getLogger(FileSystemInfo.class.getName());
	private static final boolean isMac = Platform.getPlatform().equals(Platform.OSX);
	private static final boolean isWindows = Platform.getPlatform().equals(Platform.WINDOWS);
	/**
	 * Fixed once per JVM from the platform and user.home; nothing recomputes it later.
	 */
	private static final boolean canUseFileSystemView = canUseFileSystemViewPriv();

	/**
	 * Per-instance caches of earlier "net use" results, so each drive letter runs the command at
	 * most once.
	 */
	private final List<String> knownLocalDriveLetters = new ArrayList<String>();
	private final List<String> knownRemoteDriveLetters = new ArrayList<String>();

	private final List<String> remoteMountPoints = new ArrayList<String>();
	private final List<String> remoteProtocols = new ArrayList<String>();

	public FileSystemInfo() {
		// On Windows the mount table is not read, so remoteMountPoints stays empty there.
		if (isWindows) {
			return;
		}
		remoteProtocols.add("cifs");
		remoteProtocols.add("nfs");
		remoteProtocols.add("iso9660");
		remoteProtocols.add("vboxsf");
		// Only mounts whose type is in remoteProtocols count as remote; every other type is taken
		// as local.
		List<MntPoint.mntent> mounts = MntPoint.getMounts();
		for (MntPoint.mntent mnt : mounts) {
			if (remoteProtocols.contains(mnt.mnt_type)) {
				remoteMountPoints.add(mnt.mnt_dir);
				LOG.log(Level.INFO, "Remote mount point at {0} of type {1}", new Object[] { mnt.mnt_dir, mnt.mnt_type });
			}
		}
	}

	public static boolean canUseFileSystemView() {
		return canUseFileSystemView;
	}

	/**
	 * This determines if
	 * <code>FileSystemView</code> is an acceptable tool to use.
	 * 
	 * @return Whether or not we can use the <code>FileSystemView</code> class
	 */

	private static boolean canUseFileSystemViewPriv() {
		if (isMac) {
			return true;
		}
		if (isWindows) {
			/*
			 * On Windows, FileSystemView is not used when the home directory (System
			 * property 'user.home') lies under Windows\System32.
			 */
			String userDir = System.getProperty("user.home");
			LOG.log(Level.INFO, "user home is {0}", userDir);
			// A home of "C:\Windows\System32\config\systemprofile" contains the separator-joined
			// marker, so FileSystemView is turned off.
			return !userDir.toLowerCase().contains("windows" + File.separator + "system32");
		}
		// On any platform other than Mac and Windows, FileSystemView is never used.
		return false;
	}

	public static void printInfo() {
		if (canUseFileSystemView) {
			FileSystemView fsv = FileSystemView.getFileSystemView();
			if (fsv == null) {
				LOG.warning("Failed to get FileSystemView");
				return;
			}
			File[] files = File.listRoots();
			if (files == null) {
				LOG.warning("Failed to list roots");
				return;
			}
			for (File f : files) {
				LOG.log(Level.INFO,
						"Drive: {0} ({1})  Is Drive {2}:  Readable: {3} Writable: {4} Description {5} scheme:{6}",
						new Object[] { f, fsv.getSystemDisplayName(f), fsv.isDrive(f), f.canRead(), f.canWrite(),
								fsv.getSystemTypeDescription(f), f.toPath().toUri().getScheme() });
			}
		} else {
			File[] files = File.listRoots();
			if (files == null) {
				LOG.warning("Failed to list roots");
				return;
			}
			for (File f : files) {
				LOG.log(Level.INFO, "Drive: {0}  Readable: {1} Writable: {2} path: {3} Scheme: {4}", new Object[] { f,
						f.canRead(), f.canWrite(), f.getAbsolutePath(), f.toPath().toUri().getScheme() });
			}
		}
	}

	/**
	 * This returns a
	 * <code>Map</code> of the categories that roots fit into.
	 * 
	 * @return A
	 *         <code>Map</code> <code>String</code> -> <code>Set</code>
	 */

	public Map<String, Set<File>> getRoots() {
		// Both keys are always present, even when no root falls into a category.
		Map<String, Set<File>> ret = new HashMap<String, Set<File>>();
		Set<File> local = new HashSet<File>();
		Set<File> remote = new HashSet<File>();
		ret.put(LOCAL, local);
		ret.put(REMOTE, remote);
		File[] roots = File.listRoots();
		List<USBStorageDevice> removables = getRemovableDrives();

		for (File f : roots) {

			boolean isRemovable = false;
			for (USBStorageDevice dev : removables) {
				// Needs File.equals, so a device root must match the listed root path exactly to
				// be left out.
				if (dev.getRootDirectory().equals(f)) {
					isRemovable = true;
					LOG.log(Level.INFO, "Ignoring root {0} on removable media {1}",
							new Object[] { f.getAbsolutePath(), dev.getDeviceName() });
					break;
				}
			}
			
			if (f.canRead() && !isRemovable) {
				if (isLocalRoot(f)) {
					local.add(f);
				} else {
					remote.add(f);
				}
			}

		}

		return ret;
	}

	public List<USBStorageDevice> getRemovableDrives() {
		return USBDeviceDetectorManager.getRemovableDevices();
	}

	/**
	 * This returns whether or not the specified directory is a local one
	 * 
	 * @return Whether or not the directory is local
	 */

	private boolean isLocalRoot(final File file) {
		// The order matters: Windows without FileSystemView falls back to "net use", any platform
		// that can use it goes through it, and the rest check mount points.
		if (isWindows && !canUseFileSystemView) {
			return !(isRemoteFolderWin(file));
		} else if (canUseFileSystemView) {
			return isLocalRoot_UsingFileSystemView(file);
		} else {
			return !isRemoteFolderUnix(file);
		}
	}

	/**
	 * This returns whether or not the specified directory is a remote one
	 * 
	 * @param f The object to be checked
	 * @return Whether or not the directory is remote
	 */

	public boolean isRemoteFolder(final File f) {
		if (isWindows) {
			return isRemoteFolderWin(f);
		} else {
			return isRemoteFolderUnix(f);
		}
	}

	// FSV -> FileSystemView

	private boolean isLocalRoot_UsingFileSystemView(final File file) {

		FileSystemView fsv = FileSystemView.getFileSystemView();
		String scheme = file.toPath().toUri().getScheme();

		// Record if the scheme says local.
		final boolean schemeSaysYes = scheme != null
				&& (scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("content"));

		// Record if the drive is mapped
		final String description = fsv.getSystemTypeDescription(file);
		// Matches substrings of the shell's type description, which may depend on the locale.
		final boolean isNetworkDrive = description == null ? false : description.contains("Network");
		final boolean isCDDrive = description == null ? false : description.contains("CD Drive");

		// A root counts as local only when all three tests agree; an unknown or null scheme means
		// remote.
		return schemeSaysYes && !isNetworkDrive && !isCDDrive;

	}

	private boolean isRemoteFolderWin(final File f) {

		String path = f.getAbsoluteFile().getPath();

		// UNC paths are always remote and never touch the drive-letter caches.
		if (path.startsWith("//") || path.startsWith("\\\\")) {
			return true;
		} else {
			// Parse the path into its component parts, the goal here being to determine if
			// is a drive. Drives are a single letter followed by a colon.
			final String driveLetter = path.substring(0, 1); // Extracts the first character, the one before the
			// opening colon
			if (knownLocalDriveLetters.contains(driveLetter)) {
				return false;
			}
			if (knownRemoteDriveLetters.contains(driveLetter)) {
				return true;
			}

			final String colon = path.substring(1, 2); // Extracts the colon
			if (!":".equals(colon)) {
				LOG.log(Level.WARNING, "Expected ''X:'': {0}", path);
				return false;
			}
			final List<String> cmd = Arrays.asList(new String[] { "cmd", "/c", "net", "use", driveLetter + ":" });
			try {
				final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
				// Closing stdin stops "net use" from waiting on input that will never arrive.
				p.getOutputStream().close();

				final int rc = p.waitFor();
				// "net use X:" exits with 0 only for a mapped network drive, so any other code is
				// cached as local.
				final boolean isRemote = (rc == 0);
				// Maintain caches
				if (isRemote) {
					knownRemoteDriveLetters.add(driveLetter);
				} else {
					knownLocalDriveLetters.add(driveLetter);
				}
				return isRemote;
			} catch (IOException | InterruptedException e) {
				LOG.log(Level.WARNING, "Unable to run ''net use'' on {0} reason is: {1}",
						new Object[] { driveLetter, e.getLocalizedMessage() });
			}

			return false;
		}

	}

	private boolean isRemoteFolderUnix(final File f) {
		String path = f.getAbsolutePath();
		if (remoteMountPoints.contains(path)) {
			return true;
		}
		if (path.equals("/media")) {
			return true;
		}
		return false;
	}

}
