package com.draterel.quests.ui.qadmin.quests;

import com.draterel.quests.admin.QuestSource;
import com.draterel.quests.admin.References;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure logic behind the quests editor's Delete / Rename dialog.
 * Builds the "used in" reference cards, the affected-content / move-content lines and the
 * consequences from a callback-free {@link References} plus cross-domain display {@link Names}
 * - the {@link DeleteView} only binds the UI and applies the lines.
 * All user-facing text is a {@link Text} carrying an i18n key (or raw content), resolved at render
 * time.
 *
 * @see DeleteView
 */
public final class DeleteModel {

    /**
     * Resolves display names for the ids the callback-free {@link References} carry raw.
     * The impl closes over the admin's draft + current language.
     */
    public interface Names {
        String quest(String id);
        String chapter(String id);
        String npc(String citizenId);
    }

    /**
     * A piece of display text: either an i18n key with args, or raw content for a dynamic name.
     * Resolved at render time.
     */
    public record Text(String key, Object[] args, String raw) {
        /** Dynamic content (a resolved name) - rendered verbatim. */
        public static Text raw(String s) { return new Text(null, new Object[0], s == null ? "" : s); }
        /** A translated line with optional `{0}` args. */
        public static Text of(String key, Object... args) { return new Text(key, args, null); }
    }

    /** One reference card: its kind key, the bolded value, and the subline. */
    public record RefLine(String kindKey, Text value, Text sub) {}

    /** One affected-content / move-content line with its warning flag. */
    public record Line(Text text, boolean warn) {}

    /**
     * Static helpers only; the class is never instantiated.
     */
    private DeleteModel() {}

    /**
     * The "used in" cards - one per non-translation reference, a "none" core-dialog card when there
     * are no core dialogs, then always a player total and a translation line.
     */
    public static List<RefLine> refs(References refs, Names names, String questId, int languages) {
        List<RefLine> out = new ArrayList<>();
        int coreDialogs = 0;
        // Core dialogs are counted in the same pass that builds the cards, so the placeholder card
        // below depends on this loop seeing every reference.
        for (References.Ref r : refs.refs()) {
            if (r.type() == References.Type.CORE_DIALOG) coreDialogs++;
            // Translation references never get their own card; a single summary card is added last
            // instead.
            if (r.type() == References.Type.TRANSLATION) continue; // shown separately below
            out.add(new RefLine(kindKey(r.type()), value(r, names), sub(r)));
        }
        // Keeps the core-dialog kind visible even with no such references, as an explicit "none"
        // card.
        if (coreDialogs == 0) {
            out.add(new RefLine(kindKey(References.Type.CORE_DIALOG),
                    Text.of("qadmin.quests.ref.none"), Text.of("qadmin.quests.ref.core_none")));
        }
        References.PlayerCounts counts = refs.players();
        out.add(new RefLine("qadmin.quests.ref.players",
                Text.of("qadmin.quests.ref.players_value", counts.active(), counts.completed()),
                Text.of(counts.exact() ? "qadmin.quests.ref.players_exact" : "qadmin.quests.ref.players_estimate")));
        // Always the last card. Its subline is the raw key pattern, e.g. questId "q1" gives
        // "quest.q1.*".
        out.add(new RefLine(kindKey(References.Type.TRANSLATION),
                Text.of("qadmin.quests.ref.languages", languages),
                Text.raw("quest." + questId + ".*")));
        return out;
    }

    /** Editable non-translation references. */
    public static int editableCount(References refs) {
        int n = 0;
        for (References.Ref r : refs.refs()) {
            // Same filter as the delete and rename lists: only editable references, and never
            // translations.
            if (r.editable() && r.type() != References.Type.TRANSLATION) n++;
        }
        return n;
    }

    /** Core-dialog references. */
    public static int coreDialogCount(References refs) {
        return refs.count(References.Type.CORE_DIALOG);
    }

    /**
     * The affected-content lines for a delete: removed-or-dangling references, core-dialog flags,
     * active players, and the source file. A brand-new quest only gets the "new" note.
     */
    public static List<Line> deleteConsequences(References refs, Names names, boolean removeRefs,
                                                QuestSource source, boolean isNew, String sourceFile) {
        List<Line> out = new ArrayList<>();
        // A brand-new quest gets only the "new" note, with no reference, player or source lines.
        if (isNew) {
            out.add(new Line(Text.of("qadmin.quests.del.cons.new"), false));
            return out;
        }
        // With removal on, there is one line per removed reference; with it off, a single warning
        // carries the count of references left dangling.
        if (removeRefs) {
            for (References.Ref r : refs.refs()) {
                if (!r.editable() || r.type() == References.Type.TRANSLATION) continue;
                Line line = removeLine(r, names);
                if (line != null) out.add(line);
            }
        } else {
            int broken = editableCount(refs);
            if (broken > 0) out.add(new Line(Text.of("qadmin.quests.del.cons.dangling", broken), true));
        }
        // Core-dialog and player lines are added whatever the removal toggle says.
        int core = coreDialogCount(refs);
        if (core > 0) out.add(new Line(Text.of("qadmin.quests.del.cons.core", core), true));
        int active = refs.players().active();
        if (active > 0) out.add(new Line(Text.of("qadmin.quests.del.cons.players", active), false));
        out.add(new Line(sourceLine(source, sourceFile), false));
        return out;
    }

    /**
     * The move-content lines for a rename to {@code newId}: with the move on, each editable
     * reference and the player progress are listed; with it off a single warning is shown when
     * anything would stay behind. The translated-names line is always present.
     */
    public static List<Line> renameMoves(References refs, Names names, boolean pull,
                                         String oldId, String newId, int languages) {
        List<Line> out = new ArrayList<>();
        // A blank or null new id shows an ellipsis, so the translations line still reads while the
        // user types.
        String target = (newId == null || newId.isBlank()) ? "\u2026" : newId;
        if (pull) {
            for (References.Ref r : refs.refs()) {
                if (!r.editable() || r.type() == References.Type.TRANSLATION) continue;
                Line line = moveLine(r, names);
                if (line != null) out.add(line);
            }
            // Rename carries both active and completed progress, while delete reports only active
            // players.
            int players = refs.players().active() + refs.players().completed();
            if (players > 0) out.add(new Line(Text.of("qadmin.quests.ren.move.players", players), false));
        } else if (editableCount(refs) > 0 || refs.players().active() + refs.players().completed() > 0) {
            out.add(new Line(Text.of("qadmin.quests.ren.move.off"), true));
        }
        out.add(new Line(Text.of("qadmin.quests.ren.move.translations", oldId, target, languages), false));
        int core = coreDialogCount(refs);
        if (core > 0) out.add(new Line(Text.of("qadmin.quests.ren.move.core", core), true));
        return out;
    }

    // --- helpers ---

    /** The i18n key for a ref-kind tag / label. */
    static String kindKey(References.Type type) {
        // Lowercased with Locale.ROOT so the key does not change with the server locale. For
        // example, NPC_ENTRY gives "qadmin.quests.ref.npc_entry".
        return "qadmin.quests.ref." + type.name().toLowerCase(Locale.ROOT);
    }

    private static Text value(References.Ref r, Names names) {
        return switch (r.type()) {
            case CHAPTER, REQUIRED_CHAPTER -> Text.raw(names.chapter(r.ownerId()));
            case POOL_DAILY -> Text.of("qadmin.quests.ref.pool_daily_name");
            case POOL_WEEKLY -> Text.of("qadmin.quests.ref.pool_weekly_name");
            case NPC_ENTRY, NPC_REQUIRES -> Text.raw(names.npc(r.ownerId()));
            case CORE_DIALOG, GLOBAL_TRIGGER -> Text.raw(r.detail());
            // With no owner id, the detail text is shown in place of a name.
            default -> r.ownerId() == null ? Text.raw(r.detail()) : Text.raw(ownerName(r, names));
        };
    }

    private static String ownerName(References.Ref r, Names names) {
        // With no owner kind, the raw owner id is shown as is.
        if (r.ownerKind() == null) return r.ownerId();
        return switch (r.ownerKind()) {
            case QUEST -> names.quest(r.ownerId());
            case CHAPTER -> names.chapter(r.ownerId());
            case PROFILE -> names.npc(r.ownerId());
            default -> r.ownerId();
        };
    }

    private static Text sub(References.Ref r) {
        return switch (r.type()) {
            case CHAPTER -> r.detail() != null ? Text.of("qadmin.quests.ref.position", r.detail()) : Text.raw("");
            case POOL_DAILY, POOL_WEEKLY -> r.detail() != null ? Text.of("qadmin.quests.ref.weight", r.detail()) : Text.raw("");
            case CORE_DIALOG -> Text.of("qadmin.quests.ref.core_hint");
            // Falls back from detail to owner id to an empty string, so the subline is never null.
            default -> Text.raw(r.detail() != null ? r.detail() : (r.ownerId() != null ? r.ownerId() : ""));
        };
    }

    private static Line removeLine(References.Ref r, Names names) {
        return switch (r.type()) {
            case CHAPTER -> new Line(Text.of("qadmin.quests.del.cons.chapter", names.chapter(r.ownerId())), false);
            case POOL_DAILY -> new Line(Text.of("qadmin.quests.del.cons.pool_daily"), false);
            case POOL_WEEKLY -> new Line(Text.of("qadmin.quests.del.cons.pool_weekly"), false);
            case NPC_ENTRY, NPC_REQUIRES, NPC_OBJECTIVE ->
                    new Line(Text.of("qadmin.quests.del.cons.npc", ownerName(r, names)), false);
            // Delete marks only a dropped prerequisite as a warning; in the rename list no
            // per-reference line is a warning.
            case PREREQUISITE -> new Line(Text.of("qadmin.quests.del.cons.prerequisite", ownerName(r, names)), true);
            case NEXT_QUEST -> new Line(Text.of("qadmin.quests.del.cons.next", ownerName(r, names)), false);
            case TRIGGER -> new Line(Text.of("qadmin.quests.del.cons.trigger", ownerName(r, names)), false);
            default -> new Line(Text.of("qadmin.quests.del.cons.other", ownerName(r, names)), false);
        };
    }

    private static Line moveLine(References.Ref r, Names names) {
        return switch (r.type()) {
            case CHAPTER -> new Line(Text.of("qadmin.quests.ren.move.chapter", names.chapter(r.ownerId())), false);
            case POOL_DAILY -> new Line(Text.of("qadmin.quests.ren.move.pool_daily"), false);
            case POOL_WEEKLY -> new Line(Text.of("qadmin.quests.ren.move.pool_weekly"), false);
            case NPC_ENTRY, NPC_REQUIRES, NPC_OBJECTIVE ->
                    new Line(Text.of("qadmin.quests.ren.move.npc", ownerName(r, names)), false);
            case PREREQUISITE -> new Line(Text.of("qadmin.quests.ren.move.prerequisite", ownerName(r, names)), false);
            case NEXT_QUEST -> new Line(Text.of("qadmin.quests.ren.move.next", ownerName(r, names)), false);
            case TRIGGER -> new Line(Text.of("qadmin.quests.ren.move.trigger", ownerName(r, names)), false);
            default -> new Line(Text.of("qadmin.quests.ren.move.other", ownerName(r, names)), false);
        };
    }

    private static Text sourceLine(QuestSource source, String file) {
        // A null source is treated as a custom quest stored in the caller's file.
        if (source == null) {
            return Text.of("qadmin.quests.del.cons.src_custom", file == null ? "" : file);
        }
        // No default branch, so a new source type will not compile until it gets a case here.
        return switch (source.type()) {
            case BASE, BASE_STORY -> Text.of("qadmin.quests.del.cons.src_base");
            case PACK -> Text.of("qadmin.quests.del.cons.src_pack", source.file() == null ? "" : source.file());
            case CUSTOM -> Text.of("qadmin.quests.del.cons.src_custom", file == null ? "" : file);
            case NEW -> Text.of("qadmin.quests.del.cons.new");
        };
    }
}
