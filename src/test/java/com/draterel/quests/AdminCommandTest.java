/*
 * Runs /ksquestadmin subcommands through PluginTest's scripted server. run() feeds text lines such
 * as "join ann op" or "ann /qadmin debug" and returns the output lines that shown and notShown
 * search. The server starts once for the class, and each test joins its own player, so their quest
 * states do not mix. Many checks read /qadmin debug afterwards, which confirms the state change
 * and not just the reply.
 */
package com.draterel.quests;

import com.draterel.quests.api.QuestAPI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin command /ksquestadmin (alias /qadmin), typed by an op, by the console and by a plain player. */
class AdminCommandTest extends PluginTest {

    @BeforeAll
    static void boot() throws IOException {
        // Runs once for the whole class, so every test shares this server and its data folder.
        start("citizens.json", CITIZENS);
    }

    @Test
    void aPlayerWithoutTheAdminNodeIsRefused() {
        run("join rex");
        // rex is refused for every kind of subcommand: a sender-only one, one naming a player and
        // one with an amount.
        for (String sub : List.of("/ksquestadmin debug", "/qadmin start rex side_builder", "/qadmin tokens 50")) {
            shown(run("rex " + sub), "[rex] chat: You do not have permission to use this command.");
        }
        // The refused start left no Builder quest in rex's page.
        notShown(run("show rex"), "Builder");
    }

    @Test
    void playerQuestOpsChangeTheQuestStateAndNameWrongInput() {
        run("join ann op");
        shown(run("ann /qadmin start ann side_builder"), "Started quest 'side_builder' for ann");
        shown(run("ann /qadmin debug"), "[ann] chat: side_builder");
        // Each wrong input is answered with a message naming the bad argument; reset without a
        // quest id gives the usage line.
        shown(run("ann /qadmin start nobody side_builder"), "Player not found: nobody");
        shown(run("ann /qadmin complete ann no_such_quest"), "Quest not found: no_such_quest");
        shown(run("ann /qadmin reset ann"), "Usage: /ksquestadmin reset <player> <questId>");
        // side_builder was started but its objectives are not done, so the claim is refused.
        shown(run("ann /qadmin claim ann side_builder"), "Quest 'side_builder' is not ready to claim for ann");

        // The console may run player commands, and its reply carries the [console] prefix.
        shown(run("console /qadmin complete ann side_builder"), "[console] Force-completed quest 'side_builder' for ann");
        List<String> debug = run("ann /qadmin debug");
        shown(debug, "--- Completed Quests ---");
        shown(debug, "[ann] chat: side_builder");

        // After testzone on Old_Ruins the claim succeeds, so entering that zone finishes
        // side_scout's objective.
        run("ann /qadmin start ann side_scout", "ann /qadmin testzone Old_Ruins");
        shown(run("ann /qadmin claim ann side_scout"), "Claimed quest 'side_scout' for ann");
        shown(run("ann /qadmin reset ann side_scout"), "Reset quest 'side_scout' for ann");
        // A reset removes the quest from the debug output entirely, completed list included.
        notShown(run("ann /qadmin debug"), "side_scout");
    }

    @Test
    void periodAndStreakOpsResetAndSet() {
        run("join pia op");
        shown(run("pia /qadmin setstreak pia 5"), "Streak of pia set to 5 days");
        shown(run("pia /qadmin debug"), "Streak: 5 days");
        // A non-numeric day count is refused, and the reply echoes the input.
        shown(run("pia /qadmin setstreak pia many"), "Days must be a number: many");

        UUID id = server.player("pia").getUuid();
        // The daily and weekly ids are read from the API's current sets rather than fixed in the
        // test.
        String daily = QuestAPI.getInstance().getCurrentDailyQuests(id).getFirst();
        String weekly = QuestAPI.getInstance().getCurrentWeeklyQuests(id).getFirst();
        run("pia /qadmin start pia " + daily, "pia /qadmin start pia " + weekly);
        // Without a player argument the reset covers every player, hence only the "reset for"
        // prefix is checked.
        shown(run("pia /qadmin resetdaily"), "Daily quests reset for");
        shown(run("console /qadmin resetweekly"), "[console] Weekly quests reset for");
        List<String> debug = run("pia /qadmin debug");
        notShown(debug, "[pia] chat: " + daily);
        notShown(debug, "[pia] chat: " + weekly);
    }

    @Test
    void testOpsDriveTheQuestsOfTheSender() {
        run("join tom op");
        // test side_builder leaves place at 9 of 10, one short of done, and debug shows place=9.
        shown(run("tom /qadmin test side_builder"), "place: 9/10 (blocks_placed)");
        shown(run("tom /qadmin test no_such_quest"), "Unknown quest: no_such_quest");
        shown(run("tom /qadmin testnpc guide_finn"), "Quest ready to turn in: Welcome, Traveller");
        shown(run("tom /qadmin testzone"), "Usage: /ksquestadmin testzone <zoneName>");
        List<String> debug = run("tom /qadmin debug");
        shown(debug, "side_builder [place=9]");
        shown(debug, "met_finn = true");

        shown(run("tom /qadmin resetme"), "All quest data has been reset!");
        shown(run("tom /qadmin debug"), "No active quests");
        shown(run("tom /qadmin testfirstjoin"), "New quest: Welcome, Traveller");
        // After resetme and testfirstjoin have run, teststart cannot start a quest.
        shown(run("tom /qadmin teststart"), "Quest could not be started");
        // The sender-driven test and debug commands need a player, so the console is refused.
        shown(run("console /qadmin debug"), "[console] Players only");
    }

    @Test
    void helpersForTheSenderAnswerInChatAndWindows() {
        run("join uma op");
        // Without an amount, tokens grants 100.
        shown(run("uma /qadmin tokens"), "Total: 0 -> 100 Quest Tokens");
        // 0 lies outside 1..1000000 and gets the usage line.
        shown(run("uma /qadmin tokens 0"), "Usage: /ksquestadmin tokens [1-1000000]");
        shown(run("uma /qadmin spawnmerchant"), "Kweebec_Merchant NPC spawned!");
        shown(run("uma /qadmin spawntemplemerchant Klops_Merchant"), "spawned NPC Klops_Merchant at 5034, 159, 4986");
        shown(run("uma /qadmin debugmode"), "[DEBUG MODE ON]");
        // debugmode toggles, so a second call switches it off again.
        shown(run("uma /qadmin debugmode"), "[DEBUG MODE OFF]");
        shown(run("uma /qadmin reload"), "Quests, ");
        shown(run("uma /qadmin panel"), "page opened: QuestAdminPage");
        run("uma /qadmin npcprofile guide_finn");
        shown(run("show uma"), "#PrName.Text = Finn");
    }

    @Test
    void exportWritesFilesThatImportReadsBackFromExportsOnly() throws IOException {
        run("join eve op");
        shown(run("eve /qadmin export quest side_flowers"), "Quest exported: quest_side_flowers_");
        shown(run("eve /qadmin export chapter chapter_1"), "Chapter exported: chapter_chapter_1_");
        shown(run("console /qadmin export all"), "Full backup exported: full_backup_");
        shown(run("eve /qadmin export quest nope"), "Export failed. Quest 'nope' not found.");
        Path exports = data.resolve("Quests/exports");
        Path quest;
        try (Stream<Path> files = Files.list(exports)) {
            // Exactly three files: quest, chapter and full backup; the failed export of "nope"
            // wrote nothing.
            assertEquals(3, files.count());
        }
        try (Stream<Path> files = Files.list(exports)) {
            quest = files.filter(p -> p.getFileName().toString().startsWith("quest_")).findFirst().orElseThrow();
        }
        shown(run("eve /qadmin import list"), quest.getFileName().toString());

        // The copy gets a new id so that the import adds a quest instead of clashing with
        // side_flowers.
        Files.writeString(exports.resolve("copy.json"), Files.readString(quest).replace("side_flowers", "side_flowers_copy"));
        shown(run("eve /qadmin import copy.json"), "1 quests imported");
        // A second import of the same file skips the id that now exists.
        shown(run("eve /qadmin import copy.json"), "1 quests skipped");
        assertTrue(Files.readString(data.resolve("Quests/custom/custom_quests.json")).contains("side_flowers_copy"));
        shown(run("eve /qadmin start eve side_flowers_copy"), "Started quest 'side_flowers_copy' for eve");
        // A path outside exports/ is refused before any lookup, while a missing name inside
        // exports/ gets "File not found".
        shown(run("eve /qadmin import ../config.json"), "Security: File must be in the exports/ folder");
        shown(run("eve /qadmin import missing.json"), "File not found: missing.json");
    }
}
