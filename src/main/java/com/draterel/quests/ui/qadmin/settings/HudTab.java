/*
 * Builds and drives the HUD settings tab of the quest admin page. render draws four sections in a
 * fixed order (quest item with hotbar slot, notifications, tracker, proximity) from the draft
 * config, and compares with the saved config to show which values changed. Each clickable element
 * is bound to an action made of this tab's id plus a suffix. act handles the suffixes this tab
 * owns (item, slot:N and ks) and passes every other action to the shared handler. Edits go into
 * the draft, and the item picker writes its choice later through a callback.
 */
package com.draterel.quests.ui.qadmin.settings;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.settings.KsSettings;
import com.draterel.core.shop.view.ShopText;
import com.draterel.core.ui.itempicker.ItemPicker;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * HUD: where quests live on screen. The quest item with its hotbar slot,
 * the notifications, the tracker, and Proximity.
 */
public final class HudTab extends SettingsTabBase {

    static final String DOC = "Pages/QuestAdmin/QaSettingsHud.ui";

    @Override public String id() { return "hud"; }
    @Override protected String prefix() { return "Hu"; }
    @Override protected String document() { return DOC; }

    @Override
    protected boolean act(String action, String value, AdminCtx c) {
        // A null action is rejected before any string test, because the tests below call methods
        // on it.
        if (action == null) return false;
        QuestConfig.ConfigData d = draft(c);
        if ("item".equals(action)) { openPicker(c, d); return true; }
        // The slot action carries a zero-based index after the colon. For example, "slot:3"
        // selects the fourth slot. It returns true even when the index is rejected, so a bad index
        // is still treated as this tab's action.
        if (action.startsWith("slot:")) {
            int i = parse(action.substring("slot:".length()));
            // Only indexes 0 to 8 are stored, matching the nine slots drawn in item. Unparsable
            // text becomes -1 and is dropped here, and so is "slot:9".
            if (i >= 0 && i <= 8) SettingsFields.item(d).hotbarSlot = i;
            return true;
        }
        if ("ks".equals(action)) {
            KsSettings.open(c.player(), c.playerRef(), c.ref(), c.store(), "quests");
            // The KS settings are opened in place of this page, and the action reports false,
            // unlike the item and slot actions.
            return false;
        }
        return handleCommon(action, value, c);
    }

    private static int parse(String s) {
        // -1 works as the failure value because act accepts only 0 to 8.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    private void openPicker(AdminCtx c, QuestConfig.ConfigData d) {
        // With no picker available, the admin gets a warning in the status line and the setting is
        // left as it is.
        if (c.itemPicker() == null) {
            c.status(c.t("qadmin.settings.hud.no_picker"), Tone.WARN);
            return;
        }
        // The picker opens on the item that is currently set. The note tells the admin that the
        // QuestBook entry opens the quest book.
        ItemPicker.Request req = ItemPicker.Request.single(
                        c.t("qadmin.settings.hud.pick_title"),
                        c.t("qadmin.settings.hud.pick_sub"),
                        SettingsFields.item(d).itemId)
                .withNotes(Map.of("QuestBook", c.t("qadmin.settings.hud.opens_book")));
        // The draft is captured now because the callback may run after this call returns. The
        // callback writes through draft.settings() instead of the d passed in.
        AdminDraft draft = c.draft();
        c.pickItem(req, result -> {
            // Any result other than a pick with a non-null id leaves the setting untouched. The
            // draft is marked edited only when a new id is stored, and focus is moved back to the
            // item section.
            if (result.kind() == ItemPicker.Kind.PICKED && result.id() != null) {
                SettingsFields.item(draft.settings()).itemId = result.id();
                draft.markEdited();
                focus = "item";
            }
        });
    }

// ============================================================================
// Render
// ============================================================================

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        QuestConfig.ConfigData d = draft(c);
        head(ui, ev, c);
        item(ui, ev, c, d, push);
        notifications(ui, ev, c, d, push);
        tracker(ui, ev, c, d, push);
        near(ui, ev, c, d, push);
    }

    private void item(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestConfig.ConfigData d, boolean push) {
        // The saved config is read only to decide whether the item and slot differ from it, which
        // shows their changed markers.
        QuestConfig.ConfigData s = saved(c);
        section(ui, c, "Item", "item", false);
        boolean on = SettingsFields.Toggle.QI_ON.get(d);
        toggle(ui, ev, c, "#HuQiOn", SettingsFields.Toggle.QI_ON,
                c.t(on ? "qadmin.settings.w.qi_on" : "qadmin.settings.w.qi_off"));

        String itemId = SettingsFields.item(d).itemId;
        // Only the exact id "QuestBook" counts as the book. Any other id, including null, gets the
        // amber chip, the amber line and the warning text.
        boolean book = "QuestBook".equals(itemId);
        ui.set("#HuItemLab.Text", c.t("qadmin.settings.hud.item"));
        ui.set("#HuItemCd.Visible", !Objects.equals(itemId, SettingsFields.item(s).itemId));
        // A null item id is drawn as empty text rather than passed on. The name lookup is skipped
        // in that case.
        ui.set("#HuItemIcon.ItemId", itemId != null ? itemId : "");
        ui.set("#HuItemName.Text", itemId != null ? ShopText.itemName(itemId, c.playerRef()) : "");
        ui.set("#HuItemId.Text", itemId != null ? itemId : "");
        // The book opens the quest UI; any other item opens nothing, so it gets a warning.
        chip(ui, "#HuItemChip",
                c.t(book ? "qadmin.settings.hud.opens_book" : "qadmin.settings.hud.opens_nothing"),
                book ? "#43c98bff" : "#e0a23cff", chipBorder(book));
        QaUi.color(ui, "#HuItemLine", book ? "#1a212dff" : "#6a4e1cff");
        ui.set("#HuItemPick.Text", c.t("qadmin.settings.pick"));
        Bind.click(ev, "#HuItemPick", id() + ":item");
        ui.set("#HuItemWarn.Visible", !book);
        if (!book) ui.set("#HuItemWarnText.Text", c.t("qadmin.settings.hud.item_warn"));

        // Hotbar slot — nine clickable slots. 1 is the far left, 9 the far right.
        int slot = SettingsFields.item(d).hotbarSlot;
        ui.set("#HuSlotLab.Text", c.t("qadmin.settings.hud.slot"));
        ui.set("#HuSlotCd.Visible", slot != SettingsFields.item(s).hotbarSlot);
        // The loop index is the stored zero-based slot, and the label is one higher. For example,
        // stored slot 0 is labelled "1" and each button sends "slot:0".
        for (int i = 0; i < 9; i++) {
            String id = "#HuSlot" + i;
            ui.set(id + "Num.Text", Integer.toString(i + 1));
            ui.set(id + "Sel.Visible", i == slot);
            // The item icon shows only in the selected slot.
            ui.set(id + "Icon.Visible", i == slot && itemId != null);
            if (i == slot && itemId != null) ui.set(id + "Icon.ItemId", itemId);
            Bind.click(ev, id, id() + ":slot:" + i);
        }
        // Only the outermost slots get a position word. For example, slot 4 produces the text with
        // 5 and an empty position.
        String where = slot == 8 ? c.t("qadmin.settings.hud.slot_right")
                : slot == 0 ? c.t("qadmin.settings.hud.slot_left") : "";
        ui.set("#HuWSlot.Text", c.t("qadmin.settings.w.qi_slot", slot + 1, where));

        boolean join = SettingsFields.Toggle.QI_JOIN.get(d);
        toggle(ui, ev, c, "#HuQiJoin", SettingsFields.Toggle.QI_JOIN,
                c.t(join ? "qadmin.settings.w.qi_join_on" : "qadmin.settings.w.qi_join_off"));
        // The delay field is drawn only while join is on, and its wrapper is hidden otherwise.
        ui.set("#HuQiDelayWrap.Visible", join);
        if (join) num(ui, ev, c, "#HuQiDelay", SettingsFields.Num.QI_DELAY, push,
                SettingsFields.Num.QI_DELAY.labelKey(), c.t("qadmin.settings.unit.ms"));
    }

    private void notifications(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestConfig.ConfigData d, boolean push) {
        section(ui, c, "Notif", "notif", false);

        boolean on = SettingsFields.Toggle.N_ON.get(d);
        toggle(ui, ev, c, "#HuNOn", SettingsFields.Toggle.N_ON,
                c.t(on ? "qadmin.settings.w.n_on" : "qadmin.settings.w.n_off"));
        toggle(ui, ev, c, "#HuNProg", SettingsFields.Toggle.N_PROG,
                c.t("qadmin.settings.w.n_prog"));

        num(ui, ev, c, "#HuNThr", SettingsFields.Num.N_THR, push,
                SettingsFields.Num.N_THR.labelKey(), c.t("qadmin.settings.unit.percent"));
        // Spell out the percentages at which progress notifications fire.
        List<Integer> steps = SettingsMath.notifySteps(SettingsFields.notif(d).progressThreshold);
        String line;
        if (steps.isEmpty()) line = c.t("qadmin.settings.w.n_thr_end");
        else {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < steps.size(); i++) {
                if (i > 0) b.append(i == steps.size() - 1 ? " " + c.t("qadmin.settings.and") + " " : ", ");
                b.append(steps.get(i)).append(" %");
            }
            line = c.t("qadmin.settings.w.n_thr", b.toString());
        }
        ui.set("#HuWNThr.Text", line);

        boolean broad = SettingsFields.Toggle.N_BROAD.get(d);
        toggle(ui, ev, c, "#HuNBroad", SettingsFields.Toggle.N_BROAD,
                c.t(broad ? "qadmin.settings.w.n_broad_on" : "qadmin.settings.w.n_broad_off"));

        ui.set("#HuAnnText.Text", c.t("qadmin.settings.hud.announce"));
        // The link sends a go action naming the features tab and its announce entry. This tab does
        // not handle that action itself, so it reaches handleCommon.
        link(ui, ev, "#HuGoAnnounce", c.t("qadmin.settings.hud.announce_go"),
                id() + ":go:features:f_announce");
    }

    private void tracker(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestConfig.ConfigData d, boolean push) {
        section(ui, c, "Tracker", "tracker", false);

        boolean on = SettingsFields.Toggle.TR_ON.get(d);
        toggle(ui, ev, c, "#HuTrOn", SettingsFields.Toggle.TR_ON,
                c.t(on ? "qadmin.settings.w.tr_on" : "qadmin.settings.w.tr_off"));
        toggle(ui, ev, c, "#HuTrJoin", SettingsFields.Toggle.TR_JOIN,
                c.t("qadmin.settings.w.tr_join"));
        num(ui, ev, c, "#HuTrMax", SettingsFields.Num.TR_MAX, push,
                SettingsFields.Num.TR_MAX.labelKey(),
                c.t("qadmin.settings.unit.quests_at_once"));
        toggle(ui, ev, c, "#HuTrAuto", SettingsFields.Toggle.TR_AUTO,
                c.t("qadmin.settings.w.tr_auto"));
        toggle(ui, ev, c, "#HuTrEmpty", SettingsFields.Toggle.TR_EMPTY,
                c.t("qadmin.settings.w.tr_empty"));

        // Further HUD settings live in the KS settings; link there.
        ui.set("#HuKsText.Text", c.t("qadmin.settings.hud.ks_note"));
        // The link is bound to this tab's ks action, which act turns into opening the KS settings.
        link(ui, ev, "#HuGoKs", c.t("qadmin.settings.ks_link"), id() + ":ks");
    }

    private void near(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestConfig.ConfigData d, boolean push) {
        section(ui, c, "Near", "near", true);

        boolean on = SettingsFields.Toggle.PX_ON.get(d);
        toggle(ui, ev, c, "#HuPxOn", SettingsFields.Toggle.PX_ON,
                c.t(on ? "qadmin.settings.w.px_on" : "qadmin.settings.w.px_off"));
        // While proximity is off, the whole box is hidden and its number field is not rendered.
        ui.set("#HuPxBox.Visible", on);
        if (on) {
            num(ui, ev, c, "#HuPxRange", SettingsFields.Num.PX_RANGE, push,
                    SettingsFields.Num.PX_RANGE.labelKey(), c.t("qadmin.settings.unit.blocks"));
            // The explanation line reads the range from the draft's toast settings block.
            ui.set("#HuWPxRange.Text", c.t("qadmin.settings.w.px_range",
                    SettingsRules.number(SettingsFields.toast(d).toastRange)));
        }
    }
}
