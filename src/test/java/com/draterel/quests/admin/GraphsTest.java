/*
 * Checks Graphs.cycles, which takes a map from each id to the ids it points to and returns every
 * cycle as a list of ids. The tests require each cycle once, rotated to start at its smallest id
 * and then following the edges. The result must not change with the map's iteration order. Edges
 * to ids without a key, null lists and null entries must be skipped, not fail.
 */
package com.draterel.quests.admin;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraphsTest {

    @Test
    void cycleComesOnceInPathOrderFromItsSmallestId() {
        Map<String, List<String>> edges = Map.of(
                "c", List.of("a"),
                "a", List.of("b", "missing"),
                "b", List.of("c"),
                "d", List.of("a"));
        // "missing" has no key and "d" only leads into the loop, so neither belongs to it. The
        // loop is reachable from c, a, b and d, yet it is reported once and begins at "a".
        assertEquals(List.of(List.of("a", "b", "c")), Graphs.cycles(edges));
    }

    @Test
    void selfLoopIsAOneItemCycle() {
        assertEquals(List.of(List.of("x")), Graphs.cycles(Map.of("x", List.of("x"), "y", List.of("x"))));
    }

    @Test
    void overlappingCyclesAreEachReported() {
        Map<String, List<String>> edges = Map.of("a", List.of("b"), "b", List.of("a", "c"), "c", List.of("b"));
        // The two cycles share b, and both are expected. They are listed in the order of their
        // first ids, a-b before b-c.
        assertEquals(List.of(List.of("a", "b"), List.of("b", "c")), Graphs.cycles(edges));
    }

    @Test
    void resultDoesNotDependOnMapOrder() {
        Map<String, List<String>> one = new LinkedHashMap<>();
        Map<String, List<String>> two = new LinkedHashMap<>();
        String[][] rows = {{"q1", "q2"}, {"q2", "q3"}, {"q3", "q1"}, {"q4", "q4"}, {"q5", "q1"}};
        for (String[] r : rows) one.put(r[0], List.of(r[1]));
        // Here the rows go in reverse, so two iterates in the opposite order to one. Any
        // dependence on insertion order would show as a different or reordered result.
        for (int i = rows.length - 1; i >= 0; i--) two.put(rows[i][0], List.of(rows[i][1]));
        List<List<String>> expected = List.of(List.of("q1", "q2", "q3"), List.of("q4"));
        assertEquals(expected, Graphs.cycles(one));
        assertEquals(expected, Graphs.cycles(two));
    }

    @Test
    void acyclicGraphWithEmptyAndNullEdgesHasNoCycles() {
        Map<String, List<String>> edges = new LinkedHashMap<>();
        edges.put("a", List.of("b"));
        edges.put("b", null);
        edges.put("c", Arrays.asList("a", null));
        assertTrue(Graphs.cycles(edges).isEmpty());
    }
}
