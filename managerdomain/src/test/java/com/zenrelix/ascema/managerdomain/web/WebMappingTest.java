/*
 * Each test builds a web object straight from domain values and checks one mapping rule, with no
 * Spring context or database.
 */
package com.zenrelix.ascema.managerdomain.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.endpointcommon.domain.SpecialFolder;
import com.zenrelix.ascema.endpointcommon.domain.SpecialFolderType;
import com.zenrelix.ascema.managerdomain.datapoint.WebConfidenceLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules of the manager's web forms: confidence mapping, top device order and special folder
 * round trip.
 */
class WebMappingTest {

    @Test
    void confidenceLevelKeepsOrdinalOrderAndDisplayName() {
        WebConfidenceLevel low = WebConfidenceLevel.fromConfidence(Confidence.LOW);
        WebConfidenceLevel high = WebConfidenceLevel.fromConfidence(Confidence.HIGH);
        // The web id is the Confidence ordinal and the name its display name, so comparing ids
        // orders levels as the enum does: HIGH must get a larger id than LOW.
        assertEquals(Confidence.HIGH.ordinal(), high.getId());
        assertEquals(Confidence.HIGH.getDisplayName(), high.getName());
        assertTrue(high.id > low.id);
    }

    @Test
    void topDevicesSortMostMatchesFirst() {
        List<TopDevice> devices = new ArrayList<>();
        // The devices are added out of order as 3, 10, 1. A plain ascending order would fail,
        // because TopDevice's compareTo must place 10 first and 1 last.
        for (long matches : new long[]{3, 10, 1}) {
            TopDevice td = new TopDevice();
            td.setTotalMatches(matches);
            devices.add(td);
        }
        Collections.sort(devices);
        assertEquals(10, devices.get(0).getTotalMatches());
        assertEquals(1, devices.get(2).getTotalMatches());
    }

    @Test
    void specialFolderRoundTripsThroughDisplayName() {
        SpecialFolderType type = SpecialFolderType.OTHER;
        // The web form holds the folder type as its display name string, and toSpecialFolder maps
        // that name back to the enum value with the path unchanged.
        WebSpecialFolder web = new WebSpecialFolder(new SpecialFolder(type, "/data/shared"));
        assertEquals(type.getDisplayName(), web.getType());

        SpecialFolder back = web.toSpecialFolder();
        assertEquals(type, back.getType());
        assertEquals("/data/shared", back.getPath());

        // A string that matches no type's display name makes toSpecialFolder throw
        // IllegalArgumentException instead of returning some default folder.
        web.setType("no such folder");
        assertThrows(IllegalArgumentException.class, web::toSpecialFolder);
    }
}
