/*
 * Checks BlockGroupTargets.namesGroupRaw, which tells whether a raw target list names a given
 * block group.
 */
package com.draterel.quests.service;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlockGroupTargetsTest {

    @Test
    void onlyABareEntryNamesTheGroupIgnoringCaseAndSpaces() {
        // Null and blank entries are skipped, and " SOIL " matches "soil " once spaces and case
        // are ignored. A blank group name matches nothing.
        assertTrue(BlockGroupTargets.namesGroupRaw(Arrays.asList(null, " ", "Rock_Stone", " SOIL "), "soil "));
        assertFalse(BlockGroupTargets.namesGroupRaw(List.of("soil"), " "));
        // Wildcard, namespaced and property entries never name a group, even one spelled the same.
        for (String entry : List.of("*", "log*", "hytale:log", "@log")) {
            // Each entry is compared with itself as the group name and still must not match.
            assertFalse(BlockGroupTargets.namesGroupRaw(List.of(entry), entry), entry);
        }
    }
}
