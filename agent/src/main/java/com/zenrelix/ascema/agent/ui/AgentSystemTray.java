/*
 * Puts an icon in the desktop's system tray whose menu shows the link's state and opens the device
 * report, and turns event-bus messages into tray actions. The constructor registers on the shared
 * bus before checking for a tray, so alert, UI-details and open-file events are handled even with
 * no icon; the handlers then fall back to logging. The manager's UI details arrive through
 * onServerUI or onAlert and sit in a volatile field that the menu's action reads. stop cancels the
 * five-second label refresh and takes the icon away.
 */
package com.zenrelix.ascema.agent.ui;

import com.zenrelix.ascema.agent.BrandingStrings;
import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.OpenFileEvent;
import com.zenrelix.ascema.core.events.ServerUIEvent;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.google.common.eventbus.Subscribe;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's icon in the desktop's system tray: its menu shows the state of the link to the
 * manager, opens this device's report on the manager, and the manager's alerts pop up from it.
 *
 * <p>Where there is no display, or the desktop has no tray (as under Xvfb), there is no icon and
 * the agent goes on without it; the alerts are then only logged.
 */
public class AgentSystemTray {

    private static final Logger LOG = Logger.getLogger(AgentSystemTray.class.getName());

    private final IServerConnection serverConnection;
    /**
     * Null when there is no tray or adding the icon failed; onAlert and stop test it to decide
     * whether there is anything to show or remove.
     */
    private TrayIcon trayIcon = null;
    /**
     * Both menu items stay null without a tray, which is why onServerUI checks openReport before
     * enabling it.
     */
    private MenuItem status;
    private MenuItem openReport;
    /**
     * Created only after the icon is in the tray, so stop has a refresher to shut down only in
     * that case.
     */
    private ScheduledExecutorService refresher = null;
    /**
     * Written by event-bus handlers and read when the menu item is clicked; volatile so the click
     * sees the latest details. It stays null until a ServerUIEvent or an alert with details
     * arrives.
     */
    private volatile ServerUIDetails uiDetails = null;

    public AgentSystemTray(IServerConnection serverConnection) {
        this.serverConnection = serverConnection;
        // Registering before the tray check lets events still reach the handlers on a headless
        // agent; a null bus leaves the handlers unused.
        if (EventBus.eventBus != null) {
            EventBus.eventBus.register(this);
        }
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
            LOG.info("No system tray: running without one");
            return;
        }
        try {
            createIcon();
        } catch (AWTException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Cannot add tray icon: {0}", ex.getMessage());
            // createIcon may have assigned trayIcon before the add to the tray threw; clearing it
            // keeps onAlert from showing messages on an icon that is not in the tray.
            trayIcon = null;
        }
    }

    private void createIcon() throws AWTException {
        PopupMenu menu = new PopupMenu();
        status = new MenuItem(serverConnection.getState().getStateDisplayString());
        status.setEnabled(false);
        openReport = new MenuItem("Open device report");
        // Stays disabled until onServerUI supplies the manager's details, since there is no report
        // address before then.
        openReport.setEnabled(false);
        openReport.addActionListener(e -> openReport());
        menu.add(status);
        menu.addSeparator();
        menu.add(openReport);

        trayIcon = new TrayIcon(icon(), BrandingStrings.SHORT_COMPANY_NAME, menu);
        trayIcon.setImageAutoSize(true);
        SystemTray.getSystemTray().add(trayIcon);

        // A daemon thread, so the refresher does not keep the JVM running once the agent's other
        // threads end.
        refresher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "tray refresh");
            t.setDaemon(true);
            return t;
        });
        // The label shows the state read when the menu is built, then is re-read after 5 seconds
        // and every 5 seconds after each refresh ends.
        refresher.scheduleWithFixedDelay(() -> status.setLabel(serverConnection.getState().getStateDisplayString()),
                5, 5, TimeUnit.SECONDS);
    }

    /**
     * Draws a filled circle in a transparent 16 by 16 image, so no image file is needed;
     * setImageAutoSize scales it to the tray's size.
     */
    private static BufferedImage icon() {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1f, 0x6f, 0xb5));
        g.fillOval(1, 1, 14, 14);
        g.dispose();
        return img;
    }

    @Subscribe
    public void onServerUI(ServerUIEvent ev) {
        uiDetails = ev.getDetails();
        if (openReport != null) {
            openReport.setEnabled(true);
        }
    }

    /**
     * Each alert is logged; it pops up as a warning only when the icon exists. Details replace the
     * stored ones only when the alert carries them, so an alert without details leaves the report
     * link as it was.
     */
    @Subscribe
    public void onAlert(AlertEvent ev) {
        LOG.log(Level.INFO, "Alert: {0} {1}", new Object[]{ev.getAlertMsg().getTitle(), ev.getAlertMsg().getBody()});
        if (ev.getDetails() != null) {
            uiDetails = ev.getDetails();
        }
        if (trayIcon != null) {
            trayIcon.displayMessage(ev.getAlertMsg().getTitle(), ev.getAlertMsg().getBody(), TrayIcon.MessageType.WARNING);
        }
    }

    /**
     * Opens a result's file for the device's user at the manager's request: the file when it is
     * on this device, else its link (a cloud item's web address). Without a desktop (headless)
     * the request is only logged.
     */
    @Subscribe
    public void onOpenFile(OpenFileEvent ev) {
        LOG.log(Level.INFO, "Open file {0}", ev.getFilepath());
        if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
            LOG.log(Level.WARNING, "Cannot open {0}: no desktop", ev.getFilepath());
            return;
        }
        // A path that exists on this device wins over the link; a cloud item whose path is not on
        // this disk falls through to its web address.
        File f = new File(ev.getFilepath());
        try {
            if (f.exists()) {
                Desktop.getDesktop().open(f);
            } else if (ev.getLink() != null && !ev.getLink().isEmpty()) {
                Desktop.getDesktop().browse(URI.create(ev.getLink()));
            } else {
                LOG.log(Level.WARNING, "Cannot open {0}: not found", ev.getFilepath());
            }
        } catch (IOException | IllegalArgumentException | UnsupportedOperationException ex) {
            LOG.log(Level.WARNING, "Cannot open {0}: {1}", new Object[]{ev.getFilepath(), ex.getMessage()});
        }
    }

    private void openReport() {
        // The volatile field is read once so the null check and the browse use the same details.
        ServerUIDetails details = uiDetails;
        if (details == null || !Desktop.isDesktopSupported()) {
            return;
        }
        try {
            Desktop.getDesktop().browse(URI.create(details.getUrlForDeviceReport()));
        } catch (IOException | IllegalArgumentException | UnsupportedOperationException ex) {
            LOG.log(Level.WARNING, "Cannot open the report: {0}", ex.getMessage());
        }
    }

    public void stop() {
        if (refresher != null) {
            // shutdownNow also interrupts a refresh in progress; clearing trayIcon afterwards
            // makes a second stop leave the tray alone.
            refresher.shutdownNow();
        }
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
            trayIcon = null;
        }
    }
}
