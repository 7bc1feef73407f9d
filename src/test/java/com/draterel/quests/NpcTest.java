/*
 * Drives quest-giving NPCs through joins, clicks and dialog choices: Finn has a quest profile and
 * a skin, the mayor speaks a core dialog that checks quest state and facts, and the elder has
 * nothing until a profile file is added and reloaded. The tests check Finn's map marker as each
 * quest moves from offered to active to ready to done, the offer and delivery pages, which dialog
 * choices are shown and how they are numbered, the proximity toast, and the references the core
 * lists for each NPC. Every test uses its own player, so each one starts with fresh quest state.
 */
package com.draterel.quests;

import com.draterel.core.citizen.CitizenReference;
import com.draterel.core.citizen.CitizenService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Quest givers: profile phases, the offer and delivery windows, markers, proximity, core dialog hooks. */
class NpcTest extends PluginTest {

    /** Finn (profiled, with a skin), a mayor with a core dialog, and an elder without anything. */
    static final String NPCS = """
            [{"id":"guide_finn","name":"Finn","worldName":"default","skinUsername":"FinnSkin","dialogs":[],"posX":3,"posY":0,"posZ":3},
             {"id":"mayor","name":"Mayor","worldName":"default","dialogs":["mayor_talk"],"posX":60,"posY":0,"posZ":60},
             {"id":"elder","name":"Elder","worldName":"default","dialogs":[],"posX":-60,"posY":0,"posZ":-60}]""";

    /** Every quest condition, the fact condition, both quest actions and both quest book windows. */
    static final String DIALOGS = """
            [{"id":"mayor_talk","speakerName":"Mayor","nodes":[
             {"nodeId":"a","lines":["You have not met Finn yet."],"condition":{"type":"fact","value":"met_finn","negate":true},"next":"b"},
             {"nodeId":"b","type":"CHOICE","lines":["What brings you here?"],"choices":[
              {"text":"Flowers please","condition":{"type":"quest_available","value":"side_flowers"},
               "macro":{"actions":[{"type":"start_quest","value":"side_flowers"}]}},
              {"text":"On the tutorial","condition":{"type":"quest_active","value":"tutorial_welcome"}},
              {"text":"Tutorial ready","condition":{"type":"quest_ready","value":"tutorial_welcome"}},
              {"text":"Tutorial done","condition":{"type":"quest_completed","value":"tutorial_welcome"}},
              {"text":"Open my book","macro":{"actions":[{"type":"window","value":"questbook"}]}},
              {"text":"Settings","macro":{"actions":[{"type":"window","value":"questbook.settings"}]}},
              {"text":"Remember me","macro":{"actions":[{"type":"set_fact","value":"mayor_friend=yes"}]}}]}]}]""";

    @BeforeAll
    static void boot() throws IOException {
        // The citizens and dialogs are handed to start, so they exist before the plugin loads.
        start("citizens.json", NPCS, "dialogs.json", DIALOGS);
    }

    @Test
    void finnOffersTakesTheDeliveryAndPaysWhileHisMarkerFollows() {
        // After join, Finn's marker first shows that he has a quest available.
        shown(run("join alice", "wait 2500"), "marker guide_finn: quest_available");
        List<String> out = run("npc alice guide_finn");
        // Talking to Finn switches his marker to turn-in, and claiming on the offer page then
        // completes Welcome, Traveller.
        shown(out, "marker guide_finn: quest_turn_in");
        shown(out, "page opened: NpcOfferPage");
        // The first offer card's button selects side_herb_delivery.
        shown(run("show alice"), "Activating #OCards[0] #OcBtn -> {Action=sel:side_herb_delivery}");
        out = run("click alice #ORClaimBtn");
        shown(out, "Quest complete: Welcome, Traveller");
        shown(out, "marker guide_finn: quest_available");
        out = run("click alice #OAcceptBtn", "dismiss alice");
        shown(out, "New quest: Herbs for Finn");
        shown(out, "marker guide_finn: quest_progress");

        // Talking to Finn without the flowers only reports how many are still needed, and no
        // delivery page opens.
        shown(run("interact alice guide_finn"), "You need 5 more of Plant_Flower_Red");
        shown(run("give alice Plant_Flower_Red 5", "npc alice guide_finn"), "page opened: DeliveryPage");
        out = run("click alice #DlGiveBtn");
        // Handing over the flowers takes all 5 from the inventory and makes the quest ready to
        // turn in.
        shown(out, "item -5 Plant_Flower_Red");
        shown(out, "marker guide_finn: quest_turn_in");
        shown(out, "page opened: NpcOfferPage");
        out = run("click alice #ORClaimBtn");
        shown(out, "Quest complete: Herbs for Finn");
        // With both quests done, Finn's marker clears.
        shown(out, "marker guide_finn: none");
        assertTrue(plugin().getQuestService().getPlayerData(id("alice")).hasCompletedQuest("side_herb_delivery"));

        out = run("dismiss alice", "npc alice guide_finn");
        shown(out, "Finn: Hello again, traveller.");
        shown(run("choose alice 1"), "Finn: Likewise!");
    }

    @Test
    void aSingleOfferPlaysAsDialogWithChoices() {
        // Bob claims the tutorial first, so Finn has only one offer left, and that offer plays as
        // a dialog.
        run("join bob", "wait 1000", "npc bob guide_finn", "click bob #ORClaimBtn", "dismiss bob");
        List<String> out = run("npc bob guide_finn");
        shown(out, "Finn: My herb shelf is empty.");
        shown(out, "[1] I'll find them.");
        shown(run("choose bob 1"), "New quest: Herbs for Finn");
        // Once the quest is accepted, talking to Finn again gives a progress line.
        shown(run("npc bob guide_finn"), "Finn: Red flowers grow in the meadows.");
    }

    @Test
    void coreDialogsAskQuestStateAndFactsAndRunQuestActions() {
        run("join carol", "wait 1000");
        // Carol has not met Finn, so the negated fact condition shows the opening line; choices
        // are numbered only among those shown, which makes Flowers please [1] and On the tutorial
        // [2], while Tutorial ready stays hidden.
        List<String> out = run("npc carol mayor");
        shown(out, "You have not met Finn yet.");
        shown(out, "[2] On the tutorial");
        notShown(out, "Tutorial ready");
        shown(run("choose carol 1"), "New quest: Flower Picker");

        // Visiting Finn makes the tutorial ready to turn in and sets the fact, so the opening line
        // disappears.
        run("npc carol guide_finn", "dismiss carol");
        out = run("npc carol mayor");
        notShown(out, "not met Finn");
        notShown(out, "Flowers please");
        // With Flowers please hidden, the visible choices are numbered [1] On the tutorial, [2]
        // Tutorial ready, [3] Open my book, [4] Settings, [5] Remember me, and the choices made
        // below use these numbers.
        shown(out, "[2] Tutorial ready");
        run("choose carol 5");
        assertEquals("yes", plugin().getFactsDatabase().getPlayerFact(id("carol"), "mayor_friend"));
        shown(run("npc carol mayor", "choose carol 3"), "page opened: QuestBookPage");
        shown(run("dismiss carol", "npc carol mayor", "choose carol 4", "show carol"), "#MSettings.Visible = true");
    }

    @Test
    void nearFinnTheToastShowsHisAvatarHeWhispersAndWaves() {
        run("join dave", "move dave 4 0 4");
        List<String> out = new ArrayList<>();
        // Polls in steps of 250 ms, at most 40 times (10 seconds), until Finn's whisper appears.
        for (int i = 0; i < 40 && out.stream().noneMatch(l -> l.contains("[Finn] Psst, dave!")); i++) out.addAll(run("wait 250"));
        shown(out, "animation: Wave");
        out = run("show dave");
        shown(out, "#QPN0.Text = Finn");
        // The avatar texture comes from Finn's skinUsername.
        shown(out, "#QPA0.Background = PatchStyle{texture=Avatars/FinnSkin.png}");
    }

    @Test
    void profilesAreReadFromTheDataFolderOnReloadAndNamedAsReferences() throws IOException {
        run("join erin", "wait 1000");
        shown(run("npc erin elder"), "Elder has nothing to say");
        // The elder's profile is written while the server runs, so it takes effect only after the
        // reload below.
        Files.writeString(data.resolve("Quests/quest_npc_profiles/elder.json"), """
                {"_config_version":2,"citizenId":"elder","quests":[
                 {"questId":"side_builder","offer":{"speaker":"Elder","lines":["Build me a wall."]}}]}""");
        run("console /ksquestadmin reload");
        shown(run("npc erin elder"), "Elder: Build me a wall.");

        List<String> sources = CitizenService.getInstance().findReferences("elder").stream()
                .map(CitizenReference::source).toList();
        // The elder is now listed as referenced by a quest profile, and Finn as referenced by a
        // quest trigger.
        assertTrue(sources.contains("quests.profile"), sources.toString());
        assertTrue(CitizenService.getInstance().findReferences("guide_finn").stream()
                .anyMatch(r -> r.source().equals("quests.trigger")));
    }

    private static UUID id(String name) {
        return server.player(name).getUuid();
    }
}
