package com.draterel.quests.ui.qprofile;

import com.google.gson.Gson;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfile.DialogDef;
import com.draterel.quests.citizen.QuestNPCProfile.QuestDialogEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * The entire editor logic is here: pure operations on a
 * {@link QuestNPCProfile}, no UI, no store, no permissions. That means it
 * can be tested, and the page stays thin.
 *
 * <p><b>Never mutate</b>: every operation works on a copy of the incoming
 * profile and returns that copy.
 */
public final class ProfileEdit {

    /** The proximity radius bounds. */
    public static final float MIN_RANGE = 1.0f;
    /**
     * Both bounds are inclusive, as checked in rangeOk.
     */
    public static final float MAX_RANGE = 64.0f;
    /** Maximum cooldown in seconds. */
    public static final int MAX_COOLDOWN = 86400;
    /** Default proximity range for a new profile. */
    public static final float NEW_RANGE = 12.0f;
    /** Default cooldown for a new profile: five minutes, in seconds. */
    public static final int NEW_COOLDOWN = 300;

    /** Which of the four proximity whispers the Proximity tab edits. */
    public enum Whisper { OFFER, ACTIVE, COMPLETE, DEFAULT }

    /**
     * Gson instances are thread-safe, so one shared instance serves all static calls.
     */
    private static final Gson GSON = new Gson();

    private ProfileEdit() {}

    // ---- Core: copy and baseline ----------------------------------------

    /** The profile as JSON, or an empty string for {@code null}. */
    public static String json(QuestNPCProfile profile) {
        return profile == null ? "" : GSON.toJson(profile);
    }

    /** A deep copy through JSON, as the working copy of the page. The quests
     *  list of the copy is never {@code null}. */
    public static QuestNPCProfile copy(QuestNPCProfile profile) {
        if (profile == null) return null;
        // The JSON round trip gives a deep copy, so edits to nested entries and dialogs do not
        // reach the caller's profile.
        QuestNPCProfile c = GSON.fromJson(GSON.toJson(profile), QuestNPCProfile.class);
        // Guarantees a non-null list so assign, remove and move can add or removeIf without a null
        // check.
        if (c.quests == null) c.quests = new ArrayList<>();
        return c;
    }

    /** An empty working copy for a new NPC (with default range and timer). */
    public static QuestNPCProfile create(String citizenId) {
        QuestNPCProfile p = new QuestNPCProfile();
        p.citizenId = citizenId;
        p.quests = new ArrayList<>();
        p.proximityRange = NEW_RANGE;
        p.proximityCooldown = NEW_COOLDOWN;
        return p;
    }

    /** Copies a profile under a new id. */
    public static QuestNPCProfile reassign(QuestNPCProfile profile, String newCitizenId) {
        QuestNPCProfile c = copy(profile);
        if (c != null) c.citizenId = newCitizenId;
        return c;
    }

    // ---- Quests on the interaction list -----------------------------------

    /** The entries in the order the NPC asks, low priority number first.
     *  Does not touch the model's order. */
    public static List<QuestDialogEntry> sorted(QuestNPCProfile profile) {
        List<QuestDialogEntry> out = new ArrayList<>();
        if (profile == null || profile.quests == null) return out;
        for (QuestDialogEntry e : profile.quests) {
            if (e != null && e.questId != null) out.add(e);
        }
        // Lower number first. Equal priorities keep their list order because List.sort is stable.
        // Null entries and entries without a questId are left out.
        out.sort(Comparator.comparingInt((QuestDialogEntry e) -> e.priority));
        return out;
    }

    /** The entry for a quest, or {@code null}. */
    public static QuestDialogEntry entry(QuestNPCProfile profile, String questId) {
        if (profile == null || profile.quests == null || questId == null) return null;
        for (QuestDialogEntry e : profile.quests) {
            if (e != null && questId.equals(e.questId)) return e;
        }
        return null;
    }

    /** Adds a quest to the interaction list with the given offer dialog.
     *  The priority is bottom of the list, so an appended quest never cuts in
     *  front of the order that was built up. No-op for an existing entry or
     *  {@code null}. */
    public static QuestNPCProfile assign(QuestNPCProfile profile, String questId, ProfileDialog offer) {
        // Copies even when nothing changes, so the caller always gets a separate object, never its
        // own input.
        QuestNPCProfile p = copy(profile);
        if (p == null || questId == null || entry(p, questId) != null) return p;
        int max = 0;
        // Max starts at 0, so the first entry gets priority 1. With priorities 2 and 7 the new
        // entry gets 8. Negative priorities leave max at 0, so the new entry gets 1.
        for (QuestDialogEntry e : p.quests) if (e != null) max = Math.max(max, e.priority);
        QuestDialogEntry e = new QuestDialogEntry();
        e.questId = questId;
        e.priority = max + 1;
        e.offer = offer == null ? null : offer.writeInto(null);
        p.quests.add(e);
        return p;
    }

    /** Removes a quest from the interaction list. */
    public static QuestNPCProfile remove(QuestNPCProfile profile, String questId) {
        QuestNPCProfile p = copy(profile);
        // Null entries are dropped together with the matching one.
        if (p != null) p.quests.removeIf(e -> e == null || questId.equals(e.questId));
        return p;
    }

    /** Moves an entry one place up ({@code dir < 0}) or down, as long as it
     *  stays within the list. The two are swapped in their priority. */
    public static QuestNPCProfile move(QuestNPCProfile profile, String questId, int dir) {
        QuestNPCProfile p = copy(profile);
        // sorted returns the copy's own entry objects, so the priority changes below land directly
        // in p. Null entries and entries without a questId are not in this order, and their
        // priority is left alone.
        List<QuestDialogEntry> order = sorted(p);
        int i = -1;
        // There is no break, so if an id occurs twice the later match in sorted order counts.
        for (int k = 0; k < order.size(); k++) if (order.get(k).questId.equals(questId)) i = k;
        int j = i + (dir < 0 ? -1 : 1);
        // This also covers a null profile and an unknown quest. In both cases i stays -1 and p
        // comes back unchanged.
        if (i < 0 || j < 0 || j >= order.size()) return p;
        // Priorities can be tied (or all 0). Make the order unambiguous first,
        // so a swap is really a swap.
        boolean ties = false;
        for (int k = 1; k < order.size(); k++)
            if (order.get(k).priority == order.get(k - 1).priority) ties = true;
        // Renumbers the entries 1..n in their current sorted order. List.sort is stable, so tied
        // entries keep their list order: priorities 0,0,0 become 1,2,3 before the swap.
        if (ties) for (int k = 0; k < order.size(); k++) order.get(k).priority = k + 1;
        QuestDialogEntry a = order.get(i), b = order.get(j);
        int tmp = a.priority; a.priority = b.priority; b.priority = tmp;
        return p;
    }

    // ---- Dialogs -------------------------------------------------------------

    /** The dialog for a phase, from the model. {@code null} means this phase
     *  has no dialog (yet). For a quest phase {@code questId} must be given
     *  and in the list, for the others it is ignored. */
    public static ProfileDialog dialog(QuestNPCProfile profile, String questId, Phase phase) {
        if (profile == null || phase == null) return null;
        return switch (phase) {
            // The profile-level phases read the profile fields directly, and questId is ignored.
            case DEFAULT -> ProfileDialog.read(profile.defaultDialog);
            case NOT_READY -> ProfileDialog.read(profile.notReadyDialog);
            default -> {
                QuestDialogEntry e = entry(profile, questId);
                yield e == null ? null : ProfileDialog.read(def(e, phase));
            }
        };
    }

    /** Whether the phase has a dialog. */
    public static boolean exists(QuestNPCProfile profile, String questId, Phase phase) {
        return dialog(profile, questId, phase) != null;
    }

    /** A version of the profile where the phase dialog is {@code d}; a
     *  {@code null} {@code d} clears it. For a quest phase the entry must
     *  exist, otherwise the copy is returned unchanged (does not create or
     *  delete an entry, that is {@link #assign} and {@link #remove}). */
    public static QuestNPCProfile withDialog(QuestNPCProfile profile, String questId, Phase phase, ProfileDialog d) {
        QuestNPCProfile p = copy(profile);
        if (p == null || phase == null) return p;
        switch (phase) {
            // The two profile-level dialogs are written with writeSimpleInto, while quest phases
            // use writeInto with the entry's current slot.
            case DEFAULT -> p.defaultDialog = d == null ? null : d.writeSimpleInto(p.defaultDialog);
            case NOT_READY -> p.notReadyDialog = d == null ? null : d.writeSimpleInto(p.notReadyDialog);
            default -> {
                QuestDialogEntry e = entry(p, questId);
                if (e == null) return p;
                DialogDef next = d == null ? null : d.writeInto(def(e, phase));
                switch (phase) {
                    case OFFER -> e.offer = next;
                    case ACTIVE -> e.active = next;
                    // Any phase other than OFFER and ACTIVE that reaches this point writes the
                    // complete slot.
                    default -> e.complete = next;
                }
            }
        }
        return p;
    }

    /** The dialog slot of a phase in an entry. */
    private static DialogDef def(QuestDialogEntry e, Phase phase) {
        return switch (phase) {
            case OFFER -> e.offer;
            case ACTIVE -> e.active;
            case COMPLETE -> e.complete;
            // Phases without a slot in an entry read as having no dialog.
            default -> null;
        };
    }

    // ---- Node rules, shared by the dialog editor and its tests --------------

    /** Every phase allows nodes. */
    public static boolean nodesAllowed(Phase phase) { return phase != null; }

    /** Quest actions only make sense on an entry. */
    public static boolean questActions(Phase phase) { return phase != null && phase.entry(); }

    // ---- Proximity ---------------------------------------------------------------

    public static QuestNPCProfile withRange(QuestNPCProfile profile, float range) {
        QuestNPCProfile p = copy(profile);
        // Stores the value as given with no clamping. rangeOk is the bounds check.
        if (p != null) p.proximityRange = range;
        return p;
    }

    public static QuestNPCProfile withCooldown(QuestNPCProfile profile, int seconds) {
        QuestNPCProfile p = copy(profile);
        // Stores the value as given. cooldownOk is the bounds check.
        if (p != null) p.proximityCooldown = seconds;
        return p;
    }

    /** The chosen ref of a whisper, or {@code null} if unset. */
    public static String whisper(QuestNPCProfile profile, Whisper w) {
        if (profile == null || profile.proximityMessages == null) return null;
        return switch (w) {
            case OFFER -> profile.proximityMessages.offer;
            case ACTIVE -> profile.proximityMessages.active;
            case COMPLETE -> profile.proximityMessages.complete;
            case DEFAULT -> profile.proximityMessages.defaultMsg;
        };
    }

    /** Sets a whisper; blank or {@code null} clears it. */
    public static QuestNPCProfile withWhisper(QuestNPCProfile profile, Whisper w, String ref) {
        QuestNPCProfile p = copy(profile);
        if (p == null) return null;
        // Creates the holder on first use, so setting one whisper works on a profile that has none
        // yet.
        if (p.proximityMessages == null) p.proximityMessages = new QuestNPCProfile.ProximityMessages();
        // Blank counts as unset, so "  " is stored as null rather than as a ref.
        String v = (ref == null || ref.isBlank()) ? null : ref;
        switch (w) {
            case OFFER -> p.proximityMessages.offer = v;
            case ACTIVE -> p.proximityMessages.active = v;
            case COMPLETE -> p.proximityMessages.complete = v;
            case DEFAULT -> p.proximityMessages.defaultMsg = v;
        }
        return p;
    }

    // ---- Intro ---------------------------------------------------------------

    /** Sets the dialog's intro line; blank or {@code null} clears it. */
    public static QuestNPCProfile withIntro(QuestNPCProfile profile, String ref) {
        QuestNPCProfile p = copy(profile);
        if (p != null) p.selectionIntro = (ref == null || ref.isBlank()) ? null : ref;
        return p;
    }

    // ---- Field parsing (number fields) --------------------------------------

    /** The radius from a text field, or {@code null} for empty or not a
     *  number. Decimal comma is accepted. */
    public static Float parseRange(String text) {
        // "1,5" and " 1.5 " both give 1.5. Empty text makes parseFloat throw, so it becomes null.
        // parseFloat also accepts "NaN" and "Infinity", and rangeOk rejects both.
        try { return text == null ? null : Float.parseFloat(text.trim().replace(',', '.')); }
        catch (NumberFormatException e) { return null; }
    }

    /** The cooldown in seconds from a text field, blank or not a number is
     *  {@code null}. */
    public static Integer parseCooldown(String text) {
        // No decimal comma here: "1,5" and "1.5" give null, as do values beyond the int range. A
        // sign is accepted, so "-5" parses and is left for cooldownOk to reject.
        try { return text == null ? null : Integer.parseInt(text.trim()); }
        catch (NumberFormatException e) { return null; }
    }

    /** Whether the radius is within {@link #MIN_RANGE} to {@link #MAX_RANGE}. */
    public static boolean rangeOk(float range) { return range >= MIN_RANGE && range <= MAX_RANGE; }

    /** Whether the cooldown is 0 s to 86400. */
    public static boolean cooldownOk(int seconds) { return seconds >= 0 && seconds <= MAX_COOLDOWN; }

    // ---- New keys ------------------------------------------------------

    /** Key for freshly created text:
     *  {@code npc.<id>.[<quest>.]<phase>[.<node>].N} with the first free
     *  {@code N}. */
    public static String newKey(String citizenId, String questId, Phase phase, String node, Predicate<String> taken) {
        StringBuilder b = new StringBuilder("npc.").append(citizenId).append('.');
        // The quest segment is added only for entry phases that have a questId. A null phase
        // writes "text" in place of a phase key. For example, citizen "guard" with no phase and no
        // node gives npc.guard.text.1, or .2 if .1 is taken.
        if (phase != null && phase.entry() && questId != null) b.append(questId).append('.');
        b.append(phase == null ? "text" : phase.key());
        if (node != null && !node.isBlank()) b.append('.').append(node);
        String base = b.toString();
        // Counts up from 1 while taken holds. taken must turn false for some N, or this never
        // returns.
        int i = 1;
        while (taken.test(base + "." + i)) i++;
        return base + "." + i;
    }

    /** Pattern {@code prefix.N} for free texts. Counts {@code .1},
     *  {@code .2} as long as the check holds true. */
    public static String freeKey(String prefix, Predicate<String> taken) {
        // Same counting as newKey: prefix.1 first, then prefix.2, and so on.
        int i = 1;
        while (taken.test(prefix + "." + i)) i++;
        return prefix + "." + i;
    }

    /** Pattern for a new dialog intro line: {@code npc.<id>.intro}. */
    public static String introKey(String citizenId) {
        return "npc." + citizenId + ".intro";
    }

    /** Pattern for a new proximity whisper line, one per phase. */
    public static String whisperKey(String citizenId, Whisper w) {
        String part = switch (w) {
            case OFFER -> "offer";
            case ACTIVE -> "active";
            case COMPLETE -> "complete";
            case DEFAULT -> "default";
        };
        return "npc." + citizenId + ".proximity." + part;
    }
}
