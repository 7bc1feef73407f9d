/*
 * Fills the detail pane for one selected quest entry. render shows or hides the pane's sections
 * depending on whether an entry is selected. It always draws the status line, then runs head,
 * description, objectives, rewards, giver and footer in turn, each writing its own element ids.
 * Player data and quest config are fetched once in the constructor and read by the footer's reroll
 * check and the reward lookup. The footer derives the button set and note from the entry's state,
 * its NPC start and claim flags, and an optional reroll quote.
 */
package com.draterel.quests.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.book.RerollQuote;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.hud.QuestProximityToastManager;
import com.draterel.quests.localization.QuestI18n;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail pane: head, objectives, reward cells and the action row for
 * whichever quest is selected.
 */
public final class DetailView {

    public static final String OBJECTIVE_UI = "Pages/QuestBook/QuestBookObjective.ui";

    private static final int OBJECTIVE_ROW = 44;
    /**
     * Full pixel width of an objective bar; Ui.fill receives it with the fill fraction.
     */
    private static final int OBJECTIVE_BAR = 438;
    private static final int MAX_REWARD_CELLS = 7;
    /**
     * Pixel width shared by the three head chips. The difficulty chip gets whatever the type and
     * state chips and two gaps leave.
     */
    private static final int CHIP_ROW = 422;
    private static final int CHIP_GAP = 8;

    private final BookSource source;
    private final PlayerRef viewer;
    private final PlayerQuestData data;
    private final QuestFacts facts;
    private final QuestConfig config;

    public DetailView(QuestPlugin plugin, BookSource source, PlayerRef viewer, QuestFacts facts) {
        this.source = source;
        this.viewer = viewer;
        this.data = source.data();
        this.facts = facts;
        this.config = plugin.getQuestConfig();
    }

    public void render(UICommandBuilder ui, QuestFacts.Entry e, BookView.PageState st, BookModel.Tab tab) {
        boolean has = e != null;
        ui.set("#DetailEmpty.Visible", !has);
        ui.set("#DHead.Visible", has);
        ui.set("#DHeadGap.Visible", has);
        ui.set("#DBodyBox.Visible", has);
        ui.set("#DButtons.Visible", has);
        ui.set("#DNote.Visible", has);

        // Runs before the early return, so a status message shows even when no quest is selected.
        renderStatus(ui, st);
        if (!has) {
            ui.set("#DetailEmpty.Text", BookText.t("detail.empty"));
            return;
        }

        QuestDefinition def = e.def();
        renderHead(ui, e, def);
        ui.set("#DDesc.Text", facts.description(def));
        renderObjectives(ui, e);
        renderRewards(ui, e, def);
        renderGiver(ui, e);
        renderFooter(ui, e, tab);
    }

    private void renderHead(UICommandBuilder ui, QuestFacts.Entry e, QuestDefinition def) {
        Ui.icon(ui, "#DIcon", e.icon());
        Ui.ring(ui, "#DRar", e.rarity());
        ui.set("#DDim.Visible", e.state() == BookModel.State.LOCKED);
        ui.set("#DName.Text", facts.name(def));
        ui.set("#DName.Style.TextColor", e.state() == BookModel.State.LOCKED ? "#938f86ff" : "#e9d3a0ff");

        // Type and state chips always render; the difficulty chip drops its
        // multiplier text when the remaining room runs short.
        String type = QuestI18n.getInstance().get(QuestFacts.typeKey(def));
        Ui.chip(ui, "#DChipType", "#DChipTypeLabel", type, "#c9c3b6ff", "#2a3240ff");

        String[] chip = BookText.stateChip(e.state());
        Ui.chip(ui, "#DChipState", "#DChipStateLabel", chip[0], chip[1], chip[2]);

        double mult = facts.multiplier(def);
        String name = facts.difficultyName(def);
        List<String> options = new ArrayList<>();
        // Multiplier variants are offered only above 1, fullest first. The bare difficulty name is
        // always last as the shortest option.
        if (mult > 1) {
            options.add(name + " \u00b7 " + BookText.t("detail.reward_x", BookModel.trimNumber(mult)));
            options.add(name + " \u00b7 \u00d7" + BookModel.trimNumber(mult));
        }
        options.add(name);
        // With type and state chips 80 and 90 wide: 422 - 80 - 90 - 16 = 236 px left for the
        // difficulty chip.
        int room = CHIP_ROW - Ui.chipWidth(type) - Ui.chipWidth(chip[0]) - 2 * CHIP_GAP;
        String rarityColor = BookModel.rarityColor(e.rarity());
        Ui.chip(ui, "#DChipDiff", "#DChipDiffLabel",
                BookModel.fitChip(options, room), rarityColor, dim(rarityColor));
    }

    /**
     * Blends the rarity colour 45/55 with the dark background colour.
     */
    private static String dim(String hex) {
        // Expects "#rrggbb" with at least seven characters; a shorter or non-hex string throws
        // here.
        int r = Integer.parseInt(hex.substring(1, 3), 16);
        int g = Integer.parseInt(hex.substring(3, 5), 16);
        int b = Integer.parseInt(hex.substring(5, 7), 16);
        int br = 0x12, bg = 0x18, bb = 0x23;
        // Alpha is always written as ff. White "#ffffff" gives 255*0.45+18*0.55=124.65 -> 7d,
        // 255*0.45+24*0.55=127.95 -> 80, and 255*0.45+35*0.55=134 -> 86, so "#7d8086ff".
        return String.format("#%02x%02x%02xff",
                Math.round(r * 0.45f + br * 0.55f),
                Math.round(g * 0.45f + bg * 0.55f),
                Math.round(b * 0.45f + bb * 0.55f));
    }

    private void renderObjectives(UICommandBuilder ui, QuestFacts.Entry e) {
        List<QuestFacts.ObjectiveLine> lines = e.objectives();
        ui.set("#DObjSum.Text", BookText.t("detail.obj_sum", e.objectivesDone(), lines.size()));

        ui.clear("#DObjList");
        // Appends one template per objective after the clear, so "#DObjList[i]" addresses
        // objective i.
        for (int i = 0; i < lines.size(); i++) ui.append("#DObjList", OBJECTIVE_UI);
        // An empty list keeps one row's height (44 px) rather than collapsing to zero.
        Ui.height(ui, "#DObjList", Math.max(1, lines.size()) * OBJECTIVE_ROW);

        // A completed quest shows full bars and counts whatever progress is stored.
        boolean done = e.state() == BookModel.State.COMPLETED;
        for (int i = 0; i < lines.size(); i++) {
            QuestFacts.ObjectiveLine line = lines.get(i);
            String s = "#DObjList[" + i + "]";
            boolean full = done || line.done();

            ui.set(s + " #ObText.Text", line.text());
            ui.set(s + " #ObText.Style.TextColor", line.locked() || e.state() == BookModel.State.LOCKED ? "#5f6470ff" : "#eef0f4ff");
            // For a completed quest with 3 of 5 stored, this displays "5 / 5".
            int have = done ? line.need() : line.have();
            ui.set(s + " #ObCount.Text", BookText.n(have) + " / " + BookText.n(line.need()));
            ui.set(s + " #ObCount.Style.TextColor", full ? "#d4af6aff" : "#938f86ff");

            // Locked objectives show the padlock in place of the item.
            if (line.locked()) {
                ui.set(s + " #ObLock.Visible", true);
            } else if (line.icon() != null) {
                ui.set(s + " #ObIcon.ItemId", line.icon());
                ui.set(s + " #ObIcon.Visible", true);
            }

            // A completed quest fills the whole bar. Otherwise BookModel.fraction of have and need
            // sets the width within the 438 px bar. Full bars are recoloured gold.
            Ui.fill(ui, s + " #ObFill", done ? 1 : BookModel.fraction(line.have(), line.need()), OBJECTIVE_BAR);
            if (full) Ui.background(ui, s + " #ObFill", "#d4af6aff");
        }
    }

    private void renderRewards(UICommandBuilder ui, QuestFacts.Entry e, QuestDefinition def) {
        double mult = facts.multiplier(def);
        RewardView.Rewards rewards = RewardView.of(config, def, mult);

        // Any multiplier other than 1, including one below 1, gets the multiplier note, while the
        // head chip shows multiplier text only above 1.
        String note = mult != 1 ? BookText.t("detail.reward_mult", BookModel.trimNumber(mult), facts.difficultyName(def)) : BookText.t("detail.reward_base");
        if (rewards.bonusTokens() > 0) {
            note += " \u00b7 " + BookText.t(def.isWeekly() ? "detail.reward_bonus_weekly" : "detail.reward_bonus_daily",
                    RewardView.displayTokens(rewards.bonusTokens()));
        }
        ui.set("#DRewardNote.Text", note);

        int cells = RewardView.render(ui, "#DRewards", rewards, MAX_REWARD_CELLS);
        // Collapse the reward row when there are no cells to show.
        Ui.height(ui, "#DRewards", cells > 0 ? 62 : 0);

        // Extras and rewards that didn't fit into cells are listed as text.
        StringBuilder extra = new StringBuilder();
        for (String x : rewards.extras()) {
            if (extra.length() > 0) extra.append(" \u00b7 ");
            extra.append(x);
        }
        // Counts rewards that were not drawn as cells. If render returns 7 of 9 slots, text for 2
        // more is added.
        int hidden = rewards.slotCount() - cells;
        if (hidden > 0) {
            if (extra.length() > 0) extra.append(" \u00b7 ");
            extra.append(BookText.t("detail.more_rewards", hidden));
        }

        if (cells == 0 && extra.length() == 0) {
            extra.append(BookText.t("detail.no_rewards"));
        }
        // Hidden only when cells were drawn and there are no extras or overflow; with zero cells
        // the no-rewards text guarantees it shows.
        ui.set("#DExtra.Visible", extra.length() > 0);
        ui.set("#DExtra.Text", extra.toString());
    }

    private void renderGiver(UICommandBuilder ui, QuestFacts.Entry e) {
        String giver = e.giverId();
        String name = QuestFacts.citizenName(giver);
        // The block needs both a giver id and a resolvable citizen name. Otherwise it is hidden
        // and none of its fields are written.
        boolean show = giver != null && name != null;
        ui.set("#DGiver.Visible", show);
        if (!show) return;

        ui.set("#DGiverName.Text", name);
        ui.set("#DGiverPlace.Text", QuestFacts.place(giver));

        // Uses the avatar already cached for this viewer; the quest icon covers the rest.
        String avatar = viewer != null ? QuestProximityToastManager.cachedAvatar(viewer.getUuid(), giver) : null;
        ui.set("#DGiverImg.Visible", avatar != null);
        if (avatar != null) ui.setObject("#DGiverImg.Background", Ui.texture(avatar));
        // Exactly one of the avatar image and the quest icon is visible.
        if (avatar == null) Ui.icon(ui, "#DGiverIcon", e.icon());
        else ui.set("#DGiverIcon.Visible", false);

        String note;
        if (e.npcClaim()) {
            // NPC-claim quests use the "now" wording only in the READY state.
            note = BookText.t(e.state() == BookModel.State.READY ? "giver.turn_in_now" : "giver.turn_in", name);
        } else {
            note = BookText.t("giver.hands_out", name);
        }
        ui.set("#DGiverNote.Text", note);
    }

    private void renderFooter(UICommandBuilder ui, QuestFacts.Entry e, BookModel.Tab tab) {
        // Reroll is only quoted for current daily/weekly quests that are still new.
        boolean dailyOrWeekly = isCurrentDailyOrWeekly(e.id());
        // If any condition fails, no quote is requested, quote stays null and rerollable is false.
        RerollQuote quote = dailyOrWeekly && e.state() == BookModel.State.NEW && config.isRerollEnabled()
                ? source.rerollQuote(e.id())
                : null;
        boolean rerollable = quote != null && quote.allowed();

        BookModel.Buttons b = BookModel.buttons(e.state(), rerollable, e.npcStart(), e.npcClaim());
        String noteKey = BookModel.noteKey(e.state(), e.npcStart(), e.npcClaim(), rerollable);
        String giverName = QuestFacts.citizenName(e.giverId());
        // Fallback used by the three note keys and two button labels that name the giver.
        String who = giverName != null ? giverName : BookText.t("giver.unknown");

        String note;
        if ("new_reroll".equals(noteKey)) {
            // Reads quote, which is non-null whenever rerollable is true. Free quotes show the
            // free rerolls left; paid ones show the cost and currency.
            note = quote.isFree() ? BookText.t("dnote.new_reroll_free", quote.freeLeft())
                    : BookText.t("dnote.new_reroll_paid", BookText.n(quote.cost()), BookText.currency(quote.currencyKey()));
        } else if ("ready_npc".equals(noteKey) || "new_npc".equals(noteKey) || "locked".equals(noteKey)) {
            note = BookText.t("dnote." + noteKey, who);
        } else {
            note = BookText.t("dnote." + noteKey);
        }
        ui.set("#DNote.Text", note);

        ui.set("#RerollBtn.Visible", b.reroll());
        ui.set("#RerollGap.Visible", b.reroll());
        ui.set("#AbandonBtn.Visible", b.abandon());
        ui.set("#AbandonGap.Visible", b.abandon());
        ui.set("#TrackBtn.Visible", b.track());
        ui.set("#TrackGap.Visible", b.track());
        if (b.track()) {
            ui.set("#TrackBtn.Text", BookText.t(e.tracked() ? "btn.tracked" : "btn.track"));
        }

        BookModel.Main main = b.main();
        ui.set("#MainBtn.Visible", main.enabled());
        ui.set("#MainOff.Visible", !main.enabled());
        // A switch expression over Main without a default, so it must list every constant or it
        // will not compile.
        String label = switch (main) {
            case START -> BookText.t("btn.start");
            case CLAIM -> BookText.t("btn.claim");
            case ACCEPT_AT_NPC -> BookText.t("btn.accept_at", who);
            case CLAIM_AT_NPC -> BookText.t("btn.claim_at", who);
            case IN_PROGRESS -> BookText.t("btn.in_progress", e.objectivesDone(), e.objectives().size());
            case COMPLETED -> BookText.t("btn.completed");
            case LOCKED -> BookText.t("btn.locked");
        };
        // The enabled and disabled buttons are separate elements, so the label goes to whichever
        // one is visible.
        if (main.enabled()) ui.set("#MainBtn.Text", label);
        else ui.set("#MainOffLabel.Text", label);
    }

    private boolean isCurrentDailyOrWeekly(String questId) {
        List<String> daily = data.getCurrentDailyQuests();
        List<String> weekly = data.getCurrentWeeklyQuests();
        // A null daily or weekly list counts as containing nothing.
        return (daily != null && daily.contains(questId)) || (weekly != null && weekly.contains(questId));
    }

    private void renderStatus(UICommandBuilder ui, BookView.PageState st) {
        // A null or blank status hides the line. statusOk chooses green text with the ok dot, or
        // pink text with the danger dot.
        boolean show = st.status() != null && !st.status().isBlank();
        ui.set("#DStatus.Visible", show);
        if (!show) return;
        ui.set("#DStatusLabel.Text", st.status());
        ui.set("#DStatusLabel.Style.TextColor", st.statusOk() ? "#43c98bff" : "#f18da0ff");
        ui.setObject("#DStatusDot.Background", Ui.texture(st.statusOk() ? "Quests/dot-ok.png" : "Quests/dot-danger.png"));
    }
}
