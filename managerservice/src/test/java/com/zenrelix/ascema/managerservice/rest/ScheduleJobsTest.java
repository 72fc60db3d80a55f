/*
 * Exercises the manager's unified-search schedule endpoints end to end over HTTP: each test
 * creates a template through UnifiedTemplateJobsTest.add, posts a schedule JSON built by
 * schedule(), and then checks the REST answer and the Quartz trigger that the running manager
 * holds. The trigger() helper reaches the manager's Spring context by reflection and looks
 * triggers up by the schedule name at the start of their description. Every test uses its own
 * template and schedule names, so the tests do not share schedule state.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.managerservice.Application;
import com.zenrelix.ascema.managerservice.ManagerTestBase;

import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.Optional;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.springframework.context.ApplicationContext;

import org.junit.jupiter.api.Test;

/**
 * Schedules of unified search templates (/api/unified/schedule): a Quartz trigger is set, read
 * back and removed. Running the scheduled search needs an agent and is not tried here.
 */
class ScheduleJobsTest extends ManagerTestBase {

    /** type 3 is DAILY (ScheduleType ordinal). */
    static String schedule(String templateId, String name, int type, int hour, int minute, int day) {
        // Builds the request body by string concatenation, so name and templateId go in unescaped
        // and must not contain quotes. The dayOfWeek and month fields are fixed at 2 and 4
        // whatever the type.
        return "{\"type\":" + type + ",\"minute\":" + minute + ",\"hour\":" + hour + ",\"dayOfWeek\":2,\"day\":" + day
                + ",\"month\":4,\"runNow\":false,\"overrideQuietTime\":false,\"onlySinceLastRun\":true,"
                + "\"timezone\":\"Europe/London\",\"command\":{\"templateId\":\"" + templateId + "\",\"name\":\"" + name
                + "\",\"priority\":\"LOW\",\"runOnAllDevices\":true,\"deviceIds\":[],\"alertAutomatically\":false,"
                + "\"overrideQuietTime\":false}}";
    }

    /** The Quartz trigger the manager holds for the schedule named, if any. */
    private static Optional<? extends Trigger> trigger(String scheduleName) throws Exception {
        // Reads the static field named context on Application, which is why the manager must run
        // in this JVM. A null receiver in f.get works only because the field is static.
        Field f = Application.class.getDeclaredField("context");
        f.setAccessible(true);
        Scheduler quartz = ((ApplicationContext) f.get(null)).getBean(Scheduler.class);
        // All schedules hang off the single job key jobname / scheduled tasks. The trailing space
        // in the prefix keeps schedSet from matching a trigger described as "schedSetDaily ...".
        return quartz.getTriggersOfJob(new JobKey("jobname", "scheduled tasks")).stream()
                .filter(tr -> tr.getDescription().startsWith(scheduleName + " ")).findFirst();
    }

    @Test
    void setsReadsAndRemovesASchedule() throws Exception {
        String t = adminToken();
        String id = UnifiedTemplateJobsTest.add(t, "schedSet");
        HttpResponse<String> r = postJson("/api/unified/schedule", t, schedule(id, "schedSetDaily", 3, 2, 5, 1));
        assertEquals(200, r.statusCode(), r.body());
        assertEquals("true", r.body());
        // orElseThrow fails the test right here if no trigger was registered.
        Trigger set = trigger("schedSetDaily").orElseThrow();
        // A daily run at 02:05 London time must have its next firing in the future, which shows
        // the trigger was scheduled and not only stored.
        assertTrue(set.getNextFireTime().after(new Date()));
        String got = get("/api/unified/schedule/" + id, t).body();
        assertTrue(got.contains("\"type\":3"), got);
        assertTrue(got.contains("\"hour\":2"), got);
        assertTrue(got.contains("\"minute\":5"), got);
        assertTrue(got.contains("\"onlySinceLastRun\":true"), got);
        assertTrue(got.contains("\"timezone\":\"Europe/London\""), got);
        assertTrue(got.contains("\"name\":\"schedSetDaily\""), got);
        // The template JSON embeds its schedule as an object while one exists, and as null once it
        // has been removed (see the last assertion).
        assertTrue(get("/api/unified/template/" + id, t).body().contains("\"schedule\":{"));
        assertEquals("true", send("DELETE", "/api/unified/schedule/" + id, t, null, null).body());
        assertEquals(404, get("/api/unified/schedule/" + id, t).statusCode());
        assertTrue(trigger("schedSetDaily").isEmpty());
        assertTrue(get("/api/unified/template/" + id, t).body().contains("\"schedule\":null"));
    }

    @Test
    void replacesTheScheduleOfATemplate() throws Exception {
        String t = adminToken();
        String id = UnifiedTemplateJobsTest.add(t, "schedReplace");
        // A second POST for the same template replaces the first schedule rather than adding to
        // it.
        assertEquals("true", postJson("/api/unified/schedule", t, schedule(id, "schedReplaceA", 3, 2, 5, 1)).body());
        // MONTHLY on the 30th: two triggers (last day of February, the 30th of other months)
        assertEquals("true", postJson("/api/unified/schedule", t, schedule(id, "schedReplaceB", 1, 4, 0, 30)).body());
        String got = get("/api/unified/schedule/" + id, t).body();
        assertTrue(got.contains("\"type\":1"), got);
        assertTrue(got.contains("\"day\":30"), got);
        assertTrue(got.contains("\"name\":\"schedReplaceB\""), got);
        // The old schedule's trigger must be gone and the new one present, so replacing also
        // unschedules in Quartz.
        assertTrue(trigger("schedReplaceA").isEmpty());
        assertTrue(trigger("schedReplaceB").isPresent());
        assertEquals("true", send("DELETE", "/api/unified/schedule/" + id, t, null, null).body());
    }

    @Test
    void removingAScheduleThatIsNotThereAnswersFalse() throws Exception {
        String t = adminToken();
        String id = UnifiedTemplateJobsTest.add(t, "schedNone");
        assertEquals(404, get("/api/unified/schedule/" + id, t).statusCode());
        // Deleting an absent schedule still answers 200 with the body false, unlike the GET above,
        // which gives 404.
        assertEquals("false", send("DELETE", "/api/unified/schedule/" + id, t, null, null).body());
    }
}
