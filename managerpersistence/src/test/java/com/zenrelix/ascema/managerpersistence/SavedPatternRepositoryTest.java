/*
 * Round-trips a large saved pattern through ISavedPatternRepository. It is stored under a random
 * name, found by that name in upper case, listed only under its own type, and then deleted by the
 * name, which serves as its id.
 */
package com.zenrelix.ascema.managerpersistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.managerdomain.domain.SavedPattern;
import com.zenrelix.ascema.managerpersistence.savedpatterns.ISavedPatternRepository;

import java.util.Random;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SavedPatternRepositoryTest extends PersistenceTestBase {

    @Autowired
    private ISavedPatternRepository repo;

    @Test
    void savedPatternComesBackWholeByNameInAnyCase() {
        String name = "Keyword list " + UUID.randomUUID();
        // A large keyword list, so the blob must not be cut to a short column.
        byte[] blob = new byte[200_000];
        // A fixed seed fills the blob with the same bytes on each run, so a failure can be
        // repeated. assertArrayEquals then compares every byte.
        new Random(7).nextBytes(blob);
        repo.save(new SavedPattern(name, blob, SpecialPatternType.LISTKEYWORD));

        // The name is looked up in upper case, so the match must ignore case, while getSavedName
        // keeps the case the pattern was saved with.
        SavedPattern back = repo.findBySavedNameIgnoreCase(name.toUpperCase()).orElseThrow();
        assertEquals(name, back.getSavedName());
        assertEquals(SpecialPatternType.LISTKEYWORD, back.getType());
        assertArrayEquals(blob, back.getPatternBlob());
        assertTrue(StreamSupport.stream(repo.findByType(SpecialPatternType.LISTKEYWORD).spliterator(), false)
                .anyMatch(p -> p.getSavedName().equals(name)));
        // The same pattern must not appear under the REGEX type.
        assertFalse(StreamSupport.stream(repo.findByType(SpecialPatternType.REGEX).spliterator(), false)
                .anyMatch(p -> p.getSavedName().equals(name)));

        // The saved name is the id, so deleting by it removes the row, and a case-insensitive
        // lookup then finds nothing.
        repo.deleteById(name);
        assertTrue(repo.findBySavedNameIgnoreCase(name).isEmpty());
    }
}
