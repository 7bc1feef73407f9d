package com.draterel.quests.ui.qadmin.players;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.service.players.AuditEntry;
import com.draterel.quests.service.players.PlayerAdminService;
import com.draterel.quests.service.players.PlayerHit;
import com.draterel.quests.service.players.PlayerSnapshot;
import com.draterel.quests.ui.QuestBookPage;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.AdminTab;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controller of the Players tab: a player locator beside a single-player hub.
 * Book and modal mutations live in PlayersActions; this class owns the state and the search.
 */
public final class PlayersTab implements AdminTab {

    public static final String ID = "players";

    static final String DOC = "Pages/QuestAdmin/QaPlayers.ui";

    static final int LIST_LIMIT = 200;

    /** A status as key plus args, formatted on the next render. */
    record PendingStatus(String key, Object[] args, Tone tone) {}

    /** Search limit used when counting all known players for the header. */
    private static final int ALL_PLAYERS = 0;

    /** Maximum audit entries loaded for the selected player. */
    private static final int LOG_LIMIT = 100;

    private static final Logger LOGGER = Logger.getLogger("QuestAdmin");

    PlayersModel.Filter filter = PlayersModel.Filter.ALL;
    String query = "";

    /** Set when arrived from "who has this quest": the list shows players that have this quest
     *  active. Cleared from the filter header. */
    String questFilter;

    PlayersModel.Tab sub = PlayersModel.Tab.ACTIVE;

    /** The single-player hub's current selection. */
    UUID selected;

    PlayerModal modal;

    /** Locator rows; null means the list must be resolved against the current filter/query. */
    List<PlayerHit> hits;

    /** Total known players, for the header's "x of y" count. */
    int known = -1;

    /** The loaded player, everything in the hub reads from this one object. */
    volatile PlayerSnapshot snap;
    volatile boolean loading;
    volatile boolean loadFailed;
    volatile PendingStatus pendingStatus;
    private volatile PlayerModal closeFor;
    private volatile PlayerModal unbusyFor;
    private volatile boolean reloadPending;
    volatile boolean delivering;
    private volatile boolean bookLoading;

    /**
     * Load-generation token. Each {@link #reload} bumps this; a load's completion only applies
     * if it still matches, so a slow load for an earlier selection is discarded.
     */
    private volatile long loadSeq;

    /** Audit entries for the selected player. */
    List<AuditEntry> log = List.of();

    /** Picker catalogs, kept for the tab's lifetime and rebuilt when the tab is reopened. */
    FactCatalog facts;

    final PlayersView.Shown shown = new PlayersView.Shown();

    @Override public String id() { return ID; }

    @Override public void open(String arg, AdminCtx c) {
        // Clearing these caches makes the next render search again, recount and rebuild the
        // catalogs.
        hits = null;
        facts = null; // rebuilt on the next render
        known = -1;
        if (arg == null || arg.isBlank()) {
            // Re-entering with no argument drops a previous quest filter.
            questFilter = null;
            return;
        }
        // For example "quest:abc" sets questFilter to "abc".
        if (arg.startsWith("quest:")) {
            // Reverse "who has this quest" jump from the quest detail page.
            questFilter = arg.substring("quest:".length());
            // Clear the other filters so the result list is exactly the quest's holders.
            filter = PlayersModel.Filter.ALL;
            query = "";
            selected = null;
            snap = null;
            return;
        }
        // A UUID selects the player, anything else (e.g. a player name) seeds the search.
        try {
            // UUID.fromString throws IllegalArgumentException for anything that is not a UUID, and
            // that input becomes the search text.
            select(UUID.fromString(arg), c);
        } catch (IllegalArgumentException e) {
            query = arg;
        }
    }

    @Override public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
        // The document was just appended again, so the record of what has been shown starts over.
        shown.reset();
    }

    @Override public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        // Each pending field is read once and then cleared, so a value set by a completion is
        // applied on exactly one render.
        PendingStatus st = pendingStatus;
        if (st != null) {
            pendingStatus = null;
            c.status(c.t(st.key(), st.args()), st.tone());
            c.scheduleSoft();
        }
        // The modal is closed only if it is still the one the action captured; a modal opened
        // since then stays open.
        PlayerModal done = closeFor;
        if (done != null) {
            closeFor = null;
            if (modal == done) {
                modal = null;
                c.closeModal();
            }
        }
        // A failed action clears the busy flag only on the modal instance it held.
        PlayerModal failed = unbusyFor;
        if (failed != null) {
            unbusyFor = null;
            failed.busy = false;
        }
        // Dropping hits makes this render search again, so the list reflects the changed player.
        if (reloadPending) {
            reloadPending = false;
            hits = null;
            reload(c);
        }
        if (facts == null) facts = FactSources.build(c.plugin(), c.draft());
        if (hits == null) search(c);
        // After search, hits is never null, because every path assigns it, so the first row can be
        // auto-selected without a null check.
        if (selected == null && !hits.isEmpty()) select(hits.get(0).uuid(), c);
        PlayersView.render(ui, ev, c, this, push);
        if (modal != null && c.modalDocument() != null) PlayersModalView.render(ui, ev, c, this, push);
    }

    @Override public boolean handle(String action, String data, AdminCtx c) {
        // The action is "head:arg", split at the first colon: "filter:ALL" gives head "filter" and
        // arg "ALL", and "deliver" gives arg "".
        int idx = action.indexOf(':');
        String head = idx < 0 ? action : action.substring(0, idx);
        String arg = idx < 0 ? "" : action.substring(idx + 1);
        switch (head) {
            case "in" -> { input(arg, data == null ? "" : data); return false; }
            case "filter" -> { filter = parse(PlayersModel.Filter.class, arg, filter); break; }
            case "qfclear" -> { questFilter = null; hits = null; }
            case "sel" -> {
                // A malformed UUID leaves the selection unchanged and reports the action as
                // unhandled.
                try { select(UUID.fromString(arg), c); } catch (IllegalArgumentException ignored) { return false; }
            }
            case "tab" -> { sub = parse(PlayersModel.Tab.class, arg, sub); }
            case "features" -> { c.openTab("features", null); return true; }
            case "book" -> { return openBook(c); }
            case "deliver" -> PlayersActions.deliver(this, c);
            case "a", "q", "chr", "fx", "log" -> PlayersActions.openModal(this, c, head, arg);
            case "m" -> PlayersActions.modal(this, c, arg);
            default -> { return false; }
        }
        return true;
    }

    @Override public void leave(AdminCtx c) {
        modal = null; // drop any open modal
        hits = null;
    }

    PlayerAdminService service(AdminCtx c) {
        return c.plugin().getPlayerAdminService();
    }

    void search(AdminCtx c) {
        PlayerAdminService s = service(c);
        if (s == null) {
            hits = List.of();
            return;
        }
        try {
            // The total is counted once and kept until open() resets it to -1.
            if (known < 0) known = s.search("", PlayerAdminService.Filter.ALL, ALL_PLAYERS).size();
            // The reverse jump filters by active quest, not by name.
            List<PlayerHit> found = questFilter != null
                    ? PlayersActions.withActiveQuest(s, questFilter, query, LIST_LIMIT)
                    : s.search(query.trim(), PlayerAdminService.Filter.ALL, LIST_LIMIT);
            // Only the quest scope is sorted here; the name search result is used as returned.
            hits = questFilter != null
                    ? PlayersModel.sorted(found, PlayerHit::online, PlayerHit::name)
                    : found;
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "[QuestAdmin] player search failed", e);
            hits = List.of();
        }
    }

    /** Selecting another player resets the loaded snapshot and its audit log. */
    void select(UUID uuid, AdminCtx c) {
        if (uuid == null) return;
        // Reselecting the same player keeps the current snapshot on screen while it reloads.
        if (!uuid.equals(selected)) {
            snap = null;
            log = List.of();
        }
        selected = uuid;
        reload(c);
    }

    /**
     * Reads the audit log and starts loading the snapshot of {@code selected}. Does nothing when
     * no player is selected or no service is available. The completion only assigns fields and
     * schedules a soft repaint, and is ignored if a newer load has started since.
     */
    void reload(AdminCtx c) {
        UUID uuid = selected;
        PlayerAdminService s = service(c);
        if (uuid == null || s == null) {
            return;
        }
        // Bumps the generation before the load starts; the completion below compares against this
        // captured value, so only the most recent reload may write snap, loading or loadFailed.
        final long seq = loadSeq += 1;
        loading = true;
        loadFailed = false;
        try {
            // The audit log is read synchronously; if it fails, the hub shows an empty log instead
            // of failing the reload.
            log = s.log(uuid, LOG_LIMIT);
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "[QuestAdmin] player log unavailable", e);
            log = List.of();
        }
        // The completion may run on another thread, which is why it only writes volatile fields
        // and asks for a soft repaint instead of touching the UI.
        s.load(uuid).whenComplete((r, e) -> {
            // A superseded load is discarded.
            if (seq != loadSeq) {
                return;
            }
            if (e != null) {
                LOGGER.log(Level.WARNING, "[QuestAdmin] player snapshot failed", e);
            }
            snap = e == null ? r : null;
            // A load that completes with a null snapshot also counts as failed, so the hub does
            // not wait on it as if it were still loading.
            loadFailed = e != null || r == null;
            loading = false;
            c.scheduleSoft();
        });
    }

    /**
     * Opens the selected player's quest book. A connected player's book opens live; otherwise the
     * saved copy is loaded and opened on the world thread. Closing the book returns to this hub.
     */
    private boolean openBook(AdminCtx c) {
        PlayerSnapshot s = snap;
        // A book can only be opened once a snapshot is loaded and the viewer has admin rights.
        if (s == null || !c.mayAdmin()) return false;
        QuestPlugin plugin = c.plugin();
        UUID id = s.uuid();
        String name = s.name();
        // The return hook reopens this tab with the player's UUID as its argument, which open()
        // turns back into a selection.
        Runnable back = c.backHere(PlayersTab.ID, id.toString());
        Player live = plugin.getPlayer(id);
        if (live != null) {
            QuestBookPage page = QuestBookPage.viewOnly(plugin, c.player(), c.playerRef(), live,
                    plugin.getPlayerRef(id), back);
            if (page != null) {
                c.openPage(page);
                return false;
            }
        }
        // Fall back to the saved copy; a failed load only reports a status.
        PlayerAdminService service = service(c);
        if (service == null || bookLoading) return false;
        // Blocks a second saved-copy load while one is in flight; the flag is cleared in the
        // completion whether or not the load succeeded.
        bookLoading = true;
        c.status(c.t("qadmin.players.book.loading", name), Tone.MUTED);
        service.loadSavedCopy(id).whenComplete((copy, err) -> {
            bookLoading = false;
            if (err != null) LOGGER.log(Level.WARNING, "[QuestAdmin] saved quest data of " + id + " unreadable", err);
            if (copy == null) {
                pendingStatus = new PendingStatus("qadmin.players.book.unavailable", new Object[]{name}, Tone.WARN);
                c.scheduleSoft();
                return;
            }
            // Opening the page is handed to the world thread, so the checks below see the tab
            // state as it is at that moment.
            c.runOnWorld(() -> {
                // Skip if the admin has moved on from this player meanwhile.
                if (!PlayersTab.ID.equals(c.currentTab()) || !id.equals(selected) || modal != null) return;
                QuestBookPage page = QuestBookPage.viewSaved(plugin, c.player(), c.playerRef(), id, name, copy, back);
                if (page != null) c.openPage(page);
            });
        });
        return true;
    }

    /**
     * Completion of a mutation. Only sets flags that the next {@link #render} consumes: closing
     * (or un-busying) the originating modal and reloading the selection.
     */
    void afterAction(boolean ok, UUID target, PlayerModal from) {
        // Each completion carries the modal it captured; render only closes it if it is still open.
        if (from != null) {
            // Success closes the modal, and failure only clears its busy flag so the user can
            // retry.
            if (ok) closeFor = from;
            else unbusyFor = from;
        }
        // Every completion ends a delivery, even when no target is reloaded.
        delivering = false;
        if (target != null) reloadPending = true;
    }

    private void input(String field, String data) {
        if ("search".equals(field)) { query = data; hits = null; return; }
        if (modal != null) PlayersActions.modalInput(modal, field, data);
    }

    /**
     * Unknown names keep the fallback. Only IllegalArgumentException is caught, so name must not
     * be null.
     */
    static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
