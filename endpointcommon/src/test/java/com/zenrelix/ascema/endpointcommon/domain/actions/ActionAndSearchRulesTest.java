/*
 * Checks rules used when actions and searches are set up. Ignore paths cover a folder and
 * everything under it, on one host only. A not-changed-before date only raises the start of the
 * modify range. An action result keeps its first failure. A unified search configuration sends
 * jobs only to devices with a matching platform part.
 */
package com.zenrelix.ascema.endpointcommon.domain.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ActionAndSearchRulesTest {

    @Test
    void ignorePathsCoverTheirSubtreeOnTheSameHostOnly() {
        ActionIgnorePaths aip = new ActionIgnorePaths();
        // Windows paths with backslash separators; containment is decided per path segment, as the
        // next checks show.
        aip.add(new HostAndPath("pc1", "C:\\data\\a"));
        aip.add(new HostAndPath("pc1", "C:\\docs"));

        assertTrue(aip.alreadyContained(new HostAndPath("pc1", "C:\\docs\\x.txt")));
        assertTrue(aip.alreadyContained(new HostAndPath("pc1", "C:\\docs")));
        // "docsold" begins with the text "docs" but is not inside that folder, so a bare string
        // prefix is not enough.
        assertFalse(aip.alreadyContained(new HostAndPath("pc1", "C:\\docsold\\x.txt")));
        // The same path on another host is not covered.
        assertFalse(aip.alreadyContained(new HostAndPath("pc2", "C:\\docs\\x.txt")));
        // haveContainedBy asks whether any held path lies under the given one: data\a lies under
        // data, and nothing held lies under data\b.
        assertTrue(aip.haveContainedBy(new HostAndPath("pc1", "C:\\data")));
        assertFalse(aip.haveContainedBy(new HostAndPath("pc1", "C:\\data\\b")));

        // Adding a parent first drops the held paths it contains, so data\a goes and data takes
        // its place, listed before docs in the order getPaths returns.
        aip.addRemovingContainedBy(new HostAndPath("pc1", "C:\\data"));
        assertEquals(List.of(new HostAndPath("pc1", "C:\\data"), new HostAndPath("pc1", "C:\\docs")),
                List.copyOf(aip.getPaths()));
    }

    @Test
    void notChangedBeforeOnlyNarrowsTheModifyRange() {
        SearchFilterCommon common = new SearchFilterCommon();
        common.setNotChangedBefore(LocalDate.of(2024, 3, 1));
        // With no start date yet, the not-changed-before date becomes the start.
        assertEquals(LocalDate.of(2024, 3, 1), common.getStartModifyDate().get());

        common.setStartModifyDate(LocalDate.of(2024, 5, 1));
        // A start of 1 May is kept, because 1 March would widen the range rather than narrow it.
        common.setNotChangedBefore(LocalDate.of(2024, 3, 1));
        assertEquals(LocalDate.of(2024, 5, 1), common.getStartModifyDate().get());
    }

    @Test
    void aFailureIsKeptAndNotApplicableOnlyMarksAnUntouchedResult() {
        ActionResult res = ActionResult.createEmptyResult();
        // A new result is empty, and na on an untouched result sets NA.
        assertTrue(res.isEmpty());
        res.na();
        assertEquals(ActionResult.ActionResultType.NA, res.getStatus());

        res.fail("no issue found");
        // After fail, neither ok nor na replaces FAILED, and the failure reason stays.
        res.ok();
        res.na();
        assertEquals(ActionResult.ActionResultType.FAILED, res.getStatus());
        assertEquals("no issue found", res.getStatusReason());
    }

    @Test
    void jobsGoToDevicesWithTheirPlatformPart() {
        AtlassianSearchConfiguration atlassian = new AtlassianSearchConfiguration();
        atlassian.setSearchJira(true);
        // Only Atlassian search with Jira switched on is set; the other parts are null.
        UnifiedSearchConfiguration config = new UnifiedSearchConfiguration(new SearchFilterCommon(), null, null,
                null, atlassian, null);

        // An Atlassian device qualifies only when its platform parts include Jira, so Confluence
        // alone is refused. An endpoint device gets no job, since no endpoint search is
        // configured.
        assertTrue(config.jobIsForDeviceType(DeviceType.ATLASSIAN, Set.of(PlatformSubType.JIRA)));
        assertFalse(config.jobIsForDeviceType(DeviceType.ATLASSIAN, Set.of(PlatformSubType.CONFLUENCE)));
        assertFalse(config.jobIsForDeviceType(DeviceType.ENDPOINT, Set.of()));
        assertFalse(config.hasAnyEndpointSearch());
    }
}
