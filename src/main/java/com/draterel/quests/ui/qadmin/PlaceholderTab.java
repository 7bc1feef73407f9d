package com.draterel.quests.ui.qadmin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.util.ShowcaseCompat;

/**
 * A placeholder tab: a note in the tab body and, for the quest views, a
 * back button to the quest list.
 *
 * <p>{@link #SHOWCASE_HIDDEN} as text key shows the showcase title and text
 * from {@link ShowcaseCompat} instead.
 */
final class PlaceholderTab implements AdminTab {

    static final String DOC = "Pages/QuestAdmin/QaPlaceholder.ui";

    /** Text-key source asking {@link ShowcaseCompat} for the hidden text. */
    static final String SHOWCASE_HIDDEN = "showcase.hidden";

    private final String id;
    /**
     * The message key this tab shows. Defaults to the generic placeholder line;
     * {@link #SHOWCASE_HIDDEN} is the special value that asks
     * {@link ShowcaseCompat} for the text.
     */
    private final String textKey;

    PlaceholderTab(String id) {
        // This is the generic line, resolved through c.t like any other key.
        this(id, "qadmin.placeholder");
    }

    PlaceholderTab(String id, String textKey) {
        this.id = id;
        this.textKey = textKey;
    }

    @Override public String id() { return id; }

    @Override
    public String navId() {
        // The editor and check views light up the quest list's rail entry.
        if (AdminTabs.EDITOR.equals(id) || AdminTabs.CHECK.equals(id)) return AdminTabs.QUESTS;
        // The profiles tab sits under the "npc" rail entry.
        return "profiles".equals(id) ? "npc" : id;
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev,
                       AdminCtx c, boolean push) {
        // This branch returns early, so a showcase placeholder never gets a back button.
        if (SHOWCASE_HIDDEN.equals(textKey)) {
            ui.set("#QaPhTitle.Visible", true);
            ui.set("#QaPhTitle.Text", ShowcaseCompat.hiddenTitle(c.playerRef()));
            ui.set("#QaPhText.Text", ShowcaseCompat.hiddenText(c.playerRef()));
            return;
        }
        ui.set("#QaPhText.Text", c.t(textKey));

        // The per-quest views get a back button to the quest list.
        if (navId().equals(AdminTabs.QUESTS)) {
            ui.set("#QaPhBack.Visible", true);
            ui.set("#QaPhBack.Text", c.t("qadmin.back_to_list"));
            Bind.click(ev, "#QaPhBack", Bind.action(id, "back"));
        }
    }

    @Override
    public boolean handle(String action, String value, AdminCtx c) {
        if ("back".equals(action)) {
            c.openTab(AdminTabs.QUESTS, null);
        }
        // Every action is reported as handled, not only "back".
        return true;
    }
}
