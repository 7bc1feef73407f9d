package com.draterel.quests.ui.qprofile;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;

/** Everything a Profile Studio renderer needs: the panel's commands, the context and the state. */
record R(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, ProfileState st, ProfileOps ops,
         DraftTexts texts, String lang, boolean push) {

    static final String PREFIX = "profiles:";

    void click(String selector, String verb) {
        Bind.click(ev, selector, PREFIX + verb);
    }

    void input(String selector, String field) {
        Bind.input(ev, selector, PREFIX + "in:" + field);
    }

    /** Sets the element's text; null is written as empty. */
    void text(String selector, String text) {
        ui.set(selector + ".Text", text == null ? "" : text);
    }

    void visible(String selector, boolean on) {
        ui.set(selector + ".Visible", on);
    }

    void color(String selector, String hex) {
        ui.set(selector + ".Style.TextColor", hex);
    }

    String t(String key, Object... args) {
        return ProfileText.t(key, args);
    }
}
