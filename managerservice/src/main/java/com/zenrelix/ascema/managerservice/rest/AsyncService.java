package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerevents.AtlassianSpacesEvent;
import com.zenrelix.ascema.managerevents.BitBucketReposEvent;
import com.zenrelix.ascema.managerevents.CloudUsersAndGroupsEvent;
import com.zenrelix.ascema.managerevents.ConfirmResultEvent;
import com.zenrelix.ascema.managerevents.DatabaseResultsAvailableEvent;
import com.zenrelix.ascema.managerevents.EmailChangeEvent;
import com.zenrelix.ascema.managerevents.GoogleDriveLabelsEvent;
import com.zenrelix.ascema.managerevents.JiraProjectsEvent;
import com.zenrelix.ascema.managerevents.JiraSecuritySchemesEvent;
import com.zenrelix.ascema.managerevents.JobStateChangeEvent;
import com.zenrelix.ascema.managerevents.LicenseChangeEvent;
import com.zenrelix.ascema.managerevents.O365MipLabelsEvent;
import com.zenrelix.ascema.managerevents.ProgressEvent;
import com.zenrelix.ascema.managerevents.ResultsAvailableEvent;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;
import com.zenrelix.ascema.managerevents.SyncFoldersEvent;
import com.zenrelix.ascema.managerevents.UserNotificationChangeEvent;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.BaseMessage;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.CloudPlatformTypes;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.EmailChange;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.IgnoreJobComplete;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.JobProgress;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.JobUpdate;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.LicenseChange;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.ResultsAvailable;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.ResultsChanged;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.SessionChange;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.UpdateDeviceCapabilities;
import com.zenrelix.ascema.managerservice.rest.asyncmessages.UserNotificationAvailable;
import com.zenrelix.ascema.managerservice.rest.requests.o365.CloudUsersAndGroups;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Server side service for sending out messages to javascript SSEs.
 * 
 * These messages should be "small" so pass most information via the REST apis.
 * 
 * A "progress" message is supported for streaming updates to long running UI tasks.
 */
@RestController
@RequestMapping("/api/async")
public class AsyncService {

    /**
     * Pushes small server-sent event messages to every open browser subscription, driven by events
     * from the Guava message bus.
     */
    private static final Logger LOG = Logger.getLogger(AsyncService.class.getName());

    // Use CopyOnWriteArrayList to avoid ConcurrentModificationException during iteration
    private final List<SseEmitter> emitters = new CopyOnWriteArrayList<>();

    /**
     * Counts results per device+job key that arrived inside the one-second window and have not
     * been sent yet.
     */
    private final Map<String, Integer> delayMap = new HashMap<>();
    private Instant lastSentResults = Instant.now();
    private final ScheduledExecutorService delayFlusher = Executors.newSingleThreadScheduledExecutor();

    /**
     * At most one results message is sent per second across all keys; results inside the window
     * are only counted, and the total for a key goes out with that key's next result after the
     * window, or one second after the key was first deferred if no such result arrives.
     */
    private void addResultsAvailableWithDelay(String deviceId, String jobId) {
        // Keys are plain concatenation, so e.g. device "a1" with job "2" and device "a" with job
        // "12" share the key "a12".
        String key = deviceId + jobId;
        // True while less than one second has passed since the last send, so the result is
        // deferred.
        if (lastSentResults.plus(1, ChronoUnit.SECONDS).isAfter(Instant.now())) {
            synchronized (delayMap) {
                // count this result against its device/job key
                if (delayMap.containsKey(key)) {
                    // Example: three deferred results for one key leave 3 here; the next result
                    // sent after the window reports 3 + 1 = 4.
                    delayMap.put(key, delayMap.get(key) + 1);
                } else {
                    delayMap.put(key, 1);
                    delayFlusher.schedule(() -> flushDelayed(key, deviceId, jobId), 1, TimeUnit.SECONDS);
                }
            }
        } else {
            // its been over a second since the last results message 
            // we can send this immediately along with the combined total
            synchronized (delayMap) {
            if (delayMap.containsKey(key)) {
                // there is an updated amount, so we send that with this authoratitive count
                addNewBaseMessage(new ResultsAvailable(deviceId, jobId, delayMap.get(key) + 1));
                // remove from map as we have resolved it
                delayMap.remove(key);
            } else {
                addNewBaseMessage(new ResultsAvailable(deviceId, jobId, 1));
            }
            }
            // Restarts the one-second window from this send.
            lastSentResults = Instant.now();
        }
    }

    private void flushDelayed(String key, String deviceId, String jobId) {
        synchronized (delayMap) {
            Integer pending = delayMap.remove(key);
            if (pending != null) {
                addNewBaseMessage(new ResultsAvailable(deviceId, jobId, pending));
                lastSentResults = Instant.now();
            }
        }
    }

    /**
     * Synchronized so messages go to each emitter one at a time and in order; concurrent send
     * calls on one SseEmitter are not allowed.
     */
    private synchronized void addNewBaseMessage(BaseMessage base) {
        List<SseEmitter> failed = new ArrayList<>();
        for (SseEmitter emitter : emitters) {
            try {
                emitter.send(base);
            } catch (IOException e) {
                LOG.log(Level.WARNING, "sse emitter failed on IO {0}", e.getMessage());
                // Any failing emitter is collected and dropped after the loop, so one dead client
                // does not stop delivery to the rest.
                failed.add(emitter);
            } catch (IllegalStateException ex) {
                LOG.log(Level.WARNING, "sse emitter failed closed {0}", ex.getMessage());
                failed.add(emitter);
            } catch (Throwable ex) {
                LOG.log(Level.WARNING, "sse emitter failed on other {0}", ex.getMessage());
                failed.add(emitter);
            }
        }
        if (!failed.isEmpty()) {
            // Removed after iterating so the list is not changed while the loop runs.
            emitters.removeAll(failed);
        }
    }

    // to support this singleton, register to guava bus at init time and unregister on destroy
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        MessageBus.getBus().register(this);
    }

    // undo afterPropertiesSet by deregistering from the bus
    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
        delayFlusher.shutdownNow();
    }

    @Subscribe
    public void onJobChange(JobStateChangeEvent ev) {
        // The job state is sent as its enum ordinal, so the client depends on the order of the
        // state constants.
        JobUpdate ju = new JobUpdate(ev.getTaskInstanceId(), ev.getDeviceId(), ev.getState().ordinal());
        addNewBaseMessage(ju);
    }

    @Subscribe
    public void onUpdateAgentCapabilities(SyncFoldersEvent ev) {
        addNewBaseMessage(new UpdateDeviceCapabilities(ev));
    }

    @Subscribe
    public void onEmailChange(EmailChangeEvent ev) {
        addNewBaseMessage(new EmailChange(ev));
    }

    @Subscribe
    public void handleSessionsChange(SessionChangeEvent ev) {
        addNewBaseMessage(new SessionChange(ev));
    }

    @Subscribe
    public void handleUserNotificationChange(UserNotificationChangeEvent ev) {
        addNewBaseMessage(new UserNotificationAvailable(ev));
    }

    /*
    we use a delay for sending out sse message of results available.
    this handles the case where there are many results available across
    devices in the same second.
    we want to send a message for each second to send the total number of available messages for that second
     */
    @Subscribe
    public void handleJobChange(ResultsAvailableEvent ev) {
        addResultsAvailableWithDelay(ev.getDeviceId(), ev.getJobId());
    }

    @Subscribe
    public void handledbJobChange(DatabaseResultsAvailableEvent ev) {
        addResultsAvailableWithDelay(ev.getDeviceId(), ev.getJobId());
    }

    @Subscribe
    public void handleResultsChanged(ConfirmResultEvent ev) {
        addNewBaseMessage(new ResultsChanged(ev));
    }

    @Subscribe
    void handleLicenseChange(LicenseChangeEvent ev) {
        addNewBaseMessage(new LicenseChange(ev));
    }

    @Subscribe
    void handleProgressEvent(ProgressEvent ev) {
        addNewBaseMessage(new JobProgress(ev));
    }

    @Subscribe
    public void handleAvailableSpaces(AtlassianSpacesEvent ev) {
        addNewBaseMessage(CloudPlatformTypes.fromSpaces(ev.getSpaces()));
    }

    @Subscribe
    public void handleJiraProjectsAvailable(JiraProjectsEvent ev) {
        addNewBaseMessage(CloudPlatformTypes.fromProjects(ev.getProjects()));
    }

    @Subscribe
    public void handleJiraSecuritySchemeesAvailable(JiraSecuritySchemesEvent ev) {
        addNewBaseMessage(CloudPlatformTypes.fromSecuritySchemes(ev.getSchemes()));
    }

    @Subscribe
    void handleBitbucketReposAvailable(BitBucketReposEvent ev) {
        addNewBaseMessage(CloudPlatformTypes.fromRepos(ev.getRepos()));
    }

    @Subscribe
    void handleGoogleLabels(GoogleDriveLabelsEvent ev) {
        addNewBaseMessage(CloudPlatformTypes.fromGoogleLabels(ev.getLabels()));
    }

    @Subscribe
    void handleMipLabels(O365MipLabelsEvent ev) {
        addNewBaseMessage(CloudPlatformTypes.fromMips(ev.getLabels()));
    }

    @Subscribe
    public void handleAvailableUsers(CloudUsersAndGroupsEvent ev) {
        addNewBaseMessage(CloudPlatformTypes.fromUsersAndGroups(new CloudUsersAndGroups(ev.getUsers(), ev.getGroups(), ev.getDeviceType())));
    }

    /*
    forwards the ignore-job-complete message as is to all subscribers
     */
    @Subscribe
    public void handleIgnoreJobComplete(IgnoreJobComplete ev) {
        addNewBaseMessage(ev);
    }

    /**
     * Opens a new SSE stream for one client and adds it to the broadcast list.
     */
    @GetMapping(path = "/sse", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter subscribe() {
        // Long.MAX_VALUE keeps the stream open instead of using the default timeout; emitters are
        // removed through the callbacks below or after a failed send.
        SseEmitter emitter = new SseEmitter(Long.MAX_VALUE);
        emitters.add(emitter);
        LOG.log(Level.INFO, "number of subscribers is {0}", emitters.size());
        // Removing on completion or timeout keeps the broadcast loop from sending to closed
        // streams.
        emitter.onCompletion(() -> {
            emitters.remove(emitter);
            LOG.info("Emitter removed onCompletion");
        });
        emitter.onTimeout(() -> {
            emitters.remove(emitter);
            LOG.info("Emitter removed onTimout");
        });
        return emitter;
    }
}
