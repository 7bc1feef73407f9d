/*
 * Drives the quest book page through console clicks and show dumps. It covers how the book opens,
 * what its tabs display, the start, track, abandon, reroll and claim actions, and the settings
 * modal. Boot turns on giveOnJoin so the book item is in the inventory, limits tracking to one
 * quest, and sets a paid reroll cost of 3. Because row order is not fixed, select finds a quest's
 * row by its bound action, and boundId reads which quest a button acts on. eventually polls
 * because the tracker HUD repaints on its own tick. The restart steps check that tokens, the
 * chronicle and settings survive.
 */
package com.draterel.quests;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.fail;

/** The player's quest book: opening it, its tabs, the quest actions and the settings modal. */
class QuestBookTest extends PluginTest {

    @BeforeAll
    static void boot() throws IOException {
        Path quests = Files.createDirectories(data.resolve("Quests"));
        Files.writeString(quests.resolve("config.json"), "{\"questItem\":{\"giveOnJoin\":true},"
                + "\"questTracker\":{\"maxTrackedQuests\":1},\"reroll\":{\"paidRerollCost\":3}}");
        start("citizens.json", CITIZENS);
    }

    /** Clicks the listing row of the quest on the open page. */
    static List<String> select(String name, String questId) {
        for (String line : run("show " + name)) {
            // Rows are matched by their bound sel action, so a quest is found wherever the list
            // places it. The captured group is the row's selector path to click.
            Matcher m = Pattern.compile("Activating (#RowList\\[\\d+] #RowBtn) -> \\{Action=sel:" + questId + "}").matcher(line);
            if (m.find()) return run("click " + name + " " + m.group(1));
        }
        return fail("no row for " + questId);
    }

    /** The quest id a page button acts on, read from its binding. */
    static String boundId(List<String> out, String button) {
        // Captures the id after the action name. For example, "#MainBtn ->
        // {Action=start:daily_hunt}" gives daily_hunt.
        Matcher m = Pattern.compile(button + " -> \\{Action=\\w+:(\\w+)}").matcher(shown(out, button + " -> "));
        return m.find() ? m.group(1) : fail("no binding on " + button);
    }

    /** Shows the player's page and HUD until the fragment appears (the tracker repaints on its own tick). */
    static void eventually(String name, String fragment) {
        // Forty tries, 250 ms apart, allow about 10 seconds before the test fails.
        for (int i = 0; i < 40; i++) {
            for (String line : run("show " + name)) if (line.contains(fragment)) return;
            run("wait 250");
        }
        fail("never shown: " + fragment);
    }

    @Test
    void opensFromItsCommandsAndItemButNotFromTheConsole() {
        run("join bob");
        shown(run("inv bob"), "QuestBook x1");
        shown(run("use bob QuestBook"), "page opened: QuestBookPage");
        // /qb opens the book without the settings modal; /ksquest config and /ksquestsettings open
        // it with the modal shown.
        shown(run("bob /qb", "show bob"), "#MSettings.Visible = false");
        shown(run("bob /ksquest config", "show bob"), "#MSettings.Visible = true");
        shown(run("bob /ksquestsettings", "show bob"), "#MSettings.Visible = true");
        shown(run("console /ksquest"), "[console] Only players can use this command.");
        shown(run("console /ksquestsettings"), "[console] Only players can use this command.");
        // Removing the settings permission blocks both routes to the settings modal.
        run("perm bob -ks.quest.user.settings");
        shown(run("bob /ksquestsettings"), "You do not have permission");
        shown(run("bob /ksquest settings"), "You do not have permission");
    }

    @Test
    void tabsShowStatesRewardsChaptersAndHistory() {
        run("join carol", "carol /ksquest", "click carol #NavActive");
        List<String> out = run("show carol");
        shown(out, "#ListHead.Text = Active quests");
        shown(out, "#RowName.Text = Welcome, Traveller");
        shown(out, "#RowChipLabel.Text = Active");
        shown(out, "#ObText.Text = Talk to Guide Finn");
        run("click carol #NavWeekly");
        shown(run("show carol"), "#DRewardNote.Text = \u00d7");          // weekly quests are medium or hard: a tier multiplier
        out = run("click carol #NavStory", "show carol");
        shown(out, "#ChapterRow[0] #ChBtn -> {Action=chapter:chapter_1}");
        shown(run("click carol #ChapterRow[0] #ChBtn", "show carol"), "#Subtitle.Text = Chapter 1");
        run("click carol #NavChronicle", "click carol #PillDaily");
        shown(run("show carol"), "#ChronEmpty.Visible = true");
    }

    @Test
    void startsTracksAbandonsRerollsAndClaimsQuests() {
        run("join dave");
        List<String> out = run("dave /ksquest", "show dave");
        // The top daily's id is read from the main button's binding before pressing it, so it can
        // be selected by id later.
        String daily = boundId(out, "#MainBtn");
        shown(run("click dave #MainBtn"), "chat: [Quest] New quest:");
        shown(run("show dave"), "#DStatusLabel.Text = Quest started: ");      // one tracked at most: the welcome quest
        // The refusal lasts until the welcome quest is untracked below, which frees the single
        // slot for the daily.
        shown(run("click dave #TrackBtn", "show dave"), "#DStatusLabel.Text = You can track at most 1 quests.");
        run("click dave #NavActive");
        select("dave", "tutorial_welcome");
        shown(run("click dave #TrackBtn", "show dave"), "Stopped tracking Welcome, Traveller.");
        select("dave", daily);
        String name = shown(run("show dave"), "#DName.Text = ").split(" = ")[1];
        shown(run("click dave #TrackBtn", "show dave"), "#DStatusLabel.Text = Now tracking " + name + ".");
        eventually("dave", "#QTC0Name.Text = " + name);
        shown(run("click dave #AbandonBtn", "show dave"), "#MAbandon.Visible = true");
        shown(run("click dave #MAConfirmBtn", "show dave"), "#DStatusLabel.Text = Quest abandoned: ");

        run("click dave #NavDaily");
        // The first reroll is free. The second costs 3 tokens, which dave does not have until the
        // Veteran claim.
        shown(run("click dave #RerollBtn", "show dave"), "#MRCost.Text = Free");
        shown(run("click dave #MRConfirmBtn", "show dave"), "#MRResultLabel.Text = Rerolled! New quest: ");
        out = run("click dave #MRBackBtn", "click dave #RerollBtn", "show dave");
        shown(out, "#MRCost.Text = 3 Tokens");
        shown(out, "#MRNextSub.Text = Not enough to pay");

        run("click dave #MRBackBtn", "click dave #NavSide");
        select("dave", "side_herb_delivery");
        shown(run("show dave"), "#DNote.Text = Talk to Finn to accept this quest.");
        // Herb delivery can only be accepted from Finn, so the main button does not start it.
        notShown(run("click dave #MainBtn"), "New quest");
        select("dave", "side_veteran");
        // Thirty playtime completes side_veteran; the next main button press on the side tab
        // claims it for 5 tokens.
        run("click dave #MainBtn", "event dave playtime 30");
        shown(run("click dave #NavSide", "click dave #MainBtn"), "chat: [Quest] Quest complete: Veteran");
        out = run("show dave");
        shown(out, "#DStatusLabel.Text = Rewards claimed: Veteran (+5 Tokens)");
        shown(out, "#DObjSum.Text = 1 of 1 done");                           // completed: counted full like its bars
        shown(out, "#TokenValue.Text = 5");

        // The restart checks that the 5 tokens and the claimed Veteran quest in the chronicle were
        // saved.
        restart();
        out = run("join dave", "dave /ksquest", "click dave #NavChronicle", "show dave");
        shown(out, "#TokenValue.Text = 5");
        shown(out, "#CrName.Text = Veteran");
        shown(out, "#ListNote.Text = New daily quests every day at 04:00. Reroll for 3 Tokens.");
    }

    @Test
    void settingsAreSavedRefreshTheTrackerAndOpenTheLanguage() {
        // #MST0 is switched off and #MSO1 on, as the On indicators shown after the restart
        // confirm. Saving then hides the tracker HUD.
        run("join erin", "erin /ksquestsettings", "click erin #MST0", "click erin #MSO1");
        shown(run("click erin #MSSaveBtn", "show erin"), "#MSSaved.Visible = true");
        eventually("erin", "#QTHud.Visible = false");
        restart();
        List<String> out = run("join erin", "erin /ksquest settings", "show erin");
        shown(out, "#MST0On.Visible = false");
        shown(out, "#MSO1On.Visible = true");
        shown(out, "#MSO3On.Visible = false");
        shown(run("click erin #MSLangBtn"), "settings menu opened: language");
    }
}
