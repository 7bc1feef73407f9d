package com.draterel.quests.ui.npc;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.hud.QuestProximityToastManager;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.Ui;

import java.util.UUID;

/**
 * WHO the window is from: the citizen behind this quest giver, its place,
 * and a greeting line taken from the giver's profile -- the giver keeps a
 * voice in the window.
 */
public record NpcInfo(String npcId, String name, String place, String greeting) {

    public static NpcInfo of(QuestPlugin plugin, String npcId) {
        String name = QuestFacts.citizenName(npcId);
        // Without a citizen name the id is shown with underscores as spaces, e.g. "town_guard"
        // becomes "town guard". A null id gives an empty name.
        if (name == null) {
            name = npcId != null ? npcId.replace('_', ' ') : "";
        }
        return new NpcInfo(npcId, name, QuestFacts.place(npcId), greeting(plugin, npcId));
    }

    private static String greeting(QuestPlugin plugin, String npcId) {
        QuestI18n i18n = QuestI18n.getInstance();
        QuestNPCProfile profile =
                plugin.getProfileService() != null ? plugin.getProfileService().getProfile(npcId) : null;
        String line = null;
        // A blank selection intro falls through to the first line of the default dialog.
        if (profile != null && profile.selectionIntro != null && !profile.selectionIntro.isBlank()) {
            line = profile.selectionIntro;
        } else if (profile != null && profile.defaultDialog != null) {
            line = profile.defaultDialog.firstLine();
        }
        if (line == null) {
            return "";
        }
        // The line is translated if it is a known key, otherwise it is shown as written, and then
        // wrapped in quotes. With no line the greeting is empty and unquoted.
        String text = i18n.has(line) ? i18n.get(line) : line;
        return "\"" + text + "\"";
    }

    /**
     * Portrait: the cached avatar if there is one (hiding the icon), otherwise
     * the fallback item icon.
     */
    public void portrait(UICommandBuilder ui, UUID playerId,
                          String imageId, String iconId, String fallbackItem) {
        String avatar = QuestProximityToastManager
                .cachedAvatar(playerId, npcId);
        // The image is shown only when an avatar is cached; otherwise the fallback icon is set.
        ui.set(imageId + ".Visible", avatar != null);
        if (avatar != null) {
            ui.setObject(imageId + ".Background", Ui.texture(avatar));
            ui.set(iconId + ".Visible", false);
        } else {
            Ui.icon(ui, iconId, fallbackItem);
        }
    }
}
