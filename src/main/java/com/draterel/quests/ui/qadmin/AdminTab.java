package com.draterel.quests.ui.qadmin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.JumpTarget;

/**
 * One tab of the admin shell.
 *
 * <p>A tab draws <em>inside</em> the shell's body rather than owning a page of its
 * own, so the whole admin window is one page with one draft.
 *
 * <p><b>Events route by id prefix.</b> The shell owns {@code qa:} (navigation,
 * save, discard, the overlays, global search). Everything else belongs to the
 * active tab and carries the prefix {@code "<tabId>:"} -- so
 * {@code "quests:opendraft:x"} reaches the quests tab and nothing else.
 */
public interface AdminTab {

    /** Stable id matching {@code AdminNav}. Owns the event prefix above. */
    String id();

    /**
     * The nav id this tab is shown under; defaults to {@link #id}.
     */
    default String navId() {
        // Routing matches the action prefix against the shell's current tab id, never against this
        // value.
        return id();
    }

    /**
     * The count a nav row shows next to its label; empty by default.
     */
    default String navCount(AdminCtx c) {
        // Return an empty string rather than null when there is nothing to show. It runs with the
        // shell as context, so the memoized changes and issues are available.
        return "";
    }

    /** Called when the shell opens this tab, before {@link #mount}. */
    default void open(String arg, AdminCtx c) {
    }

    /**
     * A jump target asked to be shown; the tab may select it here.
     */
    default void focus(JumpTarget target, AdminCtx c) {
    }

    /**
     * Appends this tab's static document into the shell's body. Called whenever
     * the body is (re)mounted.
     */
    void mount(UICommandBuilder ui, AdminCtx c);

    /**
     * Paints this tab's dynamic part over its mounted document.
     */
    void render(UICommandBuilder ui, UIEventBuilder events, AdminCtx c,
                boolean fullEvents);

    /**
     * Receives one event from this tab.
     *
     * @param verb  the event action with the {@code "<id>:"} prefix removed
     * @param value the event's value, or {@code null}
     * @return {@code true} to have the shell redraw the window
     */
    boolean handle(String verb, String value, AdminCtx c);

    /** Called when the shell leaves this tab or closes. */
    default void leave(AdminCtx c) {
    }
}
