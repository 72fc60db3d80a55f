/*
 * Pushes manager events to browser clients over server-sent events. Once this bean is registered
 * on the shared MessageBus, each subscribed handler turns its event into a BaseMessage and hands
 * it to addNewBaseMessage. That method writes the message to every open SseEmitter created by the
 * /sse endpoint and drops any emitter whose send fails. Results-available events first pass
 * through a per device-and-job counter, so a burst is merged into one message carrying a count,
 * which a single-thread scheduler flushes later. The emitter list, the counter map and the
 * last-send time are shared by event-bus callers, that scheduler and request threads.
 */
package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerevents.AtlassianSpacesEvent;
import com.zenrelix.ascema.managerevents.BitBucketReposEvent;
import com.zenrelix.ascema.managerevents.CloudUsersAndGroupsEvent;
import com.zenrelix.ascema.managerevents.ConfirmResultEvent;
import com.zenrelix.ascema.managerevents.DatabaseResultsAvailableEvent;
import com.zenrelix.ascema.managerevents.EmailChangeEvent;
import com.zenrelix.ascema.managerevents.JiraProjectsEvent;
import com.zenrelix.ascema.managerevents.JiraSecuritySchemesEvent;
import com.zenrelix.ascema.managerevents.JobStateChangeEvent;
import com.zenrelix.ascema.managerevents.LicenseChangeEvent;
import com.zenrelix.ascema.managerevents.ProgressEvent;
import com.zenrelix.ascema.managerevents.ResultsAvailableEvent;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;
import com.zenrelix.ascema.managerevents.UpdateDeviceCapabilitiesEvent;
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
import java.util.logging.Logger;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/async")
public class AsyncService {

    private static final Logger LOG = Logger.getLogger(AsyncService.class.getName());

    /**
     * Copy-on-write, so the send loop iterates over a snapshot while request threads or completion
     * callbacks add and remove emitters during a send.
     */
    private final List<SseEmitter> emitters = new CopyOnWriteArrayList<>();
    /**
     * Held-back result counts, keyed by deviceId concatenated with jobId. Every read or write
     * happens inside synchronized (delayMap), because the scheduler thread and event threads both
     * touch it.
     */
    private final Map<String, Integer> delayMap = new HashMap<>();
    /**
     * Set at construction time, so results arriving in the first second after startup are held
     * back instead of being sent at once.
     */
    private Instant lastSentResults = Instant.now();
    /**
     * One thread runs all delayed flushes, so they execute one after another.
     */
    private final ScheduledExecutorService flushExecutor = Executors.newSingleThreadScheduledExecutor();

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        // Handlers receive events only after this registration; before it, nothing is pushed to
        // clients.
        MessageBus.getBus().register(this);
    }

    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
        // shutdownNow drops flushes that are still waiting, so counts held in delayMap at shutdown
        // are never sent.
        flushExecutor.shutdownNow();
    }

    // Results arriving within a second of the last notification are counted and sent together later
    private void addResultsAvailableWithDelay(String deviceId, String jobId) {
        String key = deviceId + jobId;
        // Example: after a quiet period, a result at t=0 is sent at once with count 1 and stamps
        // lastSentResults. Results for the same key at t=0.3 and t=0.6 land in this branch: the
        // first stores 1 and schedules a flush for t=1.3, and the second raises the count to 2.
        // The flush then sends count 2.
        if (lastSentResults.plus(1, ChronoUnit.SECONDS).isAfter(Instant.now())) {
            synchronized (delayMap) {
                if (delayMap.containsKey(key)) {
                    delayMap.put(key, delayMap.get(key)+1);
                } else {
                    delayMap.put(key, 1);
                    // Only the first held result for a key schedules a flush. Later increments
                    // ride on that one timer, so a key is held for about one second at most.
                    flushExecutor.schedule(() -> flushDelayedResults(deviceId, jobId), 1, TimeUnit.SECONDS);
                }
            }
        } else {
            Integer held;
            synchronized (delayMap) {
                held = delayMap.remove(key);
            }
            if (held != null) {
                // The held-back count plus this result gives the total, so a stored count of 3 is
                // sent as 4. Counts for other keys are sent by their own scheduled flush.
                addNewBaseMessage(new ResultsAvailable(deviceId, jobId, held + 1));
            } else {
                addNewBaseMessage(new ResultsAvailable(deviceId, jobId, 1));
            }
            lastSentResults = Instant.now();
        }
    }

    /**
     * Runs on flushExecutor one second after a key was first held. A null count means the
     * immediate branch has already removed and sent that key's total, and since removal happens
     * under the lock, the count goes out only once.
     */
    private void flushDelayedResults(String deviceId, String jobId) {
        Integer count;
        synchronized (delayMap) {
            count = delayMap.remove(deviceId + jobId);
        }
        if (count != null) {
            addNewBaseMessage(new ResultsAvailable(deviceId, jobId, count));
            // Stamping the send time makes results that arrive in the next second be held again.
            lastSentResults = Instant.now();
        }
    }

    @Subscribe
    public void onJobChange(JobStateChangeEvent ev) {
        // The state is sent as its enum ordinal, so reordering that enum's constants changes the
        // numbers clients receive.
        JobUpdate ju = new JobUpdate(ev.getTaskInstanceId(), ev.getDeviceId(), ev.getState().ordinal());
        addNewBaseMessage(ju);
    }

    @Subscribe
    public void onUpdateAgentCapabilities(UpdateDeviceCapabilitiesEvent ev) {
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

    @Subscribe
    public void handleJobChange(ResultsAvailableEvent ev) {
        // This handler and the database variant below feed the same counter, so a
        // ResultsAvailableEvent and a DatabaseResultsAvailableEvent for the same device and job
        // are merged into one count.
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
    public void handleAvailableUsers(CloudUsersAndGroupsEvent ev) {
        addNewBaseMessage(CloudPlatformTypes.fromUsersAndGroups(new CloudUsersAndGroups(ev.getUsers(), ev.getGroups(), ev.getDeviceType())));
    }

    @Subscribe
    public void handleIgnoreJobComplete(IgnoreJobComplete ev) {
        // This event object is itself a BaseMessage and is forwarded unchanged.
        addNewBaseMessage(ev);
    }

    /**
     * Failed emitters are collected and removed after the loop, not inside it. An IOException from
     * one client completes and drops only that emitter, and the remaining clients still get the
     * message.
     */
    private void addNewBaseMessage(BaseMessage base) {
        List<SseEmitter> failed = new ArrayList<>();
        for (SseEmitter emitter:emitters) {
            try {
                emitter.send(base);
            } catch (IOException e) {
                emitter.complete();
                LOG.fine("sse emitter done");
                failed.add(emitter);
            }
        }
        if (!failed.isEmpty()) {
            emitters.removeAll(failed);
        }
    }

    @GetMapping(path = "/sse", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter subscribe() {
        // Long.MAX_VALUE as the timeout in milliseconds keeps the stream open practically
        // indefinitely, so removal normally comes from a failed send or from completion.
        SseEmitter emitter = new SseEmitter(Long.MAX_VALUE);
        emitters.add(emitter);
        LOG.fine("number of subscribers is " + emitters.size());
        // These callbacks keep finished emitters out of the list when a connection ends some way
        // other than a failed send.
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
