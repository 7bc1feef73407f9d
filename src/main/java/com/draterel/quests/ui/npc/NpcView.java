package com.draterel.quests.ui.npc;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.book.DeliveryLine;
import com.draterel.quests.book.LockedOffer;
import com.draterel.quests.book.NpcOffers;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.localization.QuestLocalization;
import com.draterel.quests.ui.book.BookModel;
import com.draterel.quests.ui.book.BookText;
import com.draterel.quests.ui.book.Items;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.RewardView;
import com.draterel.quests.ui.book.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screens at one NPC: a paged offer list (available / accepted / locked)
 * with one selected card and an accept action, a ready-to-claim banner and a
 * later-button. The delivery screen hands over carried items: one line per
 * deliverable need plus the give button in the footer.
 *
 * <p>A view carries no business logic: every rule (visibility, locks, take
 * amount) comes from NpcOffers/DeliveryLine. All colors are #RRGGBBAA.
 */
public final class NpcView {

    // === Layout asset paths ===

    public static final String CARD_UI = "Pages/Quests/QuestOfferCard.ui";
    public static final String LINE_UI = "Pages/Quests/QuestDeliveryLine.ui";

    // === Constants ===

    public static final int CARDS_PER_PAGE = 3;
    public static final int MAX_DELIVERY_LINES = 3;

    // NPC offer screen: the card hosts the chips side by side (state + difficulty),
    // so both fit into one row at the card's width.
    private static final int CARD_CHIPS = 206;
    private static final int CARD_CHIP_GAP = 6;

    // NPC offer screen: the offer card shows its first objectives inline.
    private static final int CARD_OBJECTIVES = 3;

    // NPC offer screen: reward cells shown per card.
    private static final int CARD_REWARDS = 4;

    // NPC offer screen: reward cells shown in the ready banner.
    private static final int READY_REWARDS = 3;

    // NPC delivery screen: width of a line's bar — must match the ui template.
    private static final int DELIVERY_BAR = 594;

    private final QuestPlugin plugin;
    private final PlayerRef playerRef;
    private final PlayerQuestData data;
    private final QuestFacts facts;
    private final NpcInfo npc;

    /** Kind of an offer card. */
    public enum Kind { AVAILABLE, ACCEPTED, LOCKED }

    /** One offer card. */
    public record Card(String questId, Kind kind, String lockText) {}

    /** What the offer screen rendered — the handler maps clicks to it. */
    public record Rendered(List<Card> cards, String selectedId, int page,
                           String readyId, String acceptId) {}

    public NpcView(QuestPlugin plugin, Player player, PlayerRef playerRef,
                   PlayerQuestData data, NpcInfo npc) {
        this.plugin = plugin;
        this.playerRef = playerRef;
        this.data = data;
        this.facts = new QuestFacts(plugin, player, data);
        this.npc = npc;
    }

    // ========================================================================
    // Offer screen
    // ========================================================================

    /** Renders the offer screen and returns what was shown. */
    public Rendered renderOffers(UICommandBuilder ui, NpcOffers offers, String selectedId,
                                 int page, String status, boolean statusOk) {
        // Header: who offers.
        ui.set("#OGiverHead.Text", BookText.t("npc.giver"));
        ui.set("#OName.Text", npc.name());
        ui.set("#OPlace.Text", npc.place());
        ui.set("#OPlace.Visible", !npc.place().isEmpty());
        ui.set("#OGreeting.Text", npc.greeting());
        ui.set("#OOfferHead.Text", BookText.t("npc.offered"));
        ui.set("#OLaterBtn.Text", BookText.t("npc.later"));

        // Ready-to-claim banner.
        String readyId = renderReady(ui, offers.readyToClaim());

        // Card list, paged.
        List<Card> all = cards(offers);
        // Ceiling division with a floor of one page: 7 cards give (7 + 2) / 3 = 3 pages, and 0
        // cards still give 1 page, so the label reads "1 / 1".
        int pages = Math.max(1, (all.size() + CARDS_PER_PAGE - 1) / CARDS_PER_PAGE);
        // Clamps a stale or out-of-range page request. When the list shrinks, the last page is
        // shown; a negative page shows the first.
        int p = Math.max(0, Math.min(page, pages - 1));
        // Both bounds are capped at the list size, so an empty list or a short last page never
        // throws. With 7 cards, page 2 covers indices 6 to 7 and shows one card.
        List<Card> shown = all.subList(
                Math.min(all.size(), p * CARDS_PER_PAGE),
                Math.min(all.size(), (p + 1) * CARDS_PER_PAGE));
        // Selection is sought only among the cards on this page. A selected id from another page
        // falls back to the first available card here.
        Card sel = pick(shown, selectedId);

        ui.set("#OCount.Text", BookText.t("npc.count", offers.available().size(), offers.locked().size()));
        ui.set("#OPager.Visible", pages > 1);
        ui.set("#OPageLabel.Text", (p + 1) + " / " + pages);
        ui.set("#OPrevBtn.Visible", p > 0);
        ui.set("#ONextBtn.Visible", p < pages - 1);
        ui.set("#OEmpty.Visible", all.isEmpty());
        if (all.isEmpty()) ui.set("#OEmpty.Text", BookText.t("npc.none"));

        // Fixed section height whenever there are cards, so the accept row stays in place.
        Ui.height(ui, "#OCards", all.isEmpty() ? 0 : 352);
        ui.clear("#OCards");
        // All rows are appended before any is filled, because the indexed selectors below address
        // children that must already exist. The clear resets the indices to 0.
        for (int i = 0; i < shown.size(); i++) ui.append("#OCards", CARD_UI);
        for (int i = 0; i < shown.size(); i++) {
            card(ui, "#OCards[" + i + "]", shown.get(i), sel != null && sel.equals(shown.get(i)));
        }

        // Accept button or the reason why not.
        String acceptId = null;
        if (sel != null && sel.kind() == Kind.AVAILABLE) {
            QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(sel.questId());
            acceptId = sel.questId();
            ui.set("#OAcceptBtn.Text", BookText.t("npc.accept",
                    def != null ? facts.name(def) : sel.questId()));
        } else {
            // Only an available card gets the button. Any other selection, or none, shows the
            // matching reason instead.
            String key = sel == null ? "npc.nothing"
                    : sel.kind() == Kind.ACCEPTED ? "npc.already_accepted" : "npc.locked";
            ui.set("#OAcceptOffLabel.Text", BookText.t(key));
        }
        ui.set("#OAcceptBtn.Visible", acceptId != null);
        ui.set("#OAcceptOff.Visible", acceptId == null);

        // Status line.
        boolean hasStatus = status != null && !status.isBlank();
        ui.set("#OFoot.Text", hasStatus ? status : BookText.t("npc.foot"));
        // Green for a success status, red for a failure, grey for the default footer.
        ui.set("#OFoot.Style.TextColor", hasStatus ? (statusOk ? "#43c98bff" : "#f18da0ff") : "#938f86ff");

        npc.portrait(ui, playerRef.getUuid(), "#OPortrait", "#OPortraitIcon", portraitFallback(offers));
        // Fixed height: with the ready banner 720px, without it 618px.
        Ui.size(ui, "#OWin", 1040, readyId != null ? 720 : 618);

        // Copied because shown is a subList view of the list built in this call.
        return new Rendered(new ArrayList<>(shown), sel != null ? sel.questId() : null, p, readyId, acceptId);
    }

    /** All offered cards: available first, accepted next, locked last. */
    private List<Card> cards(NpcOffers offers) {
        List<Card> list = new ArrayList<>();
        for (String id : offers.available()) list.add(new Card(id, Kind.AVAILABLE, null));
        for (String id : offers.accepted()) list.add(new Card(id, Kind.ACCEPTED, null));
        for (LockedOffer l : offers.locked()) list.add(new Card(l.questId(), Kind.LOCKED, lockText(l)));
        // A card whose quest is gone from the config is dropped.
        list.removeIf(c -> plugin.getQuestConfig().getQuestDefinition(c.questId()) == null);
        return list;
    }

    /** The reason text of a locked card. Offers carry a reason key and its args,
     *  so a "finish quest X" reason names the quest in the player's language
     *  (the id only for a quest missing from the config). */
    private String lockText(LockedOffer l) {
        if (l.reasonKey() == null) return BookText.t("npc.locked");
        // The put below works on this copy, so the offer's own argument map is left unchanged.
        Map<String, Object> args = new HashMap<>(l.reasonArgs());
        Object quest = args.get("quest");
        if (quest != null) {
            // The argument is an Object, so it is turned into a string id. A non-quest value
            // simply finds no definition and stays as it is.
            QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(String.valueOf(quest));
            if (def != null) args.put("quest", facts.name(def));
        }
        return QuestI18n.getInstance().get(l.reasonKey(), args);
    }

    /** The card to show detailed: the explicit selection first, otherwise the
     *  first available quest, otherwise the first shown. */
    private static Card pick(List<Card> shown, String selectedId) {
        if (shown.isEmpty()) return null;
        for (Card c : shown) {
            // A null selectedId matches nothing and falls through to the defaults.
            if (c.questId().equals(selectedId)) return c;
        }
        for (Card c : shown) {
            if (c.kind() == Kind.AVAILABLE) return c;
        }
        return shown.get(0);
    }

    /** Fallback portrait icon: the first ready or available quest of the NPC. */
    private String portraitFallback(NpcOffers offers) {
        // Ready quests come first, so a quest waiting to be claimed sets the portrait before any
        // available one.
        List<String> ids = new ArrayList<>(offers.readyToClaim());
        ids.addAll(offers.available());
        for (String id : ids) {
            QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(id);
            if (def != null) return QuestFacts.questIcon(def);
        }
        return null;
    }

    /** Renders the ready banner for the first ready quest of the NPC. Returns the
     *  quest id, null when nothing is ready. */
    private String renderReady(UICommandBuilder ui, List<String> ready) {
        QuestDefinition def = null;
        // Ready ids without a definition are skipped. The banner shows the first one that has a
        // definition.
        for (String id : ready) {
            def = plugin.getQuestConfig().getQuestDefinition(id);
            if (def != null) break;
        }
        ui.set("#OReady.Visible", def != null);
        ui.set("#OReadyGap.Visible", def != null);
        if (def == null) return null;

        QuestFacts.Entry e = facts.entry(def);
        Ui.icon(ui, "#ORIcon", e.icon());
        Ui.ring(ui, "#ORRar", e.rarity());
        ui.set("#ORName.Text", facts.name(def));
        ui.set("#ORChipLabel.Text", BookText.t("state.ready"));
        Ui.size(ui, "#ORChip", Ui.chipWidth(BookText.t("state.ready")), 20);
        // The "more ready" count includes every ready id, even those skipped above.
        ui.set("#ORMore.Text", ready.size() > 1 ? BookText.t("npc.more_ready", ready.size() - 1) : "");
        StringBuilder obj = new StringBuilder();
        for (QuestFacts.ObjectiveLine line : e.objectives()) {
            if (obj.length() > 0) obj.append(" · ");
            obj.append(line.need()).append(' ').append(line.text());
        }
        ui.set("#ORObj.Text", obj.toString());
        RewardView.Rewards rewards = RewardView.of(plugin.getQuestConfig(), def, facts.multiplier(def));
        int cells = RewardView.render(ui, "#ORRewards", rewards, READY_REWARDS);
        // Size the reward row to the rendered cells.
        Ui.size(ui, "#ORRewards", Math.max(1, cells) * 66, 56);
        ui.set("#ORClaimBtn.Text", BookText.t("npc.claim"));
        return def.getId();
    }

    /** Fills one offer card; lines the screen does not show keep format defaults. */
    private void card(UICommandBuilder ui, String s, Card c, boolean selected) {
        QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(c.questId());
        // def is non-null here because cards() drops quests missing from the config.
        QuestFacts.Entry e = facts.entry(def);
        boolean locked = c.kind() == Kind.LOCKED;

        // Selection marker, icon and rarity; locked cards are dimmed.
        ui.set(s + " #OcSel.Visible", selected);
        Ui.icon(ui, s + " #OcIcon", e.icon());
        Ui.ringOn(ui, s + " #OcRar", e.rarity());
        ui.set(s + " #OcDim.Visible", locked);

        // Name; locked cards show it greyed.
        ui.set(s + " #OcName.Text", facts.name(def));
        ui.set(s + " #OcName.Style.TextColor", locked ? "#938f86ff" : "#eef0f4ff");

        // State chip next to the name: available — new (not yet accepted),
        // accepted — already taken, locked — not yet offered.
        String state = switch (c.kind()) {
            case AVAILABLE -> BookText.t("state.new");
            case ACCEPTED -> BookText.t("npc.state_accepted");
            case LOCKED -> BookText.t("state.locked");
        };
        Ui.chip(ui, s + " #OcState", s + " #OcStateLabel", state,
                c.kind() == Kind.ACCEPTED ? "#eef0f4ff" : "#938f86ff", "#2a3240ff");

        // Difficulty chip in rarity color; the multiplier is dropped when the
        // label no longer fits beside the state chip.
        double mult = facts.multiplier(def);
        String name = facts.difficultyName(def);
        // Options are listed longest first; the bare name is the fallback. With a state chip 60 px
        // wide, 206 - 60 - 6 = 140 px remain for this chip.
        List<String> options = mult > 1.0
                ? List.of(name + " · ×" + BookModel.trimNumber(mult), name)
                : List.of(name);
        String color = BookModel.rarityColor(e.rarity());
        Ui.chip(ui, s + " #OcDiff", s + " #OcDiffLabel",
                BookModel.fitChip(options, CARD_CHIPS - Ui.chipWidth(state) - CARD_CHIP_GAP),
                color, "#2a3240ff");

        ui.set(s + " #OcDesc.Text", facts.description(def));
        // Section headlines.
        ui.set(s + " #OcObjHead.Text", BookText.t("detail.objectives"));
        ui.set(s + " #OcRwHead.Text", BookText.t("detail.rewards"));

        // First objectives inline, then a "+n more" line.
        List<QuestFacts.ObjectiveLine> lines = e.objectives();
        // Row widgets #OcO0 to #OcO2 must exist in the card template. With 5 objectives, 3 rows
        // show and the "more" line reads 2.
        for (int j = 0; j < Math.min(lines.size(), CARD_OBJECTIVES); j++) {
            QuestFacts.ObjectiveLine line = lines.get(j);
            String o = s + " #OcO" + j;
            ui.set(o + ".Visible", true);
            // Without an icon, the row keeps the template's icon setting.
            if (line.icon() != null) {
                ui.set(o + "Icon.ItemId", line.icon());
                ui.set(o + "Icon.Visible", true);
            }
            ui.set(o + "Text.Text", line.text());
            ui.set(o + "Count.Text", line.have() + " / " + line.need());
        }
        if (lines.size() > CARD_OBJECTIVES) {
            ui.set(s + " #OcObjMore.Visible", true);
            ui.set(s + " #OcObjMore.Text", BookText.t("npc.more_objectives",
                    lines.size() - CARD_OBJECTIVES));
        }

        RewardView.render(ui, s + " #OcRewards", RewardView.of(plugin.getQuestConfig(), def, mult), CARD_REWARDS);

        // Lock overlay reason.
        ui.set(s + " #OcLock.Visible", locked);
        if (locked) ui.set(s + " #OcLockLabel.Text",
                c.lockText() != null ? c.lockText() : BookText.t("npc.locked"));
    }

    // ========================================================================
    // Delivery screen
    // ========================================================================

    /** Renders the delivery screen. Returns how many items one give-all click takes. */
    public int renderDelivery(UICommandBuilder ui, List<DeliveryLine> lines,
                              String status, boolean statusOk, boolean done) {
        // One shared quest drives the name and the mark; with more quests the
        // quest names appear in the line texts.
        List<DeliveryLine> shown = new ArrayList<>();
        // total sums every line, including those beyond the three shown, so the give-all count
        // covers hidden lines too.
        int total = 0;
        for (DeliveryLine l : lines) {
            total += l.takeNow();
            if (l.takeNow() > 0 && shown.size() < MAX_DELIVERY_LINES) shown.add(l);
        }
        // The first shown line wins. When nothing is deliverable, the first line is used even with
        // takeNow 0, and null only when there are no lines at all.
        String questId = shown.isEmpty()
                ? (lines.isEmpty() ? null : lines.get(0).questId())
                : shown.get(0).questId();
        // allMatch on an empty stream is true, so with no deliverable line the title and mark
        // follow the first line's quest.
        boolean oneQuest = shown.stream().allMatch(l -> l.questId().equals(
                shown.isEmpty() ? null : shown.get(0).questId()));
        QuestDefinition def = questId != null
                ? plugin.getQuestConfig().getQuestDefinition(questId) : null;

        ui.set("#DlHead.Text", BookText.t("deliver.head", npc.name()));
        ui.set("#DlTitle.Text", def != null && oneQuest ? facts.name(def) : npc.name());
        ui.set("#DlQuote.Text", npc.greeting());
        if (def != null) {
            QuestFacts.Entry e = facts.entry(def);
            Ui.icon(ui, "#DlIcon", e.icon());
            Ui.ring(ui, "#DlRar", e.rarity());
        }

        ui.clear("#DlLines");
        for (int i = 0; i < shown.size(); i++) ui.append("#DlLines", LINE_UI);
        // Fixed height per line count.
        Ui.height(ui, "#DlLines", Math.max(0, shown.size()) * 138);
        for (int i = 0; i < shown.size(); i++) {
            line(ui, "#DlLines[" + i + "]", shown.get(i), oneQuest);
        }
        // Deliverable lines beyond the shown ones.
        int hidden = (int) lines.stream().filter(l -> l.takeNow() > 0).count() - shown.size();
        ui.set("#DlMore.Visible", hidden > 0);
        if (hidden > 0) ui.set("#DlMore.Text", BookText.t("deliver.more", hidden));
        ui.set("#DlNote.Text", BookText.t("deliver.note"));

        boolean hasStatus = status != null && !status.isBlank();
        ui.set("#DlStatus.Visible", hasStatus);
        if (hasStatus) {
            // The status line is a row: dot plus text.
            ui.set("#DlStatusLabel.Text", status);
            ui.set("#DlStatusLabel.Style.TextColor", statusOk ? "#43c98bff" : "#f18da0ff");
            ui.setObject("#DlStatusDot.Background",
                    Ui.texture(statusOk ? "Quests/dot-ok.png" : "Quests/dot-danger.png"));
        }

        // Give button: names amount and item for a lone line, otherwise the total.
        boolean canGive = !done && total > 0;
        ui.set("#DlGiveBtn.Visible", canGive);
        ui.set("#DlGiveOff.Visible", !canGive);
        if (canGive) {
            // Safe without a size check: canGive needs total > 0, so some line has takeNow > 0,
            // and the first such line is always added to shown because shown starts empty.
            DeliveryLine first = shown.get(0);
            // The single-item label is used only when exactly one line is deliverable in total.
            // Otherwise the button names the summed amount.
            String label = shown.size() == 1 && hidden <= 0
                    ? BookText.t("deliver.give_one", first.takeNow(), itemName(first.itemId()))
                    : BookText.t("deliver.give_all", total);
            ui.set("#DlGiveBtn.Text", label);
        } else {
            ui.set("#DlGiveOffLabel.Text", BookText.t(done ? "deliver.done" : "deliver.nothing"));
        }
        ui.set("#DlKeepBtn.Text", BookText.t(done ? "btn.close" : "deliver.keep"));

        // Window height follows the content.
        Ui.size(ui, "#DlWin", 680, 278 + shown.size() * 138
                + (hidden > 0 ? 18 : 0) + (hasStatus ? 26 : 0));

        // This is the amount the give click is expected to take across all lines, not just the
        // shown ones.
        return total;
    }

    /** Fills one delivery line. */
    private void line(UICommandBuilder ui, String s, DeliveryLine l, boolean oneQuest) {
        QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(l.questId());
        Objective obj = def != null ? def.getObjective(l.objectiveId()) : null;

        String text = obj != null ? facts.objectiveText(obj) : l.objectiveId();
        if (!oneQuest && def != null) text = facts.name(def) + " · " + text;
        ui.set(s + " #DlObj.Text", text);

        // Progress as have / need.
        ui.set(s + " #DlCount.Text", BookText.n(l.have()) + " / " + BookText.n(l.need()));

        // Layered fill: the base shows what the player has, the tip what the
        // delivery adds.
        int haveW = BookModel.fillWidth(BookModel.fraction(l.have(), l.need()), DELIVERY_BAR);
        int afterW = BookModel.fillWidth(BookModel.fraction(l.afterDelivery(), l.need()), DELIVERY_BAR);
        ui.set(s + " #DlHave.Visible", haveW > 0);
        if (haveW > 0) Ui.box(ui, s + " #DlHave", 1, 1, haveW, 4);
        // The tip is hidden when the delivery adds nothing visible, such as both fills rounding to
        // the same width.
        int addW = afterW - haveW;
        ui.set(s + " #DlAdd.Visible", addW > 0);
        if (addW > 0) Ui.box(ui, s + " #DlAdd", 1 + haveW, 1, addW, 4);

        // Item plus delivered quantity over the icon.
        Ui.icon(ui, s + " #DlItem", l.itemId());
        // A quantity of 1 is left blank over the icon.
        ui.set(s + " #DlQty.Text", l.takeNow() > 1 ? String.valueOf(l.takeNow()) : "");

        // Line text with the amount and the item name filled in.
        int remaining = l.missing() - l.takeNow();
        // The "{0}" and "{1}" placeholders are passed through as literal text so Ui.fill can
        // replace them with the amount and the item name as spans.
        String template = remaining > 0
                ? BookText.t("deliver.line_partial", "{0}", "{1}", npc.name(), remaining)
                : BookText.t("deliver.line_full", "{0}", "{1}", npc.name());
        ui.set(s + " #DlText.TextSpans", Ui.fill(template,
                Message.raw(String.valueOf(l.takeNow())), Items.name(l.itemId())));
    }

    /** The item's name in the player's language, the id when none is known. */
    private static String itemName(String itemId) {
        // Falls back to the raw id when no name exists in the player's language.
        String name = QuestLocalization.getTargetName(itemId, QuestI18n.getInstance().getShortLanguage());
        return name != null && !name.isEmpty() ? name : itemId;
    }
}
