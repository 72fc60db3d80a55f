/*
 * Detects removable drives by polling. The constructor records the drives mounted now. Then a
 * single daemon thread, every five seconds, takes a fresh list from getRemovableDevices and
 * compares it with the last one by mount point. It calls every listener with a CONNECTED or
 * REMOVED event for each difference. The last set is the only state kept between polls, and after
 * construction only the poller thread replaces it.
 */
package com.zenrelix.ascema.usbdrivedectector;

import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.usbdrivedectector.events.DeviceEventType;
import com.zenrelix.ascema.usbdrivedectector.events.IUSBDriveListener;
import com.zenrelix.ascema.usbdrivedectector.events.USBStorageEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.filechooser.FileSystemView;

/**
 * Finds the removable drives mounted on this device, and tells its listeners, every few seconds,
 * which were connected or removed since the last look.
 *
 * <p>On Linux a drive is a mount of a block device that the kernel marks removable
 * ({@code /sys/block/NAME/removable}); on Windows and macOS a file system root (a drive letter, or a
 * volume under {@code /Volumes}) that the system describes as removable or USB.
 */
public class USBDeviceDetectorManager {

    private static final Logger LOG = Logger.getLogger(USBDeviceDetectorManager.class.getName());

    private static final long POLL_SECONDS = 5;

    /**
     * Copy-on-write, so a listener added from another thread while a poll is firing does not
     * disturb that iteration.
     */
    private final List<IUSBDriveListener> listeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "USB drive detector");
        // A daemon thread, so the detector thread alone does not keep the JVM running.
        t.setDaemon(true);
        return t;
    });
    private Set<USBStorageDevice> known = new HashSet<>();

    public USBDeviceDetectorManager() {
        // Seeding with the drives present at start means they are not reported as connected on the
        // first poll.
        known.addAll(getRemovableDevices());
        // With a fixed delay, the first check comes five seconds after construction and each later
        // one five seconds after the previous check ends, so checks never overlap.
        poller.scheduleWithFixedDelay(this::poll, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
    }

    public void addDriveListener(IUSBDriveListener listener) {
        listeners.add(listener);
    }

    public void stop() {
        // This interrupts a running check and cancels later ones; listeners get no event about it.
        poller.shutdownNow();
    }

    private void poll() {
        try {
            Set<USBStorageDevice> now = new HashSet<>(getRemovableDevices());
            for (USBStorageDevice dev : now) {
                if (!known.contains(dev)) {
                    fire(new USBStorageEvent(dev, DeviceEventType.CONNECTED));
                }
            }
            for (USBStorageDevice dev : known) {
                if (!now.contains(dev)) {
                    fire(new USBStorageEvent(dev, DeviceEventType.REMOVED));
                }
            }
            // The set is replaced only after all events have fired. If a listener throws, the rest
            // of this round is dropped and the same differences are reported again at the next
            // poll.
            known = now;
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "USB drive check failed", ex);
        }
    }

    private void fire(USBStorageEvent event) {
        LOG.log(Level.INFO, "Removable drive {0} {1}",
                new Object[]{event.getStorageDevice().getDeviceName(), event.getEventType()});
        for (IUSBDriveListener l : listeners) {
            l.usbDriveEvent(event);
        }
    }

    /**
     * The removable drives mounted now.
     */
    public static List<USBStorageDevice> getRemovableDevices() {
        if (Platform.getPlatform().equals(Platform.LINUX)) {
            return linuxDevices();
        }
        List<USBStorageDevice> ret = new ArrayList<>();
        // listFiles gives null when /Volumes cannot be listed, which yields an empty list.
        File[] roots = Platform.getPlatform().equals(Platform.OSX)
                ? new File("/Volumes").listFiles() : File.listRoots();
        if (roots == null) {
            return ret;
        }
        FileSystemView view = FileSystemView.getFileSystemView();
        for (File root : roots) {
            // String.valueOf turns a null description into "null", which matches neither word, so
            // such a root is skipped.
            String type = String.valueOf(view.getSystemTypeDescription(root)).toLowerCase();
            if (type.contains("removable") || type.contains("usb")) {
                String name = view.getSystemDisplayName(root);
                // When the system gives no display name, the root's path is used as the name.
                ret.add(new USBStorageDevice(root, name == null || name.isEmpty() ? root.getPath() : name));
            }
        }
        return ret;
    }

    /**
     * Lines of /proc/mounts read {@code /dev/sdb1 /media/user/STICK vfat ...}; spaces in the mount
     * point are written as \040.
     */
    private static List<USBStorageDevice> linuxDevices() {
        List<USBStorageDevice> ret = new ArrayList<>();
        List<String> mounts;
        try {
            mounts = Files.readAllLines(Path.of("/proc/mounts"));
        } catch (IOException ex) {
            return ret;
        }
        for (String line : mounts) {
            // Field 0 is the device and field 1 the mount point; the other fields are not used.
            String[] parts = line.split(" ");
            if (parts.length < 2 || !parts[0].startsWith("/dev/")) {
                continue;
            }
            String dev = parts[0].substring("/dev/".length());
            // This strips the partition suffix to get the disk name listed under /sys/block: sdb1
            // gives sdb, and mmcblk0p1 gives mmcblk0.
            String disk = dev.replaceAll("p?\\d+$", "");
            Path removable = Path.of("/sys/block", disk, "removable");
            try {
                // A missing or unreadable flag file counts as not removable.
                if (Files.isReadable(removable) && Files.readString(removable).trim().equals("1")) {
                    File mount = new File(parts[1].replace("\\040", " "));
                    // The last name of the mount point becomes the drive name. For a mount at / it
                    // is empty, so the device name, such as sdb1, is used instead.
                    ret.add(new USBStorageDevice(mount, mount.getName().isEmpty() ? dev : mount.getName()));
                }
            } catch (IOException ex) {
                // An unreadable flag only skips this mount; the other lines are still checked.
                LOG.log(Level.FINE, "Cannot read {0}", removable);
            }
        }
        return ret;
    }
}
