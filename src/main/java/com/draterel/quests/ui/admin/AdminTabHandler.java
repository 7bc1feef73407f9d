package com.draterel.quests.ui.admin;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.service.AdminConfigService;

/**
 * Abstract base class for admin tab handlers.
 * Each tab implementation extends this class.
 */
public abstract class AdminTabHandler {

    protected final QuestPlugin plugin;
    /**
     * Captured once at construction; a handler keeps this instance even if the plugin later
     * returns another.
     */
    protected final QuestConfig config;
    protected final AdminConfigService adminService;
    /**
     * Shared with the page and the other handlers, so writes here are seen by every tab.
     */
    protected final AdminPageState state;
    protected final AdminPageContext context;

    protected AdminTabHandler(QuestPlugin plugin, AdminConfigService adminService,
                              AdminPageState state, AdminPageContext context) {
        this.plugin = plugin;
        this.config = plugin.getQuestConfig();
        this.adminService = adminService;
        this.state = state;
        this.context = context;
    }

    /**
     * Build the tab content.
     */
    public abstract void buildTab(UICommandBuilder cmd);

    /**
     * Handle tab-specific action button events.
     * @return true if the event was handled
     */
    public abstract boolean handleAction(AdminPageEventData data);

    /**
     * Handle value change events.
     * @return true if the event was handled
     */
    public abstract boolean handleValueChanged(AdminPageEventData data);

    /**
     * Bind tab-specific event listeners.
     */
    public abstract void bindEvents(UIEventBuilder events);

    /**
     * Capitalize first letter of a string.
     */
    protected String capitalize(String s) {
        // Null and empty input are returned as is.
        if (s == null || s.isEmpty()) return s;
        // Uses the default locale for upper-casing the first character.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Get the i18n instance.
     */
    protected com.draterel.quests.localization.QuestI18n i18n() {
        // Looked up on each call instead of being cached in the handler.
        return com.draterel.quests.localization.QuestI18n.getInstance();
    }

    /**
     * Context interface provided to handlers by the admin page.
     */
    public interface AdminPageContext {
        void sendUpdate(UICommandBuilder cmd);
        void refreshUI();
        void updateLabelsOnly();
        void refreshQuestEditorNoSliders();
        void closePage();
        void openSubPage(com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage page);
        Player getPlayer();
        PlayerRef getPlayerRef();
    }
}
