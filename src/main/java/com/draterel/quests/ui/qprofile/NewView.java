package com.draterel.quests.ui.qprofile;

import com.draterel.core.citizen.CitizenData;
import com.draterel.quests.citizen.ProfileFiles;
import com.draterel.quests.ui.qadmin.QaUi;

/**
 * The body for a Core NPC without a profile: what the NPC already has in Core, what creating a
 * profile would do, and whether the id can become a profile file at all.
 */
final class NewView {

    private NewView() {
    }

    static void render(R r, CitizenData c) {
        // The selected id is the Core citizen c that has no profile.
        String id = r.st().sel;
        String name = ProfileValidation.npcName(id);

        // The back row shows only when there is somewhere to return to.
        boolean back = ProfileTab.backOf(r.c()) != null;
        r.visible("#PrNewBackRow", back);
        r.visible("#PrNewBackGap", back);
        if (back) {
            r.text("#PrNewBack", r.t("head.back"));
            r.click("#PrNewBack", "back");
            r.text("#PrNewBackNote", r.t("new.from_core"));
            QaUi.newChip(r.ui(), "#PrNewBackNew", r.t("new"), 30, 15, 7);
        }

        r.text("#PrNewIni", NpcRows.initial(name));
        r.text("#PrNewName", name);
        // An en dash stands in for a blank or null world.
        r.text("#PrNewId", id + " \u00b7 " + (c.worldName == null || c.worldName.isBlank() ? "\u2013" : c.worldName));
        r.text("#PrNewLead", r.t("new.lead", name));
        r.text("#PrNewDoesCap", r.t("new.does"));

        // The Core settings the NPC already has: shop, F-key interaction, dialogs, banking.
        boolean shop = c.shopId != null && !c.shopId.isBlank();
        // A null dialog list counts as no dialogs.
        int dialogs = c.dialogs == null ? 0 : c.dialogs.size();
        // Each row is key, value, value color. The four rows fill #PrNewK0..3 and #PrNewV0..3, so
        // the count must match the page layout.
        String[][] rows = {
                {r.t("new.shop"), shop ? r.t("new.shop_stays", c.shopId) : r.t("new.no_shop"),
                        shop ? "#43c98bff" : "#938f86ff"},
                {r.t("new.fkey"), r.t(c.fKeyInteractionEnabled ? "new.yes" : "new.no"), "#c9c4baff"},
                {r.t("new.dialogs"), dialogs > 0 ? ProfileText.count("count.dialogs", dialogs) : r.t("new.none"),
                        dialogs > 0 ? "#43c98bff" : "#938f86ff"},
                {r.t("new.bank"), r.t(c.bankingEnabled ? "new.on" : "new.off"),
                        c.bankingEnabled ? "#43c98bff" : "#938f86ff"},
        };
        for (int i = 0; i < rows.length; i++) {
            r.text("#PrNewK" + i, rows[i][0]);
            r.text("#PrNewV" + i, rows[i][1]);
            r.color("#PrNewV" + i, rows[i][2]);
        }

        // Create is only possible when the id maps to a valid profile file name.
        boolean file = ProfileFiles.fileNameFor(id) != null;
        // The button is disabled when the id has no valid file name.
        QaUi.button(r.ui(), "#PrNewCreate", r.t("new.create"), file);
        // The click is bound only when a file name exists, so a disabled Create sends no event.
        if (file) r.click("#PrNewCreate", "create");

        // Each point gets its own dot.
        String[][] points = {
                {r.t(file ? "new.p_file" : "new.p_file_bad", id),
                        file ? "Quests/dot-ok.png" : "Quests/dot-danger.png"},
                {shop ? r.t("new.p_keeps_shop", name, c.shopId) : r.t("new.p_keeps", name),
                        "Quests/dot-gold.png"},
                {r.t("new.p_next", name), "Quests/dot-gold.png"},
        };
        for (int i = 0; i < points.length; i++) {
            r.text("#PrNewP" + i + "Text", points[i][0]);
            QaUi.texture(r.ui(), "#PrNewP" + i + "Dot", points[i][1]);
        }
        QaUi.texture(r.ui(), "#PrNewWarnDot", "Quests/dot-legendary.png");
        r.text("#PrNewWarn", r.t("new.warn"));
    }
}
