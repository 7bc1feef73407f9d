/*
 * Draws the quest book's modal layer into a UI command builder from the page state. render picks
 * the open modal, sets the visibility of every modal block, then fills only the open one and sizes
 * the shared window. The abandon and reroll modals read display data through QuestFacts and live
 * numbers (delivered items, reroll quote, balance) through the BookSource. The settings modal is
 * drawn from the page state's draft. Every render writes all visibility flags, so a modal closed
 * since the last render is hidden again.
 */
package com.draterel.quests.ui.book;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.book.ItemAmount;
import com.draterel.quests.book.RerollQuote;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.kslang.KsLang;

import java.util.ArrayList;
import java.util.List;

/**
 * Modal-Schicht des Quest-Book — drei Modals, eines pro View-Model-{@link BookModel.Modal}:
 * Bestätigung zum Abgeben, Reroll und die Einstellungen.
 */
public final class ModalView {
    /**
     * Width shared by the abandon and reroll modals; each modal passes its own height to frame.
     */
    private static final int SMALL = 560;
    private static final int SETTINGS_WIDTH = 600;

    private final QuestPlugin plugin;
    private final BookSource source;
    private final PlayerRef viewer;
    private final QuestFacts facts;

    public ModalView(QuestPlugin plugin, BookSource source, PlayerRef viewer, QuestFacts facts) {
        this.plugin = plugin;
        this.source = source;
        this.viewer = viewer;
        this.facts = facts;
    }

    public void render(UICommandBuilder ui, BookView.PageState st) {
        BookModel.Modal modal = st.modal();
        // The quest id is looked up in the quest config; an unknown or absent id leaves def null,
        // which the next line turns into a closed modal.
        QuestDefinition def = st.modalQuestId() != null ? plugin.getQuestConfig().getQuestDefinition(st.modalQuestId()) : null;
        // Quest-Modal ohne gültige Quest schließt sich.
        if ((modal == BookModel.Modal.ABANDON || modal == BookModel.Modal.REROLL) && def == null) modal = BookModel.Modal.NONE;

        ui.set("#ModalLayer.Visible", modal != BookModel.Modal.NONE);
        // #MQuest is the quest box shared by both quest modals and filled by questBox.
        ui.set("#MQuest.Visible", modal == BookModel.Modal.ABANDON || modal == BookModel.Modal.REROLL);
        ui.set("#MAbandon.Visible", modal == BookModel.Modal.ABANDON);
        ui.set("#MReroll.Visible", modal == BookModel.Modal.REROLL);
        ui.set("#MSettings.Visible", modal == BookModel.Modal.SETTINGS);

        // Because of the reset above, def is non-null in the ABANDON and REROLL branches; NONE
        // draws nothing beyond the hidden layer.
        switch (modal) {
            case ABANDON -> renderAbandon(ui, facts.entry(def));
            case REROLL -> renderReroll(ui, facts.entry(def), st);
            case SETTINGS -> renderSettings(ui, st.draft(), st.settingsSaved());
            default -> { }
        }
    }

    /** Kleiner Quest-Block mit Icon, Rarity-Ring, Name und zwei Unter-Zeilen. */
    private void questBox(UICommandBuilder ui, QuestFacts.Entry e, String sub, String side) {
        // Both quest modals write to these same fixed ids, so only one of them can be filled at a
        // time.
        Ui.icon(ui, "#MQIcon", e.icon());
        Ui.ring(ui, "#MQRar", e.rarity());
        ui.set("#MQName.Text", facts.name(e.def()));
        ui.set("#MQSub.Text", sub);
        ui.set("#MQSide.Text", side);
    }

    private void renderAbandon(UICommandBuilder ui, QuestFacts.Entry e) {
        ui.set("#ModalTitle.Text", BookText.t("abandon.title"));
        // The sub line shows done versus total objectives, for example 2 of 3; the side text stays
        // empty here.
        questBox(ui, e, BookText.t("detail.obj_sum", e.objectivesDone(), e.objectives().size()), "");
        ui.set("#MAText.Text", BookText.t("abandon.text"));
        List<ItemAmount> delivered = source.deliveredItems(e.id());
        // The warning row only appears when items were already delivered for this quest, and it
        // grows the window from 330 to 404 in height.
        boolean warn = delivered != null && !delivered.isEmpty();
        ui.set("#MADelivered.Visible", warn);
        if (warn) {
            List<String> ids = new ArrayList<>();
            List<Integer> amounts = new ArrayList<>();
            for (ItemAmount a : delivered) { ids.add(a.itemId()); amounts.add(a.amount()); }
            Message list = Ui.itemList(ids, amounts, 3);
            ui.set("#MADeliveredLabel.TextSpans", Ui.fill(BookText.t("abandon.delivered"), list));
            // The icon shows only the first delivered item, while the label lists the items
            // through Ui.itemList.
            Ui.icon(ui, "#MADeliveredIcon", ids.get(0));
            // A quantity of 1 leaves the count blank, so only stacks above one show a number.
            ui.set("#MADeliveredQty.Text", amounts.get(0) > 1 ? String.valueOf(amounts.get(0)) : "");
        }
        ui.set("#MABackBtn.Text", BookText.t("btn.back"));
        ui.set("#MAConfirmBtn.Text", BookText.t("abandon.confirm"));
        frame(ui, SMALL, warn ? 404 : 330);
    }

    private void renderReroll(UICommandBuilder ui, QuestFacts.Entry e, BookView.PageState st) {
        QuestDefinition def = e.def();
        ui.set("#ModalTitle.Text", BookText.t("reroll.title"));
        double mult = facts.multiplier(def);
        // A multiplier of 1.0 or less adds nothing; for 1.5 the difficulty name gets a middle dot
        // and the reward text with the trimmed number appended.
        String tier = facts.difficultyName(def) + (mult > 1.0 ? " \u00b7 " + BookText.t("detail.reward_x", BookModel.trimNumber(mult)) : "");
        String typeWord = BookText.t(def.isWeekly() ? "reroll.weekly_word" : "reroll.daily_word");
        questBox(ui, e, tier, BookText.t("reroll.same_rarity", typeWord));

        RerollQuote q = source.rerollQuote(e.id());
        BookView.RerollOutcome outcome = st.rerollOutcome();

        // Cost column.
        ui.set("#MRCostHead.Text", BookText.t("reroll.cost"));
        // Three cost cases: a free reroll in green with the free rerolls left for the day or week,
        // a paid one with cost and currency, and a grey dash when the quote is missing or
        // rerolling is not allowed.
        if (q != null && q.allowed()) {
            if (q.isFree()) {
                ui.set("#MRCost.Text", BookText.t("reroll.free"));
                ui.set("#MRCost.Style.TextColor", "#43c98bff");
                ui.set("#MRCostSub.Text", BookText.t(def.isWeekly() ? "reroll.free_left_week" : "reroll.free_left_day", q.freeLeft()));
            } else {
                ui.set("#MRCost.Text", BookText.n(q.cost()) + " " + BookText.currency(q.currencyKey()));
                ui.set("#MRCost.Style.TextColor", "#eef0f4ff");
                ui.set("#MRCostSub.Text", BookText.t("reroll.paid_sub"));
            }
        } else {
            ui.set("#MRCost.Text", "-");
            ui.set("#MRCost.Style.TextColor", "#5f6470ff");
            ui.set("#MRCostSub.Text", BookText.t("reroll.not_allowed"));
        }

        // Balance column.
        ui.set("#MRNextHead.Text", BookText.t("reroll.balance"));
        ui.set("#MRNext.Text", BookView.balanceText(source.balance()) + " " + RewardView.currencyName());
        // A missing quote counts as unaffordable, so the balance turns red and shows the
        // low-balance text.
        boolean affordable = q != null && q.canAfford();
        ui.set("#MRNext.Style.TextColor", affordable ? "#eef0f4ff" : "#f18da0ff");
        ui.set("#MRNextSub.Text", BookText.t(affordable ? "reroll.balance_ok" : "reroll.balance_low"));
        ui.set("#MRNote.Text", BookText.t("reroll.note"));

        // Execute result row.
        String resultText = null;
        boolean resultOk = false;
        // An outcome from an earlier reroll attempt takes precedence; otherwise a warning shows
        // when rerolling is allowed but no alternative quest exists, and it is drawn red because
        // resultOk stays false.
        if (outcome != null) { resultText = outcome.text(); resultOk = outcome.ok(); }
        else if (q != null && q.allowed() && !q.hasAlternative()) resultText = BookText.t("reroll.no_alternative");
        ui.set("#MRResult.Visible", resultText != null);
        if (resultText != null) {
            ui.set("#MRResultLabel.Text", resultText);
            ui.set("#MRResultLabel.Style.TextColor", resultOk ? "#43c98bff" : "#f18da0ff");
            Ui.background(ui, "#MRResult", resultOk ? "#24513cff" : "#9a3346ff");
            ui.setObject("#MRResultDot.Background", Ui.texture(resultOk ? "Quests/dot-ok.png" : "Quests/dot-danger.png"));
        }

        // Confirm is offered only before any outcome, with an allowed, affordable quote that has
        // an alternative, and only while the quest is in the NEW state.
        boolean canConfirm = outcome == null && q != null && q.allowed() && q.canAfford() && q.hasAlternative()
                && e.state() == BookModel.State.NEW;
        ui.set("#MRConfirmBtn.Visible", canConfirm);
        ui.set("#MRConfirmOff.Visible", !canConfirm);
        if (canConfirm) {
            ui.set("#MRConfirmBtn.Text", q.isFree()
                    ? BookText.t("reroll.btn_free")
                    : BookText.t("reroll.btn_paid", BookText.n(q.cost()), BookText.currency(q.currencyKey())));
        } else {
            // Label order for the disabled button: done after an outcome, cannot-afford when
            // allowed but unaffordable, otherwise unavailable (missing quote, not allowed, no
            // alternative, or a state other than NEW).
            String key = outcome != null ? "reroll.btn_done"
                    : (q != null && q.allowed() && !q.canAfford() ? "reroll.btn_cant_afford" : "reroll.btn_unavailable");
            ui.set("#MRConfirmOffLabel.Text", BookText.t(key));
        }
        // Once an outcome exists the back button reads close.
        ui.set("#MRBackBtn.Text", BookText.t(outcome != null ? "btn.close" : "btn.back"));
        // The window is 452 high with the result row and 410 without it.
        frame(ui, SMALL, resultText != null ? 452 : 410);
    }

    private void renderSettings(UICommandBuilder ui, BookView.Draft d, boolean saved) {
        ui.set("#ModalTitle.Text", BookText.t("set.title"));
        ui.set("#MSDisplayHead.Text", BookText.t("set.display"));
        // Toggle-Reihen, Index 0–3.
        toggle(ui, 0, "set.show_tracker", d.hud);
        toggle(ui, 1, "set.show_objectives", d.objectives);
        toggle(ui, 2, "set.toasts", d.toasts);
        toggle(ui, 3, "set.auto_untrack", d.autoUntrack);
        // The two steppers hold the draft's maximum tracked quests and maximum shown objectives.
        steps(ui, "#MSQ", d.maxQuests);
        steps(ui, "#MSO", d.maxObjectives);
        ui.set("#MSQLabel.Text", BookText.t("set.quests"));
        ui.set("#MSOLabel.Text", BookText.t("set.objectives"));
        ui.set("#MSLangLabel.Text", BookText.t("set.language"));
        String lang = KsLang.getPlayerLanguage(viewer);
        // The stored language code is shown by its display name from the supported-language map,
        // or as the raw code if it is not listed.
        ui.set("#MSLangValue.Text", KsLang.getSupportedLanguages().getOrDefault(lang, lang));
        ui.set("#MSLangBtn.Text", BookText.t("set.language_change"));
        ui.set("#MSSaved.Visible", saved);
        ui.set("#MSSavedLabel.Text", BookText.t("set.saved"));
        ui.set("#MSDefaultBtn.Text", BookText.t("set.default"));
        ui.set("#MSSaveBtn.Text", BookText.t("set.save"));
        frame(ui, SETTINGS_WIDTH, 420);
    }

    /**
     * Each toggle row has separate On and Off elements, and exactly one of them is made visible.
     */
    private void toggle(UICommandBuilder ui, int i, String key, boolean on) {
        ui.set("#MST" + i + "Label.Text", BookText.t(key));
        ui.set("#MST" + i + "On.Visible", on);
        ui.set("#MST" + i + "Off.Visible", !on);
    }

    private void steps(UICommandBuilder ui, String prefix, int value) {
        // Steppers have five fixed positions 1 to 5; only the position equal to value is
        // highlighted, so a value outside that range highlights none.
        for (int n = 1; n <= 5; n++) {
            boolean on = (n == value);
            ui.set(prefix + n + "On.Visible", on);
            ui.set(prefix + n + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
        }
    }

    /**
     * All modals share the one #ModalWin window, so its size is set on every render to match the
     * open modal.
     */
    private void frame(UICommandBuilder ui, int width, int height) {
        Ui.size(ui, "#ModalWin", width, height);
    }

}
