/*
 * Finds elementary cycles in a directed graph given as a map from id to target ids. cycles first
 * turns the map into a sorted, duplicate-free adjacency map (out) and a reverse map (in). For each
 * start id it then collects, walking backwards, the ids above the start that can reach it. It
 * hands these to walk, a backtracking depth-first search that records the path whenever an edge
 * returns to the start. Both methods share the cycles list and stop adding to it once it holds
 * MAX_CYCLES.
 */
package com.draterel.quests.admin;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Cycle search over id graphs (prerequisites, next quests, required chapters).
 */
final class Graphs {

    /** Content with this many cycles is broken enough; listing more only floods the report. */
    static final int MAX_CYCLES = 200;

    private Graphs() {}

    /**
     * Every elementary cycle once, in path order, starting at its smallest id (a › b › c is
     * returned as [a, b, c]). A self-loop is a one-item list. Cycles come out sorted by their
     * first id, then in edge order, so the result is the same for the same input. Edge targets
     * that are not keys have no edges of their own and so lie on no cycle.
     */
    static List<List<String>> cycles(Map<String, List<String>> edges) {
        // Sorted keys give the fixed start order. Null keys are dropped and null or duplicate
        // targets are removed, so an edge listed twice does not yield the same cycle twice.
        TreeMap<String, List<String>> out = new TreeMap<>();
        edges.forEach((from, to) -> {
            if (from == null) return;
            Set<String> targets = new LinkedHashSet<>();
            if (to != null) to.stream().filter(Objects::nonNull).forEach(targets::add);
            out.put(from, List.copyOf(targets));
        });
        Map<String, List<String>> in = new HashMap<>();
        // Reverse edges, from target to its sources, used only to find which ids can reach a
        // start.
        out.forEach((from, to) -> to.forEach(t -> in.computeIfAbsent(t, k -> new ArrayList<>()).add(from)));

        List<List<String>> cycles = new ArrayList<>();
        for (String start : out.keySet()) {
            // Only ids above the start that can lead back to it are worth walking; this keeps
            // acyclic parts of the graph from being searched at all.
            Set<String> back = new HashSet<>();
            Deque<String> todo = new ArrayDeque<>(List.of(start));
            while (!todo.isEmpty()) {
                for (String from : in.getOrDefault(todo.pop(), List.of())) {
                    // Keeping only ids greater than the start means each cycle is found from its
                    // smallest id alone. Example with a→b, b→c, c→a, c→b: start a collects c and b
                    // and yields [a, b, c]; start b collects only c, since a is smaller, and
                    // yields [b, c]; start c collects nothing.
                    if (from.compareTo(start) > 0 && back.add(from)) todo.push(from);
                }
            }
            walk(start, start, out, back, new ArrayList<>(), cycles);
            if (cycles.size() >= MAX_CYCLES) break;
        }
        return cycles;
    }

    private static void walk(String start, String at, Map<String, List<String>> out, Set<String> back,
                             List<String> path, List<List<String>> cycles) {
        path.add(at);
        for (String next : out.getOrDefault(at, List.of())) {
            if (cycles.size() >= MAX_CYCLES) break;
            if (next.equals(start)) {
                // Copied because path keeps changing as the search backtracks.
                cycles.add(List.copyOf(path));
            } else if (back.contains(next) && !path.contains(next)) {
                walk(start, next, out, back, path, cycles);
            }
        }
        // Undoes this call's add, so the caller's path is as before when it tries its next edge.
        path.removeLast();
    }
}
