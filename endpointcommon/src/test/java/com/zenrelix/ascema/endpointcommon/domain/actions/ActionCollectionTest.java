/*
 * Checks how an action collection picks actions by area and by device type, and when a deferred
 * time falls due. The shared collection holds two Jira actions with a Confluence action between
 * them. A Jira area therefore sees two actions, Confluence one, and every other area none.
 */
package com.zenrelix.ascema.endpointcommon.domain.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.DeferredTime;
import com.zenrelix.ascema.endpointcommon.domain.DeferredTimeUnit;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class ActionCollectionTest {

    /**
     * Each display name is distinct, so each assertion can tell which action was picked; the three
     * trailing arguments are not checked here.
     */
    private final ActionCollection actions = new ActionCollection(List.of(
            new Action(ActionType.JIRA_LABEL, "secret", "Label secret"),
            new Action(ActionType.CONFLUENCE_COMMENT, "found", "Comment found"),
            new Action(ActionType.JIRA_RESTRICT_TO_SEC_LEVEL, "10001", "Restrict to Staff")),
            true, false, null);

    @Test
    void actionsAreTakenOnlyForTheAreaTheirTypeNames() {
        NamedArea jira = NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA);
        // Jira actions come back in the order held, skipping the Confluence one between them.
        assertEquals(List.of("Label secret", "Restrict to Staff"), actions.getActionDisplayNameForArea(jira));
        assertEquals(ActionType.JIRA_LABEL, actions.getActionsForArea(jira).get(0).getType());
        assertTrue(actions.hasActions(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE)));
        assertFalse(actions.hasActions(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT)));
        // The none area matches no action type.
        assertFalse(actions.hasActions(NamedArea.none()));
        // The collection-wide name joins every display name with ", " in the order held.
        assertEquals("Label secret, Comment found, Restrict to Staff", actions.getActionDisplayName());
    }

    @Test
    void aDeviceTypeHasActionsWhenOneAppliesToAnyOfItsAreas() {
        // A device type has actions when any of its areas has one: Atlassian covers the Jira and
        // Confluence actions. O365 and endpoint devices have none here, and an empty collection
        // has none for any type.
        assertTrue(actions.hasActions(DeviceType.ATLASSIAN));
        assertFalse(actions.hasActions(DeviceType.O365));
        assertFalse(actions.hasActions(DeviceType.ENDPOINT));
        assertFalse(new ActionCollection().hasActions(DeviceType.ATLASSIAN));
    }

    @Test
    void aDeferredActionFallsDueAfterItsDelay() {
        // Taking the time before the call gives a lower bound: two weeks must be at least 14 days
        // from it, with one minute of slack for the time the call takes.
        Instant before = Instant.now();
        Instant due = new DeferredTime(DeferredTimeUnit.WEEKS, 2).toDateDueFromNow();
        Duration delay = Duration.between(before, due);
        assertTrue(delay.compareTo(Duration.ofDays(14)) >= 0 && delay.compareTo(Duration.ofDays(14).plusMinutes(1)) < 0);
    }
}
