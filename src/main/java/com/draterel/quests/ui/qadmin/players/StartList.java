/*
 * Builds the rows of the quest start picker for one player. items filters the loaded quest
 * definitions by search text, derives each quest's start state from the snapshot's active and
 * completed quests via PlayersModel, sorts startable quests first and caps the result at MAX_ROWS.
 * row then fills one picker row from an Item and binds a pick click only for quests that are not
 * blocked.
 */
package com.draterel.quests.ui.qadmin.players;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.service.players.PlayerSnapshot;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.Ui;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.stats.StatsDetail;
import com.draterel.quests.ui.qadmin.stats.StatsModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The quests the start picker offers — derived from the loaded definitions.
 *
 * <p>Each row carries the start state of its quest for the selected player.</p>
 */
final class StartList {

    /** One quest, pre-resolved for a row: searchable name, icon, display state. */
    record Item(String id, String name, String type, String icon,
                String rarity, PlayersModel.StartState state) {
        /**
         * Running or done quests sort last, are dimmed and get no pick binding.
         */
        boolean blocked() {
            return state == PlayersModel.StartState.RUNNING || state == PlayersModel.StartState.DONE;
        }
    }

    /** Most rows shown. */
    static final int MAX_ROWS = 60;

    static final String ROW = "Pages/QuestAdmin/QaPlayersPick.ui";

    private StartList() {}

    /**
     * Quests matching the search, startable ones first and running or done ones last. Within each
     * group the order follows {@link StatsModel.Type} and then name.
     */
    static List<Item> items(AdminCtx c, PlayerSnapshot s, String search) {
        // A null or blank search matches every quest. Matching is a case-insensitive substring
        // test against the localized name or the id.
        final String q = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        final List<Item> out = new ArrayList<>();
        // Without a quest config the picker is empty.
        final List<QuestDefinition> all = c.plugin().getQuestConfig() != null
                ? c.plugin().getQuestConfig().getQuestDefinitions() : List.of();
        for (final QuestDefinition def : all) {
            if (def == null || def.getId() == null) continue;
            final String name = def.getLocalizedName(c.language());
            if (!q.isEmpty() && !contains(name, q) && !contains(def.getId(), q)) continue;

            // A quest counts as repeatable if either the definition or its options say so.
            final boolean repeatable = def.isRepeatable()
                    || (def.getOptions() != null && def.getOptions().isRepeatable());
            // missing stays null when the quest has no prerequisites block.
            final String missing = def.getPrerequisites() != null
                    ? PlayersModel.missingPrereq(def.getPrerequisites().getQuests(), s.completedQuests())
                    : null;
            final PlayersModel.StartState st = PlayersModel.startState(
                    s.activeQuest(def.getId()) != null,
                    s.completedQuests().contains(def.getId()), repeatable, missing);

            out.add(new Item(def.getId(), name, def.getType(),
                    QuestFacts.questIcon(def), StatsDetail.rarity(def), st));
        }
        // The sort keys are: blocked last, then StatsModel type ordinal, then name ignoring case.
        // So a free quest always precedes a running one, whatever its type.
        out.sort(Comparator
                .comparingInt((Item i) -> i.blocked() ? 1 : 0)
                .thenComparingInt(i -> StatsModel.Type.of(i.type()).ordinal())
                .thenComparing(Item::name, String.CASE_INSENSITIVE_ORDER));
        // With 75 matches only the first 60 after sorting are kept, as an unmodifiable copy.
        // Shorter results return the mutable list itself.
        return out.size() > MAX_ROWS ? List.copyOf(out.subList(0, MAX_ROWS)) : out;
    }

    private static boolean contains(String text, String lower) {
        // A null name or id never matches a non-empty search.
        return text != null && text.toLowerCase(Locale.ROOT).contains(lower);
    }

    /** Fill one picker row; {@code b} is its selector prefix. */
    static void row(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                    Item it, String b, boolean picked) {
        ui.set(b + "#PkSel.Visible", picked);
        QaUi.color(ui, b + "#PkFill", picked ? "#151c27ff" : "#0f141dff");

        Ui.icon(ui, b + "#PkIcon", it.icon());
        Ui.ring(ui, b + "#PkRar", it.rarity());
        ui.set(b + "#PkName.Text", QaUi.ellipsis(it.name(), 40));
        ui.set(b + "#PkType.Text", PlayerText.type(c, it.type()));

        // Each state maps to a translation key and a text colour; running and done share the same
        // grey.
        final String[] look = switch (it.state()) {
            case FREE -> new String[]{"qadmin.players.m.start.free", "#43c98bff"};
            case MISSING_PREREQ -> new String[]{"qadmin.players.m.start.prereq", "#e0a23cff"};
            case RUNNING -> new String[]{"qadmin.players.m.start.running", "#5f6470ff"};
            case DONE -> new String[]{"qadmin.players.m.start.done", "#5f6470ff"};
        };
        ui.set(b + "#PkState.Text", c.t(look[0]));
        ui.set(b + "#PkState.Style.TextColor", look[1]);

        ui.set(b + "#PkDim.Visible", it.blocked());
        // Blocked rows get no click binding, so clicking them sends nothing. Others send "m:pick:"
        // plus the quest id.
        if (!it.blocked()) {
            Bind.click(ev, b + "#PkBtn", Bind.action("players", "m:pick:" + it.id()));
        }
    }
}
