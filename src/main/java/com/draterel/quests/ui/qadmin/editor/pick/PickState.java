package com.draterel.quests.ui.qadmin.editor.pick;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Selection state of one open picker: the selection, the result target (kind + index
 * + For role), the search term, the tab and the page. Also carries the fact
 * operator/value used by a condition pick.
 */
public final class PickState {

    /**
     * cols is the grid width; with PickModel.perPage, 3 columns give 18 entries a page.
     */
    public enum Kind {
        BLOCK(3), MOB(3), NPC(2), ZONE(2), CAUSE(2), LOOTBAG(1), QUEST(2),
        FACT(1), ACHIEVEMENT(2), DIALOG(1), ITEM_PATTERN(2);

        private final int cols;
        Kind(int cols) { this.cols = cols; }
        public int cols() { return cols; }
        /** Lowercase kind key. */
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /** Role the picked result is applied to. */
    public enum For {
        OBJ_TARGET, OBJ_DELIVER, REWARD, PRE_QUEST, PRE_FACT, PRE_ACH, NEXT,
        SETS_FACT, GIVER, TURNIN, TRIG_TARGET, TRIG_COND, TRIG_SET
    }

    public final Kind kind;
    public final For target;
    public final int index;
    public final boolean multi;

    public List<String> selection = new ArrayList<>();
    public String focus;
    public String query = "";     // search term
    public String tab = "";       // active tab ("" = all)
    public int page;

    // Fact condition operator/value.
    public String op = "==";
    public String value = "true";
    public boolean pushQuery = true;
    public boolean pushValue = true;

    public PickState(Kind kind, For target, int index, boolean multi) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.multi = multi;
    }

    /** A confirm gate is present (multi / LootBag / fact condition). */
    public boolean confirms() {
        // Plain single picks of other kinds have no confirm step.
        return multi || kind == Kind.LOOTBAG || isCondition();
    }

    /** Is this pick a fact condition (operator+value)? */
    public boolean isCondition() {
        // Only fact picks in a precondition or trigger condition use op/value. SETS_FACT and
        // TRIG_SET fact picks do not, so op and value stay at their defaults there.
        return kind == Kind.FACT
                && (target == For.PRE_FACT || target == For.TRIG_COND);
    }
}
