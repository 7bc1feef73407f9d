package com.draterel.quests.ui.qadmin.chapters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Pure model of one chapter's quest chain: each quest is chained on its
 * predecessors via {@code prerequisites.quests}. Quests are keyed by id; the
 * stored link is the prerequisites list.
 */
public final class ChainModel {

    private ChainModel() {}

    /** The chain swapped one step {@code delta} (±1); out-of-range is a no-op. */
    public static List<String> move(List<String> chain, int index, int delta) {
        // Works on a copy, so the caller's list is never changed. An index or target outside the
        // list returns that copy unchanged, e.g. moving the last of three one step down gives j =
        // 3.
        List<String> out = new ArrayList<>(chain);
        int j = index + delta;
        if (index < 0 || index >= out.size() || j < 0 || j >= out.size()) {
            return out;
        }
        String t = out.get(index);
        out.set(index, out.get(j));
        out.set(j, t);
        return out;
    }

    /** The chain with {@code questId} removed (no-op if absent). */
    public static List<String> remove(List<String> chain, String questId) {
        List<String> out = new ArrayList<>(chain);
        // With a String argument this is remove(Object), so only the first occurrence goes.
        out.remove(questId);
        return out;
    }

    /** {@code questId} moved to the chain's end. */
    public static List<String> append(List<String> chain, String questId) {
        // Removing first keeps the id from appearing twice: append([a, b, c], a) gives [b, c, a].
        List<String> out = remove(chain, questId);
        out.add(questId);
        return out;
    }

    /**
     * Returns the prerequisite of the quest at chain {@code index} that sits
     * AFTER it in the chain, or {@code null} when the position is consistent.
     */
    public static String latePrerequisite(List<String> chain, int index, List<String> prerequisites) {
        if (prerequisites == null) {
            return null;
        }
        for (String p : prerequisites) {
            // Ids outside the chain give -1 and so are never late. The first late one in list
            // order is returned.
            int at = chain.indexOf(p);
            if (at > index) {
                return p;
            }
        }
        return null;
    }

    /** The ids of every quest whose chain position conflicts with its prerequisites. */
    public static List<String> lateQuests(List<String> chain, Function<String, List<String>> prerequisites) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < chain.size(); i++) {
            if (latePrerequisite(chain, i, prerequisites.apply(chain.get(i))) != null) {
                out.add(chain.get(i));
            }
        }
        return out;
    }

    /**
     * The mechanical fix for every wrong spot in the chain: each conflicting
     * quest keeps its chain-compatible prerequisites, the late ones are
     * rerouted to the quest before it in the chain, or dropped when it heads
     * the chain. Returns the new prerequisite list per fixed quest id.
     */
    public static Map<String, List<String>> fixLate(List<String> chain,
            Function<String, List<String>> prerequisites) {
        // Insertion order follows the chain. Consistent quests are skipped, so an all-consistent
        // chain yields an empty map.
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (int i = 0; i < chain.size(); i++) {
            List<String> pre = prerequisites.apply(chain.get(i));
            if (latePrerequisite(chain, i, pre) == null) {
                continue;
            }
            List<String> next = new ArrayList<>();
            for (String p : pre) {
                int at = chain.indexOf(p);
                // Example: chain [a, b, c] where b requires [c, x]. c sits at 2 > 1 and becomes a;
                // x is outside the chain and is kept, giving [a, x]. At the head, late ones are
                // dropped.
                String v = at > i ? (i > 0 ? chain.get(i - 1) : null) : p;
                // Several late prerequisites can reroute to the same neighbor; this keeps it once.
                if (v != null && !next.contains(v)) {
                    next.add(v);
                }
            }
            out.put(chain.get(i), next);
        }
        return out;
    }
}
