/*
 * Drives the quest admin window through the test server's page dump. "show" prints each element's
 * values and its action bindings; BINDING pulls the selector and the action out of a line so
 * click() can press whichever element fires a given action, and "type" fills inputs. Tests then
 * check page values, the saved JSON under Quests/ with whitespace removed, and sometimes what a
 * second, non-admin player sees. The waits after clicks and typing give the page time to rebuild
 * before the next show.
 */
package com.draterel.quests;

import com.draterel.core.api.CoreAPI;
import com.draterel.core.registry.ModMenuRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The admin window's content side, driven by clicks and typing on the page as an admin would. */
class AdminContentTest extends PluginTest {

    /**
     * Example: a line "[admin] Button #QaSave -> {Action=qa:save, ...}" gives group 1 "#QaSave"
     * and group 2 "qa:save"; the lazy +? stops group 1 at " -> ".
     */
    private static final Pattern BINDING = Pattern.compile("\\] +\\w+ (#.+?) -> \\{Action=([^,}]+)");

    @BeforeAll
    static void boot() throws IOException {
        start("citizens.json", CITIZENS);
    }

    /** Each step clicks the element bound to that action, or ("#Selector value") types into an input. */
    private static List<String> act(String who, String... steps) {
        List<String> out = List.of();
        // Steps that start with "#" are typed as selector and value with a 300 ms wait; all others
        // are clicked. Only the last step's output is returned.
        for (String step : steps) out = step.startsWith("#") ? run("type " + who + " " + step, "wait 300") : click(who, step);
        return out;
    }

    private static List<String> click(String who, String action) {
        for (String line : run("show " + who)) {
            Matcher m = BINDING.matcher(line);
            // The action must match exactly, so "pools:clear:daily" never fires
            // "pools:clearyes:daily"; the first bound element wins.
            if (m.find() && m.group(2).equals(action)) return run("click " + who + " " + m.group(1), "wait 50");
        }
        // fail throws, so a missing action stops the test; its generic return type lets it stand
        // as the return value.
        return fail("nothing fires " + action);
    }

    /** Clicks the button of the row whose element shows the text (rows whose action carries an index). */
    private static void clickRow(String who, String element, String text, String button) {
        run("wait 300");
        // The row selector and the button selector are joined into one nested selector, such as
        // "#Opts[2] #OptBtn".
        run("click " + who + " " + row(who, element, text) + " " + button, "wait 300");
    }

    private static String row(String who, String element, String text) {
        // The quoted text is anchored with $, so "Lantern Hunt" does not match "Lantern Hunt 2";
        // group 1 is the indexed row, such as "#QlRows[3]". One matcher is reset for each line.
        Matcher m = Pattern.compile("(#\\w+\\[\\d+\\]) " + element + " = " + Pattern.quote(text) + "$").matcher("");
        for (String line : run("show " + who)) if (m.reset(line).find()) return m.group(1);
        return fail("no row shows " + text);
    }

    /** The value the page shows on a selector, e.g. "#QaStatus.Text". */
    private static String value(String who, String key) {
        for (String line : run("show " + who)) {
            // Everything up to the first ']' (the "[who] ..." prefix) is cut off; skipping
            // key.length() + 2 then drops " =", so "#QaStatus.Text = Saved at" gives "Saved at".
            String s = line.substring(line.indexOf(']') + 1).trim();
            if (s.startsWith(key + " =")) return s.substring(key.length() + 2).trim();
        }
        return fail("no value " + key);
    }

    /**
     * Its shape matches ModMenuRegistry.openEntry and CoreAPI.openNpcPage, so either can be passed
     * as a method reference.
     */
    interface Opener { boolean open(String id, Player p, PlayerRef pr, Ref<EntityStore> ref, Store<EntityStore> store); }

    /** Opens the window the way the core does: its mod menu entry or an NPC page opener. */
    private static void open(String who, Opener how, String id) {
        Player p = server.player(who);
        Ref<EntityStore> ref = p.getPlayerRef().getReference();
        // The open runs on the player's world thread through execute, and the wait lets it finish
        // before the next step.
        p.getWorld().execute(() -> how.open(id, p, p.getPlayerRef(), ref, ref.getStore()));
        run("wait 300");
    }

    private static String file(String path) throws IOException {
        Path p = data.resolve("Quests").resolve(path);
        // Stripping whitespace lets the checks match compact JSON however the file is printed; a
        // missing file reads as "", so contains checks simply fail.
        return Files.exists(p) ? Files.readString(p).replaceAll("\\s", "") : "";
    }

    @Test
    void aQuestBuiltInTheWindowReachesPlayersAndItsBackupUndoesTheSave() throws IOException {
        run("join admin op");
        open("admin", ModMenuRegistry::openEntry, "questbook");
        // Builds a quest from template 5 named Lantern Hunt, id side_lantern_hunt, with a kill
        // objective on Trork_Warrior and 12 tokens. It is then inserted into a chapter, switched
        // to daily, made the only entry of the daily pool, and assigned to an NPC profile through
        // the picker.
        act("admin", "quests:new", "quests:tpl:5", "#QnName Lantern Hunt", "quests:create",
                "editor:sec:objectives", "editor:gl:add", "editor:gl:type:kills", "editor:gl:pick",
                "editor:pk:t:Trork_Warrior", "editor:pk:ok", "editor:sec:rewards", "editor:rw:add:quest_tokens",
                "#RwList[0] #RrAmt 12", "qa:nav:chapters", "chapters:insert", "chapters:pick:q:side_lantern_hunt",
                "chapters:q:edit:side_lantern_hunt", "editor:sec:basics", "editor:bs:type:daily",
                "qa:nav:pools", "pools:clear:daily", "pools:clearyes:daily", "pools:add:side_lantern_hunt",
                "qa:nav:npc", "profiles:assign");
        // profiles:assign opens a picker, and the row labelled Lantern Hunt is chosen from it.
        clickRow("admin", "#OptLabel.Text", "Lantern Hunt", "#OptBtn");
        act("admin", "qa:save");
        assertTrue(value("admin", "#QaStatus.Text").startsWith("Saved at"));
        assertTrue(file("custom/custom_quests.json").contains("\"targets\":[\"Trork_Warrior\"]"));
        assertTrue(file("custom/custom_quests.json").contains("\"type\":\"quest_tokens\",\"amount\":12"));
        // One save writes the chapters, the daily pool and the guide_finn profile.
        for (String f : List.of("custom/custom_chapters.json", "custom/custom_daily_pool.json", "quest_npc_profiles/guide_finn.json")) {
            assertTrue(file(f).contains("side_lantern_hunt"), f);
        }
        // The save leaves a backup folder with a manifest.json, which the later undo restores.
        try (var backups = Files.list(data.resolve("Quests/backups"))) {
            assertTrue(backups.anyMatch(b -> Files.exists(b.resolve("manifest.json"))));
        }
        // bob joins after the save; the daily pool now holds only this quest, so it shows in his
        // book and at Finn.
        run("join bob", "wait 700");
        shown(run("bob /ksquest", "show bob"), "#RowName.Text = Lantern Hunt");
        shown(run("npc bob guide_finn", "show bob"), "#OcName.Text = Lantern Hunt");

        // The undo restores the backup and the save writes it back, so the quest disappears from
        // the files and from Finn's offers.
        act("admin", "qa:nav:general", "general:undo", "general:undoyes", "qa:save");
        assertFalse(file("custom/custom_quests.json").contains("side_lantern_hunt"));
        assertFalse(file("quest_npc_profiles/guide_finn.json").contains("side_lantern_hunt"));
        notShown(run("npc bob guide_finn", "show bob"), "Lantern Hunt");
    }

    @Test
    void theShellRefusesStrangersViewersAndBlindOverwrites() throws IOException {
        run("join eve", "join ann op", "join bert op");
        shown(run("eve /ksquestadmin panel"), "You do not have permission");
        // Showcase mode lets a non-op open a view-only window with no save binding; it is switched
        // off again so later tests run without it.
        CoreAPI.setShowcaseMode(true);
        open("eve", CoreAPI::openNpcPage, "showcase_quests");
        assertEquals("View only: you can look but not save.", value("eve", "#QaStatus.Text"));
        notShown(run("show eve"), "qa:save");
        CoreAPI.setShowcaseMode(false);

        // Both admins edit the same description. bert saves first, so ann's save finds the file
        // changed since she loaded it and asks; confirming writes her text over his.
        run("ann /ksquestadmin panel", "bert /ksquestadmin panel");
        for (String who : List.of("ann", "bert")) {
            act(who, "quests:open:side_herb_delivery", "editor:sec:texts", "#TxDesc Flowers from " + who);
        }
        act("bert", "qa:save");
        act("ann", "qa:save");
        assertEquals("Changed elsewhere", value("ann", "#QaConfirmTitle.Text"));
        assertTrue(file("localization/custom_en-US.json").contains("Flowersfrombert"));
        act("ann", "qa:confirm:ok");
        assertTrue(file("localization/custom_en-US.json").contains("Flowersfromann"));
        shown(act("ann", "qa:nav:shop"), "page opened: ShopAdminPage");
    }

    @Test
    void theQuestListFindsCopiesDeletesAndRestoresAndTheEditorTestsTheQuest() {
        run("join quin op", "quin /ksquestadmin panel");
        // Type filter 1 shows daily quests, and sort 2 orders rows by name ascending, as the
        // compareTo check confirms.
        act("quin", "quests:type:1", "quests:sort:2");
        assertEquals("Daily", value("quin", "#QlRows[1] #QlRowTypeLabel.Text"));
        assertTrue(value("quin", "#QlRows[0] #QlRowName.Text").compareTo(value("quin", "#QlRows[1] #QlRowName.Text")) < 0);
        act("quin", "quests:type:0", "#QlSearch herb");
        assertEquals("Herbs for Finn", value("quin", "#QlRows[0] #QlRowName.Text"));
        assertEquals("Untranslated 0", value("quin", "#QlFB2 #PLabel.Text"));
        // A delete first lists what refers to the quest (Finn's profile); after dok confirms it,
        // opening the deleted quest offers a restore.
        act("quin", "quests:del:side_herb_delivery");
        assertEquals("Finn", value("quin", "#QdRefs[0] #QdRefValue.Text"));
        act("quin", "quests:dok", "quests:open:side_herb_delivery", "qa:confirm:ok");
        assertEquals("Herbs for Finn restored.", value("quin", "#QaStatus.Text"));
        // Duplicating prefills the id with "_copy" and the name with "(Copy)".
        act("quin", "quests:dup:side_herb_delivery");
        assertEquals("side_herb_delivery_copy", value("quin", "#QnId.Value"));
        act("quin", "quests:create", "editor:sec:texts");
        assertEquals("Herbs for Finn (Copy)", value("quin", "#TxName.Value"));
        act("quin", "editor:sec:flow", "editor:fl:rep:NOW");
        assertTrue(value("quin", "#EdSub.Text").startsWith("side_herb_delivery_copy"));
        assertEquals("Repeatable without a cooldown.", value("quin", "#FlRepMsg.Text"));
        // Discard drops the unsaved copy before the original is reopened.
        act("quin", "qa:discard", "quests:open:side_herb_delivery", "editor:sec:npc");
        assertEquals("Finn", value("quin", "#NpList[0] #RlName.Text"));
        shown(act("quin", "editor:tst:start"), "New quest: Herbs for Finn");
        shown(act("quin", "editor:tst:near", "editor:tst:book"), "page opened: QuestBookPage");
        // After the test start and tst:near, the quest's row in the book shows 80%.
        assertEquals("80%", value("quin", row("quin", "#RowName.Text", "Herbs for Finn") + " #RowSub.Text"));
    }

    @Test
    void theCheckTabListsIssuesAndErrorsBlockTheSave() {
        run("join cara op", "cara /ksquestadmin panel");
        act("cara", "qa:nav:pools", "pools:check");
        assertEquals("Check", value("cara", "#CkTitle.Text"));
        act("cara", "qa:nav:chapters", "chapters:check");
        assertEquals("Everything", value("cara", "#CkScope1 #PLabel.Text"));
        // A new quest's default objective has no target, so the save is blocked; check:go:0 then
        // opens the objective editor, where the same note shows.
        act("cara", "qa:nav:quests", "quests:new", "#QnName Broken One", "quests:create", "qa:save");
        assertEquals("Cannot save: 1 problems.", value("cara", "#QaStatus.Text"));
        assertEquals("Objective 1: no target set.", value("cara", "#CkList[1] #IrText.Text"));
        act("cara", "check:go:0");
        assertEquals("Objective 1: no target set.", value("cara", "#GlTgtNote.Text"));
        act("cara", "qa:discard");
        assertEquals("Changes discarded.", value("cara", "#QaStatus.Text"));
    }

    @Test
    void aChapterIsBuiltChainedSavedAndDeleted() throws IOException {
        run("join chad op", "chad /ksquestadmin panel");
        // Moving story_2_first_steps up breaks the chain, fixchain repairs it with one move, and
        // the discard before the next step undoes both.
        act("chad", "qa:nav:chapters", "chapters:q:up:story_2_first_steps");
        assertEquals("1 quest waits for a later quest.", value("chad", "#ChFixText.Text"));
        act("chad", "chapters:fixchain");
        assertEquals("Chain fixed (1 moves).", value("chad", "#QaStatus.Text"));
        // The new chapter gets the id the_forest, requires chapter_1, pays 30 tokens, sets the
        // fact forest_done and is hidden and auto-chained, as the file check below shows.
        act("chad", "qa:discard", "chapters:add", "#ChNameIn The Forest", "chapters:auto", "chapters:hidden",
                "chapters:tab:1", "chapters:mode:1", "#ChSetsIn forest_done", "chapters:tab:2", "chapters:rw:add",
                "chapters:pick:t:quest_tokens", "#ChRwList[0] #RrAmt 30", "qa:save");
        for (String part : List.of("\"id\":\"the_forest\"", "\"requiredChapters\":[\"chapter_1\"]", "\"amount\":30",
                "\"setsFact\":\"forest_done\"", "\"hidden\":true", "\"autoChain\":true")) {
            assertTrue(file("custom/custom_chapters.json").contains(part), part);
        }
        act("chad", "chapters:del", "chapters:delok", "qa:save");
        assertFalse(file("custom/custom_chapters.json").contains("the_forest"));
    }

    @Test
    void poolsTakeWeightsRemovalsAndAdditionsAndRollASample() throws IOException {
        run("join pia op", "pia /ksquestadmin panel");
        act("pia", "qa:nav:pools");
        // Weight 7 is typed into the Mining Basics row, which the file shows is daily_mine_stone;
        // the two removals leave "2 quests" outside the pools, which addall adds back.
        act("pia", row("pia", "#FName.Text", "Mining Basics") + " #W0In 7", "pools:rm:daily:daily_walk",
                "pools:rm:weekly:weekly_slayer");
        assertEquals("2 quests", value("pia", "#PoOutCount.Text"));
        act("pia", "pools:addall");
        assertEquals("2 quests added.", value("pia", "#QaStatus.Text"));
        String weekly = value("pia", "#PoWMeta.Text");
        act("pia", "pools:clear:weekly");
        // The confirm text repeats the part of the weekly meta text before the " ·" separator.
        assertEquals("Remove all " + weekly.substring(0, weekly.indexOf(" \u00b7")) + " from the Weekly pool?",
                value("pia", "#PoWAskText.Text"));
        // clearno cancels the clear, so roll still samples a full pool of 3 for today.
        act("pia", "pools:clearno", "pools:roll", "qa:save");
        assertEquals("Today (3)", value("pia", "#PoRotDLabel.Text"));
        assertTrue(file("custom/custom_daily_pool.json").contains("\"quest_id\":\"daily_mine_stone\",\"weight\":7"));
    }

    @Test
    void anNpcProfileGetsLinesChoicesProximityAndATestRun() throws IOException {
        run("join pro op", "pro /ksquestadmin panel");
        // uses:1 lists the quests that use the profile, Herbs for Finn among them.
        act("pro", "qa:nav:npc", "profiles:uses:1");
        shown(run("show pro"), "#UcLabel.Text = Herbs for Finn");
        // A third line (index 2) is added to the offer phase of side_herb_delivery; dtest plays
        // the dialogue, and after saving, the line lands in the custom localization file.
        act("pro", "profiles:ph:side_herb_delivery:offer", "profiles:addline", "#PrNLines[2] #LnIn Hurry, please.",
                "profiles:dtest");
        run("wait 300");
        assertEquals("Hurry, please.", value("pro", "#PtLines[2] #PlText.Text"));
        act("pro", "profiles:tclose", "qa:save");
        assertTrue(file("localization/custom_en-US.json").contains("Hurry,please."));
        // A choice is given the action Start quest through the picker; discard then drops it
        // before the proximity range is set to 20 m.
        act("pro", "profiles:addchoice", "profiles:addch", "#PrNChoices[0] #ChIn On my way", "profiles:chact:0");
        clickRow("pro", "#OptLabel.Text", "Start quest", "#OptBtn");
        assertEquals("Action: Start quest", value("pro", "#PrNChoices[0] #ChActLabel.Text"));
        act("pro", "qa:discard", "profiles:tab:prox", "#PrRange 20");
        assertTrue(value("pro", "#PrProxNote.Text").contains("within 20 m"));
    }

    @Test
    void aDeletedShippedProfileComesBackThroughTheBackupUndo() throws IOException {
        run("join rita op", "join rob", "rita /ksquestadmin panel", "wait 300");
        // Deleting a shipped profile records it in _removed_defaults.json and silences Finn; the
        // undo removes that record, and a reload is needed before the offer page returns.
        act("rita", "qa:nav:npc", "profiles:del", "profiles:mdanger", "qa:save");
        assertTrue(file("quest_npc_profiles/_removed_defaults.json").contains("guide_finn.json"));
        shown(run("npc rob guide_finn", "wait 300"), "Finn has nothing to say");
        act("rita", "qa:nav:general", "general:undo", "general:undoyes", "qa:save");
        assertFalse(file("quest_npc_profiles/_removed_defaults.json").contains("guide_finn.json"));
        run("rita /ksquestadmin reload", "wait 500");
        shown(run("npc rob guide_finn", "wait 300"), "page opened: NpcOfferPage");
    }
}
