/*
 * Checks triggers from the shipped triggers file, from added entries and from a quest's own
 * definition, plus the story chapter chain and facts that persist. Boot builds the triggers config
 * from the shipped resource with three dialog triggers prepended. It also writes a pack whose
 * quest starts on entering Old_Ruins once ruins_visited holds, with a second chapter gated by
 * village_found. Core citizen and dialog data add an elder whose second choice requires met_finn.
 * The tests then read chat lines and the admin debug dump of facts.
 */
package com.draterel.quests;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Triggers (shipped, added and from quest definitions), the chapter chain and facts kept across sessions. */
class TriggersChaptersTest extends PluginTest {

    /** Finn, and an elder whose dialog offers a second choice only to players with the fact met_finn. */
    static final String CITIZENS_WITH_ELDER = CITIZENS.substring(0, CITIZENS.length() - 1) + ",{\"id\":\"elder\","
            + "\"name\":\"Elder\",\"worldName\":\"default\",\"dialogs\":[\"elder_talk\"],\"posX\":40,\"posY\":0,\"posZ\":40}]";
    /**
     * Choice 2 appears only when met_finn is set. Both choices lead to the end node, so finishing
     * the dialog after either choice completes it.
     */
    static final String DIALOGS = "[{\"id\":\"elder_talk\",\"startNode\":\"start\",\"nodes\":["
            + "{\"nodeId\":\"start\",\"type\":\"CHOICE\",\"lines\":[\"Greetings.\"],\"choices\":["
            + "{\"text\":\"Who are you?\",\"next\":\"end\"},"
            + "{\"text\":\"Finn sent me.\",\"next\":\"end\",\"condition\":{\"type\":\"fact\",\"value\":\"met_finn\"}}]},"
            + "{\"nodeId\":\"end\",\"type\":\"TEXT\",\"lines\":[\"Farewell.\"]}]}]";

    @BeforeAll
    static void boot() throws IOException {
        Path quests = data.resolve("Quests");
        Files.createDirectories(quests.resolve("custom"));
        Files.createDirectories(quests.resolve("configs"));
        // The shipped triggers plus dialog triggers: a choice gated by a fact starts a quest, the end finishes its goal.
        String shipped = new String(PluginTest.class.getResourceAsStream("/triggers.json").readAllBytes());
        // replaceFirst puts the three new triggers at the front of the triggers array. It only
        // matches if the shipped file writes the key as "triggers": [ with one space. elder_done
        // finishes side_builder's place objective; elder_bye is tied to the elder and sets
        // heard_farewell.
        Files.writeString(quests.resolve("configs/triggers.json"), shipped.replaceFirst("\"triggers\": \\[",
                "\"triggers\": [{\"id\":\"elder_choice\",\"type\":\"DIALOG_CHOICE\",\"dialogId\":\"elder_talk\","
                + "\"condition\":\"met_finn == true\",\"startsQuest\":\"side_builder\"},"
                + "{\"id\":\"elder_done\",\"type\":\"DIALOG_COMPLETE\",\"dialogId\":\"elder_talk\","
                + "\"completesObjective\":\"side_builder:place\"},"
                + "{\"id\":\"elder_bye\",\"type\":\"DIALOG_COMPLETE\",\"dialogId\":\"elder_talk\",\"npcId\":\"elder\","
                + "\"setsFact\":\"heard_farewell\"},"));
        // A quest started by its own zone trigger once the fact ruins_visited is set, and a second chapter
        // unlocked by the first chapter's fact.
        Files.writeString(quests.resolve("custom/pack.json"), "{\"quests\":[{\"id\":\"ruin_whispers\",\"type\":\"side\","
                + "\"name\":{\"en-US\":\"Ruin Whispers\"},\"objectives\":[{\"id\":\"t\",\"type\":\"interact_npc\","
                + "\"targets\":[\"elder\"],\"count\":1}],\"prerequisites\":{\"facts\":[\"ruins_visited == true\"]},"
                + "\"trigger\":{\"type\":\"ZONE_ENTER\",\"target\":\"Old_Ruins\"}}],"
                + "\"chapters\":[{\"id\":\"chapter_2\",\"name\":{\"en-US\":\"Ruins\"},\"order\":2,\"category\":\"main\","
                + "\"quests\":[\"ruin_whispers\"],\"unlockCondition\":\"village_found == true\"}]}");
        start("citizens.json", CITIZENS_WITH_ELDER, "dialogs.json", DIALOGS);
    }

    @Test
    void triggersStartQuestsCompleteGoalsAndSetFactsWhenTheirConditionHolds() {
        shown(run("join alice op", "wait 800"), "New quest: Welcome, Traveller");
        // Before meeting Finn the choice trigger's condition fails.
        notShown(run("npc alice elder", "choose alice 1"), "New quest: Builder");
        // The zone event sets ruins_visited and starts Ruin Whispers through the quest's own
        // ZONE_ENTER trigger.
        shown(run("event alice zone Old_Ruins"), "New quest: Ruin Whispers");
        run("npc alice guide_finn", "dismiss alice");
        // After meeting Finn, choice 2 starts Builder. Completing the dialog then finishes its
        // place objective, so Builder is ready at once.
        List<String> out = run("npc alice elder", "choose alice 2");
        shown(out, "New quest: Builder");
        shown(out, "Quest ready to turn in: Builder");
        out = run("alice /ksquestadmin debug");
        shown(out, "ruins_visited = true");
        shown(out, "met_finn = true");
    }

    @Test
    void talkingToAnNpcFiresNoDialogTriggerThatNamesIt() {
        // Only the talk is run, with no dialog finished, so heard_farewell must not appear in the
        // debug dump.
        notShown(run("join erin op", "wait 800", "npc erin elder", "erin /ksquestadmin debug"), "heard_farewell");
    }

    @Test
    void aChapterChainsItsQuestsAndCompletesWithFactsAndRewards() {
        run("join bob op", "wait 800", "bob /ksquest", "click bob #NavStory");
        // The second chapter starts locked until village_found is set.
        shown(run("show bob"), "#ChapterRow[1] #ChLocked.Visible = true");
        shown(run("click bob #MainBtn"), "New quest: Awakening");
        // Talking to Finn between the two presses moves the chain on, so the next main button
        // press starts First Steps.
        run("dismiss bob", "npc bob guide_finn", "dismiss bob", "bob /ksquest", "click bob #NavStory");
        shown(run("click bob #MainBtn"), "New quest: First Steps");
        // Mining 10 stone finishes First Steps. Claiming it completes the chapter, which brings
        // the balance to 40 tokens and sets the completion fact and village_found, unlocking the
        // second chapter.
        run("event bob mine Rock_Stone stone 10", "bob /ksquest", "click bob #NavStory");
        List<String> out = run("click bob #MainBtn");
        shown(out, "notify[Success]: Chapter complete | The Village");
        out = run("bob /ksquest", "click bob #NavStory", "show bob", "bob /ksquestadmin debug");
        shown(out, "#TokenValue.Text = 40");
        shown(out, "#ChapterRow[0] #ChDone.Visible = true");
        shown(out, "#ChapterRow[1] #ChLocked.Visible = false");
        shown(out, "chapter_chapter_1_completed = true");
        shown(out, "village_found = true");
    }

    @Test
    void factsLastAcrossLeaveJoinAndARestart() {
        // The fact from talking to Finn must survive leave and join, then a restart; the gated
        // choice [2] reappearing proves it.
        run("join carol op", "wait 800", "npc carol guide_finn", "dismiss carol", "leave carol", "join carol op");
        shown(run("npc carol elder"), "[2] Finn sent me.");
        run("choose carol 1");
        restart();
        run("join carol op", "wait 300");
        shown(run("npc carol elder"), "[2] Finn sent me.");
        shown(run("carol /ksquestadmin debug"), "met_finn = true");
    }
}
