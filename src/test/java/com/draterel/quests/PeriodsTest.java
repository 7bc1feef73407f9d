/*
 * Checks the daily and weekly boards: which quests are drawn, what a forced or missed reset keeps,
 * streak and all-dailies bonus payouts, and free versus paid rerolls. Boot writes a config that
 * enables streak rewards, a 7-token bonus for finishing all dailies, and one free plus one paid
 * reroll at 3 tokens. The helpers read quest ids from the rows printed by show and press each
 * row's main button. Other helpers find and parse a player's save file, so tests can rewind its
 * reset and streak fields between sessions. FINISH lets whichever dailies were drawn be completed
 * by name.
 */
package com.draterel.quests;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Daily and weekly boards: pools, forced and missed resets, streaks, all-done bonus, rerolls. */
class PeriodsTest extends PluginTest {

    /**
     * Captures the quest id bound to a row's select action. For example, "#RowList[2] #RowBtn ->
     * {Action=sel:daily_hunt}" yields daily_hunt.
     */
    private static final Pattern ROW = Pattern.compile("#RowList\\[\\d+] #RowBtn -> \\{Action=sel:(\\w+)}");
    /** The tracking event that finishes each shipped daily quest. */
    private static final Map<String, String> FINISH = Map.of(
            "daily_mine_stone", "mine Rock_Stone stone 20", "daily_chop_wood", "chop Wood_Oak_Trunk wood 15",
            "daily_hunt", "kill Trork 5", "daily_craft", "craft Tool_Pickaxe 3", "daily_walk", "walk 500");

    @BeforeAll
    static void boot() throws IOException {
        Files.createDirectories(data.resolve("Quests"));
        // The config must be on disk before start(). Its bonus of 7 and reroll cost of 3 are the
        // numbers the tests assert.
        Files.writeString(data.resolve("Quests/config.json"), "{\"streak\":{\"questStreak\":true,\"rewardsEnabled\":true},"
                + "\"economy\":{\"tokenEarnings\":{\"allDailiesBonusEnabled\":true,\"allDailiesBonus\":7}},"
                + "\"reroll\":{\"freeRerollsPerDay\":1,\"paidRerollCost\":3,\"maxPaidRerollsPerDay\":1}}");
        start();
    }

    /** The quest ids of the book's rows (the tab must be open). */
    static List<String> rows(String who) {
        List<String> ids = new ArrayList<>();
        // Only lines matching ROW are kept, so ids come back in the order the rows are printed.
        for (String line : run("show " + who)) {
            Matcher m = ROW.matcher(line);
            if (m.find()) ids.add(m.group(1));
        }
        return ids;
    }

    /** Selects each row in turn and presses its main button (start, or claim). */
    static List<String> pressEach(String who, int rows) {
        List<String> out = new ArrayList<>();
        // The row click comes first because #MainBtn acts on the selected quest. Each pair of
        // clicks therefore starts or claims row i.
        for (int i = 0; i < rows; i++) out.addAll(run("click " + who + " #RowList[" + i + "] #RowBtn", "click " + who + " #MainBtn"));
        return out;
    }

    static Path saved(String who) throws IOException {
        try (Stream<Path> files = Files.list(data.resolve("Quests/players"))) {
            // Save files are named by UUID, so the player's file is found by its username field.
            // orElseThrow fails the test when no file matches.
            return files.filter(f -> read(f).get("username").getAsString().equals(who)).findFirst().orElseThrow();
        }
    }

    static JsonObject read(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            // The IOException is wrapped as unchecked so read can be called inside the stream
            // filter above.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void dailyAndWeeklyTabsShowQuestsDrawnFromTheirPools() {
        run("join gina", "wait 800", "gina /ksquest");
        List<String> daily = rows("gina");
        // Three dailies are drawn, all from the five in FINISH. The weekly tab then shows all five
        // weekly quests with 0 of 5 done.
        assertEquals(3, daily.size());
        assertTrue(FINISH.keySet().containsAll(daily), daily.toString());
        shown(run("click gina #NavWeekly", "show gina"), "#NavWeeklyCount.Text = 0/5");
        assertEquals(Set.of("weekly_master_miner", "weekly_explorer", "weekly_slayer", "weekly_lumberjack", "weekly_artisan"),
                Set.copyOf(rows("gina")));
    }

    @Test
    void forcedResetRedrawsOnlineBoardsAndKeepsReadyQuests() {
        run("join carol op", "wait 800", "carol /ksquest");
        List<String> daily = rows("carol");
        // Starts the first two dailies and finishes only the first, leaving the second started but
        // unfinished.
        pressEach("carol", 2);
        run("event carol " + FINISH.get(daily.get(0)), "click carol #NavWeekly");
        String weekly = rows("carol").get(0);
        pressEach("carol", 1);
        shown(run("carol /ksquestadmin resetdaily"), "Daily quests reset for");
        shown(run("carol /ksquestadmin resetweekly", "wait 300"), "Weekly quests reset for");
        run("carol /ksquest", "click carol #NavDaily");
        List<String> board = rows("carol");
        // After both resets, the ready daily is on the new board of 3 and stays active. The
        // unfinished daily and the started weekly are dropped.
        assertTrue(board.size() == 3 && board.contains(daily.get(0)), "ready daily on the new board: " + board);
        run("click carol #NavActive");
        List<String> active = rows("carol");
        assertTrue(active.contains(daily.get(0)), "ready daily kept: " + active);
        assertFalse(active.contains(daily.get(1)), "unfinished daily dropped: " + active);
        assertFalse(active.contains(weekly), "started weekly dropped: " + active);
    }

    @Test
    void aPlayerWhoMissedTheResetGetsFreshBoardsOnJoin() throws IOException {
        run("join dave", "wait 800", "dave /ksquest");
        String daily = rows("dave").get(0);
        pressEach("dave", 1);
        run("click dave #NavWeekly");
        String weekly = rows("dave").get(0);
        pressEach("dave", 1);
        run("leave dave");
        // The stored reset instants are the clock the reset check compares: move them a week back.
        Path file = saved("dave");
        JsonObject json = read(file);
        // Goes back 8 days (8 × 86 400 000 ms), more than a full week, so both the daily and the
        // weekly period count as missed.
        long weekAgo = json.get("lastDailyResetAt").getAsLong() - 8 * 86_400_000L;
        json.addProperty("lastDailyResetAt", weekAgo);
        json.addProperty("lastWeeklyResetAt", weekAgo);
        Files.writeString(file, json.toString());

        run("join dave", "wait 300", "dave /ksquest", "click dave #NavActive");
        List<String> active = rows("dave");
        assertFalse(active.contains(daily) || active.contains(weekly), "old period's quests still active: " + active);
        run("leave dave");
        // The reset on rejoin stores a new instant, later than the rewound one.
        assertTrue(read(saved("dave")).get("lastDailyResetAt").getAsLong() > weekAgo);
    }

    @Test
    void completingEveryDailyExtendsTheStreakPaysItsMilestoneAndTheBonus() throws IOException {
        // Joins once to create the save file with its lastDailyReset day, then leaves so the file
        // can be edited offline.
        run("join erin", "wait 800", "leave erin");
        // Six days of streak up to yesterday's period.
        Path file = saved("erin");
        JsonObject json = read(file);
        json.addProperty("questStreak", 6);
        // questStreakLastDay is set to the day before the current period. Finishing today's
        // dailies therefore continues the streak from 6 to 7 instead of restarting it.
        json.addProperty("questStreakLastDay", LocalDate.parse(json.get("lastDailyReset").getAsString()).minusDays(1).toString());
        Files.writeString(file, json.toString());

        run("join erin", "wait 500", "erin /ksquest");
        shown(run("show erin"), "#StreakNum.Text = 6");
        List<String> daily = rows("erin");
        // The first pressEach starts all three dailies, the events finish them, and the second
        // pressEach claims them. Claiming the last one pays the 7-day milestone and the bonus of
        // 7.
        pressEach("erin", 3);
        for (String id : daily) run("event erin " + FINISH.get(id));
        List<String> out = pressEach("erin", 3);
        shown(out, "7-day quest streak!");
        shown(out, "All daily quests done! Bonus: +7");
        shown(run("show erin"), "#StreakNum.Text = 7");
    }

    @Test
    void rerollsAreFreeThenPaidUpToTheLimit() {
        run("join frank op", "wait 500", "frank /ksquestadmin tokens 10", "frank /ksquest");
        // Starting from 10 tokens: the first reroll is free and the second costs 3, leaving 7. A
        // third is refused because maxPaidRerollsPerDay is 1.
        shown(run("click frank #RerollBtn", "show frank"), "#MRCost.Text = Free");
        shown(run("click frank #MRConfirmBtn", "show frank"), "Rerolled! New quest:");
        shown(run("click frank #MRBackBtn", "click frank #RerollBtn", "show frank"), "#MRCost.Text = 3 Tokens");
        List<String> out = run("click frank #MRConfirmBtn", "click frank #MRBackBtn", "click frank #RerollBtn", "show frank");
        shown(out, "#TokenValue.Text = 7");
        shown(out, "#MRCostSub.Text = This quest cannot be rerolled.");
    }
}
