/*
 * Drives the plug-in through console lines to check that each objective type advances from the
 * event that feeds it, and that a claimed quest pays every reward kind. The event sources are
 * block and tracking events, damage, zone polling, inventory, NPC talk and delivery, typed
 * commands, timed waits, another plug-in's trigger and the leveling plug-in's level. Boot writes
 * an extra content pack into the custom quest folder before the server starts, so its three quests
 * are present alongside the shipped ones. Every test uses its own player name, because all tests
 * of the class share one running server and data folder.
 */
package com.draterel.quests;

import com.draterel.quests.api.QuestAPI;
import com.hypixel.hytale.server.core.entity.entities.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Out;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Objectives advance from their real sources; claimed quests pay every reward kind. */
class ObjectiveRewardTest extends PluginTest {

    /** A content pack: every reward kind on a hard (x3) quest, a guild objective, a 2-second wait. */
    static final String PACK = """
            {"quests":[
             {"id":"x_dig","type":"side","difficulty":"hard","name":{"en-US":"Digger"},
              "objectives":[{"id":"dig","type":"blocks_dug","targets":["group:soil"],"count":3}],
              "rewards":[{"type":"item","itemId":"Ore_Iron","amount":2},{"type":"currency","currency":"gold","amount":7},
               {"type":"quest_tokens","amount":3},{"type":"title","titleId":"digger"},{"type":"achievement","achievementId":"dig"},
               {"type":"lootbag","lootbagId":"bag"},{"type":"command","command":"ksquestadmin start {player} side_builder"},
               {"type":"mmo_xp","skill":"mining","xpAmount":20},{"type":"rpg_xp","xpAmount":30},
               {"type":"endless_xp","xpAmount":40},{"type":"leveling_xp","xpAmount":50}]},
             {"id":"x_guild","type":"side","name":{"en-US":"Guildsman"},
              "objectives":[{"id":"g","type":"guild_join","targets":["any"],"count":1}],"rewards":[]},
             {"id":"x_wait","type":"side","name":{"en-US":"Short wait"},
              "objectives":[{"id":"w","type":"wait","targets":["any"],"count":2}],"rewards":[]}]}""";

    @BeforeAll
    static void boot() throws IOException {
        // The pack is written before start() so the file already exists when the server comes up.
        Path custom = Files.createDirectories(data.resolve("Quests/custom"));
        Files.writeString(custom.resolve("extra.json"), PACK);
        // The lootbag "bag" holds two Food_Bread and has a pickCount of 0. The reward test expects
        // exactly "item +2 Food_Bread" when eve rejoins.
        start("citizens.json", CITIZENS,
                "lootbags.json", "{\"bag\":{\"items\":[{\"itemId\":\"Food_Bread\",\"amount\":2}],\"pickCount\":0}}");
    }

    @Test
    void coreTrackingEventsAndZonePollingAdvanceObjectives() {
        // ann joins as op so she can run /ksquestadmin herself, and the three quests are started
        // before any event is sent.
        run("join ann op", "ann /ksquestadmin start ann daily_mine_stone", "ann /ksquestadmin start ann side_tough",
                "ann /ksquestadmin start ann side_scout");
        // The output must hold both a partial progress line and the ready message. So progress
        // toward the 20 stones is reported on the way, not only at the end.
        List<String> out = run("event ann mine Rock_Stone stone 20", "event ann taken 50 fall", "wait 2000", "show ann");
        shown(out, "Mining Basics: 5/20 (25%)");
        shown(out, "Quest ready to turn in: Mining Basics");
        shown(out, "notify[Warning]: Quest ready | Thick Skin");
        shown(out, "hud updated: ks.quests.tracker");
        // O0Count is the tracker HUD's first objective counter; "20 / 20" shows the tracked quest
        // reached its count.
        shown(out, "O0Count.Text = 20 / 20");
        // Zone entry is found by polling, so the 4500 ms wait gives the poll time to see ann
        // inside Old_Ruins.
        shown(run("zone ann Old_Ruins", "wait 4500"), "Quest ready to turn in: Scout");

        out = run("ann /ksquestadmin claim ann daily_mine_stone");
        shown(out, "item +3 Ore_Iron");
        shown(out, "notify[Success]: Quest complete | Mining Basics");
        // Claiming also records the completion in the server-wide stats, counted exactly once for
        // this quest.
        assertEquals(1, plugin().getServerStats().getStatForQuest("daily_mine_stone").getTimesCompleted());
    }

    @Test
    void inventoryCountsItemsCollected() {
        run("join bob", "console /ksquestadmin start bob side_gather_wood");
        // Four trunks are not enough. The second give brings the total to 10, which is, so
        // progress counts everything received.
        notShown(run("give bob Wood_Oak_Trunk 4"), "ready to turn in");
        shown(run("give bob Wood_Oak_Trunk 6"), "Quest ready to turn in: A Stack of Logs");
    }

    @Test
    void npcTalksAndDeliveryAdvanceObjectives() {
        run("join cid");
        // npc, interact and touch are three separate ways of meeting Finn. Between them the quest
        // is reset and started again, so each path begins from zero progress.
        shown(run("npc cid guide_finn"), "Quest ready to turn in: Welcome, Traveller");
        run("dismiss cid", "console /ksquestadmin reset cid tutorial_welcome", "console /ksquestadmin start cid tutorial_welcome");
        shown(run("interact cid guide_finn"), "Quest ready to turn in: Welcome, Traveller");
        run("console /ksquestadmin reset cid tutorial_welcome", "console /ksquestadmin start cid tutorial_welcome");
        shown(run("touch cid guide_finn"), "Quest ready to turn in: Welcome, Traveller");

        // Delivery needs the five flowers in the inventory and Finn's dialog open. The give button
        // then removes all five and completes the objective.
        run("console /ksquestadmin start cid side_herb_delivery", "give cid Plant_Flower_Red 5", "npc cid guide_finn");
        List<String> out = run("click cid #DlGiveBtn");
        shown(out, "item -5 Plant_Flower_Red");
        shown(out, "Quest ready to turn in: Herbs for Finn");
    }

    @Test
    void typedCommandsTimersAndOtherPluginsAdvanceObjectives() {
        run("join dan", "console /ksquestadmin start dan side_commands");
        // Typing /ksquest is itself what side_commands counts.
        shown(run("dan /ksquest"), "Quest ready to turn in: Know Your Book");

        // The wait keeps its deadline while the player is away and completes once they are ready again.
        run("console /ksquestadmin start dan x_wait", "leave dan");
        shown(run("join dan"), "Quest ready to turn in: Short wait");

        // Registers "guilds" as an objective source, as another plug-in would, before the guild
        // quest is started.
        QuestAPI.getInstance().registerObjectiveSource("guilds");
        run("console /ksquestadmin start dan x_guild");
        Player dan = server.player("dan");
        // processTrigger is queued onto dan's world with execute, so its effect is not in any
        // run() output. The 200 ms wait lets it run, and dan's message transcript is checked
        // instead.
        dan.getWorld().execute(() -> QuestAPI.getInstance().processTrigger(dan, "guild_join", "Knights", 1));
        run("wait 200");
        shown(Out.transcript("dan"), "Quest ready to turn in: Guildsman");

        // The leveling plug-in reports the level, which the quest checks when it starts.
        notShown(run("console /ksquestadmin start dan side_level"), "ready to turn in");
        run("console /ksquestadmin reset dan side_level", "level dan 5");
        shown(run("console /ksquestadmin start dan side_level"), "Quest ready to turn in: Growing Up");
    }

    @Test
    void everyRewardKindIsPaidWithTheTierMultiplierAndFullInventoriesGetItLater() throws IOException {
        // 4500 stone fill eve's inventory so the item reward cannot fit at claim time. Three
        // Soil_Dirt blocks in group soil meet the dig objective's count of 3.
        run("join eve", "give eve Rock_Stone 4500", "console /ksquestadmin start eve x_dig", "event eve dig Soil_Dirt soil 3");
        List<String> out = run("console /ksquestadmin claim eve x_dig");
        // The hard tier multiplies every amount by 3: gold 7 to 21, tokens 3 to 9, iron 2 to 6,
        // and xp 20/30/40/50 to 60/90/120/150.
        shown(out, "balance deposit +21.0");
        shown(out, "lootbag bag opened");
        shown(out, "Started quest 'side_builder' for eve");
        shown(out, "xp mmo:mining +60");
        shown(out, "xp rpg +90");
        shown(out, "xp endless +120");
        shown(out, "xp leveling +150");
        shown(out, "Rewards 6x Ore_Iron, 21 gold, 9 Tokens, Title: digger");
        // The iron is not handed over on claim because the inventory is full; it is held for
        // later.
        notShown(out, "item +6 Ore_Iron");
        // 9 tokens, plus 25 and 15 for the title and achievement without an achievement plug-in.
        assertEquals(49, QuestAPI.getInstance().getQuestTokens(server.player("eve").getUuid()));

        run("leave eve");
        // While eve is offline, the held iron is kept in her save file under the players folder.
        String saved = Files.readString(data.resolve("Quests/players/" + uuid("eve") + ".json"));
        assertTrue(saved.contains("\"Ore_Iron\""), saved);
        // Rejoining hands over the held six iron and the lootbag's two bread.
        out = run("join eve");
        shown(out, "item +6 Ore_Iron");
        shown(out, "item +2 Food_Bread");
    }

    private static String uuid(String name) {
        // Builds the name-based UUID from "player:" plus the name, the form the save file names
        // take in this test. For example, eve's file is that UUID followed by ".json".
        return java.util.UUID.nameUUIDFromBytes(("player:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }
}
