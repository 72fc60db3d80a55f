/*
 * Sets the embedded web server's port and TLS from the settings file before the server starts. The
 * plain UI port is set first. When JettySSL supplies an Ssl configuration, it is enabled and the
 * UI SSL port replaces the plain one, so the server listens on the SSL port alone.
 */
package com.zenrelix.ascema.managerservice;

import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerservice.controllers.jettyssl.JettySSL;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JettyConfig implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {

    private final static Logger LOG = Logger.getLogger(JettyConfig.class.getName());
    
    /**
     * Supplies the optional SSL settings; an empty result keeps the server on plain HTTP.
     */
    @Autowired
    private JettySSL jettyssl;

    /**
     * Sets the UI port, switching to the SSL port when SSL is configured.
     * @param factory the web server factory to configure
     */
    @Override
    public void customize(ConfigurableServletWebServerFactory factory) {
        SettingsFile settings = SettingsFile.getInstance();
        int port = settings.getUIPort();
        factory.setPort(port);
        Optional<Ssl> opt = jettyssl.getSsl();
        if (opt.isPresent()) {
            LOG.log(Level.INFO, "Using SSL");
            port = settings.getUISSLPort();
            Ssl ssl = opt.get();
            ssl.setEnabled(true);
            factory.setSsl(ssl);
            factory.setPort(port);
        }
        
        // Logs whichever port was finally set on the factory.
        LOG.log(Level.INFO, "port is {0}", port);
        
    }
}
