/*
 * Replacement of the core plug-in (not part of the plug-in): the dialog engine and store.
 * Dialogs are read from <core data>/dialogs.json (a JSON list of DialogTree objects). A dialog
 * plays in chat: TEXT nodes print their lines and go on to next; a CHOICE node prints its
 * numbered choices and waits for CoreRuntime.choose.
 */
package com.draterel.core.dialog;

import com.draterel.core.CoreRuntime;
import com.draterel.core.citizen.CitizenListener;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.dialog.action.DialogAction;
import com.draterel.core.dialog.action.DialogActionContext;
import com.draterel.core.dialog.action.DialogActionType;
import com.draterel.core.dialog.action.DialogActions;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.util.JsonFiles;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.Out;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DialogService {
    private static volatile DialogService instance;

    /** A dialog a player has open. */
    private static final class Session {
        final DialogTree tree;
        DialogNode node;
        List<Integer> shown = List.of();
        final List<Runnable> atEnd = new ArrayList<>();

        Session(DialogTree tree) { this.tree = tree; }
    }

    private final Map<String, DialogTree> dialogs = new LinkedHashMap<>();
    private final List<DialogConditionProvider> providers = new CopyOnWriteArrayList<>();
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    private DialogService() {}

    public static DialogService getInstance() { return instance; }

    public static DialogService load(Path file) {
        DialogService s = new DialogService();
        DialogTree[] read = JsonFiles.read(file, DialogTree[].class);
        for (DialogTree t : read == null ? new DialogTree[0] : read) if (t != null && t.id != null) s.dialogs.put(t.id, t);
        instance = s;
        return s;
    }

    public static void unload() { instance = null; }

    public void addConditionProvider(DialogConditionProvider p) { if (p != null) providers.add(p); }

    public void removeConditionProvider(DialogConditionProvider p) { providers.remove(p); }

    public Collection<DialogTree> getAllDialogs() { return Collections.unmodifiableCollection(dialogs.values()); }

    public DialogTree getDialog(String id) { return id == null ? null : dialogs.get(id); }

    /** Whether the player has a dialog waiting for a choice. */
    public boolean isOpen(UUID playerId) { return sessions.containsKey(playerId); }

    public void openDialogFromTree(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                                   DialogTree tree, String citizenId) {
        if (tree == null || tree.nodes == null || tree.nodes.isEmpty()) return;
        Session s = new Session(tree);
        sessions.put(playerRef.getUuid(), s);
        Out.say(playerRef.getUuid(), "dialog opened: " + tree.id + (citizenId != null ? " (" + citizenId + ")" : ""));
        play(s, tree.startNode != null ? tree.node(tree.startNode) : tree.nodes.get(0), player, playerRef);
    }

    /** Follows choice n (1-based, as printed) of the player's open dialog. */
    public void choose(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store, int n) {
        UUID id = playerRef.getUuid();
        Session s = sessions.get(id);
        if (s == null || s.node == null) {
            Out.say(id, "no dialog open");
            return;
        }
        if (n < 1 || n > s.shown.size()) {
            Out.say(id, "no choice " + n);
            return;
        }
        int index = s.shown.get(n - 1);
        DialogChoice choice = s.node.choices.get(index);
        Out.say(id, "chose [" + n + "] " + choice.text);
        s.node = null;
        runMacro(s, choice.macro, player, playerRef);
        CitizenService citizens = CitizenService.getInstance();
        if (citizens != null) {
            for (CitizenListener l : citizens.getListeners()) l.onDialogChoice(player, s.tree.id, index, choice.text);
        }
        if (sessions.get(id) != s) return;
        play(s, choice.next != null ? s.tree.node(choice.next) : null, player, playerRef);
    }

    private void play(Session s, DialogNode node, Player player, PlayerRef playerRef) {
        UUID id = playerRef.getUuid();
        for (int steps = 0; node != null && steps < 200; steps++) {
            if (!holds(player, node.condition)) {
                node = node.next != null ? s.tree.node(node.next) : null;
                continue;
            }
            if (node.lines != null) {
                for (String line : node.lines) {
                    playerRef.sendMessage(Message.raw(s.tree.speakerName != null ? s.tree.speakerName + ": " + line : line));
                }
            }
            runMacro(s, node.macro, player, playerRef);
            // A macro may have opened another dialog or page.
            if (sessions.get(id) != s) return;
            if (node.choices != null && !node.choices.isEmpty()) {
                List<Integer> shown = new ArrayList<>();
                for (int i = 0; i < node.choices.size(); i++) {
                    DialogChoice c = node.choices.get(i);
                    if (c != null && holds(player, c.condition)) shown.add(i);
                }
                if (!shown.isEmpty()) {
                    s.node = node;
                    s.shown = shown;
                    for (int k = 0; k < shown.size(); k++) {
                        playerRef.sendMessage(Message.raw("  [" + (k + 1) + "] " + node.choices.get(shown.get(k)).text));
                    }
                    return;
                }
            }
            node = node.next != null ? s.tree.node(node.next) : null;
        }
        complete(s, player, playerRef);
    }

    private void complete(Session s, Player player, PlayerRef playerRef) {
        UUID id = playerRef.getUuid();
        sessions.remove(id, s);
        s.atEnd.forEach(Runnable::run);
        Out.say(id, "dialog closed: " + s.tree.id);
        CitizenService citizens = CitizenService.getInstance();
        if (citizens != null) {
            for (CitizenListener l : citizens.getListeners()) l.onDialogComplete(player, s.tree.id);
        }
    }

    /** A condition no provider handles counts as met. */
    private boolean holds(Player player, DialogCondition c) {
        if (c == null || c.type == null) return true;
        for (DialogConditionProvider p : providers) {
            if (p.handles(c.type)) return p.evaluate(player, c.type, c.value, c.negate);
        }
        return true;
    }

    private void runMacro(Session s, DialogMacro macro, Player player, PlayerRef playerRef) {
        if (macro == null) return;
        if (macro.commands != null) {
            for (String cmd : macro.commands) {
                if (cmd != null) CoreRuntime.runCommand(macro.runAsServer ? null : playerRef,
                        cmd.replace("{player}", playerRef.getUsername()));
            }
        }
        if (macro.actions == null) return;
        UUID id = playerRef.getUuid();
        DialogActionContext ctx = new DialogActionContext(player, playerRef, id, KsLanguage.getPlayerLanguage(id));
        for (DialogAction a : macro.actions) {
            DialogActionType type = a == null ? null : DialogActions.get(a.type);
            if (type == null) {
                Out.say("core", "dialog action not registered: " + (a == null ? null : a.type));
                continue;
            }
            Runnable run = () -> {
                if (!type.run(ctx, a.value)) Out.say("core", "dialog action " + a.type + " failed: " + a.value);
            };
            if (type.timing() == DialogActionType.Timing.NOW) run.run();
            else s.atEnd.add(run);
        }
    }
}
