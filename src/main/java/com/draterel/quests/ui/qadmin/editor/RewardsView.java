package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.lootbag.LootbagDefinition;
import com.draterel.core.ui.itempicker.ItemPicker;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.QuestEdits;
import com.draterel.quests.ui.qadmin.editor.model.RewardMath;
import com.draterel.quests.ui.qadmin.editor.model.RewardTypes;
import com.draterel.quests.ui.qadmin.editor.pick.PickState;
import com.draterel.quests.ui.qadmin.rewards.RewardBuilder;
import com.draterel.quests.ui.qadmin.rewards.RewardEdits;
import com.draterel.quests.ui.qadmin.rewards.RewardHost;
import com.draterel.quests.ui.qadmin.rewards.RewardText;

import java.util.List;

/**
 * The rewards tab of the flat quest editor: the reward rows, the add bar, the economy
 * summary and the difficulty factor. Rows are the shared {@link RewardBuilder} list
 * {@code #RwList} behind a {@link RewardHost} adapter.
 */
final class RewardsView {

    /**
     * Holds only static entry points; the tab keeps no state of its own between renders.
     */
    private RewardsView() {}

    /** The flat editor's rewards panel, packaged as the shared builder's host. */
    private record EdHost(Ed e) implements RewardHost {
        @Override public AdminCtx ctx() {
            return e.c;
        }

        @Override public RewardHost.ListState listState() {
            return e.st.rewardList;
        }

        /**
         * Read fresh from the quest on every call, so the builder always sees the current list.
         */
        @Override public java.util.List<Reward> rewards() {
            return QuestEdits.rewards(e.q);
        }

        /** Whole-list replace, so shifts and removals rebuild in place. */
        @Override public void changed(java.util.List<Reward> rewards) {
            e.q.setRewards(rewards);
            e.edited();
        }

        @Override public double factor() {
            return e.factor();
        }

        @Override public boolean factorColumn() {
            return true;
        }

        @Override public String action(String verb) {
            return EdUi.action("rw:" + verb);
        }

        @Override public String inputField(String field) {
            return Bind.action("editor", "in:" + field);
        }

        @Override public Severity worst(String field) {
            return e.worst(field);
        }

        @Override public String issueText(String field) {
            return e.issueText(field);
        }

        @Override public boolean focused(String field) {
            return e.focused(field);
        }

        @Override public void pickItem(int index, Reward r) {
            // The callback looks the quest up again, as it may have changed meanwhile.
            var d = e.d;
            String questId = e.id;
            var st = e.st;
            ItemPicker.Request req = ItemPicker.Request.single(e.t("qadmin.editor.rw.item_pick"),
                e.t("qadmin.editor.rw.item_pick_sub"), r.getItemId());
            // The callback runs later. It does nothing if the quest has gone, the picker returned
            // nothing, or the admin did not pick. After a pick, focus is cleared and the reward
            // list is flagged so the next render writes the new id into the row.
            e.c.pickItem(req, res -> {
                QuestDefinition q = d.quest(questId);
                if (q == null || res == null || res.kind() != ItemPicker.Kind.PICKED) return;
                QuestEdits.rewardValue(q, index, res.id());
                st.focus = null;
                st.rewardList.pushValues = true;
            });
        }

        @Override public void pickLootbag(int index, Reward r) {
            // No picker opens here. Setting st.picker lets the next render show it, pre-focused on
            // the reward's current lootbag.
            PickState p = new PickState(PickState.Kind.LOOTBAG, PickState.For.REWARD, index, false);
            p.focus = r.getLootbagId();
            e.st.picker = p;
        }

        @Override public void pickAchievement(int index, Reward r) {
            // Same pattern as the lootbag picker, pre-focused on the reward's current value.
            PickState p = new PickState(PickState.Kind.ACHIEVEMENT, PickState.For.REWARD, index, false);
            p.focus = RewardEdits.valueOf(r);
            e.st.picker = p;
        }
    }

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e, boolean push) {
        QuestDefinition q = e.q;
        List<Reward> rewards = QuestEdits.rewards(q);
        // Worked out once and shared by the factor readout, the list, the summary and the auto
        // note, so all four agree.
        double factor = e.factor();

        // The section header with its count.
        EdUi.section(ui, "#RwSec", e.t("qadmin.editor.rw.sec"));
        ui.set("#RwCount.Text", String.valueOf(rewards.size()));
        QaUi.newChip(ui, "#RwNew", e.t("qadmin.editor.new"), 32, 15, 1);
        // The factor readout names its source, the quest's difficulty.
        ui.set("#RwFactor.Text", e.t("qadmin.editor.rw.factor", RewardMath.factorText(factor),
            e.t("questbook.difficulty." + HeadView.diffKey(q.getDifficulty()))));

        // The list — the shared builder, factor column and cells and all.
        int total = RewardBuilder.render(ui, ev, new EdHost(e), "#RwList", push);
        // Cleared after the builder's pass, so a value push asked for by the item picker lasts for
        // exactly one render.
        e.st.rewardList.pushValues = false;
        // The list height comes from the builder's own total, so rows of different heights still
        // fit.
        QaUi.height(ui, "#RwList", total);
        ui.set("#RwEmpty.Visible", rewards.isEmpty());
        ui.set("#RwEmpty.Text", e.t("qadmin.editor.rw.empty"));

        // The add bar.
        EdUi.section(ui, "#RwAddSec", e.t("qadmin.editor.rw.add"));
        List<RewardTypes.Type> types = RewardTypes.all();
        boolean console = e.c.mayConsole();
        // Button ids follow the position in RewardTypes.all(). Changing that list's order or
        // length remaps #RaT0, #RaT1 and so on.
        for (int k = 0; k < types.size(); k++) {
            ui.set("#RaT" + k + "Label.Text", e.t(types.get(k).labelKey()));
            EdUi.click(ev, "#RaT" + k, "rw:add:" + types.get(k).id());
        }
        // Index 10 is fixed. The lock shows on whichever type sits eleventh in RewardTypes.all(),
        // and only for admins without console rights.
        ui.set("#RaT10Lock.Visible", !console);
        ui.set("#RwLockRow.Visible", !console);
        ui.set("#RwLockNote.Text", e.t("qadmin.editor.rw.lock_note"));

        // The economy summary.
        ui.set("#RwSumSec.Text", e.t("qadmin.editor.rw.sum_sec"));
        ui.set("#RwSum.Text", RewardText.summary(e.c, rewards, factor));

        // What finishing the quest grants on top.
        ui.set("#RwAuto.Text", autoNote(e, q, factor));
    }

    /** The automatic token grant for this quest's kind, scaled by the difficulty factor,
     *  with the configured base value. */
    private static String autoNote(Ed e, QuestDefinition q, double factor) {
        QuestConfig cfg = e.c.plugin().getQuestConfig();
        // Without a loaded config there is no base value to show, so the note is left blank.
        if (cfg == null) return "";
        // Daily is checked before weekly, so a quest flagged as both shows only the daily grant.
        if (q.isDaily()) {
            int base = cfg.getEconomyConfig().tokenEarnings.dailyQuestComplete;
            return e.t("qadmin.editor.rw.auto_daily",
                EdUi.n(RewardMath.scaled(base, factor, true), e.lang), base);
        }
        if (q.isWeekly()) {
            int base = cfg.getEconomyConfig().tokenEarnings.weeklyQuestComplete;
            return e.t("qadmin.editor.rw.auto_weekly",
                EdUi.n(RewardMath.scaled(base, factor, true), e.lang), base);
        }
        return e.t("qadmin.editor.rw.auto_none");
    }

    // =====================================================================
    //  Events — delegated to the shared builder
    // =====================================================================

    /** Every {@code rw:*} click, owned by {@link RewardBuilder} through the host. */
    static boolean handle(String verb, String arg, Ed e) {
        return RewardBuilder.handle(verb, arg, new EdHost(e));
    }

    /** Every reward input, owned by {@link RewardBuilder} through the host. */
    static void input(String field, String value, Ed e) {
        RewardBuilder.input(field, value, new EdHost(e));
    }

    /** The lootbag item cells, filled by the shared builder. */
    static void cells(UICommandBuilder ui, String host,
                      java.util.List<? extends LootbagDefinition.LootItem> items,
                      int max) {
        RewardBuilder.cells(ui, host, items, max);
    }

    /** Rarity accent colour. */
    static String rarityColor(String rarity) {
        return RewardText.rarityColor(rarity);
    }
}
