package com.draterel.quests.ui.qadmin.pools;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.PoolDraft;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.AdminTab;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.List;

/**
 * Tab "Pools" — which missions can be rolled, daily and weekly. See {@link PoolsView} for the
 * view and {@link PoolModel} for the maths.
 */
public class PoolsTab implements AdminTab {

    public static final String ID = "pools";

    static final String DOC = "Pages/QuestAdmin/QaPools.ui";

    /** Bookkeeping for {@link PoolsView#render} — reset on mount. */
    final PoolsView.Shown shown = new PoolsView.Shown();

    /** Bumped on every "roll" click; one seed replays one outcome. */
    long seed = 4;

    /** Pool whose clear is waiting for a yes/no; {@code focus} the quest row to focus. */
    String askClear;
    String focus;

    @Override public String id() { return ID; }
    @Override public String navCount(AdminCtx ctx) {
        // Keep it short: just the two pool sizes.
        AdminDraft d = ctx.draft();
        // Shown as "<daily size> · <weekly size>".
        return d.dailyPool().size() + " \u00b7 " + d.weeklyPool().size();
    }

    @Override public void open(String arg, AdminCtx ctx) {
        askClear = null;
        focus = null;
    }

    @Override public void focus(JumpTarget tgt, AdminCtx ctx) {
        String f = tgt != null ? tgt.field() : null;
        // Keeps only what follows the first colon. A field without a colon leaves focus unchanged.
        if (f != null && f.contains(":")) focus = f.substring(f.indexOf(':') + 1);
    }

    @Override public void mount(UICommandBuilder ui, AdminCtx ctx) {
        ui.append("#TabBody", DOC);
        shown.reset();
    }

    @Override public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx ctx, boolean first) {
        PoolsView.render(this, ui, ev, ctx, first);
    }

    @Override
    public boolean handle(String action, String value, AdminCtx ctx) {
        AdminDraft d = ctx.draft();
        // Limit 4 keeps any colons inside the id of "in:w:<pool>:<id>" in the last part.
        String[] p = action.split(":", 4);
        switch (p[0]) {
            // rm:<pool>:<quest> · clear:<pool> · clearyes/clearno · add:<quest>
            case "rm"         -> { if (p.length >= 3) removeFamily(ctx, p[1], p[2]); return true; }
            case "clear"      -> {
                PoolDraft pl = p.length >= 2 ? d.pool(p[1]) : null;
                // No prompt for an empty pool — there is nothing a wrong click could lose.
                askClear = pl != null && pl.size() > 0 ? pl.id() : null;
                return true;
            }
            case "clearno"    -> { askClear = null; return true; }
            // The prompt closes even when the pool id is missing or unknown.
            case "clearyes"   -> { if (p.length >= 2) clearPool(ctx, p[1]); askClear = null; return true; }
            case "add"        -> { if (p.length >= 2) addFamily(ctx, p[1]); return true; }
            case "addall"     -> { addAll(ctx); return true; }
            // A new seed gives a new replayable roll result.
            case "roll"       -> { seed++; return true; }
            case "check"      -> { ctx.openTab("check", "all"); return true; }
            // Weight of one pool entry.
            case "in"         -> {
                // in:w:<pool>:<id>
                if (p.length == 4 && "w".equals(p[1])) setWeight(d, p[2], p[3], value);
                return false;
            }
            default -> { return false; }
        }
    }

    @Override public void leave(AdminCtx ctx) {
        askClear = null;
        focus = null;
    }

    // ---- actions -------------------------------------------------------------------------

    private static void setWeight(AdminDraft d, String pool, String id, String raw) {
        PoolDraft pl = d.pool(pool);
        // The id may have left the pool since the row was drawn; the weight is then dropped.
        if (pl == null || !pl.contains(id)) return; // stale snapshot
        pl.setWeight(id, PoolModel.parseWeight(raw));
    }

    /**
     * Take a whole mission (base quest and its tiers) out of a pool.
     */
    private void removeFamily(AdminCtx ctx, String poolId, String questId) {
        AdminDraft d = ctx.draft();
        PoolDraft pl = d.pool(poolId);
        if (pl == null) return;
        PoolModel.Family fam = PoolsView.familyOf(pl.ids(), questId, PoolsView.tierIds(d));
        if (fam == null) return;
        // Removes every tier of the family, not just the clicked quest. removeFromPool takes no
        // pool id.
        for (String id : fam.ids()) d.removeFromPool(id);
        // The focused row may have just been removed.
        focus = null;
        ctx.status(ctx.t("qadmin.pools.status.removed",
                PoolsView.familyName(d, fam, ctx.language()), ctx.t("qadmin.pools." + pl.id() + ".title")),
                Tone.GOLD);
    }

    private static void clearPool(AdminCtx ctx, String poolId) {
        AdminDraft d = ctx.draft();
        PoolDraft pl = d.pool(poolId);
        if (pl == null) return;
        // Walks a snapshot of the ids, so the loop is unaffected by removals from the pool.
        for (String id : List.copyOf(pl.ids())) d.removeFromPool(id);
        ctx.status(ctx.t("qadmin.pools.status.cleared", ctx.t("qadmin.pools." + pl.id() + ".title")),
                Tone.GOLD);
    }

    /**
     * Add a whole mission to the pool it belongs to — family-atomic, so no tier is left behind.
     */
    private void addFamily(AdminCtx ctx, String questId) {
        AdminDraft d = ctx.draft();
        // The quest picks its own pool; without one, nothing is added and no status is shown.
        PoolDraft pl = d.poolFor(questId);
        if (pl == null) return;
        // Re-derive the family from the quests not yet in the pool; without one, the id
        // itself is all there is.
        PoolModel.Family fam = PoolsView.familyOf(
                d.notInPool(pl.id()), questId, PoolsView.tierIds(d));
        List<String> ids = fam != null ? fam.ids() : List.of(questId);
        for (String id : ids) d.addToPool(id);
        // Focuses the clicked quest's row after the add.
        focus = questId;
        String name = fam != null
                ? PoolsView.familyName(d, fam, ctx.language())
                : d.displayName(Kind.QUEST, questId, ctx.language());
        ctx.status(ctx.t("qadmin.pools.status.added", name, ctx.t("qadmin.pools." + pl.id() + ".title")),
                Tone.GOLD);
    }

    private static void addAll(AdminCtx ctx) {
        AdminDraft d = ctx.draft();
        int n = 0;
        // Both pools are filled; each quest not yet in a pool is offered to addToPool.
        for (String poolId : List.of("daily", "weekly")) {
            // Counts only adds reported ok, so the status shows what actually went in.
            for (String id : d.notInPool(poolId)) if (d.addToPool(id).ok()) n++;
        }
        ctx.status(ctx.t("qadmin.pools.status.addedAll", n), Tone.GOLD);
    }
}
