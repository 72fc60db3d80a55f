/*
 * Checks that sub-repository commands survive a byte round trip through CommandSerialiser as the
 * same concrete class, with every field the test set still in place. Each command goes through
 * roundTrip, which asserts the class. The test then casts the result and compares its state with
 * the values given to the constructor.
 */
package com.zenrelix.ascema.managerdomain.retrieval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CommandSerialiser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SubRepoCommandSerialisationTest {

    @Test
    void subRepositoryCommandsComeBackAsTheirOwnClassWithTheirState() {
        EndpointSearchConfiguration config = new EndpointSearchConfiguration();
        config.setIncludePaths(List.of("/repo/docs"));
        SearchFilterCommon common = new SearchFilterCommon();
        common.setAllFileExtensions(false);
        common.setExtensions(new HashSet<>(Set.of("pdf")));

        // The search command is built from the include paths and pdf-only extension filter set up
        // above, plus its own data folder.
        BaseCommand back = roundTrip(new SubSearchCommand(config, common, "/repo/sub"));
        SubSearchCommand search = (SubSearchCommand) back;
        assertSame(BaseCommand.CommandType.SEARCH_OVER_REPO, search.getCommandType());
        assertEquals("/repo/sub", search.getDataFolder());
        assertEquals(List.of("/repo/docs"), search.getConfig().getIncludePaths());
        assertEquals(Set.of("pdf"), search.getSearchCommon().getExtensions());
        // The common filter can be read through getSearchCommon and through the Optional from
        // getCommonFilter, and both must hold the deserialised pdf set.
        assertEquals(Set.of("pdf"), search.getCommonFilter().get().getExtensions());

        // The two paths go in as an array, and getPaths is expected to return them as a set, so
        // their order does not matter.
        back = roundTrip(new CreateSubRepoCommand("/repo/picked", new String[]{"a.txt", "b.txt"}, false));
        CreateSubRepoCommand create = (CreateSubRepoCommand) back;
        assertSame(BaseCommand.CommandType.CREATE_REPO_FROM_SELECTED, create.getCommandType());
        assertEquals("/repo/picked", create.getDataFolder());
        assertEquals(Set.of("a.txt", "b.txt"), create.getPaths());
        assertFalse(create.isSelectAll());

        // A null path array with selectAll true must come back as an empty set rather than null,
        // because the isEmpty call below would otherwise fail.
        CreateSubRepoCommand all = (CreateSubRepoCommand) roundTrip(new CreateSubRepoCommand("/repo/all", null, true));
        assertTrue(all.isSelectAll());
        assertTrue(all.getPaths().isEmpty());
    }

    /**
     * Serialises with toByteArray and reads back with fromByteArray. Asserting the exact class
     * here makes a command decoded as another type fail before the caller's cast.
     */
    private static BaseCommand roundTrip(BaseCommand command) {
        BaseCommand back = CommandSerialiser.fromByteArray(CommandSerialiser.toByteArray(command));
        assertSame(command.getClass(), back.getClass());
        return back;
    }
}
