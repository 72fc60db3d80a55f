/*
 * Builds the fixed list of compliance pattern groups offered to the web layer, GDPR first and then
 * PCI. Each group is assembled fresh on every call by scanning all available patterns for an
 * exact, case-sensitive tag and wrapping each match for the given service.
 */
package com.zenrelix.ascema.managerservice.controllers.patterns;

import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.managerservice.rest.requests.pattern.PatternGroup;
import com.zenrelix.ascema.managerservice.rest.requests.pattern.WebPattern;
import com.zenrelix.ascema.patternmatching.PatternFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class PatternGroups
{
    public static List<PatternGroup> getAvailable(PatternService service) {
        List<PatternGroup> ret = new ArrayList<>();
        
        Optional<PatternGroup> gdpr = getGDPR(service);
        
        // Both builders always return a present Optional, so the list always has two groups,
        // though a group's pattern list may be empty when no pattern carries its tag.
        if (gdpr.isPresent()) {
            ret.add(gdpr.get());
        }
        
        Optional<PatternGroup> pci = getPCI(service);
        
        if (pci.isPresent()) {
            ret.add(pci.get());
        }
        
        return ret;
    }
    
    private static Optional<PatternGroup> getGDPR(PatternService service) {
        List<WebPattern> patterns = new ArrayList<>();
        
        for(IDisplayPattern pat : PatternFactory.getAllAvailablePatterns()) {
            // A pattern tagged both GDPR and PCI appears in both groups as separate wrappers.
            if (pat.getTags().contains("GDPR")) {
                patterns.add(new WebPattern(new Pattern(pat), service));
            }
        }
        
        return Optional.of(new PatternGroup("GDPR", "General Data Protection Regulation ", patterns));
    }
    
    private static Optional<PatternGroup> getPCI(PatternService service) {
        List<WebPattern> patterns = new ArrayList<>();
        
        for(IDisplayPattern pat : PatternFactory.getAllAvailablePatterns()) {
            if (pat.getTags().contains("PCI")) {
                patterns.add(new WebPattern(new Pattern(pat), service));
            }
        }
        
        return Optional.of(new PatternGroup("PCI", "PCI Data Security Standard", patterns));
    }
}
