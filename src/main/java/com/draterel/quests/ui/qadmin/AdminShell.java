package com.draterel.quests.ui.qadmin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.registry.ModMenuRegistry;
import com.draterel.core.ui.itempicker.ItemPicker;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.AdminDraftRegistry;
import com.draterel.quests.admin.Change;
import com.draterel.quests.admin.CommitResult;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.QuestAdminAccess;
import com.draterel.quests.ui.QuestAdminPage;
import com.draterel.quests.util.ShowcaseCompat;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * The one controller behind the unified admin window. It owns the single
 * {@link com.draterel.quests.admin.AdminDraft}, the global search, the confirm
 * overlay and the leave flow; the tabs plug in through {@link AdminTab}.
 *
 * <p>The shell is not a page itself: a {@link Host} sends its updates, closes it
 * and opens other pages on its behalf.
 */
public final class AdminShell implements AdminCtx {

    /** The window document appended on every build. */
    public static final String DOC = "Pages/QuestAdmin/QaWindow.ui";

    /** Root container every tab mounts its body into. */
    public static final String BODY = "#TabBody";

    /** Container the modal document is appended into. */
    public static final String MODAL_HOST = "#ModalHost";

    /** Slot the shared item picker ({@link ItemPicker}) mounts its layer into. */
    static final String PICKER_HOST = "#ItemPickerHost";

    /** Event-binding prefix for the shell's own actions, so routing can tell them
     *  apart from a tab's. */
    static final String PREFIX = "qa:";

    /**
     * Tab id of the players tab, which tab() gates on showcase and admin rights.
     */
    private static final String PLAYERS = "players";

    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");

    /** Time after a keystroke before the refresh runs on the world thread, so a
     *  burst of typing is handled as one batch. */
    private static final long SOFT_DELAY_MS = 250L;

    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("HH:mm");

    /** Resource path of the shared picker document. */
    private static final String VANILLA_ITEM_PICKER_DOC = "Common/UI/Custom/Pages/Common/ItemPicker.ui";

    /** The picker is only offered when its document is on the classpath. */
    private static final boolean HAS_ITEM_PICKER =
            ItemPicker.class.getResource("/" + VANILLA_ITEM_PICKER_DOC) != null;

    private final QuestPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final Host host;

    private final AdminDraft draft;
    private final Map<String, AdminTab> tabs = new HashMap<>();
    /** Shared item picker. It mounts under a fixed id inside the shell's own
     *  document, so the shell owns it and routes its events; a tab that needs a
     *  picker asks {@link #pickItem} instead of driving the mount itself. */
    private final ItemPicker itemPicker = HAS_ITEM_PICKER
            ? new ItemPicker("Action", "@IpQuery") : null;
    /**
     * Holds what the window shows: current tab, overlays, search, status and last save.
     */
    private final ShellState st = new ShellState();

    /** Where the window was mounted. A deferred refresh keeps the ref it was issued
     *  with and simply no-ops once that entity is gone. */
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;

    private boolean built;
    /**
     * Starts true so the first pass mounts the body. It is set again by openTab, reopenCurrent,
     * recover and a failed render.
     */
    private boolean mountBody = true;
    private boolean mountModal;
    /** Where a picker result goes -- only the currently open picker's may answer. */
    private Consumer<ItemPicker.Result> pickerCallback;

    /** Per-pass memo of the two checkers -- cleared every pass, so nothing cached
     *  across passes can turn the chrome stale. */
    private List<Change> cachedChanges;
    private List<Issue> cachedIssues;

    /** A keystroke asked for the single collapsed refresh, which has not run yet. */
    private volatile boolean softPending;

    /** Bumped by every {@link #openTab}, so only the latest open publishes its tab. */
    private int openGen;

    /** True only inside {@link #render}; only a render pass may memoize the
     *  draft's changes and issues. */
    private boolean renderPass;

    public AdminShell(QuestPlugin plugin, Player player, PlayerRef playerRef,
                      Host host) {
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.host = host;
        // The draft is held per player in the registry, not by the page.
        this.draft = AdminDraftRegistry.of(playerRef.getUuid());
    }

    /** Picks the tab an open lands on; call it before {@link #build}. */
    public void openOn(String tabId, String arg) {
        // A null or unknown id keeps the default starting tab.
        if (tabId == null || !AdminNav.isTab(tabId)) {
            return;
        }
        st.current = tabId;
        st.openArg = arg;
    }

    /**
     * First paint. The document is appended, the item picker mounted, and then
     * everything is rendered.
     */
    public void build(Ref<EntityStore> ref, Store<EntityStore> store,
                      UICommandBuilder ui, UIEventBuilder events) {
        this.ref = ref;
        this.store = store;
        // Refresh the draft's snapshot of the console permission.
        this.draft.setMayConsole(mayConsole());
        ui.append(DOC);
        // Before any tab mounts, so the host id exists for the first open.
        if (itemPicker != null) {
            ItemPicker.mount(ui, PICKER_HOST);
        }

        // Only the first build opens the starting tab and sets the status. A later build replaces
        // the document but keeps tab state.
        if (!built) {
            built = true;
            AdminTab first = tab(st.current);
            if (first != null) {
                first.open(st.openArg, this);
            }
            // A draft kept in the registry from an earlier window already holds changes at first
            // build. With 3 changes, for example, the warning reports 3 restored changes.
            int restored = this.draft.changeCount();
            if (restored > 0) {
                status(t("qadmin.status.restored", restored), Tone.WARN);
            }
            st.lastSave = ShellText.lastSave(this.draft);
        }
        // The document was replaced wholesale, so everything mounts once.
        mountBody = true;
        // The modal is re-appended only if one is open, since the new document starts without it.
        mountModal = st.modalDoc != null;
        // Forget what was sent, so the shell view repaints every part into the fresh document.
        st.resetShown();
        render(ui, events, true);
        mountBody = false;
    }

    // ───────── rendering ─────────

    /**
     * Renders into fresh builders and sends them through the host.
     * @param full passed on to the renderers; a deferred refresh asks for
     * {@code false}.
     */
    private void redraw(boolean full) {
        // Nothing is sent to a window that no longer stands.
        if (!host.isActive()) {
            return;
        }
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        try {
            render(ui, events, full);
        } catch (RuntimeException e) {
            // Nothing was sent, so the next redraw has to rebuild the whole document.
            st.resetShown();
            mountBody = true; // the next pass re-appends the tab body
            mountModal = true; // and clears + re-appends the modal
            throw e;
        }
        host.send(ui, events);
        // Cleared only after a successful send. If render or send throws, the body is remounted on
        // the next pass.
        mountBody = false;
    }

    private void render(UICommandBuilder ui, UIEventBuilder ev, boolean fullEvents) {
        // The memo is cleared at the start as well as in finally, so each pass computes afresh.
        cachedChanges = null;
        cachedIssues = null;
        renderPass = true;
        try {
        AdminTab tab = tab(st.current);
        if (mountBody) {
            // Clear and append only the chosen tab.
            ui.clear(BODY);
            if (tab != null) {
                tab.mount(ui, this);
            }
        }
        // Exactly like the body: clear then re-append, so a second append cannot
        // stack a copy and open two overlays.
        if (mountModal) {
            ui.clear(MODAL_HOST);
            if (st.modalDoc != null) {
                ui.append(MODAL_HOST, st.modalDoc);
            }
            // Cleared before the shell and tab paint, so a modal opened or closed by the tab's
            // render sets the flag again and is caught below.
            mountModal = false;
        }
        ShellView.render(ui, ev, this, st, tab, fullEvents);
        // A tab that throws must degrade its own card, not take the window down.
        // The log names the tab and keeps the trace.
        if (tab != null) {
            try {
                tab.render(ui, ev, this, fullEvents);
            } catch (RuntimeException e) {
                LOGGER.warning(
                        "Quest admin: tab " + tab.id() + " failed to render: " + e);
                e.printStackTrace();
                ShellView.status(ui, this,
                        t("qadmin.status.tab_failed"), Tone.BAD);
            }
        }
        // The tab's render may have opened or closed a modal in this very pass.
        if (mountModal && st.modalDoc == null) {
            // A modal closed during the render: clear its host now.
            ui.clear(MODAL_HOST);
            mountModal = false;
        } else if (mountModal) {
            // A modal opened during the render: mount it with the next refresh.
            scheduleSoft();
        }
        if (itemPicker != null) {
            itemPicker.render(ui, ev, playerRef);
        }
        // Set on every pass, false when there is no picker, so a closed picker's layer never
        // lingers.
        ui.set("#QaPickLayer.Visible",
                itemPicker != null && itemPicker.isOpen());
        } finally {
            renderPass = false;
            cachedChanges = null;
            cachedIssues = null;
        }
    }

    // ───────── events ─────────

    /** Routes one window event: the item picker first, then the shell's own
     *  actions, then the active tab. */
    public void handle(Ref<EntityStore> ref, Store<EntityStore> store,
                       AdminEvent e) {
        // Updated on every event, so deferred work, openPage and backHere use the latest mount.
        this.ref = ref;
        this.store = store;
        AdminDraftRegistry.touch(playerRef.getUuid());
        // The gate is checked on every event, so a player demoted while the window
        // is open cannot keep acting on it.
        if (!mayView(playerRef)) {
            QuestAdminAccess.denyView(playerRef);
            host.close();
            return;
        }

        String action = e.action();
        // An empty action is ignored without a redraw.
        if (action == null || action.isEmpty()) {
            return;
        }

        // The shared picker's own events go to the picker.
        if (itemPicker != null && itemPicker.owns(action)) {
            pickerEvent(action, e.pickerQuery());
            return;
        }

        if (action.startsWith(PREFIX)) {
            String verb = action.substring(PREFIX.length());
            // "qa:in:search" reaches shellInput with field "search". No redraw here; the collapsed
            // refresh paints it.
            if (verb.startsWith("in:")) {
                shellInput(verb.substring(3), e.value());
            } else if (shellAction(verb)) {
                redraw(true);
            }
            return;
        }

        // Everything else belongs to the active tab: "<tabId>:<verb>".
        // Split at the FIRST colon so verbs themselves may contain colons.
        routeToTab(action, e.value());
    }

    private void routeToTab(String action, String value) {
        // The tab id ends at the first colon: "quests:opendraft:x" gives tab "quests" and verb
        // "opendraft:x". No colon, or a leading one, is dropped.
        int colon = action.indexOf(':');
        if (colon <= 0) {
            return;
        }
        String tabId = action.substring(0, colon);
        String verb = action.substring(colon + 1);

        // An event for a tab that is no longer current is stale.
        if (!tabId.equals(st.current)) {
            return;
        }
        AdminTab tab = tab(tabId);
        if (tab == null) {
            return;
        }
        // A tab's text input: hand the value over and let the collapsed refresh
        // show it instead of redrawing on every keystroke.
        if (verb.startsWith("in:")) {
            // The tab's return is ignored for input; the search menu and changes flyout stay open
            // while typing.
            tab.handle(verb, value, this);
            scheduleSoft();
            return;
        }
        // Any other tab action closes the search menu and the changes flyout.
        st.closeSearch();
        st.changesOpen = false;
        if (tab.handle(verb, value, this)) {
            redraw(true);
        }
    }

    /**
     * Shell text input only ever drives the global search field.
     */
    private void shellInput(String field, String value) {
        if ("search".equals(field)) {
            // Null is stored as empty, so the hit search always gets a string.
            st.searchQuery = value != null ? value : "";
            // Hits are recomputed on each keystroke; only painting them is deferred.
            st.hits = ShellSearch.hits(this, st.searchQuery);
            // Collapse the typing burst into one refresh.
            scheduleSoft();
        }
    }

    /**
     * A sidebar click: opens the chosen tab, or the token shop for a shop row.
     */
    private boolean navigate(String id) {
        AdminNav.Item item = AdminNav.byId(id);
        if (item == null) {
            // An unknown id just redraws the unchanged window.
            return true;
        }
        if (item.kind() == AdminNav.Kind.SHOP_PAGE) {
            return ShellPages.openTokenShop(this);
        }
        openTab(item.tab(), null);
        return true;
    }

    /**
     * One picker event. A search keystroke collapses into the deferred refresh;
     * any other change redraws, and a final result goes to the waiting callback.
     */
    private void pickerEvent(String action, String query) {
        // Non-null here, since handle only routes after owns().
        ItemPicker.Result r = itemPicker.handle(action, query, playerRef);
        switch (r.kind()) {
            case NONE -> {}
            case CHANGED -> {
                if (ItemPicker.isSearch(action)) {
                    scheduleSoft();
                } else {
                    redraw(true);
                }
            }
            // Any other kind is a final result.
            default -> {
                // Take the callback first so a result can never be delivered twice.
                Consumer<ItemPicker.Result> cb = pickerCallback;
                pickerCallback = null;
                if (cb != null) {
                    try {
                        cb.accept(r);
                    } catch (RuntimeException e) {
                        // A failing callback is only logged; the window still redraws.
                        LOGGER.warning(
                                "Quest admin: item picker result failed: " + e);
                    }
                }
                redraw(true);
            }
        }
    }

    private boolean shellAction(String verb) {
        // "nav:quests" gives verb "nav" with arg "quests"; "changes" gives arg "".
        int colon = verb.indexOf(':');
        String what = colon < 0 ? verb : verb.substring(0, colon);
        String arg = colon < 0 ? "" : verb.substring(colon + 1);
        switch (what) {
            case "nav" -> {
                st.closeSearch();
                st.changesOpen = false;
                return navigate(arg);
            }
            case "hit" -> {
                // The hits are flattened before the search closes, and the index is read against
                // that flat order. A bad or out-of-range index only closes the search.
                List<GlobalSearch.Hit> flat = GlobalSearch.flatten(st.hits);
                int i = parseInt(arg);
                st.closeSearch();
                if (i >= 0 && i < flat.size()) {
                    return ShellSearch.open(this, flat.get(i));
                }
            }
            // The result is ignored here; the shell redraws either way to show the status line.
            case "save" -> save();
            // Reached through the conflict confirm, whose ok action is "qa:saveforce".
            case "saveforce" -> save(true);
            case "discard" -> discard();
            case "changes" -> st.changesOpen = !st.changesOpen;
            case "chg" -> {
                // The index points into the draft's change list.
                List<Change> list = draft.changes();
                int i = parseInt(arg);
                st.changesOpen = false;
                if (i >= 0 && i < list.size() && list.get(i).target() != null) {
                    jump(list.get(i).target());
                }
            }
            // leave returns false once exit has run, so nothing is redrawn.
            case "close" -> { return leave(Leave.CLOSE); }
            case "back" -> { return leave(Leave.BACK); }
            case "closeask" -> { return closeAsk(arg); }
            // Only "confirm:ok" runs the pending action; any other arg cancels it.
            case "confirm" -> { return confirmed("ok".equals(arg)); }
            // An unknown verb is logged and still redraws.
            default -> LOGGER.fine("Quest admin: unknown shell action " + verb);
        }
        return true;
    }

    // ───────── save / discard ─────────

    /**
     * Commits the draft and reports the outcome on the status line.
     */
    boolean save() {
        return save(false);
    }

    private boolean save(boolean overwrite) {
        if (!draft.hasChanges()) {
            status(t("qadmin.status.nothing"), Tone.MUTED);
            return false;
        }
        // Every save path funnels through here, so one write gate covers them all.
        if (!QuestAdminAccess.mayWrite(playerRef)) {
            status(t("qadmin.status.no_write"), Tone.BAD);
            return false;
        }
        // Blocking issues stop the save and send the player to the check tab.
        int blocking = draft.blockingIssues().size();
        // Blockers are checked before commit. Commit may still answer BLOCKED, which is handled
        // below.
        if (blocking > 0) {
            openTab("check", "draft");
            status(t("qadmin.status.save_blocked", blocking), Tone.BAD);
            return false;
        }
        // Overwrite is true only on the saveforce path after a conflict was confirmed.
        CommitResult r = overwrite
                ? draft.commit(playerRef, true)
                : draft.commit(playerRef);
        String text = t(r.key(), r.args());
        switch (r.status()) {
            case SAVED -> {
                st.lastSave = System.currentTimeMillis();
                // Rename-on-save must not strand the page on a quest id that
                // no longer exists.
                if (st.openArg != null && r.renamed().containsKey(st.openArg)) {
                    st.openArg = r.renamed().get(st.openArg);
                }
                // The time uses HH:mm in the server's default zone; a save at 14:05 local shows
                // "14:05".
                status(t("qadmin.status.saved",
                        TIME.format(Instant.ofEpochMilli(st.lastSave)
                                .atZone(ZoneId.systemDefault())), text), Tone.OK);
                // Re-open the current tab on the committed data.
                reopenCurrent();
                // True lets closeAsk continue with exit after a save-and-leave.
                return true;
            }
            case NOTHING_TO_SAVE -> status(text, Tone.MUTED);
            case BLOCKED -> {
                // The blockers show up on the check tab; send them there.
                openTab("check", "draft");
                status(text, Tone.BAD);
            }
            case CONFLICT -> {
                status(text, Tone.BAD);
                // Overwriting is destructive, so it goes through the confirm overlay.
                confirm(t("qadmin.conflict.title"),
                        text + " " + t("qadmin.conflict.hint",
                                String.join(", ", r.conflicts())),
                        t("qadmin.conflict.ok"), PREFIX + "saveforce", true);
            }
            default -> status(text, Tone.BAD);
        }
        return false;
    }

    private void discard() {
        // Without changes this is a silent no-op, with no status. The registry entry is kept; only
        // leaving drops it.
        if (!draft.hasChanges()) {
            return;
        }
        draft.discard();
        status(t("qadmin.status.discarded"), Tone.MUTED);
        reopenCurrent();
    }

    /**
     * Re-opens the current tab after a save or discard, so it does not keep
     * painting state the draft no longer holds.
     */
    private void reopenCurrent() {
        AdminTab tab = tab(st.current);
        if (tab == null) {
            return;
        }
        // Pull down whatever modal the tab opened before re-opening it.
        closeModal();
        tab.open(st.openArg, this);
        // Set after open, so the remount paints the tab's fresh state.
        mountBody = true;
    }

    // ───────── close / back / leave ─────────

    enum Overlay {
        NONE,
        CONFIRM,
        CLOSE
    }

    enum Leave {
        CLOSE,
        BACK
    }

    private boolean leave(Leave how) {
        // Remember where the leave goes, so the close prompt can finish it.
        st.leave = how;
        // A read-only viewer has nothing to save, so discarding the draft and
        // leaving is the only close -- the dirty-draft prompt would offer a Save
        // they cannot do.
        if (viewOnly()) {
            // The draft and its registry entry both go, so nothing carries into a later window.
            draft.discard();
            AdminDraftRegistry.drop(playerRef.getUuid());
            return exit();
        }
        // Shows the unsaved-changes prompt; true redraws to display it.
        if (draft.hasChanges()) {
            st.overlay = Overlay.CLOSE;
            return true;
        }
        return exit();
    }

    /**
     * The answer to the unsaved-changes prompt: keep editing, discard, or save
     * and leave.
     */
    private boolean closeAsk(String how) {
        switch (how) {
            case "keep" -> st.overlay = Overlay.NONE;
            case "discard" -> {
                st.overlay = Overlay.NONE;
                draft.discard();
                AdminDraftRegistry.drop(playerRef.getUuid());
                return exit();
            }
            // The overlay is already cleared, so a failed save leaves the window open with its
            // status line.
            case "save" -> {
                st.overlay = Overlay.NONE;
                if (save()) {
                    return exit();
                }
            }
            default -> { }
        }
        return true;
    }

    /** Gives the tab its leave hook, then goes back or closes the window. */
    private boolean exit() {
        AdminTab tab = tab(st.current);
        if (tab != null) {
            tab.leave(this);
        }
        // Read once; null means the host has no way back.
        Runnable back = host.back();
        if (st.leave == Leave.BACK && back != null) {
            back.run();
        } else if (st.leave == Leave.BACK) {
            // The host has no way back: open the core admin menu instead.
            ModMenuRegistry.openCoreAdmin(
                    player, playerRef, ref, store);
        } else {
            host.close();
        }
        // False: the window has been left or closed, so no redraw follows.
        return false;
    }

    // ───────── confirm overlay ─────────

    /** Confirm button dispatch: the shell's own or the current tab's. */
    private boolean confirmed(boolean ok) {
        // The pending action is taken and cleared before dispatch, so a confirm raised again
        // during dispatch survives. An example is a second conflict on saveforce.
        String action = st.confirmAction;
        st.overlay = Overlay.NONE;
        st.confirmAction = null;
        if (!ok || action == null) {
            return true;
        }
        if (action.startsWith(PREFIX)) {
            return shellAction(action.substring(PREFIX.length()));
        }
        int colon = action.indexOf(':');
        // A tab's confirm action runs only while that tab is still current; otherwise it is
        // dropped. The tab's handle gets a null value and its return is ignored, because the shell
        // redraws anyway.
        if (colon > 0 && action.substring(0, colon).equals(st.current)) {
            AdminTab tab = tab(st.current);
            if (tab != null) {
                tab.handle(action.substring(colon + 1), null, this);
            }
            return true;
        }
        return true;
    }

    // ───────── lifecycle ─────────

    /**
     * Drops the overlays that swallow input, forgets what was sent and repaints
     * the whole window.
     */
    public void recover() {
        closeModal();
        st.overlay = Overlay.NONE;
        st.changesOpen = false;
        st.resetShown();
        mountBody = true;
        redraw(true);
    }

    /** The window was dismissed: gives the current tab its leave hook. */
    public void dismissed() {
        AdminTab tab = tab(st.current);
        if (tab != null) {
            tab.leave(this);
        }
    }

    /**
     * Schedules one deferred refresh {@link #SOFT_DELAY_MS} after the first
     * request; further requests before it runs are collapsed into it. The refresh
     * runs on the world thread under the player's language, and only while the
     * window still stands.
     */
    @Override
    public void scheduleSoft() {
        // First request of a burst schedules; the rest of the burst is a no-op.
        if (softPending) {
            return;
        }
        softPending = true;
        // The refresh keeps the ref current at scheduling time.
        Ref<EntityStore> r = ref;
        try {
            // The delay counts from the first request of a burst, not the last. Keystrokes at 0,
            // 100 and 200 ms give one refresh at about 250 ms, which paints whatever state stands
            // by then.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    // The entity is gone. The flag is cleared so a later window can schedule
                    // again.
                    if (r == null || !r.isValid()) {
                        softPending = false;
                        return;
                    }
                    ((EntityStore) r.getStore().getExternalData()).getWorld().execute(() -> {
                        // The flag drops on the world thread before the redraw, so a request
                        // raised inside that redraw, such as a modal opened by a tab's render,
                        // schedules a new refresh instead of being swallowed.
                        softPending = false;
                        // A window that has already gone must stay gone.
                        if (!r.isValid() || !host.isActive()) {
                            return;
                        }
                        KsLang.run(playerRef, () -> {
                            try {
                                redraw(false);
                            } catch (RuntimeException e) {
                                // There is no caller left to hand a failure back to.
                                LOGGER.warning(
                                        "Quest admin: deferred refresh failed: "
                                                + e.getMessage());
                            }
                        });
                    });
                } catch (RuntimeException e) {
                    // A failure to reach the world thread must not leave the flag stuck, or no
                    // refresh would ever be scheduled again.
                    softPending = false;
                    LOGGER.fine(
                            "Quest admin: refresh not scheduled: " + e.getMessage());
                }
            }, SOFT_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // The executor refused the task; the same reset applies.
            softPending = false;
        }
    }

    @Override
    public void refresh() {
        redraw(true);
    }

    // ───────── tab-facing facade (AdminCtx) ─────────

    @Override
    public QuestPlugin plugin() {
        return plugin;
    }

    @Override
    public Player player() {
        return player;
    }

    @Override
    public PlayerRef playerRef() {
        return playerRef;
    }

    @Override
    public Ref<EntityStore> ref() {
        return ref;
    }

    @Override
    public Store<EntityStore> store() {
        return store;
    }

    @Override
    public AdminDraft draft() {
        return draft;
    }

    /**
     * Changes and findings, computed at most once per render pass and freshly
     * on every call outside one. The memo dies at the end of the pass that
     * filled it, because between passes anything may have moved.
     */
    @Override
    public List<Change> changes() {
        // Served from the memo only within the render pass that filled it.
        if (cachedChanges != null) {
            return cachedChanges;
        }
        List<Change> c = draft.changes();
        if (inRender()) {
            cachedChanges = c;
        }
        return c;
    }

    @Override
    public List<Issue> issues() {
        if (cachedIssues != null) {
            return cachedIssues;
        }
        List<Issue> i = draft.validate();
        if (inRender()) {
            cachedIssues = i;
        }
        return i;
    }

    /** Whether a render pass is running; see {@link #changes()}. */
    private boolean inRender() {
        return renderPass;
    }

    @Override
    public void status(String text, Tone tone) {
        st.status = text;
        // A null tone falls back to MUTED.
        st.statusTone = tone != null ? tone : Tone.MUTED;
        // Pin the line to the draft's last edit.
        st.statusAt = draft.lastEditAt();
    }

    /** Null-safe look-up; a null key returns empty instead of crashing a tab. */
    @Override
    public String t(String key, Object... args) {
        if (key == null) {
            return "";
        }
        // Null varargs are passed on as an empty array.
        Object[] a = args != null ? args : new Object[0];
        return QuestI18n.getInstance().get(key, a);
    }

    @Override
    public String language() {
        return KsLang.getPlayerLanguage(playerRef);
    }

    // ───────── assist routing ─────────

    /**
     * Switches to a tab in this window: the tab being left gets its leave hook,
     * its overlays are dropped, and the new tab is opened.
     */
    @Override
    public void openTab(String tabId, String arg) {
        AdminTab next = tab(tabId);
        if (next == null) {
            return;
        }
        AdminTab cur = tab(st.current);
        // The leave hook fires only on a real switch; reopening the same tab calls only open
        // again.
        if (cur != null && cur != next) {
            cur.leave(this);
        }
        // Anything over the body belongs to the tab being left, so close the
        // modal and the item picker before the new body appears.
        closeModal();
        if (itemPicker != null && itemPicker.isOpen()) {
            itemPicker.close();
        }
        // A pending callback is dropped, so a picker result can never reach the tab being left.
        pickerCallback = null;
        st.closeSearch();
        st.changesOpen = false;
        mountBody = true;
        // If the tab's open itself opened another tab, that later open wins.
        int gen = ++openGen;
        next.open(arg, this);
        // st.current changes only after next.open, so during open currentTab() still names the tab
        // being left.
        if (gen == openGen) {
            st.current = tabId;
            st.openArg = arg;
        }
    }

    @Override
    public void jump(JumpTarget target) {
        if (target == null) {
            return;
        }
        String tab = target.tab();
        // A target naming a quest opens that quest's editor.
        if ("quests".equals(tab) && target.objectId() != null) {
            // "quests" with an object id opens the editor on that quest.
            tab = "editor";
        }
        if (!AdminNav.isTab(tab)) {
            return;
        }
        openTab(tab, target.objectId());
        AdminTab t = tab(tab);
        // Let the opened tab select the target.
        if (t != null) {
            t.focus(target, this);
        }
    }

    @Override
    public String currentTab() {
        return st.current;
    }

    @Override
    public ItemPicker itemPicker() {
        return itemPicker;
    }

    @Override
    public void pickItem(ItemPicker.Request request, Consumer<ItemPicker.Result> onResult) {
        if (itemPicker == null || request == null) {
            return;
        }
        // The callback replaces any earlier one, so only the latest request is answered.
        itemPicker.open(request);
        pickerCallback = onResult;
    }

    // ───────── overlays ─────────

    @Override
    public void confirm(String text, String okAction) {
        confirm(t("qadmin.confirm.title"), text, t("qadmin.confirm.ok"),
                okAction, false);
    }

    @Override
    public void confirm(String title, String text, String okLabel,
                        String okAction, boolean danger) {
        // Only state is set here; the overlay appears on the next redraw.
        st.overlay = Overlay.CONFIRM;
        st.confirmTitle = title;
        st.confirmText = text;
        st.confirmOk = okLabel;
        st.confirmAction = okAction;
        st.confirmDanger = danger;
    }

    // ───────── modal ─────────

    @Override
    public void openModal(String document) {
        st.modalDoc = document;
        mountModal = true;
    }

    @Override
    public void closeModal() {
        // No-op without a modal, so no needless clear is sent.
        if (st.modalDoc == null) {
            return;
        }
        st.modalDoc = null;
        mountModal = true;
    }

    @Override
    public String modalDocument() {
        return st.modalDoc;
    }

    // ───────── access ─────────

    /** Live checks, every time, so a permission granted or revoked while the
     *  window is open takes effect at once. */
    @Override
    public boolean mayAdmin() {
        return QuestAdminAccess.mayAdmin(playerRef);
    }

    @Override
    public boolean mayConsole() {
        return QuestAdminAccess.mayConsole(playerRef);
    }

    @Override
    public boolean mayWrite() {
        return QuestAdminAccess.mayWrite(playerRef);
    }

    /** True when nothing may be written through the shell. */
    boolean viewOnly() {
        return !mayWrite();
    }

    /**
     * Whether {@code playerRef} may view the admin window. Static because some
     * callers have no {@link AdminCtx}; it delegates to
     * {@link QuestAdminAccess#mayView}.
     */
    public static boolean mayView(PlayerRef playerRef) {
        return QuestAdminAccess.mayView(playerRef);
    }

    @Override
    public void openPage(CustomUIPage page) {
        if (page == null) {
            return;
        }
        // Opening another page leaves the shell, so the tab gets its leave hook.
        AdminTab tab = tab(st.current);
        if (tab != null) {
            tab.leave(this);
        }
        host.open(page, ref, store);
    }

    @Override
    public void runOnWorld(Runnable task) {
        Ref<EntityStore> r = ref;
        if (task == null || r == null || !r.isValid()) {
            return;
        }
        try {
            ((EntityStore) r.getStore().getExternalData()).getWorld().execute(() -> {
                if (!r.isValid() || !host.isActive()) {
                    return;
                }
                // Run under the player's language, like every event does.
                KsLang.run(playerRef, () -> {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        // No caller remains to hand the failure to.
                        LOGGER.warning("Quest admin: deferred task failed: " + e);
                    }
                });
            });
        } catch (RuntimeException e) {
            LOGGER.fine("Quest admin: deferred task not scheduled: " + e.getMessage());
        }
    }

    @Override
    public Runnable backHere(String tabId, String arg) {
        // Reopens this window on the given tab, keeping the host's own way back.
        Ref<EntityStore> r = ref;
        Store<EntityStore> s = store;
        Runnable outer = host.back();
        return () -> QuestAdminPage.open(plugin, player, playerRef, r, s, tabId, arg, outer);
    }

    /** The host's way back, for surfaces that replace the window instead of
     *  returning to it. */
    @Override
    public Runnable outerBack() {
        return host.back();
    }

    // ───────── helpers ─────────

    /** Tabs are created on demand and kept per shell instance. */
    AdminTab tab(String id) {
        if (id == null) {
            return null;
        }
        // Placeholders are cached like real tabs, so the showcase and admin checks hold as first
        // seen for this shell's life. A null result from a failed create is not stored by
        // computeIfAbsent, so that id is tried again on the next look-up.
        return tabs.computeIfAbsent(id, k -> {
            // The players tab is hidden where the showcase blocks it.
            if (PLAYERS.equals(k)
                    && ShowcaseCompat.isShowcaseBlocked(playerRef)) {
                return new PlaceholderTab(k, "showcase.hidden");
            }
            // Only admins get the players tab.
            if (PLAYERS.equals(k) && !mayAdmin()) {
                return new PlaceholderTab(k, "qadmin.placeholder.admin_only");
            }
            // A tab that fails to construct (including linkage errors) becomes a
            // placeholder instead of crashing the window.
            try {
                return AdminTabs.create(k);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warning("Quest admin: tab " + k + " could not be created: " + e);
                // A known nav id gets a placeholder; any other id yields null.
                return AdminNav.isTab(k) ? new PlaceholderTab(k) : null;
            }
        });
    }

    /**
     * Null or non-numeric text gives -1, which every index check rejects, as does a literal "-1".
     */
    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public interface Host {
        /** Sends one update to the window. */
        void send(UICommandBuilder ui, UIEventBuilder events);

        /** Closes the window. */
        void close();

        /** Asks the host to open another page. */
        void open(CustomUIPage page, Ref<EntityStore> ref, Store<EntityStore> store);

        /** Whether this window still stands. */
        boolean isActive();

        /** The host's own way back, or null. */
        default Runnable back() {
            return null;
        }
    }
}
