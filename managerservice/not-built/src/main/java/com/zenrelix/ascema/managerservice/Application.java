/*
 * Starts the manager service as a Spring Boot application with async methods, scheduling and
 * transactions enabled. main keeps the command line arguments and calls start, which sets JVM-wide
 * crypto, TLS, logging and message-store properties and then builds the context. The context,
 * arguments and class loader are held in static fields so restart can replace the context and
 * shutdown can close it, and both of these need start to have run first.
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
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@SpringBootApplication()
@EnableAsync
@EnableTransactionManagement
@EnableScheduling
//the entities and repositories do not all hang off the Application.java root package, so they are listed here
@EntityScan({"com.zenrelix.ascema.managerservice", "com.zenrelix.ascema.managerdomain"})
@ComponentScan({"com.zenrelix.ascema.managerservice", "com.zenrelix.ascema.managerpersistence", "com.zenrelix.ascema.managerdomain"})
@EnableJpaRepositories("com.zenrelix.ascema.managerpersistence")
public class Application {

    private final static Logger LOG = Logger.getLogger(Application.class.getName());
    
    // Captured in start from the main thread; restart gives it to its new thread so the rebuilt
    // context loads classes through the same loader as the first one.
    private static ClassLoader mainThreadClassLoader;
    private static ConfigurableApplicationContext context;
    private static String[] clArgs;

	/**
	 * The startup method.
	 * @param args the command line arguments.
	 */
	public static void main(String[] args) {
        clArgs = args;
    	start();
	}
	
	public static void restart(){
		LOG.info("Restart called");
		// The close and rebuild run on a separate non-daemon thread, so the JVM stays alive while
		// the old context closes and the new one starts; any failure ends the process with status
		// 1.
		Thread restartThread = new Thread(() -> {
			try {
				context.close();
				SpringApplicationBuilder builder = new SpringApplicationBuilder(Application.class);
				context = builder.run(clArgs);    //reuse the original command line args
			}catch (Exception ex){
				LOG.log(Level.SEVERE, "restart exit", ex);
				System.exit(1);
			}
		});
                restartThread.setContextClassLoader(mainThreadClassLoader);
		restartThread.setDaemon(false);
		restartThread.start();
	}

	private static void start(){
		//allow unlimited strength crypto and register the BouncyCastle provider
		Security.setProperty("crypto.policy", "unlimited");
		Security.addProvider(new BouncyCastleProvider());
		
		//restrict the TLS key exchange groups
		System.setProperty("jdk.tls.namedGroups", "secp256r1, secp384r1, ffdhe2048, ffdhe3072");

		// These properties are set before the context is built so that the logging and
		// message-broker setup inside it finds its paths under the working folder.
		String workingFolder = WorkingFolder.getWorkingFolder();
		LoggingSettings.setLoggingProperties(workingFolder);
		System.setProperty("activemq.store.dir", workingFolder + File.separator + "amq");
                System.setProperty("org.apache.activemq.default.directory.prefix", workingFolder + File.separator + "amq");
		
		try{
                    mainThreadClassLoader = Thread.currentThread().getContextClassLoader();
                    SpringApplicationBuilder builder = new SpringApplicationBuilder(Application.class);
                    context = builder.run(clArgs);
                } catch (Exception ex){
                    LOG.log(Level.SEVERE, "start exit", ex);
                    System.exit(1);
                }
	}
	
	public static void shutdown(){
		// Closes the stored context through Spring Boot's exit handling, reporting an exit code of
		// 0.
		SpringApplication.exit(context, () -> 0);
	}
	
}
