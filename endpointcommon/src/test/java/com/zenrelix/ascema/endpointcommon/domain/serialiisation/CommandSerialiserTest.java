/*
 * Checks CommandSerialiser for each kind of command: what toByteArray writes must come back from
 * fromByteArray as the same class and command type, with its state. It also checks that null,
 * empty, non-command and truncated bytes read as null. A command holding an object of a class the
 * reader does not accept is refused, while one holding an ArrayList of strings is read. roundTrip
 * records each command type it sees, and the first test compares that record with all command
 * types but two, so a command type without a round trip here fails it.
 */
package com.zenrelix.ascema.endpointcommon.domain.serialiisation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.KnowledgeBaseSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineAction;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineCommand;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DatabaseSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class CommandSerialiserTest {

    /**
     * Filled by roundTrip. JUnit creates a new test instance for each test method, so this set
     * starts empty in each test.
     */
    private final Set<BaseCommand.CommandType> typesSeen = EnumSet.noneOf(BaseCommand.CommandType.class);

    @Test
    void everyKindOfCommandComesBackAsItsOwnClassWithItsState() {
        // getCommonFilter returns an Optional, present here because jiraSearch sets a common
        // filter.
        SearchCommand search = roundTrip(new SearchCommand(jiraSearch()));
        assertTrue(search.getConfig().getAtlassian().isSearchJira());
        assertEquals(Set.of("docx"), search.getCommonFilter().get().getExtensions());

        RetrievalSearchCommand retrieval = roundTrip(new RetrievalSearchCommand("/data/repo", jiraSearch()));
        assertEquals("/data/repo", retrieval.getDataFolder());
        assertTrue(retrieval.getConfig().getAtlassian().isSearchJira());

        KnowledgeBaseSearchCommand kb = roundTrip(new KnowledgeBaseSearchCommand(jiraSearch(), true));
        // isIsPublic reads back the flag passed as true.
        assertTrue(kb.isIsPublic());
        assertTrue(kb.getConfig().getAtlassian().isSearchJira());

        // The real-time configuration reuses the Atlassian part and common filter of the search
        // configuration, so the same checks apply after the round trip.
        RTSearchConfiguration rtConfig = new RTSearchConfiguration();
        rtConfig.setAtlassian(jiraSearch().getAtlassian());
        rtConfig.setCommon(jiraSearch().getCommonFilter());
        RTCommand rt = roundTrip(new RTCommand(rtConfig));
        assertTrue(rt.getConfig().getAtlassian().isSearchJira());
        assertEquals(Set.of("docx"), rt.getCommonFilter().get().getExtensions());
        // A real-time command made without a configuration comes back with a null configuration
        // rather than failing.
        assertNull(roundTrip(new RTCommand()).getConfig());

        NamedArea area = NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA);
        // Other task ids are a one-element array, compared below with assertArrayEquals because
        // arrays compare by identity under equals; the results list is empty.
        ConfirmCommand confirm = roundTrip(new ConfirmCommand("search-1", new String[]{"other-1"}, "device-1",
                new ArrayList<>(), "/docs/a.txt", "part", "confirm-info", area));
        assertEquals("search-1", confirm.getSearchInstanceId());
        assertArrayEquals(new String[]{"other-1"}, confirm.getOtherTaskIds());
        assertEquals("device-1", confirm.getDeviceId());
        assertTrue(confirm.getResults().isEmpty());
        assertEquals("/docs/a.txt", confirm.getFilePath());
        assertEquals("part", confirm.getSubPath());
        assertEquals("confirm-info", confirm.getConfirmPath());
        // The area read back equals the area written.
        assertEquals(area, confirm.getArea());

        QuarantineCommand quarantine = roundTrip(new QuarantineCommand(7L, QuarantineAction.QUARANTINE,
                "/docs/a.txt", "/q/a.txt", "group"));
        assertEquals(7L, quarantine.getSearchResultId());
        // Enum deserialisation returns the existing constant, so assertSame holds.
        assertSame(QuarantineAction.QUARANTINE, quarantine.getAction());
        assertEquals("/docs/a.txt", quarantine.getFilePath());
        assertEquals("/q/a.txt", quarantine.getQuarantinedPath());
        assertEquals("group", quarantine.getGroupName());

        DatabaseSearchCommand db = roundTrip(new DatabaseSearchCommand(
                new DatabaseSearchConfiguration("creds", "{}", null, null)));
        assertEquals("creds", db.getConfig().getCredentialsDisplayName());

        ActionData data = new ActionData("/docs/a.txt", "confirm-info", "actionable-1", area);
        // The action data is shared with the deferred command below; the null argument is not
        // checked.
        ActionsCommand actions = roundTrip(new ActionsCommand(data, null, ActionVerb.UNDO, "template-1",
                List.of(1L, 2L), "device-1"));
        assertSame(ActionVerb.UNDO, actions.getMethod());
        assertEquals("/docs/a.txt", actions.getActionData().filePath());
        assertEquals("template-1", actions.getOrigTaskTemplId());
        assertEquals(List.of(1L, 2L), actions.getResultIds());
        assertEquals("device-1", actions.getDeviceId());

        // The deferred command nests the confirm command already read back above, so its file path
        // must survive a second round trip.
        DeferredActionCommand deferred = roundTrip(new DeferredActionCommand(data, null, confirm, 9L,
                ActionVerb.PERFORM_DEFERED, "template-1", List.of(1L), "device-1"));
        assertEquals(9L, deferred.getDeferredId());
        assertSame(ActionVerb.PERFORM_DEFERED, deferred.getMethod());
        assertEquals("/docs/a.txt", deferred.getConfirm().getFilePath());

        // Commands made with their no-argument constructors must also round-trip, with their
        // fields unset.
        roundTrip(new ActionsCommand());
        roundTrip(new DeferredActionCommand());
        roundTrip(new ConfirmCommand());

        // The sub repository commands live in 006 and are checked there.
        assertEquals(EnumSet.complementOf(EnumSet.of(BaseCommand.CommandType.CREATE_REPO_FROM_SELECTED,
                BaseCommand.CommandType.SEARCH_OVER_REPO)), typesSeen);
    }

    @Test
    void bytesThatHoldNoCommandReadAsNoCommand() {
        // Null, empty and non-command bytes all give null rather than an exception.
        assertNull(CommandSerialiser.fromByteArray(null));
        assertNull(CommandSerialiser.fromByteArray(new byte[0]));
        assertNull(CommandSerialiser.fromByteArray("not a command".getBytes(StandardCharsets.UTF_8)));

        byte[] cut = CommandSerialiser.toByteArray(new SearchCommand(jiraSearch()));
        // Keeps the first half of a valid command's bytes, e.g. 50 of 100; the input ends early,
        // which also reads as null.
        byte[] truncated = new byte[cut.length / 2];
        System.arraycopy(cut, 0, truncated, 0, truncated.length);
        assertNull(CommandSerialiser.fromByteArray(truncated));
    }

    @Test
    void aCommandHoldingAForeignClassIsNotRead() {
        // X500Principal is serialisable, so writing succeeds and gives non-empty bytes; the test
        // is only whether reading accepts it.
        byte[] bytes = CommandSerialiser.toByteArray(new CarrierCommand(new X500Principal("CN=outside")));
        assertFalse(bytes.length == 0);
        // The reader refuses the foreign class and returns null rather than throwing.
        assertNull(CommandSerialiser.fromByteArray(bytes));

        // The same carrier holding an ArrayList of strings is read back, so the refusal above
        // comes from the payload's class and not from the carrier.
        BaseCommand allowed = CommandSerialiser.fromByteArray(
                CommandSerialiser.toByteArray(new CarrierCommand(new ArrayList<>(List.of("inside")))));
        assertNotNull(allowed);
        // payload is a private field of the nested class, readable here because it is declared
        // inside this test class.
        assertEquals(List.of("inside"), ((CarrierCommand) allowed).payload);
    }

    @SuppressWarnings("unchecked")
    private <T extends BaseCommand> T roundTrip(T command) {
        BaseCommand back = CommandSerialiser.fromByteArray(CommandSerialiser.toByteArray(command));
        assertNotNull(back);
        assertSame(command.getClass(), back.getClass());
        assertSame(command.getCommandType(), back.getCommandType());
        typesSeen.add(back.getCommandType());
        return (T) back;
    }

    /**
     * A Jira search over .docx files.
     */
    private static UnifiedSearchConfiguration jiraSearch() {
        // Jira search with extensions restricted to docx; the round trips read back this extension
        // set and the Jira flag.
        AtlassianSearchConfiguration atlassian = new AtlassianSearchConfiguration();
        atlassian.setSearchJira(true);
        SearchFilterCommon common = new SearchFilterCommon();
        common.setAllFileExtensions(false);
        common.setExtensions(new HashSet<>(Set.of("docx")));
        UnifiedSearchConfiguration config = new UnifiedSearchConfiguration();
        config.setAtlassian(atlassian);
        config.setCommonFilter(common);
        return config;
    }

    /**
     * A command holding any object, to check which classes a stored command may bring in.
     */
    private static class CarrierCommand extends BaseCommand {

        /**
         * The carrier is written by Java serialisation like the other commands.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Typed as Object so the tests can put an object of any class inside.
         */
        private final Object payload;

        CarrierCommand(Object payload) {
            // The constructor needs a command type and CONFIRM serves; carriers never go through
            // roundTrip, so they add nothing to typesSeen.
            super(CommandType.CONFIRM);
            this.payload = payload;
        }
    }
}
