/*
 * Drives a HUD layer of up to four stacked proximity indicators, each with a coloured marker, an
 * avatar image, distance and direction text, and a name. Slots handed over before the HUD exists
 * are stored and applied during build, which also sets the built flag. Until build has run,
 * refreshSlots, refreshDistances and setAvatar return without doing anything. After that, each of
 * them sends a partial UI update whose failures are logged at fine level and dropped. Slot i maps
 * to the element ids suffixed with i, so list order decides which slot an entry fills.
 */
package com.draterel.quests.hud;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * HUD for proximity section indicators. Up to 4 fixed indicator slots
 * stacked vertically. Each slot shows: color indicator, NPC avatar,
 * distance, direction, and NPC name. Only visible slots are active.
 */
public class QuestProximityToastHud extends CustomUIHud {
    public static final String HUD_KEY = "ks.quests.proximity";
    public static final int DEFAULT_Z_ORDER = 50;
    private static final Logger LOGGER = Logger.getLogger("QuestBook ProximityToast");

    /**
     * Caps how many list entries are shown; entries past the fourth are ignored.
     */
    static final int MAX_SLOTS = 4;

    /**
     * Applied and cleared on the first build after being set, so they take effect only once.
     */
    private List<SlotData> pendingInitialSlots;
    /**
     * Volatile because the refresh methods read it to decide whether the UI exists yet.
     */
    private volatile boolean built = false;

    public QuestProximityToastHud(PlayerRef playerRef) {
        this(playerRef, HUD_KEY, DEFAULT_Z_ORDER);
    }

    public QuestProximityToastHud(PlayerRef playerRef, String key, int zOrder) {
        super(playerRef, key, zOrder);
    }

    public void setPendingSlots(List<SlotData> slots) {
        this.pendingInitialSlots = slots;
    }

    @Override
    protected void build(@Nonnull UICommandBuilder ui) {
        ui.append("Hud/Quests/ProximityToast.ui");
        if (pendingInitialSlots != null) {
            applySlotCommands(ui, pendingInitialSlots);
            pendingInitialSlots = null;
        }
        built = true;
    }

    public void refreshSlots(List<SlotData> slots) {
        if (!built) return;
        try {
            UICommandBuilder ui = new UICommandBuilder();
            applySlotCommands(ui, slots);
            update(false, ui);
        } catch (Exception e) {
            LOGGER.fine("Failed to refresh slots: " + e.getMessage());
        }
    }

    private void applySlotCommands(UICommandBuilder ui, List<SlotData> slots) {
        // The whole panel is hidden when the list is empty.
        ui.set("#QPRoot.Visible", !slots.isEmpty());

        // Every slot index is written on each call, so slots without an entry are hidden rather
        // than keeping stale contents.
        for (int i = 0; i < MAX_SLOTS; i++) {
            if (i < slots.size()) {
                SlotData slot = slots.get(i);
                ui.set("#QPS" + i + ".Visible", true);
                ui.set("#QPI" + i + ".TextSpans", Message.raw(slot.indicator).color(slot.color));
                // A distance of 0 or less blanks the text; distance 12 with direction "N" shows "N
                // 12m".
                if (slot.distance > 0) {
                    ui.set("#QPD" + i + ".Text", slot.direction + " " + slot.distance + "m");
                } else {
                    ui.set("#QPD" + i + ".Text", "");
                }
                ui.set("#QPN" + i + ".Text", slot.displayName != null ? slot.displayName : "");
                // With a null avatar path the slot's previous background is left unchanged.
                if (slot.avatarPath != null) {
                    // Strips the "UI/Custom/" prefix wherever it occurs, so
                    // "UI/Custom/Avatars/x.png" becomes "Avatars/x.png".
                    String texturePath = slot.avatarPath.replace("UI/Custom/", "");
                    PatchStyle ps = new PatchStyle();
                    ps.setTexturePath(Value.of(texturePath));
                    ui.setObject("#QPA" + i + ".Background", ps);
                }
            } else {
                ui.set("#QPS" + i + ".Visible", false);
            }
        }
    }

    /**
     * Entries match slots by index. Unlike applySlotCommands there is no positive-distance check,
     * so 0 shows "0m", and slot visibility is not touched.
     */
    public void refreshDistances(List<DistanceData> distances) {
        if (!built) return;
        try {
            UICommandBuilder ui = new UICommandBuilder();
            for (int i = 0; i < MAX_SLOTS; i++) {
                if (i < distances.size()) {
                    DistanceData d = distances.get(i);
                    ui.set("#QPD" + i + ".Text", d.direction + " " + d.distance + "m");
                } else {
                    ui.set("#QPD" + i + ".Text", "");
                }
            }
            update(false, ui);
        } catch (Exception e) {
            LOGGER.fine("Failed to refresh distances: " + e.getMessage());
        }
    }

    public void setAvatar(int index, String assetPath) {
        // An index outside 0 to 3, or a call made before build, is ignored. A null path throws
        // inside the try and is only logged.
        if (index < 0 || index >= MAX_SLOTS || !built) return;
        try {
            UICommandBuilder ui = new UICommandBuilder();
            String texturePath = assetPath.replace("UI/Custom/", "");
            PatchStyle ps = new PatchStyle();
            ps.setTexturePath(Value.of(texturePath));
            ui.setObject("#QPA" + index + ".Background", ps);
            update(false, ui);
        } catch (Exception e) {
            LOGGER.fine("Failed to set avatar at slot " + index + ": " + e.getMessage());
        }
    }

    /**
     * Data for a single proximity slot.
     */
    public record SlotData(String indicator, String color, String avatarPath,
                            int distance, String direction, String displayName) {}

    /**
     * Lightweight distance-only update for dynamic refresh.
     */
    public record DistanceData(int distance, String direction) {}
}
