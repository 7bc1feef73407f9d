/*
 * Renders the four editor bodies of the player modal (objective progress, streak, token give or
 * take, and setting a fact) and binds their inputs and buttons to actions routed under "players".
 * Each editor reads the raw strings held in the PlayerModal, validates them through ModalInputs,
 * paints a red border and a message on bad fields, and previews the result against the
 * PlayerSnapshot. Each editor returns true only when the entry is valid; progress, streak and fact
 * also require it to differ from the stored value. The seed flag decides whether input boxes get
 * their values written, and the fact editor calls suggestions and hints for its extra rows.
 */
package com.draterel.quests.ui.qadmin.players;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.service.players.PlayerSnapshot;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.Ui;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor bodies inside the player modal: objective progress, streak, tokens and facts.
 *
 * <p>Each editor validates its input on every push, turns a bad field red with a reason, and
 * returns whether the current entry can be committed.
 */
final class PlayersModalForms {

    /** Maximum number of objective rows shown. */
    private static final int OBJ_ROWS = 8;
    /** Suggestions lay out four per line. */
    private static final int SUGG_PER_ROW = 4;
    /**
     * Template appended once for each suggestion chip when the chip rows are rebuilt.
     */
    private static final String SUGG = "Pages/QuestAdmin/QaPlayersSugg.ui";

    /**
     * Border colour for a field that fails validation; NO_LINE is fully transparent, so a valid
     * field shows no border.
     */
    private static final String BAD_LINE = "#9a3346ff";
    private static final String NO_LINE = "#00000000";

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private PlayersModalForms() {}

    // ---------------------------------------------------------------------------------------------
    // Objectives. Per objective the row shows icon, name and the current count beside a write box
    // for the new count.
    // ---------------------------------------------------------------------------------------------
    static boolean progress(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, PlayerModal m,
            PlayerSnapshot all, boolean seed) {
        // Action id under which every event bound here is routed back.
        String id = "players";
        QuestDefinition def = PlayerText.quest(c, m.questId);
        PlayerSnapshot.Active active = all.activeQuest(m.questId);
        // A missing definition or objective list becomes an empty list, which hides every row and
        // makes the method return false.
        List<Objective> objs = def != null && def.getObjectives() != null
                ? def.getObjectives() : List.of();

        ui.set("#MProgThGoal.Text", c.t("qadmin.players.m.progress.th_goal"));
        ui.set("#MProgThNew.Text", c.t("qadmin.players.m.progress.th_new"));
        ui.set("#MAllFullLabel.Text", c.t("qadmin.players.m.progress.all_full"));
        Bind.click(ev, "#MAllFull", Bind.action(id, "m:allfull"));

        // Starts false when there is no active quest or nothing to edit; the result is true only
        // if every shown row validates and at least one row differs from its current count.
        boolean valid = active != null && !objs.isEmpty();
        boolean changed = false;
        for (int i = 0; i < OBJ_ROWS; i++) {
            String row = "#MO" + i;
            // A row is shown only when both an objective and an entered value exist at that index;
            // for example 10 objectives with 3 entered values show rows 0 to 2.
            boolean on = i < objs.size() && i < m.progress.size();
            ui.set(row + ".Visible", on);
            if (!on) {
                continue;
            }
            Objective o = objs.get(i);
            Integer have = active != null ? active.progress().get(o.getId()) : null;
            // The stored count is capped at the goal, so an overshoot compares as full; stored 12
            // with goal 10 gives 10.
            int now = Math.min(have == null ? 0 : have, o.getCount());
            String raw = m.progress.get(i);
            ModalInputs.ProgressError err = ModalInputs.progress(raw, o.getCount());
            if (err != ModalInputs.ProgressError.NONE) {
                valid = false;
            } else if (ModalInputs.whole(raw) != now) {
                changed = true;
            }

            Ui.icon(ui, row + "Icon", QuestFacts.objectiveIcon(o, def));
            ui.set(row + "Label.Text", QaUi.ellipsis(PlayerText.objective(c, o), 44));
            ui.set(row + "Was.Text", c.t("qadmin.players.m.progress.was", PlayerText.n(c, now)));
            ui.set(row + "Max.Text", "/ " + PlayerText.n(c, o.getCount()));
            // Values are written only when seeding, so pushes caused by typing do not overwrite
            // what the user is entering.
            if (seed) {
                ui.set(row + "Val.Value", raw);
            }
            Bind.input(ev, row + "Val", Bind.action(id, "in:mprog" + i));
            QaUi.color(ui, row + "ValBox",
                    err != ModalInputs.ProgressError.NONE ? BAD_LINE : NO_LINE);
            ui.set(row + "Err.Visible", err != ModalInputs.ProgressError.NONE);
            if (err != ModalInputs.ProgressError.NONE) {
                // NOT_WHOLE gets its own message, and every other error shows the goal as the
                // maximum.
                ui.set(row + "Err.Text", err == ModalInputs.ProgressError.NOT_WHOLE
                        ? c.t("qadmin.players.m.progress.err_whole")
                        : c.t("qadmin.players.m.progress.err_max", PlayerText.n(c, o.getCount())));
            }
            ui.set(row + "FullLabel.Text", c.t("qadmin.players.m.progress.full"));
            // Each row's Full button carries its index so the action knows which objective to
            // fill.
            Bind.click(ev, row + "Full", Bind.action(id, "m:full:" + i));
        }

        // Counts the objectives beyond the eight rows; 11 objectives give 3 more.
        ui.set("#MProgMore.Visible", objs.size() > OBJ_ROWS);
        if (objs.size() > OBJ_ROWS) {
            ui.set("#MProgMore.Text", c.t("qadmin.players.more_obj", objs.size() - OBJ_ROWS));
        }
        ui.set("#MProgNote.Text", c.t("qadmin.players.m.progress.note"));
        return valid && changed;
    }

    // ---------------------------------------------------------------------------------------------
    // Streak. The entered day count is previewed against the current run, and flagged when it
    // would exceed the longest run.
    // ---------------------------------------------------------------------------------------------
    static boolean streak(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, PlayerModal m,
            PlayerSnapshot all, boolean seed) {
        String id = "players";
        // A null result means the entry was rejected, which drives the red border, the error line,
        // the hidden preview and a false return.
        Integer n = ModalInputs.streak(m.streak);
        if (seed) {
            ui.set("#MStreakVal.Value", m.streak == null ? "" : m.streak);
        }
        Bind.input(ev, "#MStreakVal", Bind.action(id, "in:mstreak"));
        QaUi.color(ui, "#MStreakValBox", n == null ? BAD_LINE : NO_LINE);
        ui.set("#MStreakUnit.Text", c.t("qadmin.players.m.streak.unit"));

        ui.set("#MStreakQuickTh.Text", c.t("qadmin.players.m.streak.quick"));
        for (int i = 0; i < PlayersActions.STREAK_QUICK.length; i++) {
            int v = PlayersActions.STREAK_QUICK[i];
            // A quick-pick pill is highlighted when the parsed entry equals its value; the null
            // check comes first so n is never unboxed while null.
            QaUi.pill(ui, "#MSq" + i, String.valueOf(v), n != null && n == v);
            Bind.click(ev, "#MSq" + i, Bind.action(id, "m:sq:" + v));
        }
        ui.set("#MStreakErr.Visible", n == null);
        if (n == null) {
            // 3650 is passed to the message as the upper bound shown to the user.
            ui.set("#MStreakErr.Text", c.t("qadmin.players.m.streak.err", 3650));
        }

        ui.set("#MStreakPrev.Visible", n != null);
        if (n != null) {
            // Shows current run › new days and adds the longest note when the entry beats the
            // longest run; current 4, longest 10 and entry 12 give "4 › 12 days · longest".
            String prev = all.questStreak() + " \u203a " + PlayerText.days(c, n);
            if (n > all.questStreakLongest()) {
                prev = prev + " \u00b7 " + c.t("qadmin.players.m.streak.longest");
            }
            ui.set("#MStreakPrev.Text", prev);
        }
        ui.set("#MStreakNote.Text", c.t("qadmin.players.m.streak.note"));

        // With Quest Streaks disabled, show a notice and a link to the features settings.
        boolean hidden = !c.plugin().getQuestConfig().isQuestStreakEnabled();
        // The notice does not block the editor, and the return value does not depend on it.
        ui.set("#MStreakHidden.Visible", hidden);
        ui.set("#MStreakHiddenGap.Visible", hidden);
        if (hidden) {
            ui.set("#MStreakHiddenText.Text", c.t("qadmin.players.m.streak.hidden"));
            ui.set("#MStreakFeatLabel.Text", c.t("qadmin.players.m.streak.features"));
            Bind.click(ev, "#MStreakFeat", Bind.action(id, "m:features"));
        }

        // Re-entering the current streak returns false, so committing requires an actual change.
        return n != null && n != all.questStreak();
    }

    // ---------------------------------------------------------------------------------------------
    // Tokens. Give or take a whole number of tokens, with a before › after preview.
    // ---------------------------------------------------------------------------------------------
    static boolean tokens(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, PlayerModal m,
            PlayerSnapshot all, boolean seed) {
        String id = "players";
        QaUi.pill(ui, "#MTokGive", c.t("qadmin.players.m.tokens.give"), !m.take);
        QaUi.pill(ui, "#MTokTake", c.t("qadmin.players.m.tokens.take"), m.take);
        Bind.click(ev, "#MTokGive", Bind.action(id, "m:give"));
        Bind.click(ev, "#MTokTake", Bind.action(id, "m:take"));

        // The error depends on the direction and the current balance, while n is parsed separately
        // for the preview and the quick-pick pills.
        ModalInputs.TokenError err = ModalInputs.tokens(m.tokens, m.take, all.tokens());
        Integer n = ModalInputs.whole(m.tokens);
        // The after value is previewed only for a valid entry; otherwise only the current balance
        // is shown.
        ui.set("#MTokPrev.Text", err == ModalInputs.TokenError.NONE && n != null
                ? PlayerText.n(c, all.tokens()) + " \u203a "
                        + PlayerText.n(c, ModalInputs.tokensAfter(all.tokens(), n, m.take))
                : c.t("qadmin.players.m.tokens.current", PlayerText.n(c, all.tokens())));

        ui.set("#MTokVal.PlaceholderText", c.t("qadmin.players.m.tokens.ph"));
        if (seed) {
            ui.set("#MTokVal.Value", m.tokens);
        }
        Bind.input(ev, "#MTokVal", Bind.action(id, "in:mtok"));
        // EMPTY is not shown as an error, so a blank box stays unmarked, but the method still
        // returns false for it because err is not NONE.
        boolean shownErr = err != ModalInputs.TokenError.NONE
                && err != ModalInputs.TokenError.EMPTY;
        QaUi.color(ui, "#MTokValBox", shownErr ? BAD_LINE : NO_LINE);
        ui.set("#MTokUnit.Text", c.t("qadmin.players.m.tokens.unit"));

        for (int i = 0; i < PlayersActions.TOKEN_QUICK.length; i++) {
            int v = PlayersActions.TOKEN_QUICK[i];
            // Pill labels carry a sign that follows the give or take mode, and a pill is
            // highlighted when the typed amount equals its value.
            QaUi.pill(ui, "#MTq" + i, (m.take ? "-" : "+") + v, n != null && n == v);
            Bind.click(ev, "#MTq" + i, Bind.action(id, "m:tq:" + v));
        }

        ui.set("#MTokErr.Visible", shownErr);
        if (shownErr) {
            // BELOW_ZERO shows the current balance, TOO_MANY shows 100000 as the limit, and any
            // other shown error falls to the whole-number message.
            String s = switch (err) {
                case BELOW_ZERO -> c.t("qadmin.players.m.tokens.err_zero", PlayerText.n(c, all.tokens()));
                case TOO_MANY -> c.t("qadmin.players.m.tokens.err_max", PlayerText.n(c, 100000L));
                default -> c.t("qadmin.players.m.tokens.err_whole");
            };
            ui.set("#MTokErr.Text", s);
        }
        return err == ModalInputs.TokenError.NONE;
    }

    // ---------------------------------------------------------------------------------------------
    // Set a fact. The catalogue suggests keys under the field and adds hints about case mates,
    // new keys and the conditions that read a key.
    // ---------------------------------------------------------------------------------------------
    static boolean fact(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, PlayersTab tab,
            PlayerModal m, PlayerSnapshot all, boolean seed) {
        String id = "players";
        // A missing catalogue is replaced by an empty one, so suggestions and hints can still run
        // their lookups.
        FactCatalog cat = tab.facts != null ? tab.facts : new FactCatalog();
        // The key is trimmed and null becomes an empty string; an empty key is never flagged but
        // is still used for lookups.
        String key = m.factKey == null ? "" : m.factKey.trim();
        boolean nameOk = ModalInputs.factNameOk(key);

        ui.set("#MFactNameTh.Text", c.t("qadmin.players.m.fact.name"));
        // When editing an existing fact, the key is shown read-only and no input is bound for it.
        ui.set("#MFactKeyBox.Visible", !m.edit);
        ui.set("#MFactKeyRo.Visible", m.edit);
        if (m.edit) {
            ui.set("#MFactKeyRo.Text", key);
        } else {
            ui.set("#MFactKey.PlaceholderText", c.t("qadmin.players.m.fact.name_ph"));
            if (seed) {
                ui.set("#MFactKey.Value", key);
            }
            Bind.input(ev, "#MFactKey", Bind.action(id, "in:mfkey"));
            // The key is flagged only once something has been typed and the name check fails.
            QaUi.color(ui, "#MFactKeyBox", !key.isEmpty() && !nameOk ? BAD_LINE : NO_LINE);
        }
        ui.set("#MFactKeyErr.Visible", !key.isEmpty() && !nameOk);
        if (!key.isEmpty() && !nameOk) {
            ui.set("#MFactKeyErr.Text", c.t("qadmin.players.m.fact.name_err"));
        }

        suggestions(ui, ev, c, tab, m, cat, all, key);

        // Value, entered as a boolean, number or text.
        ui.set("#MFactValTh.Text", c.t("qadmin.players.m.fact.value"));
        QaUi.pill(ui, "#MFtBool", c.t("qadmin.players.m.fact.type_bool"),
                m.factType == ModalInputs.FactType.BOOL);
        QaUi.pill(ui, "#MFtNum", c.t("qadmin.players.m.fact.type_num"),
                m.factType == ModalInputs.FactType.NUMBER);
        QaUi.pill(ui, "#MFtText", c.t("qadmin.players.m.fact.type_text"),
                m.factType == ModalInputs.FactType.TEXT);
        Bind.click(ev, "#MFtBool", Bind.action(id, "m:ft:BOOL"));
        Bind.click(ev, "#MFtNum", Bind.action(id, "m:ft:NUMBER"));
        Bind.click(ev, "#MFtText", Bind.action(id, "m:ft:TEXT"));

        // Booleans are chosen with yes and no pills instead of the text row.
        boolean bool = m.factType == ModalInputs.FactType.BOOL;
        ui.set("#MFactBool.Visible", bool);
        ui.set("#MFactValRow.Visible", !bool);
        // Parsed once and reused for the pills, the error, the preview and the change check.
        ModalInputs.FactValue v = ModalInputs.factValue(m.factType, m.factValue);
        if (bool) {
            // The pills compare the parsed text, so a pill lights only when the value parses to
            // exactly "true" or "false".
            QaUi.pill(ui, "#MFbTrue", c.t("qadmin.players.yes"), "true".equals(v.text()));
            QaUi.pill(ui, "#MFbFalse", c.t("qadmin.players.no"), "false".equals(v.text()));
            Bind.click(ev, "#MFbTrue", Bind.action(id, "m:fb:true"));
            Bind.click(ev, "#MFbFalse", Bind.action(id, "m:fb:false"));
        } else {
            ui.set("#MFactVal.PlaceholderText", c.t(
                    m.factType == ModalInputs.FactType.NUMBER ? "qadmin.players.m.fact.num_ph"
                            : "qadmin.players.m.fact.text_ph"));
            if (seed) {
                ui.set("#MFactVal.Value", m.factValue == null ? "" : m.factValue);
            }
            Bind.input(ev, "#MFactVal", Bind.action(id, "in:mfval"));
            // A blank value is not flagged, though v.ok() may still be false and block the commit.
            boolean typed = m.factValue != null && !m.factValue.isBlank();
            boolean bad = !v.ok() && typed;
            QaUi.color(ui, "#MFactValBox", bad ? BAD_LINE : NO_LINE);
            ui.set("#MFactValErr.Visible", bad);
            if (bad) {
                ui.set("#MFactValErr.Text", c.t(
                        m.factType == ModalInputs.FactType.NUMBER ? "qadmin.players.m.fact.num_err"
                                : "qadmin.players.m.fact.text_err"));
            }
        }

        // Preview: the player's stored value for this key › the new value.
        String old = all.facts().get(key);
        // The preview needs both a valid name and a valid value, and a key the player lacks shows
        // a dash as the old value.
        boolean preview = nameOk && v.ok();
        ui.set("#MFactPrev.Visible", preview);
        if (preview) {
            ui.set("#MFactPrev.Text", key + ":  "
                    + (old != null ? PlayerText.value(c, old) : "\u2013")
                    + "  \u203a  " + PlayerText.value(c, v.text()));
        }
        hints(ui, c, cat, key, nameOk, old);

        // The stored value is compared in canonical form with the parsed text, so a key the player
        // does not have always counts as a change.
        boolean changed = old == null || !ModalInputs.canonical(old).equals(v.text());
        return nameOk && v.ok() && changed;
    }

    private static void suggestions(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
            PlayersTab tab, PlayerModal m, FactCatalog cat, PlayerSnapshot all, String key) {
        // No suggestions appear while editing; otherwise the catalogue gives up to eight keys,
        // with the player's existing keys passed in.
        List<String> sugg = m.edit ? List.of() : cat.suggestions(all.facts().keySet(), SUGG_PER_ROW * 2);
        ui.set("#MSugg.Visible", !sugg.isEmpty());
        if (sugg.isEmpty()) {
            return;
        }
        ui.set("#MSuggTh.Text", c.t("qadmin.players.m.fact.sugg"));
        // The joined list is the signature of the rendered chips; chips are rebuilt only when it
        // differs from the last one, while labels, colours and bindings are set on every push.
        String sig = String.join("|", sugg);
        if (!sig.equals(tab.shown.sugg)) {
            ui.clear("#MSuggA");
            ui.clear("#MSuggB");
            for (int i = 0; i < sugg.size(); i++) {
                // The first four chips go into row A and the rest into row B.
                ui.append(i < SUGG_PER_ROW ? "#MSuggA" : "#MSuggB", SUGG);
            }
            tab.shown.sugg = sig;
        }
        for (int i = 0; i < sugg.size(); i++) {
            // The selector indexes within the chip's own row; i = 5 gives "#MSuggB[1] ".
            String base = (i < SUGG_PER_ROW ? "#MSuggA[" + i + "] " : "#MSuggB[" + (i - SUGG_PER_ROW) + "] ");
            // A chip is highlighted only when it equals the typed key exactly.
            boolean on = sugg.get(i).equals(key);
            ui.set(base + "#SgLabel.Text", QaUi.ellipsis(sugg.get(i), 26));
            ui.set(base + "#SgLabel.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
            QaUi.color(ui, base + "#SgFill", on ? "#18202cff" : "#0f141dff");
            Bind.click(ev, base + "#SgBtn", Bind.action("players", "m:sugg:" + sugg.get(i)));
        }
    }

    private static void hints(UICommandBuilder ui, AdminCtx c, FactCatalog cat, String key,
            boolean nameOk, String old) {
        // Each entry pairs the hint text with the dot texture shown beside it.
        List<String[]> hints = new ArrayList<>(); // text, dot
        String mate = cat.caseMate(key);
        // A case-mate hint takes the place of the new-key hint, so at most one of the two is
        // added.
        if (mate != null) {
            hints.add(new String[]{c.t("qadmin.players.m.fact.hint_case", mate), "Quests/dot-legendary.png"});
        } else if (nameOk && !cat.known(key) && old == null) {
            hints.add(new String[]{c.t("qadmin.players.m.fact.hint_new"), "Quests/dot-common.png"});
        }
        if (nameOk && !cat.readers(key).isEmpty()) {
            hints.add(new String[]{
                    c.t("qadmin.players.m.fact.hint_checked", PlayerText.sources(c, cat.readers(key), true)),
                    "Quests/dot-rare.png"});
        }
        if (nameOk && cat.automatic(key)) {
            hints.add(new String[]{c.t("qadmin.players.m.fact.hint_auto"), "Quests/dot-common.png"});
        }
        // Only the first two hints are shown; a case mate plus readers plus automatic drops the
        // automatic hint.
        for (int i = 0; i < 2; i++) {
            boolean on = i < hints.size();
            ui.set("#MHint" + i + ".Visible", on);
            if (on) {
                ui.set("#MHint" + i + "Text.Text", hints.get(i)[0]);
                QaUi.texture(ui, "#MHint" + i + "Dot", hints.get(i)[1]);
            }
        }
    }
}
