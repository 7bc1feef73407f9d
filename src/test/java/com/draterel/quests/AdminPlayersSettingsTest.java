/*
 * Drives the admin panel's Players, Stats and Economy tabs through scripted clicks and typing,
 * then checks both the fields it renders and the files written under the data folder. Every test
 * shares one server, booted once with an operator named admin, so each helper reopens the panel
 * instead of trusting the state a previous test left behind. Each test also uses its own player
 * name, so that queued operations, logs and quest counts from different tests never mix.
 */
package com.draterel.quests;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin window's Players, Stats and Settings tabs, used with clicks and typing as an admin does. */
class AdminPlayersSettingsTest extends PluginTest {

    @BeforeAll
    static void boot() throws IOException {
        start("citizens.json", CITIZENS);
        // The wait lets the operator's join finish before the first test opens the panel.
        run("join admin op", "wait 800");
    }

    /** Opens the admin window on a tab. */
    private static void openTab(String nav) {
        run("admin /ksquestadmin panel", "click admin " + nav, "wait 400");
    }

    /** Opens the Players tab with the one player found by the name search selected. */
    private static void selectPlayer(String name) {
        openTab("#QaNavPlayers");
        // The test always picks the first row of the search result, so the search must match
        // exactly one player.
        run("type admin #PSearch " + name, "wait 400", "click admin #PList[0] #RowBtn", "wait 400");
    }

    private static void giveTokens(String amount) {
        // The amount typed into the token dialog is applied only on #MOk, and the wait lets the
        // operation finish before anything is shown.
        run("click admin #PActTok", "type admin #MTokVal " + amount, "wait 400", "click admin #MOk", "wait 600");
    }

    @Test
    void anOperationForAnOfflinePlayerIsQueuedAppliedOnJoinAndUndoneFromTheLog() throws IOException {
        // Bob joins and leaves, so the search can find him while he is offline and the grant has
        // to be queued.
        run("join bob", "wait 800", "leave bob");
        selectPlayer("bob");
        giveTokens("25");
        shown(run("show admin"), "#QaStatus.Text = Queued for bob.");
        assertTrue(Files.readString(data.resolve("Quests/admin/players/queue.json")).contains("GIVE_TOKENS"));

        // The longer wait gives the join time to apply the queued grant before the panel is read
        // again.
        run("join bob", "wait 2500");
        selectPlayer("bob");
        shown(run("show admin"), "#PTok.Text = 25");

        // Online now: the next operation applies at once.
        giveTokens("5");
        // The 25 tokens from the queue plus the direct 5 make 30.
        shown(run("show admin"), "#PTok.Text = 30");

        run("click admin #PTab3", "wait 300");
        List<String> log = run("show admin");
        shown(log, "#PLogList[0] #LWhat.Text = Gave 5 tokens");
        shown(log, "#PLogList[1] #LStateLabel.Text = Done");
        // Undo asks for confirmation, so #MOk has to follow it.
        run("click admin #PLogList[0] #LUndo", "click admin #MOk", "wait 600");
        List<String> after = run("show admin");
        // Undoing the 5-token grant takes 30 back to 25, and the row below the top then reads
        // Undone.
        shown(after, "#PTok.Text = 25");
        shown(after, "#PLogList[1] #LStateLabel.Text = Undone");
    }

    @Test
    void anOfflinePlayersQuestIsQueuedForCompletion() {
        run("join erin", "wait 800", "leave erin");
        selectPlayer("erin");
        // Completing a quest asks for confirmation as well, and for an offline player it is queued
        // just like the grant.
        run("click admin #PActList[0] #ADone", "wait 400", "click admin #MOk", "wait 600");
        shown(run("show admin"), "#QaStatus.Text = Queued for erin.");
    }

    @Test
    void theStatsTabListsAQuestAPlayerCompleted() {
        // Claiming Finn's offer completes the quest that the Stats search looks for below.
        run("join carol", "wait 800", "npc carol guide_finn", "wait 300", "click carol #ORClaimBtn", "wait 300");
        openTab("#QaNavStats");
        run("type admin #SSearch Welcome", "wait 400");
        List<String> out = run("show admin");
        shown(out, "#SList[0] #RName.Text = Welcome, Traveller");
        shown(out, "#SList[0] #RDone.Text = 1");
        shown(out, "#STile1.Text = 1");
    }

    @Test
    void aSavedEconomySettingTakesEffectForPlayers() throws IOException {
        run("join dave", "wait 800");
        openTab("#QaNavEconomy");
        // A cost of 3 with zero free rerolls per day means the reroll window has to show a paid
        // price.
        run("type admin #EcRrCost 3", "type admin #EcRrFreeDay 0", "wait 400", "click admin #QaSave", "wait 1000");
        shown(run("show admin"), "#QaStatus.Text = Saved at");
        assertTrue(Files.readString(data.resolve("Quests/config.json")).contains("\"paidRerollCost\": 3"));

        // Dave joined before the save, so the new cost must also reach a player who is already
        // online.
        List<String> book = run("dave /ksquest", "click dave #RerollBtn", "show dave");
        shown(book, "#MRCost.Text = 3 Tokens");
    }
}
