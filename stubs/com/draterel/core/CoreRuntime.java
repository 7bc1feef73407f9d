/*
 * Replacement of the core plug-in (not part of the plug-in): entry points that the stand-in
 * console and the tests use in place of the game's own triggers (start/stop of core, talking to
 * a citizen, picking a dialog choice, gameplay events for the tracking service).
 */
package com.draterel.core;

import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenDialogInterceptor;
import com.draterel.core.citizen.CitizenListener;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.data.GameDataProvider;
import com.draterel.core.dialog.DialogService;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.economy.ExternalEconomyBridge;
import com.draterel.core.lootbag.LootbagAdminService;
import com.draterel.core.lootbag.LootbagService;
import com.draterel.core.tracking.TrackingService;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.Out;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

public final class CoreRuntime {
    private static volatile Path dataFolder;
    private static volatile BiConsumer<PlayerRef, String> commandRunner;

    private CoreRuntime() {}

    /** Starts core: reads citizens.json, dialogs.json, lootbags.json and balances.json from the folder. */
    public static synchronized void start(Path coreDataFolder) {
        try {
            Files.createDirectories(coreDataFolder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dataFolder = coreDataFolder;
        CitizenService citizens = CitizenService.load(coreDataFolder.resolve("citizens.json"));
        DialogService dialogs = DialogService.load(coreDataFolder.resolve("dialogs.json"));
        LootbagService.load(coreDataFolder.resolve("lootbags.json"));
        LootbagAdminService.start();
        ExternalEconomyBridge.getInstance().load(coreDataFolder.resolve("balances.json"));
        TrackingService.start();
        CorePlugin.start();
        Out.say("core", "core started: " + citizens.getAllCitizens().size() + " citizens, "
                + dialogs.getAllDialogs().size() + " dialogs, "
                + LootbagService.getAllDefinitions().size() + " lootbags");
    }

    /** Stops core: saves the balances and drops the services (getInstance() returns null again). */
    public static synchronized void stop() {
        ExternalEconomyBridge.getInstance().save();
        CitizenService.unload();
        DialogService.unload();
        LootbagAdminService.stop();
        TrackingService.stop();
        CorePlugin.stop();
        dataFolder = null;
        Out.say("core", "core stopped");
    }

    /** Core's data folder while started, else null. */
    public static Path dataFolder() { return dataFolder; }

    /**
     * Lets the server run a command line (without the slash) as a player, or as the console when the
     * player ref is null. Without a runner, commands are only printed.
     */
    public static void setCommandRunner(BiConsumer<PlayerRef, String> runner) { commandRunner = runner; }

    /** Prints the command and hands it to the command runner, if any. True when it was run. */
    public static boolean runCommand(PlayerRef as, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        Out.say("core", "command " + (as == null ? "(console)" : "(as " + as.getUsername() + ")") + ": /" + line);
        BiConsumer<PlayerRef, String> runner = commandRunner;
        if (runner == null) return false;
        runner.accept(as, line);
        return true;
    }

    /** The player talks to a citizen: listeners, then dialog interceptors, else the citizen's first dialog. */
    public static void talk(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                            String citizenId) {
        CitizenService citizens = CitizenService.getInstance();
        CitizenData citizen = citizens == null ? null : citizens.getCitizen(citizenId);
        if (citizen == null) {
            Out.say(playerRef.getUuid(), "no citizen " + citizenId);
            return;
        }
        onWorld(player, () -> {
            for (CitizenListener l : citizens.getListeners()) l.onCitizenInteract(player, citizenId);
            for (CitizenDialogInterceptor i : citizens.getDialogInterceptors()) {
                if (i.interceptDialog(player, playerRef, ref, store, citizenId)) return;
            }
            DialogService dialogs = DialogService.getInstance();
            DialogTree tree = citizen.dialogs == null || citizen.dialogs.isEmpty() || dialogs == null
                    ? null : dialogs.getDialog(citizen.dialogs.get(0));
            if (tree == null) {
                Out.say(playerRef.getUuid(), citizen.getDisplayName() + " has nothing to say");
                return;
            }
            dialogs.openDialogFromTree(player, playerRef, ref, store, tree, citizenId);
        });
    }

    /** The player picks choice n (1-based, as printed) of the open dialog. */
    public static void choose(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store, int n) {
        DialogService dialogs = DialogService.getInstance();
        if (dialogs == null) {
            Out.say(playerRef.getUuid(), "no dialog open");
            return;
        }
        onWorld(player, () -> dialogs.choose(player, playerRef, ref, store, n));
    }

    /**
     * A gameplay event, as core's tracking reports it. Words: mine|chop|dig BLOCK [GROUP] [N],
     * place|harvest|flower BLOCK [GROUP], kill MOB [N], pkill [N], dealt DMG MOB,
     * taken DMG CAUSE [SOURCE], walk BLOCKS, playtime [MINUTES], craft ITEM [N], zone ZONE.
     */
    public static void track(Player player, String[] words) {
        TrackingService ts = TrackingService.getInstance();
        String kind = words.length > 0 ? words[0].toLowerCase(Locale.ROOT) : "";
        String a = arg(words, 1), b = arg(words, 2), c = arg(words, 3);
        if (ts == null) {
            Out.say("core", "tracking: core is not started");
            return;
        }
        boolean needsArg = !kind.equals("pkill") && !kind.equals("playtime");
        if (needsArg && a == null) {
            usage(kind);
            return;
        }
        Out.say(player.getUuid(), "event " + String.join(" ", words));
        onWorld(player, () -> {
            switch (kind) {
                case "mine", "chop", "dig" -> {
                    boolean bCount = isInt(b);
                    String group = bCount || b == null ? GameDataProvider.groupOf(a) : b;
                    String category = kind.equals("mine") ? "mined" : kind.equals("chop") ? "chopped" : "dug";
                    for (int i = count(bCount ? b : c); i > 0; i--) ts.blockBroken(player, a, group, category);
                }
                case "place" -> ts.blockPlaced(player, a, b != null ? b : GameDataProvider.groupOf(a));
                case "harvest" -> ts.blockHarvested(player, a, b != null ? b : GameDataProvider.groupOf(a));
                case "flower" -> ts.flowerPicked(player, a, b != null ? b : GameDataProvider.groupOf(a));
                case "kill" -> { for (int i = count(b); i > 0; i--) ts.kill(player, a, false); }
                case "pkill" -> { for (int i = count(a); i > 0; i--) ts.kill(player, "Player", true); }
                case "dealt" -> ts.damageDealt(player, Integer.parseInt(a), b);
                case "taken" -> ts.damageTaken(player, Integer.parseInt(a), b, c);
                case "walk" -> ts.distanceTraveled(player, Integer.parseInt(a));
                case "playtime" -> { for (int i = count(a); i > 0; i--) ts.playtimeMinute(player); }
                case "craft" -> ts.itemCrafted(player, a, count(b));
                case "zone" -> ts.zoneDiscovered(player, String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
                default -> usage(kind);
            }
        });
    }

    private static void usage(String kind) {
        Out.say("core", "event '" + kind + "' not understood; kinds: mine|chop|dig BLOCK [GROUP] [N], "
                + "place|harvest|flower BLOCK [GROUP], kill MOB [N], pkill [N], dealt DMG MOB, "
                + "taken DMG CAUSE [SOURCE], walk BLOCKS, playtime [MINUTES], craft ITEM [N], zone ZONE");
    }

    private static String arg(String[] w, int i) { return i < w.length ? w[i] : null; }

    private static boolean isInt(String s) { return s != null && s.matches("-?\\d+"); }

    private static int count(String s) { return isInt(s) ? Integer.parseInt(s) : 1; }

    /** Runs the task on the player's world thread (as the game would) and waits for it. */
    private static void onWorld(Player player, Runnable task) {
        World world = player.getWorld();
        if (world == null || world.isInThread()) task.run();
        else CompletableFuture.runAsync(task, world).join();
    }
}
