package com.draterel.quests.ui.qadmin.pools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

/**
 * Pure pool logic — no UI, no UICommandBuilder, so it can be tested on its own. It answers the
 * questions the view needs:
 * <ul>
 *   <li>what tier is this quest? ({@link #tierOf}/{@link #baseOf})</li>
 *   <li>which families does a list of quests fold into? ({@link #families})</li>
 *   <li>how many of a pool can actually be drawn, and what is the pool's health?
 *       ({@link #drawable}, {@link #zeroWeights}, {@link #state})</li>
 *   <li>what is a family worth? ({@link #chancePercent})</li>
 *   <li>what would the next roll draw? ({@link #roll})</li>
 *   <li>and what did the admin type as a weight? ({@link #parseWeight})</li>
 * </ul>
 *
 * <p>{@link #roll}'s RNG is {@code new Random(seed)}, so one seed always replays one outcome.
 * Not a security-sensitive source.
 */
public final class PoolModel {

    /** Tier slots per family — index 0 is the base quest, 1..3 the tier variants. */
    public static final int MAX_TIERS = 4;

    private PoolModel() {}

    // ---- families ------------------------------------------------------------------------

    /**
     * One mission: a base quest plus its tier variants. A {@code null} marks a missing slot.
     */
    public record Family(String baseId, String[] questIds) {

        /** The quest that represents the family everywhere a single id is needed. */
        public String first() {
            // Falls back to baseId only when every slot is null.
            for (String id : questIds) if (id != null) return id;
            return baseId;
        }

        public List<String> ids() {
            List<String> out = new ArrayList<>();
            for (String id : questIds) if (id != null) out.add(id);
            return out;
        }
    }

    /** Tier index of an id — {@code 0} for a base quest. */
    public static int tierOf(String questId, List<String> tierIds) {
        // Starts at 1 because slot 0 is the base, and stops at MAX_TIERS so the result always
        // indexes a Family's slots. The first suffix that matches wins; with tier ids [x, "t1",
        // "t2"], "mine_t2" gives 2.
        for (int t = 1; t < Math.min(tierIds.size(), MAX_TIERS); t++) {
            if (questId.endsWith("_" + tierIds.get(t))) return t;
        }
        return 0;
    }

    /** The base id of an id — itself for a base quest. */
    public static String baseOf(String questId, List<String> tierIds) {
        int t = tierOf(questId, tierIds);
        // Drops the tier id and its underscore: "mine_t2" (7 chars) with tier "t2" (2 chars) keeps
        // substring(0, 4), which is "mine".
        return t == 0 ? questId : questId.substring(0, questId.length() - tierIds.get(t).length() - 1);
    }

    /**
     * Fold {@code questIds} into families. Order-preserving; a tier slot that is already filled
     * is never overwritten — the second id of that tier starts a new family with the same base.
     */
    public static List<Family> families(Collection<String> questIds, List<String> tierIds) {
        List<Family> out = new ArrayList<>();
        // Holds only the newest family per base, so later ids fill that one rather than an earlier
        // one.
        Map<String, String[]> open = new LinkedHashMap<>();
        for (String id : questIds) {
            int t = tierOf(id, tierIds);
            String base = baseOf(id, tierIds);
            String[] slots = open.get(base);
            // A taken slot starts a new family. Ids for "mine", "mine_t1", "mine" give two
            // families: {mine, mine_t1} and {mine}.
            if (slots == null || slots[t] != null) {
                slots = new String[MAX_TIERS];
                open.put(base, slots);
                out.add(new Family(base, slots));
            }
            slots[t] = id;
        }
        return out;
    }

    // ---- counts --------------------------------------------------------------------------

    /** Weighted entries that are valid right now — the only ones a roll can ever pick. */
    public static int drawable(Map<String, Integer> weights, Predicate<String> exists) {
        int n = 0;
        for (Map.Entry<String, Integer> e : weights.entrySet()) {
            // A missing weight counts as 0. Valid entries split exactly between drawable and
            // zeroWeights; entries failing exists are in neither.
            if (exists.test(e.getKey()) && e.getValue() != null && e.getValue() > 0) n++;
        }
        return n;
    }

    /** Valid entries with weight {@code 0} — present in the list, never rolled. */
    public static int zeroWeights(Map<String, Integer> weights, Predicate<String> exists) {
        int n = 0;
        for (Map.Entry<String, Integer> e : weights.entrySet()) {
            if (exists.test(e.getKey()) && (e.getValue() == null || e.getValue() <= 0)) n++;
        }
        return n;
    }

    /** Summe der gültigen Positiv-Gewichte. */
    public static int totalWeight(Map<String, Integer> weights, Predicate<String> exists) {
        int sum = 0;
        for (Map.Entry<String, Integer> e : weights.entrySet()) {
            if (exists.test(e.getKey()) && e.getValue() != null && e.getValue() > 0) sum += e.getValue();
        }
        return sum;
    }

    /**
     * What one family is worth to a player: its share of the total weight times the draws the
     * player gets, in percent.
     *
     * @param perPlayer draws this player gets from the pool
     * @return percent, clamped at 100
     */
    public static double chancePercent(int familyWeight, int total, int perPlayer) {
        if (familyWeight <= 0 || total <= 0 || perPlayer <= 0) return 0;
        // Family weight 10 of 40 with 2 draws gives 50%. 30 of 40 with 2 draws would be 150, so
        // the result is capped at 100.
        return Math.min(100, (double) familyWeight / total * perPlayer * 100d);
    }

    // ---- health --------------------------------------------------------------------------

    public enum State { EMPTY, ALL_ZERO, TOO_SMALL, ZERO, OK }

    /**
     * Health of the pool strip.
     * <ul>
     *   <li>{@link State#ALL_ZERO} — there ARE valid quests in the list but not one of them can
     *       be drawn (zero/negative weights).</li>
     *   <li>{@link State#EMPTY} — genuinely nothing to draw.</li>
     *   <li>{@link State#TOO_SMALL} — {@code drawable < perPlayer}.</li>
     *   <li>{@link State#ZERO} — drawable, but some valid entries have weight {@code 0}.</li>
     * </ul>
     * @param zero valid entries with weight {@code 0}
     */
    public static State state(int drawable, int zero, int perPlayer) {
        // Order matters: no drawable entries always gives ALL_ZERO or EMPTY, and TOO_SMALL
        // outranks ZERO.
        if (drawable == 0) return zero > 0 ? State.ALL_ZERO : State.EMPTY;
        if (drawable < perPlayer) return State.TOO_SMALL;
        if (zero > 0) return State.ZERO;
        return State.OK;
    }

    // ---- the actual roll -----------------------------------------------------------------

    /**
     * Draw {@code count} entries without replacement, weighted: stale ids and zero or negative
     * weights are skipped, and the pick walks the buckets in map order.
     *
     * @param seed the same seed always replays the same outcome
     */
    public static List<String> roll(Map<String, Integer> weights, int count, long seed, Predicate<String> exists) {
        Random rng = new Random(seed);
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Rebuilt on each pick so already drawn ids drop out. Buckets follow the map's
            // iteration order, so a seed replays one outcome only for the same map order.
            List<String> ids = new ArrayList<>();
            List<Integer> buckets = new ArrayList<>();
            int total = 0;
            for (Map.Entry<String, Integer> e : weights.entrySet()) {
                if (picked.contains(e.getKey()) || !exists.test(e.getKey())) continue;
                int w = e.getValue() == null ? 0 : e.getValue();
                if (w <= 0) continue;
                ids.add(e.getKey());
                buckets.add(w);
                total += w;
            }
            // The result can be shorter than count, and a count of 0 or less returns an empty
            // list.
            if (ids.isEmpty() || total <= 0) break; // fewer valid entries than picks — just draw what exists
            // r is in [0, total). With weights 3 and 1, r of 0 to 2 picks the first id and r of 3
            // picks the second.
            int r = rng.nextInt(total);
            int acc = 0;
            for (int j = 0; j < ids.size(); j++) {
                acc += buckets.get(j);
                if (r < acc) {
                    picked.add(ids.get(j));
                    break;
                }
            }
        }
        return picked;
    }

    /**
     * What the admin typed → the new weight. Non-digits are stripped, it clamps at 999 and
     * <b>0 is legal</b> — a zeroed quest stays in the list, it just never rolls. Cleared input
     * is 0. The digit count is bounded first because an unbounded run would throw {@link
     * NumberFormatException} instead of parsing to a valid {@code int}.
     */
    public static int parseWeight(String typed) {
        if (typed == null) return 0;
        // A minus sign is stripped too, so "-5" becomes 5.
        String digits = typed.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return 0;
        // Four or more digits always give 999, and the parse below never sees more than three.
        if (digits.length() > 3) return 999;
        return Math.min(999, Integer.parseInt(digits));
    }
}
