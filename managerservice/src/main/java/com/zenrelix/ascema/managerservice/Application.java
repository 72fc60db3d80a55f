/*
 * Prepares JVM-wide security, TLS, logging and message-store settings, then builds the Spring
 * context from this class. The context, the command-line arguments and the launching thread's
 * class loader are kept in static fields so that restart and shutdown can act on the current
 * context later. main must run first, because restart and shutdown use the context that start
 * created. restart replaces the context on a new thread without rerunning the JVM-wide setup.
 */
package com.zenrelix.ascema.managerservice;

import com.zenrelix.ascema.managercore.settings.WorkingFolder;

import java.io.File;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@SpringBootApplication
@EnableAsync
@EnableTransactionManagement
@EnableScheduling
@EntityScan({"com.zenrelix.ascema.managerservice", "com.zenrelix.ascema.managerdomain"})
@ComponentScan({"com.zenrelix.ascema.managerservice", "com.zenrelix.ascema.managerpersistence", "com.zenrelix.ascema.managerdomain"})
@EnableJpaRepositories("com.zenrelix.ascema.managerpersistence")
public class Application {

    private static final Logger LOG = Logger.getLogger(Application.class.getName());
    // Captured in start so the restart thread loads classes with the same loader as the first
    // launch.
    private static ClassLoader mainThreadClassLoader;
    // Replaced by each restart; restart and shutdown always act on whichever context was built
    // last.
    private static ConfigurableApplicationContext context;
    // Kept so that each restart rebuilds the context with the original arguments.
    private static String[] clArgs;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Set before start because start passes clArgs to the builder.
        clArgs = args;

        start();
    }

    // Returns at once; the new thread closes the current context and runs a new one.
    public static void restart() {
        LOG.info("Restart called");

        //Close and restart the context in a separate thread
        Thread restartThread = new Thread(() -> {
            try {
                // The old context is closed first so its beans are destroyed before the new
                // context creates them again.
                context.close();

                SpringApplicationBuilder builder = new SpringApplicationBuilder(Application.class);
                context = builder.run(clArgs);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "restart exit", ex);
                // A failed close or rebuild ends the process with status 1 rather than leaving it
                // without a running context.
                System.exit(1);
            }
        });
        restartThread.setContextClassLoader(mainThreadClassLoader);
        // Non-daemon, so the JVM stays alive while this thread builds the new context even after
        // the old context's threads have stopped.
        restartThread.setDaemon(false);
        restartThread.start();
    }

    // The system and security properties are set before builder.run so they are already in place
    // while the context starts.
    private static void start() {
        //Can use longer keys
        Security.setProperty("crypto.policy", "unlimited");
        // Registers the BouncyCastle provider for the whole JVM, alongside the built-in providers.
        Security.addProvider(new BouncyCastleProvider());

        // Restricts TLS key exchange to these four named groups.
        System.setProperty("jdk.tls.namedGroups", "secp256r1, secp384r1, ffdhe2048, ffdhe3072");

        String workingFolder = WorkingFolder.getWorkingFolder();

        // Logging is configured from the working folder before any Spring bean is created.
        LoggingSettings.setLoggingProperties(workingFolder);

        // Both ActiveMQ properties point to the amq subfolder of the working folder, for example
        // /data gives /data/amq.
        System.setProperty("activemq.store.dir", workingFolder + File.separator + "amq");
        System.setProperty("org.apache.activemq.default.directory.prefix", workingFolder + File.separator + "amq");

        System.setProperty("kryo.unsafe", "false");

        try {
            // Stored before the context is built so that restart can give its thread this same
            // loader.
            mainThreadClassLoader = Thread.currentThread().getContextClassLoader();
            SpringApplicationBuilder builder = new SpringApplicationBuilder(Application.class);
            context = builder.run(clArgs);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "start exit", ex);
            System.exit(1);
        }
    }

    // The exit code that SpringApplication.exit returns is discarded, so this closes the context
    // but does not call System.exit.
    public static void shutdown() {
        SpringApplication.exit(context, () -> 0);
    }

}
