package com.draterel.quests.ui.qadmin;

import com.draterel.quests.ui.qadmin.chapters.ChaptersTab;
import com.draterel.quests.ui.qadmin.editor.CheckTab;
import com.draterel.quests.ui.qadmin.editor.QuestEditorTab;
import com.draterel.quests.ui.qadmin.players.PlayersTab;
import com.draterel.quests.ui.qadmin.pools.PoolsTab;
import com.draterel.quests.ui.qadmin.quests.QuestsTab;
import com.draterel.quests.ui.qadmin.settings.EconomyTab;
import com.draterel.quests.ui.qadmin.settings.FeaturesTab;
import com.draterel.quests.ui.qadmin.settings.GeneralTab;
import com.draterel.quests.ui.qadmin.settings.HudTab;
import com.draterel.quests.ui.qadmin.stats.StatsTab;
import com.draterel.quests.ui.qprofile.ProfileTab;

import java.util.function.Supplier;

/**
 * Registry and factory for the Quest Admin shell tabs.
 *
 * <p>A tab is a class implementing {@link AdminTab}; {@link #create} maps each
 * tab id to a fresh instance.
 */
public final class AdminTabs {

    /** The quest list tab. */
    public static final String QUESTS = "quests";
    /** The individual quest editor. */
    public static final String EDITOR = "editor";
    /** The quest check tab. */
    public static final String CHECK = "check";

    private AdminTabs() {}

    /** Fresh tab instance for the given id, or {@code null} if no such tab. */
    public static AdminTab create(String id) {
        // Switching on a null id throws NullPointerException; an unknown id falls to the default
        // instead.
        Supplier<AdminTab> factory = switch (id) {
            case QUESTS  -> QuestsTab::new;
            case "chapters" -> ChaptersTab::new;
            case "pools" -> PoolsTab::new;
            case "players" -> PlayersTab::new;
            case "stats" -> StatsTab::new;
            case EDITOR -> QuestEditorTab::new;
            case CHECK -> CheckTab::new;
            case "economy" -> EconomyTab::new;
            case "features" -> FeaturesTab::new;
            case "hud" -> HudTab::new;
            case "general" -> GeneralTab::new;
            // The NPC profile library.
            case "profiles" -> ProfileTab::new;
            // Unknown ids yield null rather than throwing, so callers must check the result.
            default -> null;
        };
        // Each call builds a new instance, so two opens of the same id never share tab state.
        return factory != null ? factory.get() : null;
    }
}
