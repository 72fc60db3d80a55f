/*
 * Boots the agent process. main sets JVM-wide security, logging and Derby properties, registers a
 * shutdown hook that calls stop, then hands the arguments to start. start either runs a one-off
 * quarantine recovery and returns, or binds a local port as a single-instance guard, prepares the
 * temp folders, logging, migrations and OCR, then builds the server connection, tray and
 * long-running services around that one connection. Once the connection reports ready, start
 * blocks the main thread inside the services' run loop. stop tears the components down, clearing
 * each field, releases the guard port and halts the JVM.
 */
package com.zenrelix.ascema.agent;

import com.zenrelix.ascema.agent.filesystem.FileSystemInfo;
import com.zenrelix.ascema.agent.quarantine.QuarantineManager;
import com.zenrelix.ascema.agent.serverconnection.JmsServerConnection;
import com.zenrelix.ascema.agent.ui.AgentSystemTray;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.DBFolder;
import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.core.settings.deviceinfo.AgentDiagnostics;
import com.zenrelix.ascema.parsers.ParserFactory;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.Security;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class EndpointAgent {

    /**
     * stop checks this and the next two fields for null because the shutdown hook can run before
     * start has created them, for example after a recovery run or a bad argument.
     */
    private IServerConnection serverConnection = null;
    private AgentSystemTray sysTray;
    private LongRunningServices longRunningMonitors;

    /**
     * A non-empty value switches start into recovery mode: the folder is decrypted and the agent
     * never binds the guard port or connects to a server.
     */
    @Option(name = "-recover", usage = "Folder path containing encrypted quarantined files")
    private String recover = "";

    /**
     * Only read in recovery mode, where it is passed with the folder to the quarantine decryptor.
     */
    @Option(name = "-did", usage = "Device Id to use when recovering file ( optional )")
    private String did = "";

    /**
     * Held open for the whole run so a second agent fails to bind the same port; stop closes it to
     * free the port.
     */
    private ServerSocket rGuard = null;

    public static void main(String[] args) {

        // Runs before the Derby home and the other folder lookups below.
        WorkingFolder.setShortCompanyName(BrandingStrings.SHORT_COMPANY_NAME);

        // Permits unlimited-strength JCE key lengths; the property only takes effect if set before
        // the JCE policy is first loaded, hence its place at the top of main.
        Security.setProperty("crypto.policy", "unlimited");

        // Routes java.util.logging, which these classes log through, to Log4j 2; it must be set
        // before the first JUL Logger is obtained, or the default LogManager is already installed.
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");

        // Derby reads derby.system.home when its embedded engine boots, so this has to precede any
        // database access.
        System.setProperty("derby.system.home", DBFolder.getDbFolderOrOverride());

        // Keeps Kryo from switching to its Unsafe-based serialization.
        System.setProperty("kryo.unsafe", "false");

        Security.addProvider(new BouncyCastleProvider());

        EndpointAgent agent = new EndpointAgent();
        // The hook also runs on the System.exit used by the guard check; because stop ends in
        // halt, any hooks still pending at that point do not complete.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            agent.stop();
        }));

        // On a ready connection this call does not return until the job monitor's ping loop ends.
        agent.start(args);

    }

    /**
     * Because recovery returns before the guard port is bound, it also works while another agent
     * instance is running.
     */
    void start(String[] args) {

        CmdLineParser parser = new CmdLineParser(this);

        try {

            // Fills the @Option fields of this instance from the arguments.
            parser.parseArgument(args);

            if (!recover.isEmpty()) {
                QuarantineManager.emergencyDecryptFolder(recover, did);
                return;
            }

        } catch (CmdLineException ex) {

            // Bad arguments print the error, usage and an example, then start returns without
            // creating anything.
            System.err.println(ex.getMessage());
            parser.printUsage(System.err);

            System.err.println();
            System.err.println("  Example: java -jar datadiscoveryagent.jar -recover C:\\ProgramData\\" + BrandingStrings.SHORT_COMPANY_NAME + "\\DiscoveryAgent\\quarantine\\2019-01-28T14-46-23.935");

            return;
        }

        SettingsFile settings = SettingsFile.getInstance();

        // prevent multiple instances of the Agent from running
        try {
            // Any IOException while binding is taken to mean another agent holds the port; exit
            // then fires the shutdown hook, whose stop finds every component still null.
            rGuard = new ServerSocket(settings.getRunningGuardPort());
        } catch (IOException e) {
            System.err.println("Application already running!");
            System.exit(-1);

        }

        // clear down the jni folder, then set it as snappy temp folder
        String jni = WorkingFolder.getJniFolder();
        try {
            // Leftover native libraries from earlier runs are removed; a failure here is only
            // logged and startup continues.
            FileUtils.cleanDirectory(new File(jni));
        } catch (IOException ex) {
            Logger.getLogger(EndpointAgent.class.getName()).log(Level.SEVERE, null, ex);
        }

        // required by javasnappy
        System.setProperty("org.xerial.snappy.tempdir", jni);

        String tmpfolder = settings.getTmp();
        // An empty tmp setting leaves the JVM's default temp directory in place.
        if (!tmpfolder.isEmpty()) {
            Logger.getLogger(EndpointAgent.class.getName()).log(Level.INFO, "Set tmp folder to {0}", tmpfolder);
            System.setProperty("java.io.tmpdir", tmpfolder);
        }

        EventBus.start();

        setUpLogging();

        Logger.getLogger(EndpointAgent.class.getName()).log(
                Level.INFO,
                "Running as {0}", SettingsFile.getInstance().getDeviceType()
        );

        FileSystemInfo.printInfo();

        Logger.getLogger(EndpointAgent.class.getName()).log(
                Level.INFO, Platform.getDiagnostic()
        );

        AgentDiagnostics.printDiagnostics();

        // run once-off migrations
        new Migration();

        // The OCR setting is read once at startup, so changing it takes effect on the next start.
        if (settings.getOCREnabled()) {
            ParserFactory.useOCR(WorkingFolder.getWorkingFolder());
            Logger.getLogger(EndpointAgent.class.getName()).info("using ocr");
        } else {
            ParserFactory.disableOCR();
            Logger.getLogger(EndpointAgent.class.getName()).info("not using ocr");
        }

        // The tray and every long-running service receive this same instance, and stop closes it
        // after them.
        serverConnection = new JmsServerConnection();
        sysTray = new AgentSystemTray(serverConnection);

        longRunningMonitors = new LongRunningServices(serverConnection);

        // get blocks until the connection decides; a false result makes start return without
        // running the services.
        Future<Boolean> ok = serverConnection.waitReady();

        try {

            if (ok.get()) {
                Logger.getLogger(EndpointAgent.class.getName()).log(Level.INFO, "OK");

                longRunningMonitors.run();
            }

        } catch (InterruptedException | ExecutionException ex) {
            // stop
            Logger.getLogger(EndpointAgent.class.getName()).log(Level.SEVERE, " stopping from exception ", ex);

        }

    }

    /**
     * Called from the shutdown hook; each component is stopped and cleared only if it exists, so a
     * partly started agent can still be stopped.
     */
    void stop() {

        EventBus.stop();

        if (sysTray != null) {
            sysTray.stop();
            sysTray = null;
        }

        if (longRunningMonitors != null) {
            longRunningMonitors.stop();
            longRunningMonitors = null;
        }

        if (serverConnection != null) {
            serverConnection.stop();
            serverConnection = null;
        }

        if (rGuard != null) {
            try {
                rGuard.close();
            } catch (IOException ex) {
                Logger.getLogger(EndpointAgent.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        System.out.println("STOP");

        // halt ends the process at once, even with non-daemon threads still running, and always
        // reports status 0.
        Runtime.getRuntime().halt(0);

    }

    /*
        DEBUG levelAllows detailed logging of agent operations.
        INFO levelDisplays general information of agent operation.
        ERRORLogs error messages, important for troubleshooting any issues in app behaviour.
        WARNLogs possible errors that might represent an issue.
        OFFDisables logging.
     */
    private void setUpLogging() {

        // Matching is case-insensitive because the value is lowercased first; for example WARN
        // becomes warn and selects WARN.
        String level = SettingsFile.getInstance().getLogLevel();

        // convert to lower case
        level = level.toLowerCase();

        // Map string to log level
        org.apache.logging.log4j.Level log4jLevel = switch (level) {
            case "off" ->
                org.apache.logging.log4j.Level.OFF;
            case "error" ->
                org.apache.logging.log4j.Level.ERROR;
            case "warn" ->
                org.apache.logging.log4j.Level.WARN;
            case "debug" ->
                org.apache.logging.log4j.Level.DEBUG;
            // Any other value, such as trace or verbose, selects INFO.
            default ->
                org.apache.logging.log4j.Level.INFO;
        };

        // set max level based on supplied logging level
        Configurator.setAllLevels(LogManager.getRootLogger().getName(), log4jLevel);

        // set pdfbox to error only as too noisy otherwise
        Configurator.setLevel("org.apache.pdfbox", org.apache.logging.log4j.Level.ERROR);

        // These per-package levels come after setAllLevels, which would otherwise overwrite them
        // with the root level.
        Configurator.setLevel("org.apache.poi", org.apache.logging.log4j.Level.ERROR);

    }

    /**
     * Sends HTTP and HTTPS traffic through a proxy on the local machine and makes JSSE trust the
     * Windows root certificate store, so a proxy certificate installed there is accepted.
     */
    private static void setupForFiddler() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        System.setProperty("https.proxyPort", "8888");
        System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
    }
}
