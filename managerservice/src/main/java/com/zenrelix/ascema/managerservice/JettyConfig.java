/*
 * Customizes the embedded servlet server before it starts, taking the port from SettingsFile. If
 * JettySSL returns an Ssl configuration, it enables that configuration and switches to the SSL
 * port, so the server is set to a single port either way.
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
import org.springframework.boot.web.server.servlet.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JettyConfig implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {

    private static final Logger LOG = Logger.getLogger(JettyConfig.class.getName());

    @Autowired
    private JettySSL jettyssl;

    @Override
    public void customize(ConfigurableServletWebServerFactory factory) {
        SettingsFile settings = SettingsFile.getInstance();
        // This plain port applies only when no Ssl configuration is present.
        int port = settings.getUIPort();

        //Set the port
        factory.setPort(port);

        //Set SSL
        Optional<Ssl> opt = jettyssl.getSsl();
        // When JettySSL returns an empty Optional, the server keeps the plain port and no SSL
        // settings.
        if (opt.isPresent()) {
            LOG.log(Level.INFO, "Using SSL");
            port = settings.getUISSLPort();
            Ssl ssl = opt.get();
            // The Ssl object is enabled explicitly before it is handed to the factory.
            ssl.setEnabled(true);

            factory.setSsl(ssl);
            // This overrides the plain port set earlier, so the server is not configured to listen
            // on both ports.
            factory.setPort(port);
        }

        //Log the port in use, which may have changed for SSL
        LOG.log(Level.INFO, "port is {0}", port);
    }

}
