package com.draterel.quests.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.hud.QuestTrackerManager;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.QuestAdminAccess;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.service.RerollResult;
import com.draterel.quests.settings.QuestKsSettings;
import com.draterel.quests.ui.book.BookModel;
import com.draterel.quests.ui.book.BookSource;
import com.draterel.quests.ui.book.BookText;
import com.draterel.quests.ui.book.BookView;
import com.draterel.quests.ui.book.ChronicleView;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.SavedBookSource;
import com.draterel.quests.ui.book.Ui;
import com.draterel.quests.ui.qadmin.players.BookViewGate;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The Questbook — the player's tabbed quest hub with its abandon / reroll confirmation modals
 * and an embedded settings modal.
 *
 * <p>The page is a thin coordinator: it owns the input state (active tab, per-tab selection,
 * story chapter, chronicle filter, open modal, the settings draft) and delegates all
 * rendering to the {@code BookView}.
 */
public class QuestBookPage extends InteractiveCustomUIPage<QuestBookPage.PageEventData> {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Quests");

    private final QuestPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;

    /**
     * Admin "view only" mode: the journal shows a player's quests but the viewer cannot act on
     * them — no main button (start/claim), no reroll, no abandon, no track toggle, no settings.
     * Closing runs {@link #back} when set.
     */
    private final boolean viewOnly;
    /** The viewed player in live view-only mode, else {@code null}. */
    private final Player viewPlayer;
    private final PlayerRef viewTarget;
    /**
     * A saved questbook snapshot of the player {@link #viewSavedId}. When non-null it is the data
     * source; {@link #viewPlayer}/{@link #viewTarget} stay null.
     */
    private final PlayerQuestData savedData;
    private final UUID viewSavedId;
    /** The saved player's name for the subtitle; may be null. */
    private final String savedName;
    /** Run on close in view-only mode. */
    private final Runnable back;

    private BookModel.Tab tab = BookModel.Tab.DAILY;

    /**
     * The quest id selected on EACH tab. Remembering it per tab means switching sheets and coming
     * back restores the same highlighted goal instead of reopening on line 1. It is only a
     * remembered id, handed to the view on every render; it is not persisted.
     */
    private final Map<BookModel.Tab, String> selection = new EnumMap<>(BookModel.Tab.class);

    /** Which chapter the Story tab shows; {@code null} = let the view pick the default. */
    private String chapterId;

    /** Chronicle outcome filter, {@code "all"} by default. */
    private String filter = "all";

    /** The open modal ({@link BookModel.Modal#NONE} = none). */
    private BookModel.Modal modal = BookModel.Modal.NONE;

    /** The quest a confirmation modal acts on. */
    private String modalQuestId;

    // Transient status line shown under the action bar.
    private String status;
    private boolean statusOk;

    /** The settings modal's working copy — flipping a toggle edits this; Save persists it. */
    private final BookView.Draft draft = new BookView.Draft();

    /** Set after Save until a setting changes again. */
    private boolean settingsSaved;

    /** The reroll confirm modal's success/error outcome, or {@code null} while still confirming. */
    private BookView.RerollOutcome rerollOutcome;

    /**
     * The rendered state of the last refresh — the row ids of the listing on screen and the Story
     * chapter strip, so {@link #bindEvents} can bind the dynamically-created rows in the exact
     * index order they were appended. {@code null} until the first render.
     */
    private BookView.Rendered rendered;

    public QuestBookPage(QuestPlugin plugin, Player player, PlayerRef playerRef) {
        // Player-facing constructor: the viewer reads and edits their own quest data, and every
        // view-only field is null.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.viewOnly = false;
        this.viewPlayer = null;
        this.viewTarget = null;
        this.savedData = null;
        this.viewSavedId = null;
        this.savedName = null;
        this.back = null;
        // Must run after all fields are set, because data() reads savedData, viewOnly and
        // playerRef. With no quest data yet, the draft starts from a fresh HudSettings.
        loadDraft();
    }

    private QuestBookPage(QuestPlugin plugin, Player viewer, PlayerRef viewerRef,
                          Player target, PlayerRef targetRef, UUID savedId,
                          String savedName, PlayerQuestData saved, Runnable back) {
        // View-only constructor: either target/targetRef (live) or savedId/saved (snapshot) is
        // filled, never both, as the two factories below ensure.
        super(viewerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = viewer;
        this.playerRef = viewerRef;
        this.viewOnly = true;
        this.viewPlayer = target;
        this.viewTarget = targetRef;
        this.savedData = saved;
        this.viewSavedId = savedId;
        this.savedName = savedName;
        this.back = back;
        // Runs last, like in the public constructor. In view-only mode it loads the viewed
        // player's settings, which are never saved.
        loadDraft();
    }

    /**
     * A view-only journal of another player. Shows the target's quests but the viewer cannot act,
     * and closing runs {@code back}. Null when the viewer may not administer quests, the target is
     * missing or the target has no quest data.
     */
    public static QuestBookPage viewOnly(QuestPlugin plugin, Player viewer, PlayerRef viewerRef,
                                         Player target, PlayerRef targetRef, Runnable back) {
        // Checked once here and again on every click in handleDataEvent.
        if (viewerRef == null || !QuestAdminAccess.mayAdmin(viewerRef)) return null;
        // Requiring live data up front means data() can dereference viewTarget without a null
        // check in live view-only mode.
        if (target == null || targetRef == null
                || plugin.getQuestService().getPlayerData(targetRef.getUuid()) == null) return null;
        return new QuestBookPage(plugin, viewer, viewerRef, target, targetRef, null, null, null, back);
    }

    /**
     * A view-only journal rendered from a saved copy of a player's quest data ({@code savedCopy} of
     * player {@code target}, {@code name} for the subtitle); closing runs {@code back}. Null when the
     * viewer may not administer quests or the id or copy is missing.
     */
    public static QuestBookPage viewSaved(QuestPlugin plugin, Player viewer, PlayerRef viewerRef,
                                          UUID target, String name,
                                          PlayerQuestData savedCopy, Runnable back) {
        if (viewerRef == null || !QuestAdminAccess.mayAdmin(viewerRef)) return null;
        if (target == null || savedCopy == null) return null;
        return new QuestBookPage(plugin, viewer, viewerRef, null, null, target, name, savedCopy, back);
    }

    /**
     * Opens the book on the given tab; {@code "settings"} opens the settings modal instead.
     * Anything else is resolved by {@link BookModel.Tab#parse}.
     */
    public QuestBookPage withTab(String tabId) {
        // The settings modal opens over the default tab. The draft is already loaded by the
        // constructor and settingsSaved is false.
        if ("settings".equalsIgnoreCase(tabId)) {
            modal = BookModel.Modal.SETTINGS;
        } else {
            tab = BookModel.Tab.parse(tabId);
        }
        return this;
    }

    /**
     * The quest data shown: the saved copy if there is one, else the view-only target's live
     * data, else the viewer's.
     */
    private PlayerQuestData data() {
        // The snapshot wins even though viewOnly is also true for it; viewTarget is null in that
        // case.
        if (savedData != null) return savedData;
        PlayerRef owner = viewOnly ? viewTarget : playerRef;
        return plugin.getQuestService().getPlayerData(owner.getUuid());
    }

    /**
     * The data source the journal renders from this refresh: the saved copy (via
     * {@link SavedBookSource}), else a live source over the given {@code data} for the viewed
     * player (view-only) or the viewer.
     */
    private BookSource source(PlayerQuestData data) {
        // A SavedBookSource is built from the snapshot alone; the live source gets the player
        // entity whose data is shown.
        return savedData != null
                ? new SavedBookSource(plugin, viewSavedId, savedData)
                : BookSource.live(plugin, viewOnly ? viewPlayer : player, data);
    }

    // ===== UI build =====

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        KsLang.run(playerRef, () -> {
            ui.append("Pages/QuestBook/QuestBook.ui");
            // A full build appends the page from scratch, so the listing rows are always rebuilt.
            render(ui, true);
            bindEvents(events);
        });
    }

    /** Re-renders the book and re-binds its events in one update. {@code rebuildList} tells the
     *  views whether to rebuild their listing rows this refresh. */
    private void refresh(boolean rebuildList) {
        // Fresh builders each refresh. The view works out what to repaint from rebuildList and the
        // previous Rendered.
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        render(ui, rebuildList);
        bindEvents(events);
        sendUpdate(ui, events, false);
    }

    /**
     * Renders the current state. It must run before bindEvents, which reads the Rendered stored
     * here.
     */
    private void render(UICommandBuilder ui, boolean rebuildList) {
        PlayerQuestData data = data();
        // Without data, only the subtitle is set and the previous Rendered is kept, so the next
        // bindEvents still binds the last rows shown.
        if (data == null) {
            ui.set("#Subtitle.Text", BookText.t("loading"));
            return;
        }
        BookView.PageState state = new BookView.PageState(tab, selection.get(tab), chapterId, filter,
                modal, modalQuestId, status, statusOk, draft, settingsSaved, rerollOutcome);
        // The previous Rendered is handed back so the view can diff against what is already on
        // screen.
        rendered = new BookView(plugin, source(data), playerRef, state).render(ui, rebuildList, rendered);
        // remember the row each sheet settled on, so returning to this tab later restores it.
        if (rendered.selectedId() != null) {
            // A null selection keeps the remembered id rather than erasing it.
            selection.put(tab, rendered.selectedId());
        }
        if (tab == BookModel.Tab.STORY) {
            // Adopt the chapter the Story view actually shows so the next refresh renders the
            // same timeline.
            chapterId = rendered.chapterId();
        }
        if (viewOnly) {
            // Applied after the view renders so the hidden buttons and the subtitle override
            // whatever the view set.
            markViewOnly(ui);
        }
    }

    /**
     * View-only chrome: hides the action buttons and the settings gear, and sets a subtitle naming
     * the viewed player (or the saved copy).
     */
    private void markViewOnly(UICommandBuilder ui) {
        // Hiding is only visual; view-only clicks are also dropped by BookViewGate and by guards
        // in each mutating action.
        ui.set("#DButtons.Visible", false);
        ui.set("#SettingsBtn.Visible", false);
        String subtitle = savedData != null
                ? QuestI18n.getInstance().get("qadmin.players.book.subtitle_saved",
                        savedName != null ? savedName : String.valueOf(viewSavedId))
                : QuestI18n.getInstance().get("qadmin.players.book.subtitle", viewTarget.getUsername());
        ui.set("#Subtitle.Text", subtitle);
    }

    /** Records every click binding for this frame. Listing rows and chapter chips are bound by
     *  index in the order the last render appended them. */
    private void bindEvents(UIEventBuilder events) {
        // Every binding is re-sent on each refresh, so the full set is rebuilt every frame.
        Ui.bind(events, "#CloseBtn", "close");
        Ui.bind(events, "#SettingsBtn", "settings");
        for (BookModel.Tab t : BookModel.Tab.values()) {
            // All tabs are bound every frame, whatever tab is active.
            Ui.bind(events, "#Nav" + navId(t), "tab:" + t.id());
        }

        if (rendered != null) {
            List<String> rows = rendered.rowIds();
            for (int i = 0; i < rows.size(); i++) {
                // Index i must match the order the view appended the rows; a mismatch would send
                // another row's id.
                Ui.bind(events, "#RowList[" + i + "] #RowBtn", "sel:" + rows.get(i));
            }
            // Story chapter chips, bound at the strip index BookView appended them.
            List<String> chapters = rendered.chapterIds();
            for (int i = 0; i < chapters.size(); i++) {
                // Same index contract as the rows, over the chapter strip.
                Ui.bind(events, "#ChapterRow[" + i + "] #ChBtn", "chapter:" + chapters.get(i));
            }
            // main panel buttons act on the selected goal.
            String sel = rendered.selectedId();
            if (sel != null) {
                // With no selected goal these four buttons stay unbound this frame.
                Ui.bind(events, "#MainBtn", "main:" + sel);
                Ui.bind(events, "#TrackBtn", "track:" + sel);
                Ui.bind(events, "#AbandonBtn", "abandon:" + sel);
                Ui.bind(events, "#RerollBtn", "reroll:" + sel);
            }
        }

        for (String f : ChronicleView.FILTERS) {
            // The pill id is the filter capitalised, e.g. "all" binds "#PillAll". An empty filter
            // string would throw here.
            Ui.bind(events, "#Pill" + Character.toUpperCase(f.charAt(0)) + f.substring(1),
                    "filter:" + f);
        }

        // modal buttons — close / back / confirm, and the settings controls.
        Ui.bind(events, "#ModalCloseBtn", "modal:close");
        Ui.bind(events, "#MABackBtn", "modal:close");
        Ui.bind(events, "#MAConfirmBtn", "abandon:confirm");
        Ui.bind(events, "#MRBackBtn", "modal:close");
        Ui.bind(events, "#MRConfirmBtn", "reroll:confirm");
        // Four toggles, 0..3, matching the cases in changeSetting.
        for (int i = 0; i < 4; i++) {
            Ui.bind(events, "#MST" + i, "set:toggle:" + i);
        }
        // Step buttons 1..5 match the 1..5 range of clampStep.
        for (int n = 1; n <= 5; n++) {
            Ui.bind(events, "#MSQ" + n, "set:quests:" + n);
            Ui.bind(events, "#MSO" + n, "set:objectives:" + n);
        }
        Ui.bind(events, "#MSDefaultBtn", "set:default");
        Ui.bind(events, "#MSSaveBtn", "set:save");
        // Opens the KS settings window on its language select.
        Ui.bind(events, "#MSLangBtn", "set:language");
    }

    // ===== Event dispatch =====

    /** The sidebar button id for a tab — the capitalized form of {@link BookModel.Tab#id()}. */
    private static String navId(BookModel.Tab t) {
        String id = t.id();
        // For example, an id "abc" gives "Abc", so the button is "#NavAbc". An empty id would
        // throw.
        return Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData event) {
        KsLang.run(playerRef, () -> {
            try {
                // The base handler runs first, before any action is read.
                super.handleDataEvent(ref, store, event);
                String action = event.action;
                // An event without an Action still gets an empty update, and no state changes.
                if (action == null) {
                    sendUpdate(new UICommandBuilder(), false);
                    return;
                }
                // Close is handled before the admin and data checks so the viewer can always
                // leave.
                if ("close".equals(action)) {
                    if (viewOnly && back != null) {
                        // Return to the caller's page instead of closing.
                        back.run();
                    } else {
                        close();
                    }
                    return;
                }
                if (viewOnly) {
                    // Re-verify the admin grant at the moment of the click, so a grant revoked
                    // while the book is open closes the page.
                    if (!QuestAdminAccess.mayAdmin(playerRef)) {
                        close();
                        return;
                    }
                }
                // Data gone → back out rather than render a dead book.
                if (data() == null) {
                    if (viewOnly && back != null) back.run(); else close();
                    return;
                }
                // View-only allowlist: actions the gate rejects are dropped and the page stays as-is.
                if (viewOnly && !BookViewGate.allows(action)) {
                    sendUpdate(new UICommandBuilder(), false);
                    return;
                }
                // Language button in the settings modal opens the KS settings window.
                if ("set:language".equals(action) && modal == BookModel.Modal.SETTINGS) {
                    if (openLanguagePage(ref, store)) return;
                    // Fall through to a plain refresh if the window could not be opened.
                }
                // An open modal swallows clicks that are not its own; the book behind it is inert
                // until the modal is dismissed.
                boolean rebuild = true;
                // A swallowed click keeps rebuild true, so it still triggers a full refresh with
                // rebuilt rows.
                if (modal == BookModel.Modal.NONE || isModalAction(action)) {
                    // dispatch reports whether the listing rows need rebuilding.
                    rebuild = dispatch(action);
                }
                refresh(rebuild);
            } catch (Exception e) {
                LOGGER.severe("Questbook event failed: " + e.getMessage());
                e.printStackTrace();
                sendUpdate(new UICommandBuilder(), false);
            }
        });
    }

    /** Actions that are part of an open modal and so bypass the "modal blocks the book" gate. */
    private static boolean isModalAction(String action) {
        // The two confirm actions are matched exactly, so "abandon:<id>" and "reroll:<id>" stay
        // blocked while a modal is open.
        return action.startsWith("modal:") || action.startsWith("set:")
                || "abandon:confirm".equals(action) || "reroll:confirm".equals(action);
    }

    /**
     * Applies one {@code verb:arg} action. Returns {@code true} when the listing rows should be
     * rebuilt; selecting a row, opening a modal, closing it without a reroll and the settings
     * actions return {@code false}.
     */
    private boolean dispatch(String action) {
        // Splits at the first colon only. "abandon:confirm" gives verb "abandon" and arg
        // "confirm"; "close" gives arg "". Later colons stay in the arg.
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        switch (verb) {
            case "settings" -> {
                loadDraft();
                settingsSaved = false;
                modal = BookModel.Modal.SETTINGS;
                return false;
            }
            case "tab" -> {
                tab = BookModel.Tab.parse(arg);
                // Falls through to return true, rebuilding the new tab's rows.
                status = null;
            }
            case "sel" -> {
                // selecting a quest row only changes the highlight and detail panel.
                selection.put(tab, arg);
                status = null;
                return false;
            }
            case "chapter" -> {
                chapterId = arg; // a chapter chip switch rebuilds the story graph
                status = null;
            }
            // Unlike the other navigation actions, this leaves the status line as it is.
            case "filter" -> filter = arg; // a filter pill switch rebuilds the chronicle list
            case "main" -> mainAction(arg);
            case "track" -> toggleTrack(arg);
            case "abandon" -> {
                if ("confirm".equals(arg)) {
                    confirmAbandon();
                } else {
                    openModal(BookModel.Modal.ABANDON, arg);
                }
                // The mutating actions "main" and "track" fall through to a rebuild.
                return "confirm".equals(arg); // confirm changed the listing; opening the modal repaints in place
            }
            case "reroll" -> {
                if ("confirm".equals(arg)) {
                    confirmReroll();
                } else {
                    openModal(BookModel.Modal.REROLL, arg);
                }
                return "confirm".equals(arg);
            }
            case "modal" -> {
                // closing the reroll modal after a successful reroll changed the offered quests, so
                // the listing must be rebuilt; any other close only swaps the modal area.
                boolean rerolled = modal == BookModel.Modal.REROLL
                        && rerollOutcome != null && rerollOutcome.ok();
                modal = BookModel.Modal.NONE;
                modalQuestId = null;
                rerollOutcome = null;
                return rerolled;
            }
            case "set" -> {
                changeSetting(arg);
                return false;
            }
            // Unknown actions still fall through to a full rebuild.
            default -> LOGGER.fine("Questbook: unknown action " + action);
        }
        return true;
    }

    private void openModal(BookModel.Modal which, String questId) {
        // An unknown quest id leaves the current modal and status untouched.
        if (plugin.getQuestConfig().getQuestDefinition(questId) == null) return;
        modal = which;
        modalQuestId = questId;
        rerollOutcome = null;
        status = null;
    }

    // ===== Mutating actions =====

    /** The action bar's main button: start a NEW or claim a READY goal, unless an NPC has to
     *  start or claim it. */
    private void mainAction(String questId) {
        if (viewOnly) return; // guard even if a stale click slips past the allowlist
        QuestService service = plugin.getQuestService();
        PlayerQuestData data = data();
        QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(questId);
        if (def == null || data == null) return;
        QuestFacts facts = new QuestFacts(plugin, player, data);
        QuestFacts.Entry e = facts.entry(def);
        String name = facts.name(def);
        // Quests an NPC must start or claim, and any state other than NEW or READY, do nothing and
        // set no status.
        if (e.state() == BookModel.State.NEW && !e.npcStart()) {
            boolean ok = service.startQuest(player, questId);
            if (ok) {
                selection.put(tab, questId); // keep the started quest selected
                boolean tracked = data.isTracked(questId);
                status(BookText.t(tracked ? "status.started_tracked" : "status.started", name), true);
            } else {
                status(BookText.t("status.start_failed", name), false);
            }
        } else if (e.state() == BookModel.State.READY && !e.npcClaim()) {
            // Tokens are sampled around the claim to report the gain. For example, 10 before and
            // 15 after gives 5. A drop is clamped to 0, which shows the plain claimed message.
            int before = data.getQuestTokens();
            service.completeQuest(player, questId);
            // Success is judged by the quest leaving the active set, not by a return value.
            boolean done = !data.hasActiveQuest(questId);
            if (done) {
                int gained = Math.max(0, data.getQuestTokens() - before);
                status(gained > 0
                                ? BookText.t("status.claimed_tokens", name, gained, BookText.t("tokens"))
                                : BookText.t("status.claimed", name),
                        true);
            } else {
                status(BookText.t("status.claim_failed", name), false);
            }
        }
    }

    /** Track / untrack toggle for an active goal. */
    private void toggleTrack(String questId) {
        if (viewOnly) return; // guard even if a stale click slips past the allowlist
        PlayerQuestData data = data();
        QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(questId);
        if (data == null || def == null || !data.hasActiveQuest(questId)) return;
        String name = new QuestFacts(plugin, player, data).name(def);
        if (data.isTracked(questId)) {
            plugin.getQuestService().untrackQuest(player, questId);
            status(BookText.t("status.untracked", name), true);
        } else if (plugin.getQuestService().trackQuest(player, questId)) {
            status(BookText.t("status.tracked", name), true);
        } else {
            status(BookText.t("status.track_full", plugin.getQuestConfig().getMaxTrackedQuests()), false);
        }
    }

    /** Abandons the active goal the abandon modal was opened for and closes the modal. */
    private void confirmAbandon() {
        if (viewOnly) return; // guard even if a stale click slips past the allowlist
        String questId = modalQuestId;
        // The modal closes before validation, so a stale or invalid confirm still dismisses it.
        modal = BookModel.Modal.NONE;
        modalQuestId = null;
        PlayerQuestData data = data();
        QuestDefinition def = questId == null ? null : plugin.getQuestConfig().getQuestDefinition(questId);
        if (data == null || def == null || !data.hasActiveQuest(questId)) return;
        plugin.getQuestService().abandonQuest(player, questId);
        String name = new QuestFacts(plugin, player, data).name(def);
        // The message says abandoned either way; the ok flag is true only if the quest really left
        // the active set.
        status(BookText.t("status.abandoned", name), !data.hasActiveQuest(questId));
    }

    /**
     * Rerolls the modal's quest with the service's default payment; the outcome lands in the modal
     * via {@link BookView.RerollOutcome}.
     */
    private void confirmReroll() {
        if (viewOnly) return; // guard even if a stale click slips past the allowlist
        String questId = modalQuestId;
        PlayerQuestData data = data();
        // Without a modal quest or data, the modal stays open with no outcome.
        if (questId == null || data == null) return;
        // remember the quest's position in its list to find its replacement afterwards.
        List<String> daily = data.getCurrentDailyQuests();
        List<String> weekly = data.getCurrentWeeklyQuests();
        // The daily list is used if it holds the quest, else the weekly list, even when the quest
        // is in neither (index is then -1).
        List<String> list = (daily != null && daily.contains(questId)) ? daily : weekly;
        int index = list != null ? list.indexOf(questId) : -1;
        QuestService service = plugin.getQuestService();
        RerollResult result = service.reroll(player, questId, service.defaultRerollPayment());
        if (result == RerollResult.SUCCESS) {
            // the service swapped in a fresh quest; show it as the new selection in the modal.
            String newId = (index >= 0 && index < list.size()) ? list.get(index) : null;
            QuestDefinition def = newId == null ? null : plugin.getQuestConfig().getQuestDefinition(newId);
            // An unknown replacement id yields an empty name in the success message.
            String newName = def == null ? "" : new QuestFacts(plugin, player, data).name(def);
            rerollOutcome = new BookView.RerollOutcome(true, BookText.t("reroll.done", newName));
            if (newId != null) {
                modalQuestId = newId;
                selection.put(tab, newId);
            }
        } else {
            // The modal stays open and shows the service's message for this result.
            rerollOutcome = new BookView.RerollOutcome(false, QuestI18n.getInstance().get(result.getI18nKey()));
        }
    }

    // ===== Settings (HUD widget) =====

    /** Copies the HUD settings into the editable draft. */
    private void loadDraft() {
        PlayerQuestData data = data();
        // Null data yields the defaults of a fresh HudSettings.
        PlayerQuestData.HudSettings s = data != null ? data.getHudSettings() : new PlayerQuestData.HudSettings();
        draft.hud = s.isHudEnabled();
        draft.objectives = s.isShowObjectives();
        draft.toasts = s.isShowToasts();
        draft.autoUntrack = s.isAutoUntrack();
        draft.maxQuests = s.getMaxDisplayedQuests();
        draft.maxObjectives = s.getMaxDisplayedObjectives();
    }

    /**
     * Applies one settings-modal control to the draft. Any change clears the saved mark;
     * {@code set:default} restores the defaults in the draft, {@code set:save} persists it.
     */
    private void changeSetting(String what) {
        if (viewOnly) return; // view-only never writes settings
        // Cleared even for an unrecognised control or a Save that finds no data.
        settingsSaved = false;
        if (what.startsWith("toggle:")) {
            // 7 is the length of "toggle:", so "toggle:2" gives "2". An unknown index changes
            // nothing.
            switch (what.substring(7)) {
                case "0" -> draft.hud = !draft.hud;
                case "1" -> draft.objectives = !draft.objectives;
                case "2" -> draft.toasts = !draft.toasts;
                case "3" -> draft.autoUntrack = !draft.autoUntrack;
                default -> { }
            }
        } else if (what.startsWith("quests:")) {
            // 7 is the length of "quests:".
            draft.maxQuests = clampStep(what.substring(7));
        } else if (what.startsWith("objectives:")) {
            // 11 is the length of "objectives:".
            draft.maxObjectives = clampStep(what.substring(11));
        } else if ("default".equals(what)) {
            // "Default" resets every toggle + step in the draft only; Save persists it.
            draft.hud = true;
            draft.objectives = true;
            draft.toasts = true;
            draft.autoUntrack = true;
            // 3 is also what clampStep returns for an unparsable step.
            draft.maxQuests = 3;
            draft.maxObjectives = 3;
        } else if ("save".equals(what)) {
            saveSettings();
        }
    }

    private static int clampStep(String value) {
        try {
            // Clamps to 1..5: "9" gives 5, "0" gives 1, and a non-number gives 3.
            return Math.max(1, Math.min(5, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return 3;
        }
    }

    /** Persists the draft into the HUD settings, marks the data dirty and refreshes the live HUD. */
    private void saveSettings() {
        if (viewOnly) return; // view-only never writes settings
        PlayerQuestData data = data();
        if (data == null) return;
        // The draft is written into the live settings object; the data is then marked dirty.
        PlayerQuestData.HudSettings s = data.getHudSettings();
        s.setHudEnabled(draft.hud);
        s.setShowObjectives(draft.objectives);
        s.setShowToasts(draft.toasts);
        s.setAutoUntrack(draft.autoUntrack);
        s.setMaxDisplayedQuests(draft.maxQuests);
        s.setMaxDisplayedObjectives(draft.maxObjectives);
        data.markDirty();
        // Cleared again by the next changeSetting call.
        settingsSaved = true;

        // apply the new visibility/sizing to the live HUD widget right away.
        QuestTrackerManager tracker = plugin.getQuestTrackerManager();
        // The HUD refresh is skipped when no tracker manager is present.
        if (tracker != null) tracker.refreshHud(playerRef.getUuid());
    }

    /** Opens the shared KS settings window directly on its language select. Catches
     *  {@code LinkageError} too so a KS wiring problem can never crash the Questbook interaction;
     *  logs and returns {@code false} so the click falls back to a plain refresh. */
    private boolean openLanguagePage(Ref<EntityStore> ref, Store<EntityStore> store) {
        // Mirrors the view-only guards on the other actions, so no settings window opens for a
        // viewer.
        if (viewOnly) return false;
        try {
            QuestKsSettings.open(player, playerRef, ref, store, "language");
            return true;
        } catch (LinkageError | RuntimeException e) {
            LOGGER.warning("Questbook: could not open the KS settings window: " + e);
            return false;
        }
    }

    // ===== Status =====

    private void status(String text, boolean ok) {
        this.status = text;
        this.statusOk = ok;
    }

    // ===== Event data codec =====

    /** Single {@code Action} field carrying the {@code verb:payload} string for the dispatcher. */
    public static class PageEventData {

        /**
         * The only field is "Action"; an event without it decodes with a null action, which
         * handleDataEvent turns into an empty update.
         */
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(
                PageEventData.class, PageEventData::new)
                .addField(new KeyedCodec<>("Action", Codec.STRING),
                        (d, s) -> d.action = s, d -> d.action)
                .build();

        private String action;
    }
}
