/*
 * Sends audit strings to a remote TCP endpoint through logback. The constructor reads host, port
 * and the SSL choice from the shared settings. It then starts a message-only layout and a
 * TcpAppender and attaches that appender to a dedicated logger. log writes each string at INFO,
 * and stop shuts the appender down.
 */
package com.zenrelix.ascema.managerservice.auditlog;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;

import com.zenrelix.ascema.managercore.settings.SettingsFile;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

public class TcpLog implements ILogAppender {

    private static final Logger LOG = Logger.getLogger(TcpLog.class.getName());
    private final ch.qos.logback.classic.Logger auditLog;

    private final TcpAppender appender;

    public TcpLog() {
        SettingsFile settings = SettingsFile.getInstance();

        int port = settings.getSplunkPort();
        String host = settings.getSplunkHost();

        LOG.log(Level.INFO, "Launching TCP Logger to {0} : {1}", new Object[]{host, port});

        LoggerContext lc
                = (LoggerContext) LoggerFactory.getILoggerFactory();

        // The %msg pattern writes only the string passed to log, adding no timestamp or level; the
        // layout is started before the appender uses it.
        PatternLayout ple = new PatternLayout();
        ple.setPattern("%msg");
        ple.setContext(lc);
        ple.start();

        appender = new TcpAppender();
        appender.setPort(port);
        appender.setRemoteHost(host);
        appender.setLayout(ple);
        appender.setContext(lc);
        appender.setUseSSL(settings.getSplunkUseSSL());
        appender.start();

        // Non-additive, so audit lines go only to this appender and not to the root logger's
        // appenders.
        auditLog = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("audit-tcp");
        auditLog.addAppender(appender);

        auditLog.setLevel(ch.qos.logback.classic.Level.INFO);
        auditLog.setAdditive(false);
    }

    @Override
    public void log(String str) {
        auditLog.info(str);
    }

    void stop() {
        appender.stop();
    }

}
