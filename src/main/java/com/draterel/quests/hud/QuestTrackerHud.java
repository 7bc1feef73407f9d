package com.draterel.quests.hud;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.api.ToastLane;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.book.BookModel;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.Ui;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * The quest tracker HUD: up to 5 tracked-quest cards with up to 5 objective rows each, a "more"
 * line, an empty state and one toast row.
 */
public class QuestTrackerHud extends CustomUIHud {

    public static final String HUD_KEY = "ks.quests.tracker";

    public static final int DEFAULT_Z_ORDER = 50;

    /**
     * push is refused until 1 s after the last full build.
     */
    private static final long BUILD_GRACE_MS = 1000L;

    public static final int TOAST_ROW_HEIGHT = 64;

    /** The footer text of a tracked-quest card. {@code distance} marks text that carries a live
     *  distance; a null text draws nothing. */
    private record Footer(String text, boolean distance) {}

    /** A card that fits the slab: its entry, its footer and its total height. */
    private record Card(QuestFacts.Entry entry, Footer footer, int height) {}

    private final QuestPlugin plugin;
    private final PlayerRef playerRef;

    /**
     * A pending toast.
     *
     * @param title the first line
     * @param text  the second line
     */
    public record Toast(String title, String text) {}

    /**
     * 0 means build has not run yet, so push refuses.
     */
    private volatile long builtAtMs = 0L;

    private volatile boolean mapOpen = false;

    private volatile Toast toast;

    private volatile int toastTop = 68;

    private volatile boolean showsDistance;

    public QuestTrackerHud(PlayerRef playerRef, QuestPlugin plugin) {
        this(playerRef, plugin, HUD_KEY, DEFAULT_Z_ORDER);
    }

    public QuestTrackerHud(PlayerRef playerRef, QuestPlugin plugin, String key, int zOrder) {
        super(playerRef, key, zOrder);
        this.playerRef = playerRef;
        this.plugin = plugin;
    }

    /**
     * Layout first, then values. The timestamp is taken after rendering, so the 1 s grace counts
     * from the end of the build.
     */
    @Override
    protected void build(@Nonnull UICommandBuilder ui) {
        ui.append("Hud/Quests/QuestTracker.ui");
        render(ui);
        builtAtMs = System.currentTimeMillis();
    }

    /**
     * Always returns true, even when there is no tracker manager.
     */
    public boolean refresh() {
        QuestTrackerManager manager = plugin.getQuestTrackerManager();
        if (manager != null) {
            manager.refreshHud(playerRef.getUuid());
        }
        return true;
    }

    /**
     * Sends a re-render unless the HUD is unbuilt or was built less than BUILD_GRACE_MS ago. Built
     * at 5000 ms, a push at 5600 returns false and one at 6000 returns true.
     */
    boolean push() {
        if (builtAtMs == 0L || (System.currentTimeMillis() - builtAtMs) < BUILD_GRACE_MS) {
            return false;
        }
        UICommandBuilder ui = new UICommandBuilder();
        render(ui);
        update(false, ui);
        return true;
    }

    /** Hides the tracker while the map is open. */
    public void setMapOpen(boolean open) {
        this.mapOpen = open;
    }

    /**
     * Sets the toast to draw and the y of its row's top edge. A {@code null} toast hides it.
     */
    public void setToast(Toast toast, int top) {
        // top is written before the volatile toast, so a render that reads the new toast also sees
        // its top.
        this.toastTop = top;
        this.toast = toast;
    }

    public boolean showsDistance() {
        return showsDistance;
    }

    private void render(UICommandBuilder ui) {
        KsLang.run(playerRef, () -> {
            renderCards(ui);
            renderToast(ui);
        });
    }

    /**
     * Keys are prefixed with "questhud."; the args are passed only when there are any.
     */
    private static String t(String key, Object... args) {
        QuestI18n i18n = QuestI18n.getInstance();
        String full = "questhud." + key;
        return args.length == 0 ? i18n.get(full) : i18n.get(full, args);
    }

    /**
     * Hidden when there is no player data, the HUD is off, the map is open or the tracker is
     * disabled in config. Quest and objective counts are capped at 5 to match the card and row
     * slots.
     */
    private void renderCards(UICommandBuilder ui) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerRef.getUuid());
        PlayerQuestData.HudSettings settings = data != null ? data.getHudSettings() : null;
        boolean show = data != null
                && settings.isHudEnabled()
                && !mapOpen
                && plugin.getQuestConfig().isQuestTrackerEnabled();
        // Reset first, so a hidden tracker reports no distance.
        showsDistance = false;
        if (!show) {
            ui.set("#QTHud.Visible", false);
            return;
        }
        Player player = plugin.getPlayer(playerRef.getUuid());
        QuestFacts facts = new QuestFacts(plugin, player, data);

        int maxObjectives = settings.isShowObjectives()
                ? Math.min(settings.getMaxDisplayedObjectives(), 5)
                : 0;
        List<Card> cards = fittingCards(data, facts,
                Math.min(settings.getMaxDisplayedQuests(), 5), maxObjectives);
        int more = TrackerModel.moreCount(data.getActiveQuests().size(), cards.size());
        boolean empty = cards.isEmpty();
        boolean emptyCard = empty && settings.isShowEmptyState();
        // With no cards, no empty card and nothing more, the whole HUD is hidden.
        if (empty && !emptyCard && more == 0) {
            ui.set("#QTHud.Visible", false);
            return;
        }
        ui.set("#QTHud.Visible", true);

        for (int i = 0; i < 5; i++) {
            boolean visible = i < cards.size();
            ui.set("#QTC" + i + ".Visible", visible);
            // A gap is shown only between two visible cards, e.g. 3 cards show gaps 0 and 1.
            ui.set("#QTG" + i + ".Visible", visible && i < cards.size() - 1);
            if (visible) {
                card(ui, i, cards.get(i), facts, maxObjectives, settings.isShowProgress());
            }
        }
        // Measured over the cards as laid out, so it can never disagree with what is drawn: a
        // distance is only ever shown on a card that exists.
        showsDistance = cards.stream().anyMatch(c -> c.footer().distance());

        ui.set("#QTEmpty.Visible", emptyCard);
        if (emptyCard) {
            ui.set("#QTEmptyTitle.Text", t("empty_title"));
            ui.set("#QTEmptyHint.Text", t("empty_hint"));
        }
        ui.set("#QTMore.Visible", more > 0);
        if (more > 0) {
            ui.set("#QTMore.Text",
                    t(empty ? "active_only" : "more", more));
        }
    }

    /**
     * The tracked cards that fit, in the order they will be drawn, each with its measured height.
     */
    private List<Card> fittingCards(PlayerQuestData data, QuestFacts facts, int maxCards,
                                    int maxObjectives) {
        // Resolved once and shared by all cards; it may be null.
        double[] pos = playerPosition();
        List<Card> cards = new ArrayList<>();
        for (QuestFacts.Entry e : trackedEntries(data, facts, maxCards)) {
            Footer footer = footer(e, pos);
            int rows = Math.min(e.objectives().size(), maxObjectives);
            cards.add(new Card(e, footer, TrackerModel.cardHeight(rows, footer.text() != null)));
        }
        int fit = TrackerModel.cardsThatFit(cards.stream().map(Card::height).toList(),
                data.getActiveQuests().size());
        // The drawn cards are a prefix of the sorted list.
        return cards.subList(0, fit);
    }

    /**
     * The quests drawn on the HUD: the tracked, active ones, sorted by state then order and capped
     * at {@code max}.
     */
    private List<QuestFacts.Entry> trackedEntries(PlayerQuestData data, QuestFacts facts, int max) {
        List<QuestFacts.Entry> list = new ArrayList<>();
        // Iterates a copy of the tracked ids. Ids that are not active or have no definition are
        // skipped.
        for (String id : new ArrayList<>(data.getTrackedQuests())) {
            if (!data.hasActiveQuest(id)) continue;
            QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(id);
            if (def != null) list.add(facts.entry(def));
        }
        list = BookModel.sortByStateThenOrder(list, QuestFacts.Entry::state, QuestFacts.Entry::order);
        // A max of 0 or less gives an empty list.
        return list.size() > max ? new ArrayList<>(list.subList(0, Math.max(0, max))) : list;
    }

    private void card(UICommandBuilder ui, int i, Card card, QuestFacts facts,
                      int maxObjectives, boolean counts) {
        String c = "#QTC" + i;
        QuestFacts.Entry e = card.entry();
        boolean ready = e.state() == BookModel.State.READY;
        ui.set(c + "Ready.Visible", ready);

        Ui.icon(ui, c + "Icon", e.icon());
        Ui.ring(ui, c + "Rar", e.rarity());
        // Quests with no rarity use the "common" dot.
        String rarity = e.rarity() != null ? e.rarity() : "common";
        ui.setObject(c + "Dot.Background", Ui.texture("Quests/dot-" + rarity + ".png"));

        ui.set(c + "Type.Text", QuestI18n.getInstance().get(QuestFacts.typeKey(e.def())));
        ui.set(c + "Name.Text", facts.name(e.def()));

        List<QuestFacts.ObjectiveLine> lines = e.objectives();
        // A percent only for a single objective; several objectives show a done count instead.
        String stateText;
        if (ready) {
            stateText = t("ready");
        } else if (lines.size() == 1) {
            stateText = BookModel.percent(e.progress()) + "%";
        } else {
            stateText = e.objectivesDone() + " / " + lines.size();
        }
        ui.set(c + "State.Text", stateText);
        ui.set(c + "State.Style.TextColor", ready ? "#e9d3a0ff" : "#938f86ff");

        for (int j = 0; j < 5; j++) {
            String o = c + "O" + j;
            // A row is shown only below both the objective count and maxObjectives.
            boolean visible = j < lines.size() && j < maxObjectives;
            ui.set(o + ".Visible", visible);
            if (!visible) continue;
            QuestFacts.ObjectiveLine line = lines.get(j);
            ui.set(o + "Text.Text", line.text());
            ui.set(o + "Text.Style.TextColor", line.locked() ? "#5f6470ff" : "#eef0f4ff");
            // The count is blank when progress display is off.
            ui.set(o + "Count.Text", counts ? line.have() + " / " + line.need() : "");
            ui.set(o + "Count.Style.TextColor", line.done() ? "#d4af6aff" : "#938f86ff");
            Ui.fill(ui, o + "Fill", BookModel.fraction(line.have(), line.need()),
                    TrackerModel.BAR_INNER);
            Ui.background(ui, o + "Fill", line.done() ? "#d4af6aff" : "#43c98bff");
        }

        // The footer says where to claim the quest, if anything.
        String footer = card.footer().text();
        ui.set(c + "Footer.Visible", footer != null);
        if (footer != null) ui.set(c + "Footer.Text", footer);
        // Uses the height measured in fittingCards, so what is drawn matches the fit calculation.
        Ui.height(ui, c, card.height());
    }

    /**
     * Only an NPC claim with a measurable distance is flagged as a distance footer. Other footers
     * appear only in the cases below, and a null text hides the footer.
     */
    private Footer footer(QuestFacts.Entry e, double[] pos) {
        if (e.npcClaim()) {
            // With no profile service the turn-in citizen is null, which leads to the unknown-NPC
            // footer.
            String citizenId = plugin.getProfileService() != null
                    ? plugin.getProfileService().findTurnInCitizenId(e.id()) : null;
            String name = QuestFacts.citizenName(citizenId);
            if (name == null) {
                // An NPC claim whose turn-in citizen is unset or unknown.
                return new Footer(e.state() == BookModel.State.READY ? t("turn_in_unknown") : null, false);
            }
            int distance = distanceTo(citizenId, pos);
            return distance >= 0
                    ? new Footer(t("turn_in_distance", name, distance), true)
                    : new Footer(t("turn_in", name), false);
        }
        return new Footer(e.state() == BookModel.State.READY ? t("claim_in_book") : null, false);
    }

    // ---- player position, resolved once per render ----

    /** The player's X/Z, or {@code null} when the transform is not there yet. */
    private double[] playerPosition() {
        try {
            TransformComponent transform = playerRef.getComponent(TransformComponent.getComponentType());
            Vector3d p = transform != null ? transform.getPosition() : null;
            return p != null ? new double[]{p.x, p.z} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Distance from the player's X/Z to the citizen, in whole blocks, or -1 when it cannot be
     * found (no position, citizen unknown, player without a world, another world, or a relative
     * spawn with no spawned entity). Uses the resolved position of a spawned entity, otherwise the
     * stored position.
     */
    private int distanceTo(String citizenId, double[] pos) {
        if (pos == null) return -1;
        CitizenService cs = CitizenService.getInstance();
        CitizenData citizen = cs != null ? cs.getCitizen(citizenId) : null;
        Player player = plugin.getPlayer(playerRef.getUuid());
        if (citizen == null || player == null || player.getWorld() == null) return -1;
        if (!CitizenService.matchesWorld(citizen.worldName, player.getWorld().getName())) return -1;

        double x;
        double z;
        if (citizen.spawnedEntityUUID != null) {
            x = citizen.resolvedPosX;
            z = citizen.resolvedPosZ;
        } else if (citizen.spawnRelative) {
            // A relative spawn without a spawned entity has no absolute position.
            return -1;
        } else {
            x = citizen.posX;
            z = citizen.posZ;
        }
        return TrackerModel.distance(pos[0], pos[1], x, z);
    }

    // ---- toast ----

    private void renderToast(UICommandBuilder ui) {
        // Reads the volatile toast once, so the null check and the text refer to the same toast.
        Toast current = toast;
        ui.set("#QTToast.Visible", current != null);
        if (current == null) return;

        // The row is placed at toastTop with a height of TOAST_ROW_HEIGHT.
        ui.setObject("#QTToastRow.Anchor", ToastLane.rowAnchor(toastTop, TOAST_ROW_HEIGHT));
        ui.set("#QTToastTitle.Text", current.title());
        ui.set("#QTToastText.Text", current.text());
    }
}
