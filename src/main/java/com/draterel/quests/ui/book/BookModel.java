/*
 * Turns raw quest facts (flags, objective counts, timestamps, language codes) into what the quest
 * book shows. A quest is first reduced to a State by state(), and that state then drives
 * buttons(), noteKey() and the list order in sortByStateThenOrder(). The progress helpers chain:
 * fraction() feeds questProgress(), whose result feeds percent() and fillWidth(). Everything is
 * static and keeps no state, so calls may come in any order; the only call that leaves this class
 * is rarityColor(), which hands off to RewardText.
 */
package com.draterel.quests.ui.book;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * The quest book's pure view model: tabs, quest and chapter states, the button and note rules,
 * and the small layout and number helpers the views share. No game or UI access here.
 */
public final class BookModel {

    private BookModel() {}

    /** The book's tabs; {@link #id()} is the lowercase name used in actions and keys. */
    public enum Tab {
        DAILY, WEEKLY, STORY, SIDE, ACTIVE, CHRONICLE;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Every tab but the Chronicle shows a quest list with a detail pane. */
        public boolean isList() {
            return this != CHRONICLE;
        }

        /** The tab with this id (any case); null, blank or unknown ids give the default DAILY. */
        public static Tab parse(String id) {
            if (id != null) {
                for (Tab t : values()) {
                    // Only the input is trimmed and compared case-insensitively, so " Weekly "
                    // parses to WEEKLY.
                    if (t.id().equalsIgnoreCase(id.trim())) return t;
                }
            }
            // Falling back instead of returning null spares callers a null check: "chronicle"
            // gives CHRONICLE, while "foo" or null gives DAILY.
            return DAILY;
        }
    }

    /** A quest's state for one player. The declaration order is the list order. */
    public enum State { READY, ACTIVE, NEW, COMPLETED, LOCKED }

    public enum Modal { NONE, ABANDON, REROLL, SETTINGS }

    public enum ChapterState { LOCKED, OPEN, CURRENT, DONE }

    /** The detail pane's main button. */
    public enum Main {
        START, CLAIM, ACCEPT_AT_NPC, CLAIM_AT_NPC, IN_PROGRESS, COMPLETED, LOCKED;

        /** Only starting and claiming happen in the book; the rest are labels on a disabled button. */
        public boolean enabled() {
            return this == START || this == CLAIM;
        }
    }

    public enum DayKind { TODAY, YESTERDAY, OLDER }

    public record Buttons(Main main, boolean reroll, boolean abandon, boolean track) {}

    /** A run of entries completed on one day: indexes {@code from} (inclusive) to {@code to} (exclusive). */
    public record DayGroup(LocalDate day, int from, int to) {}

    // ---- states and buttons ----------------------------------------------------------------------

    /** Active quests are READY once all objectives are done; inactive ones are COMPLETED, NEW or LOCKED. */
    public static State state(boolean active, boolean allDone, boolean completed, boolean startable) {
        // active is tested first, so a running quest is READY or ACTIVE even if completed is also
        // set; startable only decides between NEW and LOCKED for quests that are neither running
        // nor completed.
        if (active) return allDone ? State.READY : State.ACTIVE;
        if (completed) return State.COMPLETED;
        return startable ? State.NEW : State.LOCKED;
    }

    /**
     * NEW quests can be started (or accepted at their NPC) and rerolled; running quests
     * (ACTIVE, READY) can be abandoned and tracked; READY ones claimed here or at their NPC.
     */
    public static Buttons buttons(State state, boolean rerollable, boolean npcStart, boolean npcClaim) {
        return switch (state) {
            // Reroll is offered only for NEW quests and only when the caller allows it; abandon
            // and track stay off until the quest is running.
            case NEW -> new Buttons(npcStart ? Main.ACCEPT_AT_NPC : Main.START, rerollable, false, false);
            case ACTIVE -> new Buttons(Main.IN_PROGRESS, false, true, true);
            case READY -> new Buttons(npcClaim ? Main.CLAIM_AT_NPC : Main.CLAIM, false, true, true);
            case COMPLETED -> new Buttons(Main.COMPLETED, false, false, false);
            case LOCKED -> new Buttons(Main.LOCKED, false, false, false);
        };
    }

    /**
     * The detail note under the buttons, as the suffix of {@code "dnote."}: new, new_reroll,
     * new_npc, active, ready, ready_npc, completed, locked. A rerollable NEW quest explains its
     * reroll cost (the main button already names the NPC). new_reroll, new_npc, ready_npc and
     * locked take arguments.
     */
    public static String noteKey(State state, boolean npcStart, boolean npcClaim, boolean rerollable) {
        return switch (state) {
            // rerollable is checked before npcStart, so a NEW quest that can be rerolled and is
            // also started at an NPC gets "new_reroll".
            case NEW -> rerollable ? "new_reroll" : npcStart ? "new_npc" : "new";
            case ACTIVE -> "active";
            case READY -> npcClaim ? "ready_npc" : "ready";
            case COMPLETED -> "completed";
            case LOCKED -> "locked";
        };
    }

    public static ChapterState chapterState(boolean done, boolean open, boolean current) {
        // The precedence is done, then current, then open: a chapter flagged both done and current
        // shows DONE.
        if (done) return ChapterState.DONE;
        if (current) return ChapterState.CURRENT;
        return open ? ChapterState.OPEN : ChapterState.LOCKED;
    }

    /** Stable sort by state (declaration order), then by {@code order}; returns a new list. */
    public static <T> List<T> sortByStateThenOrder(List<T> list, Function<T, State> state, ToIntFunction<T> order) {
        // Sorting a copy leaves the caller's list untouched and also works for immutable input;
        // List.sort is stable, so entries equal on both keys keep their input order. Enums compare
        // by ordinal, so READY < ACTIVE < NEW < COMPLETED < LOCKED.
        List<T> out = new ArrayList<>(list);
        out.sort(Comparator.comparing(state).thenComparingInt(order));
        return out;
    }

    // ---- quest types and filters ----------------------------------------------------------------

    /** daily, weekly and story quests have their own tab; every other type (side, custom, ...) is SIDE. */
    public static Tab tabOfType(String questType) {
        // A null or unrecognised type fails all three equals checks and lands on SIDE.
        if ("daily".equals(questType)) return Tab.DAILY;
        if ("weekly".equals(questType)) return Tab.WEEKLY;
        if ("story".equals(questType)) return Tab.STORY;
        return Tab.SIDE;
    }

    /** Chronicle filter: "all" (or none) matches everything, otherwise the type's tab id must match. */
    public static boolean matchesFilter(String filter, String questType) {
        // For example, filter "side" matches type "custom", and filter "weekly" matches "weekly";
        // a filter such as "active" never matches, because tabOfType only returns DAILY, WEEKLY,
        // STORY or SIDE.
        return filter == null || "all".equals(filter) || tabOfType(questType).id().equals(filter);
    }

    // ---- progress ---------------------------------------------------------------------------------

    /** How many objectives have {@code have >= need}. */
    public static int countDone(int[] have, int[] need) {
        int n = 0;
        // With arrays of different lengths only the common prefix is counted; extra entries are
        // ignored.
        for (int i = 0; i < Math.min(have.length, need.length); i++) {
            if (have[i] >= need[i]) n++;
        }
        return n;
    }

    /** Mean of the objective fractions, so each objective weighs the same; 0 without objectives. */
    public static double questProgress(int[] have, int[] need) {
        int n = Math.min(have.length, need.length);
        if (n == 0) return 0.0;
        double sum = 0;
        // Example: have {5, 0} and need {10, 2} give (0.5 + 0.0) / 2 = 0.25; an objective with
        // need 0 adds 1.0.
        for (int i = 0; i < n; i++) sum += fraction(have[i], need[i]);
        return sum / n;
    }

    /** have / need clamped to 0..1; nothing needed counts as full. */
    public static double fraction(int have, int need) {
        // need <= 0 avoids a division by zero; a negative have clamps to 0.
        if (need <= 0) return 1.0;
        return Math.max(0.0, Math.min(1.0, (double) have / need));
    }

    /** Whole percent, rounded down so 100% only shows when complete. */
    public static int percent(double fraction) {
        // !(fraction > 0) also catches NaN and returns 0. The 1e-9 absorbs float error, since 0.29
        // * 100 evaluates to 28.999999999999996 and would otherwise floor to 28. With floor, 0.995
        // shows 99 and only 1.0 reaches 100.
        if (!(fraction > 0)) return 0;
        return (int) Math.floor(Math.min(1.0, fraction) * 100 + 1e-9);
    }

    /** Fill width of a bar: 0 (hidden) for no progress, otherwise at least 1 px and at most the inner width. */
    public static int fillWidth(double fraction, int innerWidth) {
        if (!(fraction > 0) || innerWidth <= 0) return 0;
        // Example: fraction 0.001 on 200 px rounds to 0 and is raised to 1, so any progress stays
        // visible; fraction 1.5 clamps to the full 200.
        return Math.max(1, (int) Math.round(Math.min(1.0, fraction) * innerWidth));
    }

    /** A reward amount under the reward multiplier, rounded like the service grants it; may drop to 0. */
    public static int scaled(int base, double multiplier) {
        // Math.round rounds halves up: base 3 at ×1.5 is 4.5, which gives 5; base 1 at ×0.4 gives
        // 0.
        return (int) Math.round(base * multiplier);
    }

    /** Multiplier text: up to two decimals, no trailing zeros ("1.5", "2"). */
    public static String trimNumber(double value) {
        // Rounding to hundredths comes first: 1.499 becomes 150 / 100.0 = 1.5, shown as "1.5".
        // toPlainString matters for whole tens, because 10.0 stripped of zeros is 1E+1 but prints
        // as "10".
        return BigDecimal.valueOf(Math.round(value * 100) / 100.0).stripTrailingZeros().toPlainString();
    }

    public static int streakDashes(int streak) {
        // Clamps to 0..7 dashes: a streak of 12 shows 7, and a negative streak shows none.
        return Math.max(0, Math.min(7, streak));
    }

    // ---- chips and rarity --------------------------------------------------------------------------

    /** Estimated chip width: about 8 px per character plus 20 px of padding. */
    public static int chipWidth(String text) {
        // A null text counts as empty and gives just the 20 px padding; "Daily" gives 5 * 8 + 20 =
        // 60.
        return (text == null ? 0 : text.length()) * 8 + 20;
    }

    /** The first option whose chip fits into {@code room}, else the last (shortest) one. */
    public static String fitChip(List<String> options, int room) {
        // An empty list gives "" rather than failing on get. Example: with room 60 and options
        // ["Weekly", "W"], "Weekly" needs 68 and "W" needs 28, so "W" is chosen.
        if (options.isEmpty()) return "";
        for (String o : options) {
            if (chipWidth(o) <= room) return o;
        }
        return options.get(options.size() - 1);
    }

    /**
     * The index is the tier ordinal after clamping in rarityOf.
     */
    private static final String[] TIER_RINGS = {"common", "rare", "epic", "legendary"};

    /**
     * The quality ring of a quest: the standard difficulties frame like the editor does
     * (easy common, medium rare, hard epic, legendary legendary); other difficulties go by
     * tier position (0 common, 1 rare, 2 epic, 3 and up legendary).
     */
    public static String rarityOf(String difficulty, int tierOrdinal) {
        // A null difficulty is treated as easy and gives common; lowercasing with Locale.ROOT lets
        // "Hard" match "hard".
        String d = difficulty == null ? "easy" : difficulty.toLowerCase(Locale.ROOT);
        return switch (d) {
            case "easy" -> "common";
            case "medium" -> "rare";
            case "hard" -> "epic";
            case "legendary" -> "legendary";
            // Clamping keeps the index in range: tier -1 gives common and tier 9 gives legendary.
            default -> TIER_RINGS[Math.max(0, Math.min(TIER_RINGS.length - 1, tierOrdinal))];
        };
    }

    /** The rarity's accent colour ("#rrggbbaa"); common and unknown are grey. */
    public static String rarityColor(String rarity) {
        return com.draterel.quests.ui.qadmin.rewards.RewardText.rarityColor(rarity);
    }

    // ---- days, numbers, locales ----------------------------------------------------------------------

    /** Consecutive entries on the same local day form one group, in the order given. */
    public static List<DayGroup> groupByDay(List<Long> epochMillis, ZoneId zone) {
        // A null zone falls back to the JVM's default zone.
        ZoneId z = zone != null ? zone : ZoneId.systemDefault();
        List<DayGroup> out = new ArrayList<>();
        int from = 0;
        LocalDate day = null;
        for (int i = 0; i < epochMillis.size(); i++) {
            LocalDate d = Instant.ofEpochMilli(epochMillis.get(i)).atZone(z).toLocalDate();
            // Only neighbouring entries merge: millis on days A, A, B give (A, 0, 2) and (B, 2,
            // 3), while A, B, A give three groups, so sorted input is what yields one group per
            // day.
            if (day != null && !d.equals(day)) {
                out.add(new DayGroup(day, from, i));
                from = i;
            }
            day = d;
        }
        // The last open group is closed here; an empty list never sets day and returns no groups.
        if (day != null) out.add(new DayGroup(day, from, epochMillis.size()));
        return out;
    }

    public static DayKind dayKind(LocalDate day, LocalDate today) {
        // day.equals is called on day itself, so day must not be null.
        if (day.equals(today)) return DayKind.TODAY;
        return day.equals(today.minusDays(1)) ? DayKind.YESTERDAY : DayKind.OLDER;
    }

    public static String twoDigits(int n) {
        // Only 0..9 get a leading zero: 7 gives "07", 12 stays "12", -3 stays "-3".
        return n >= 0 && n < 10 ? "0" + n : String.valueOf(n);
    }

    /** Grouped whole number in the locale's style ("12,345" / "12.345"). */
    public static String formatNumber(long value, Locale locale) {
        // A null locale formats in English grouping.
        return NumberFormat.getIntegerInstance(locale != null ? locale : Locale.ENGLISH).format(value);
    }

    /** The locale of a short ("de") or full ("de-DE", "de_DE") code; English when none. */
    public static Locale localeOf(String lang) {
        if (lang == null || lang.isBlank()) return Locale.ENGLISH;
        // forLanguageTag only understands BCP 47 hyphens, so "de_DE" is turned into "de-DE" first;
        // a tag it cannot read yields an empty language, which the next line turns into English.
        Locale l = Locale.forLanguageTag(lang.trim().replace('_', '-'));
        return l.getLanguage().isEmpty() ? Locale.ENGLISH : l;
    }
}
