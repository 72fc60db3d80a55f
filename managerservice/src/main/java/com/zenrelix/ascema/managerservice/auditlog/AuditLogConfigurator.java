/*
 * Builds the list of audit log appenders and hands it to AuditLogService. Startup always adds a
 * file appender, adds a Splunk TCP appender when settings enable it, then logs a start event.
 * updateAppenders rebuilds the list, and shutdown logs a stop before stopping TCP.
 */
package com.zenrelix.ascema.managerservice.auditlog;

import com.zenrelix.ascema.managercore.settings.SettingsFile;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditLogConfigurator {
	@Autowired
	private AuditLogService logService;
	private TcpLog splunkTcp = null;
	
	private LogFileAppender fileAppender = null;
	
	@PreDestroy
	public void destroy() throws Exception {
		// Logged while the TCP appender is still running, before it is stopped.
		logService.logStop();
		if (splunkTcp != null) {
			splunkTcp.stop();
			splunkTcp = null;
		}
	}
	
	@PostConstruct()
	public void init() {
		List<ILogAppender> appenders = new ArrayList<>();
		fileAppender = new LogFileAppender();
		appenders.add(fileAppender);
		
		SettingsFile settings = SettingsFile.getInstance();
		
		if (settings.getUseSplunkTcp()) {
			splunkTcp = new TcpLog();
			appenders.add(splunkTcp);
		}
		
		// Appenders are set before logStart so the start event reaches them.
		logService.setAppenders(appenders);
		
		logService.logStart();
	}
	
	public Optional<Path> getLogFilePath() {
		// fileAppender is assigned only in init, so calling this earlier throws
		// NullPointerException.
		return fileAppender.getLogFilePath();
	}
	
	public void updateAppenders() {
		List<ILogAppender> appenders = new ArrayList<>();
		appenders.add(fileAppender);
		
		SettingsFile settings = SettingsFile.getInstance();
		
		// The old TCP appender is stopped even when still enabled, so each call starts a fresh
		// one.
		if (splunkTcp != null) {
			splunkTcp.stop();
			splunkTcp = null;
		}
		
		if (settings.getUseSplunkTcp()) {
			splunkTcp = new TcpLog();
			appenders.add(splunkTcp);
		}
		
		logService.setAppenders(appenders);
	}
	
	
}
