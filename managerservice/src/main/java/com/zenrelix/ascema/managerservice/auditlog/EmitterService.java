/*
 * Passes audit events to the registered appenders on one background thread, so emit returns at
 * once and events are written in submission order. Each event is serialized once, and the same
 * string goes to every appender.
 */
package com.zenrelix.ascema.managerservice.auditlog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class EmitterService {

    /**
     * Copy-on-write, so a running task iterates a stable snapshot while setAppenders replaces the
     * list.
     */
    private final CopyOnWriteArrayList<ILogAppender> appenders = new CopyOnWriteArrayList<>();
    private final ExecutorService emitterService = Executors.newSingleThreadExecutor();
    
    /*package*/ void setAppenders(List<ILogAppender> logs) {
        appenders.clear();
        appenders.addAll(logs);
    }

    
    /*package*/ void destroy() throws Exception {
        // Stops accepting new events, then waits at most ten seconds for queued ones to finish.
        emitterService.shutdown();
        emitterService.awaitTermination(10L, TimeUnit.SECONDS);
    }
    
    /*package*/ void emit(ILogEvent ev) {
        emitterService.submit(() -> {
            String out = ev.toLogString();
            if(! out.isEmpty()) {
               for(ILogAppender appender : appenders) {
                    appender.log(out);
                }
            }
        });
    }
    
}
