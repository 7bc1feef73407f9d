/*
 * Uses the plugin from outside its own code: through QuestAPI, through the core's registries (mod
 * menu, NPC pages, dialog actions, config providers, shop currency, settings), through the tracker
 * HUD, and across a restart. Boot writes a config and German localization files before start, so
 * the plugin reads them when it first loads. Any call that must run on a player's world thread
 * goes through call, which also returns only the output lines produced while it ran. The id helper
 * maps a joined player's name to the UUID that the API methods take.
 */
package com.draterel.quests;

import com.draterel.core.api.CoreAPI;
import com.draterel.core.dialog.action.DialogActionContext;
import com.draterel.core.dialog.action.DialogActions;
import com.draterel.core.i18n.LanguageSettingsHelper;
import com.draterel.core.registry.ModMenuRegistry;
import com.draterel.core.settings.KsSettings;
import com.draterel.core.shop.ShopService;
import com.draterel.quests.api.QuestAPI;
import com.draterel.quests.localization.QuestI18n;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Out;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The public API, the registrations with the core, the tracker HUD, autosave and shutdown. */
class ApiIntegrationTest extends PluginTest {

    /**
     * Receives the player together with their entity reference and store, which is what core and
     * plug-in handlers are given.
     */
    interface WorldCall { void run(Player player, Ref<EntityStore> ref, Store<EntityStore> store); }

    @BeforeAll
    static void boot() throws IOException {
        Path quests = Files.createDirectories(data.resolve("Quests/localization"));
        // The config goes next to the localization folder, and its 10-second save interval lets
        // the autosave test's 12-second wait cover at least one autosave.
        Files.writeString(quests.resolveSibling("config.json"), "{\"saveIntervalSeconds\": 10}");
        Files.writeString(quests.resolve("de-DE.json"), "{\"_localization_version\": \"41\"}");
        // The custom German file supplies the two texts the tests assert on; {0} becomes the NPC's
        // name and {1} the distance, as in "Abgabe bei Finn (37 m)".
        Files.writeString(quests.resolve("custom_de-DE.json"), "{\"admin.config_reloaded\": \"Neu geladen.\","
                + " \"questhud.turn_in_distance\": \"Abgabe bei {0} ({1} m)\"}");
        start("citizens.json", CITIZENS);
    }

    /** Runs the call on the player's world thread, as a core or plug-in event handler would; returns what was shown. */
    static List<String> call(String name, WorldCall task) {
        // Recording the current output size makes the returned sublist hold only the lines this
        // call produced.
        int from = Out.all().size();
        Player p = server.player(name);
        Ref<EntityStore> ref = p.getPlayerRef().getReference();
        // The world is the executor, so the task runs on its thread, and join blocks until it
        // ends; an assertion failing inside the task comes back as a CompletionException, which
        // fails the test.
        CompletableFuture.runAsync(() -> task.run(p, ref, ref.getStore()), p.getWorld()).join();
        // The short wait collects output that the task triggers after it returns.
        run("wait 200");
        List<String> all = Out.all();
        return all.subList(from, all.size());
    }

    static UUID id(String name) { return server.player(name).getUuid(); }

    @Test
    void anotherPluginReadsAndDrivesQuestsThroughTheApi() {
        run("join ada op");
        QuestAPI api = QuestAPI.getInstance();
        // A thread-safe list is needed because the handlers may run on the world thread while the
        // test thread reads the list.
        List<String> events = new CopyOnWriteArrayList<>();
        api.onQuestStarted((p, q) -> events.add("started " + q));
        api.onQuestCompleted((p, q) -> events.add("completed " + q));
        api.onQuestAbandoned((p, q) -> events.add("abandoned " + q));
        call("ada", (p, ref, store) -> {
            assertTrue(api.startQuest(p, "side_builder"));
            // Four placed stones from the trigger plus two added directly give the 6 that is
            // asserted below.
            api.processTrigger(p, "blocks_placed", "Rock_Stone", 4);
            api.updateProgress(p, "side_builder", "place", 2);
            api.startQuest(p, "side_flowers");
            api.abandonQuest(p, "side_flowers");
        });
        UUID id = id("ada");
        assertEquals(6, api.getQuestProgress(id, "side_builder").getObjectiveProgress("place"));
        run("ada /qadmin complete ada side_builder");
        assertTrue(api.hasCompletedQuest(id, "side_builder") && !api.hasActiveQuest(id, "side_flowers"));
        // The events arrive in call order, and completion comes last because the admin command
        // completes side_builder after the world task has finished.
        assertEquals(List.of("started side_builder", "started side_flowers", "abandoned side_flowers",
                "completed side_builder"), events);
        int tokens = api.getQuestTokens(id);
        api.addQuestTokens(id, 10);
        // Spending exactly the old balance plus 10 empties it, so the next spend of 1 has to fail.
        assertTrue(api.spendQuestTokens(id, tokens + 10));
        assertFalse(api.spendQuestTokens(id, 1));
        run("ada /qadmin setstreak ada 4");
        assertEquals(4, api.getCurrentStreak(id));
        assertFalse(api.getCurrentDailyQuests(id).isEmpty() || api.getCurrentWeeklyQuests(id).isEmpty());
        assertTrue(api.getTimeUntilDailyReset().isPositive() && api.getTimeUntilWeeklyReset().isPositive());
        assertTrue(api.getAllQuestIds().contains("side_builder") && !api.getQuestsByType("daily").isEmpty());
        api.setPlayerFact(id, "guild_joined", true);
        assertTrue(api.checkFactConditions(id, List.of("guild_joined == true")));
        // Registering with surrounding spaces and a capital letter still makes the source present
        // as "guilds".
        api.registerObjectiveSource(" Guilds ");
        assertTrue(QuestAPI.objectiveSourcePresent("guilds"));
    }

    @Test
    void coreRegistriesReachThePlugin() {
        run("join cid op");
        shown(call("cid", (p, ref, store) -> ModMenuRegistry.openEntry("questbook", p, p.getPlayerRef(), ref, store)),
                "page opened: QuestAdminPage");
        shown(call("cid", (p, ref, store) -> ModMenuRegistry.openNpcProfileEditor(p, p.getPlayerRef(), ref, store,
                "guide_finn", null)), "page opened: NpcProfileEditorPage");
        shown(call("cid", (p, ref, store) -> CoreAPI.openNpcPage("showcase_questbook", p, p.getPlayerRef(), ref, store)),
                "page opened: QuestBookPage");
        shown(call("cid", (p, ref, store) -> DialogActions.openWindow("questbook", p, p.getPlayerRef(), ref, store)),
                "page opened: QuestBookPage");
        call("cid", (p, ref, store) -> {
            DialogActionContext ctx = new DialogActionContext(p, p.getPlayerRef(), p.getUuid(), "en-US");
            assertTrue(DialogActions.get("start_quest").run(ctx, "side_flowers"));
            // The fact set here as "met_cid=3" is checked below with the condition "met_cid == 3".
            assertTrue(DialogActions.get("set_fact").run(ctx, "met_cid=3"));
        });
        shown(run("cid /qadmin debug"), "[cid] chat: side_flowers");
        assertTrue(QuestAPI.getInstance().checkFactConditions(id("cid"), List.of("met_cid == 3")));
        assertTrue(ModMenuRegistry.reload("quests").getFirst().contains(" Quests, "));
        ModMenuRegistry.notifyLanguageChange("de-DE");
        assertEquals("Neu geladen.", QuestI18n.getInstance().get("admin.config_reloaded"));
        // Switching back to English keeps later assertions, which expect English texts, valid.
        ModMenuRegistry.notifyLanguageChange("en-US");
        var files = ModMenuRegistry.getConfigProviders().stream()
                .filter(c -> c.id().equals("quests")).findFirst().orElseThrow();
        assertTrue(files.files().contains("configs/quest_token_shop.json"));
        String quest = "{\"quests\":[{\"id\":\"menu_quest\",\"type\":\"side\",\"name\":{\"en-US\":\"Menu\"},"
                + "\"objectives\":[{\"id\":\"o\",\"type\":\"blocks_placed\",\"targets\":[\"any\"],\"count\":1}]}]}";
        // A successful write returns null, and reading the file back gives exactly the text that
        // was written.
        assertNull(files.write("custom/menu_pack.json", quest));
        assertEquals(quest, files.read("custom/menu_pack.json"));
        // A path that leads out of the folder gets a non-null result, unlike the accepted write
        // above.
        assertNotNull(files.write("../config.json", "{}"));
        // Starting menu_quest works only because the pack written above has been picked up.
        shown(run("cid /qadmin start cid menu_quest"), "Started quest 'menu_quest' for cid");
        var tokens = ShopService.getInstance().getCurrency("quest_tokens");
        Player cid = server.player("cid");
        // Depositing 40 and withdrawing 15 leaves 25, which is too little for a withdrawal of 100.
        assertTrue(tokens.deposit(cid, 40) && tokens.withdraw(cid, 15) && !tokens.withdraw(cid, 100));
        assertEquals(25, tokens.getBalance(cid));
        assertTrue(tokens.getDisplayName(cid.getPlayerRef()).contains("Tokens"));
        assertEquals(4, ShopService.getInstance().getShop("quest_token_shop").getAsJsonObject().getAsJsonArray("items").size());
        // The reset runs with showcase mode on, and the mode is switched off right after so other
        // tests are not affected; afterwards the 25 tokens and menu_quest are gone.
        CoreAPI.setShowcaseMode(true);
        call("cid", (p, ref, store) -> CoreAPI.resetShowcasePlayer(p, p.getPlayerRef()));
        CoreAPI.setShowcaseMode(false);
        assertEquals(0, QuestAPI.getInstance().getQuestTokens(id("cid")));
        assertFalse(QuestAPI.getInstance().hasActiveQuest(id("cid"), "menu_quest"));
    }

    @Test
    void trackerHudShowsCardsAndDistanceFollowingLanguageAndSettings() {
        shown(run("join hal op"), "[hal] hud shown: ks.quests.tracker (QuestTrackerHud)");
        run("hal /qadmin start hal side_herb_delivery", "wait 1500");
        List<String> hud = run("show hal");
        shown(hud, "#QTC1Name.Text = Herbs for Finn");
        shown(hud, "#QTC1Footer.Text = Turn in at Finn (4 m)");
        // Moving the player changes the distance in the footer from 4 m to 37 m once the HUD
        // refreshes.
        run("move hal 40 64 3", "wait 2500");
        shown(run("show hal"), "#QTC1Footer.Text = Turn in at Finn (37 m)");
        // The German choice makes the footer use the custom German text with the same name and
        // distance.
        LanguageSettingsHelper.applyLanguageSelection(id("hal"), "hal", "de-DE");
        run("wait 1500");
        shown(run("show hal"), "#QTC1Footer.Text = Abgabe bei Finn (37 m)");
        LanguageSettingsHelper.applyLanguageSelection(id("hal"), "hal", "auto");
        var section = KsSettings.getSections().stream().filter(s -> s.id().equals("quests")).findFirst().orElseThrow();
        // The test takes the first setting of the section's first group.
        var tracker = section.groups().getFirst().settings().getFirst(); // "tracker": show the tracker HUD
        // Setting the tracker to false both stores the choice for the player and hides the HUD.
        tracker.change(id("hal"), "false");
        run("wait 1500");
        assertEquals("false", tracker.current(id("hal")));
        shown(run("show hal"), "#QTHud.Visible = false");
    }

    @Test
    void autosaveAndShutdownKeepWhatWasWrittenOverARestart() throws IOException {
        run("join sam op", "sam /qadmin tokens 70", "sam /qadmin start sam side_builder");
        UUID id = id("sam");
        Path saved = data.resolve("Quests/players/" + id + ".json");
        // Waiting longer than the 10-second interval lets an autosave write the tokens before any
        // shutdown happens.
        run("wait 12000");
        assertTrue(Files.readString(saved).contains("\"questTokens\": 70"), "autosave wrote the player");
        // The fact is set after the autosave, so only the save made at shutdown can keep it across
        // the restart.
        QuestAPI.getInstance().setPlayerFact(id, "met_sam", true);
        restart();
        assertTrue(Files.readString(data.resolve("Quests/server_stats.json")).contains("\"side_builder\""));
        assertTrue(Files.readString(data.resolve("Quests/admin/players/names.json")).contains("sam"));
        run("join sam op");
        List<String> debug = run("sam /qadmin debug");
        shown(debug, "[sam] chat: side_builder");
        shown(debug, "met_sam = true");
        assertEquals(70, QuestAPI.getInstance().getQuestTokens(id));
    }
}
