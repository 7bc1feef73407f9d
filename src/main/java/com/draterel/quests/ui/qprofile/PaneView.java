/*
 * Draws the panes of an NPC's quest profile editor through the R context, showing only the pane
 * that matches the current tab. The quests pane clones one entry row per quest, re-cloning only
 * when a signature of the selection and quest ids changes, then refills every row; only the entry
 * whose id equals the open state also gets its mini-cards and prerequisite slots. The standard and
 * proximity panes fill fixed slots and pass their editable strings to TextSlots. ProfileChecks
 * supplies an issue list per dialog, and that list drives dot, label and note colors. Buttons
 * carry string tags such as "ent:", "ph:", "std:" and "rm:" that identify the quest and phase.
 */
package com.draterel.quests.ui.qprofile;

import com.draterel.core.citizen.CitizenData;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.ui.book.Items;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.util.Quotes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Renders the quests, standard and proximity panes of the Quest Profile panel:
 * entry rows with requirements and mini-cards, phase cards, intro/steps and the
 * proximity settings, over the {@link R} context and the edited
 * {@link QuestNPCProfile}; issue columns come from {@link ProfileChecks}.
 */
final class PaneView {

    /**
     * Template path appended into #PrEntries once per quest; package-visible.
     */
    static final String ENTRY = "Pages/QuestAdmin/QaProfileEntry.ui";

    /**
     * Array order fixes the index mapping: chip #EnPh0 and card #EnC0 are OFFER, 1 is ACTIVE, 2 is
     * COMPLETE.
     */
    private static final Phase[] ENTRY_PHASES = {Phase.OFFER, Phase.ACTIVE, Phase.COMPLETE};
    /**
     * Muted color for phases without a dialog and for the unusable up or down arrow.
     */
    private static final String DIM = "#3a4456ff";

    private PaneView() {}

    /** Pane switch plus the active pane. */
    static void render(R ctx, QuestNPCProfile p) {
        // All three visibility flags are written on every render, so switching tabs hides the
        // previous pane; any tab other than QUESTS or STANDARD falls through to the proximity
        // pane.
        ProfileIssue.Tab tab = ctx.st().tab;
        ctx.visible("#PrQPane", tab == ProfileIssue.Tab.QUESTS);
        ctx.visible("#PrSPane", tab == ProfileIssue.Tab.STANDARD);
        ctx.visible("#PrPPane", tab == ProfileIssue.Tab.PROXIMITY);
        if (tab == ProfileIssue.Tab.QUESTS) quests(ctx, p);
        else if (tab == ProfileIssue.Tab.STANDARD) standard(ctx, p);
        else proximity(ctx, p);
    }

    // ------------------------------------------------------------------ quests

    private static void quests(R ctx, QuestNPCProfile p) {
        ProfileState st = ctx.st();
        // Index i in this sorted list is the row addressed as #PrEntries[i] below, so sorting must
        // be the same on every render.
        List<QuestNPCProfile.QuestDialogEntry> es = ProfileEdit.sorted(p);

        // The entry template is cloned per quest; the list is rebuilt only when the
        // selected NPC or its quest ids change.
        ctx.text("#PrQNote", ctx.t("quests.note"));
        // Example: selection "npc1" with quests a and b gives "npc1|a|b|"; reordering to b, a
        // changes it and forces a rebuild.
        StringBuilder sig = new StringBuilder(st.sel).append('|');
        for (QuestNPCProfile.QuestDialogEntry e : es) sig.append(e.questId).append('|');
        // When the signature is unchanged, the existing cloned rows are kept and only their
        // contents are rewritten, so the row count always matches es.
        if (!sig.toString().equals(st.shownEntries)) {
            ctx.ui().clear("#PrEntries");
            for (int i = 0; i < es.size(); i++) ctx.ui().append("#PrEntries", ENTRY);
            st.shownEntries = sig.toString();
        }
        // Every row is refilled on every render, not only after a rebuild, so state changes such
        // as the open entry show at once.
        for (int i = 0; i < es.size(); i++) entry(ctx, p, "#PrEntries[" + i + "]", es.get(i), i, es.size());

        ctx.visible("#PrNoEntries", es.isEmpty());
        if (es.isEmpty()) {
            ctx.text("#PrNoEntriesTitle", ctx.t("quests.empty_title"));
            CitizenData c = PanelView.citizen(st.sel);
            // A blank shop id counts as no shop, choosing the plain empty text over the shop
            // variant.
            String shop = c != null && c.shopId != null && !c.shopId.isBlank() ? c.shopId : null;
            ctx.text("#PrNoEntriesText", shop != null
                    ? ctx.t("quests.empty_shop", ProfileValidation.npcName(st.sel), shop)
                    : ctx.t("quests.empty", ProfileValidation.npcName(st.sel)));
        }
    }

    /** Render one quest entry: header, phase chips, mini-cards, requirements. */
    private static void entry(R ctx, QuestNPCProfile p, String prefix,
                              QuestNPCProfile.QuestDialogEntry e, int pos, int count) {
        ProfileState st = ctx.st();
        // Only the entry whose id equals st.open is expanded; a null open id expands none.
        boolean open = Objects.equals(st.open, e.questId);
        // A null definition means the id does not resolve: the name turns pink and the subtitle
        // uses quests.unknown.
        QuestDefinition def = PanelView.quest(ctx, e.questId);

        ctx.text(prefix + " #EnPos", Integer.toString(pos + 1));
        ctx.visible(prefix + " #EnRowOn", open);
        // The item icon shows only when Items.valid accepts it; otherwise the #EnNoIcon
        // placeholder is shown instead.
        String icon = def != null ? Items.valid(def.getIconItem()) : null;
        ctx.visible(prefix + " #EnIcon", icon != null);
        if (icon != null) ctx.ui().set(prefix + " #EnIcon.ItemId", icon);
        ctx.visible(prefix + " #EnNoIcon", icon == null);
        String name = PanelView.questName(ctx, e.questId);
        ctx.text(prefix + " #EnName", ProfileText.cut(name, 40));
        ctx.color(prefix + " #EnName", def == null ? "#f18da0ff" : open ? "#e9d3a0ff" : "#eef0f4ff");

        List<String> pre = prerequisites(def);
        String type = typeLabel(ctx, def);
        // Example: prerequisites a, b, c, d give the "after" text with three names and " +1", then
        // " · " and the type label.
        String sub = def == null ? ctx.t("quests.unknown", e.questId)
                : (pre.isEmpty() ? ctx.t("quests.no_pre") : ctx.t("quests.after", names(ctx, pre, 3))) + " \u00b7 " + type;
        ctx.text(prefix + " #EnSub", ProfileText.cut(sub, 70));
        // One button across the whole header collapses or expands the entry.
        ctx.click(prefix + " #EnBtn", "ent:" + e.questId);

        // The three phase chips of the collapsed row show which phases have a dialog.
        for (int i = 0; i < 3; i++) {
            // Chip i shows ENTRY_PHASES[i]; clicking it sends the same "ph:" tag as that phase's
            // card button.
            Phase ph = ENTRY_PHASES[i];
            String base = prefix + " #EnPh" + i;
            ProfileDialog d = ProfileEdit.dialog(p, e.questId, ph);
            ctx.text(base + "Label", ctx.t("phase." + ph.key()));
            ctx.color(base + "Label", d == null ? "#5f6470ff" : "#c9c4baff");
            // No dialog gives the muted dot; otherwise the dot takes the severity color of that
            // dialog's checks.
            QaUi.color(ctx.ui(), base + "Dot", d == null ? DIM : dotColor(issues(ctx, e.questId, ph, d)));
            ctx.click(base, "ph:" + e.questId + ":" + ph.key());
        }
        // The first row's up label and the last row's down label are dimmed, though both clicks
        // stay bound; with one entry both are dimmed.
        ctx.color(prefix + " #EnUpLabel", pos == 0 ? DIM : "#938f86ff");
        ctx.color(prefix + " #EnDownLabel", pos == count - 1 ? DIM : "#938f86ff");
        ctx.click(prefix + " #EnUp", "up:" + e.questId);
        ctx.click(prefix + " #EnDown", "down:" + e.questId);

        ctx.visible(prefix + " #EnOpen", open);
        // Collapsed entries stop here, so the hidden expanded widgets keep whatever they last
        // held.
        if (!open) return;

        // Expanded part: the three mini-cards and the prerequisite block.
        ctx.text(prefix + " #EnOName", ProfileText.cut(name, 34));
        PanelView.chip(ctx, prefix + " #EnOType", type, "#938f86ff", "#2a3240ff");
        ctx.text(prefix + " #EnOId", e.questId);
        QaUi.pill(ctx.ui(), prefix + " #EnOpenQuest", ctx.t("quests.open"), false);
        ctx.click(prefix + " #EnOpenQuest", "quest:" + e.questId);
        QaUi.pill(ctx.ui(), prefix + " #EnRemove", ctx.t("quests.remove"), false);
        ctx.color(prefix + " #EnRemoveLabel", "#f18da0ff");
        ctx.click(prefix + " #EnRemove", "rm:" + e.questId);

        for (int i = 0; i < 3; i++) card(ctx, p, prefix + " #EnC" + i, e, ENTRY_PHASES[i]);

        // Prerequisites as read-only slots.
        ctx.text(prefix + " #EnReqCap", ctx.t("quests.pre"));
        // Between one and three slots show: no prerequisites gives one slot with quests.pre_none;
        // five gives three slots, and the note gets a "+2" prefix.
        int shown = Math.max(1, Math.min(3, pre.size()));
        for (int i = 0; i < 3; i++) {
            String slot = prefix + " #EnReq" + i;
            boolean show = i < shown;
            ctx.visible(slot, show);
            ctx.visible(slot + "Gap", show);
            if (show) {
                ctx.text(slot + "Label", pre.isEmpty() ? ctx.t("quests.pre_none")
                        : ProfileText.cut(PanelView.questName(ctx, pre.get(i)), 22));
                ctx.color(slot + "Label", pre.isEmpty() ? "#938f86ff" : "#c9c4baff");
            }
        }
        // A null requires list is treated as empty, which selects the note saying prerequisites
        // come from the quest.
        List<String> req = e.requires == null ? List.of() : e.requires;
        // Compared as sets, so order and duplicates are ignored: requires b, a against
        // prerequisites a, b counts as the same.
        boolean same = new HashSet<>(req).equals(new HashSet<>(pre));
        String note = req.isEmpty() ? ctx.t("quests.pre_from_quest")
                : same ? ctx.t("quests.pre_same") : ctx.t("quests.pre_differs", names(ctx, req, 3));
        boolean trunc = pre.size() > 3;
        ctx.text(prefix + " #EnReqNote", ProfileText.cut((trunc ? "+" + (pre.size() - 3) + "  " : "") + note, 90));
        // Amber only when the entry lists its own requirements and they differ from the quest's.
        ctx.color(prefix + " #EnReqNote", !req.isEmpty() && !same ? "#e0a23cff" : "#5f6470ff");
        QaUi.newChip(ctx.ui(), prefix + " #EnReqNew", ctx.t("new"), 30, 15, 3);
    }

    /** Render a phase mini-card (label and state dot plus a card or create area). */
    private static void card(R ctx, QuestNPCProfile p, String cell,
                             QuestNPCProfile.QuestDialogEntry e, Phase ph) {
        // A null dialog puts the card in its create state; the early return skips all issue
        // checks.
        ProfileDialog d = ProfileEdit.dialog(p, e.questId, ph);
        ctx.text(cell + "Label", ctx.t("phase." + ph.key()));
        if (d == null) {
            QaUi.color(ctx.ui(), cell + "Dot", DIM);
            ctx.color(cell + "Label", "#5f6470ff");
            ctx.text(cell + "Meta", "");
            ctx.text(cell + "Text", ctx.t("card.missing." + ph.key()));
            ctx.color(cell + "Text", "#5f6470ff");
            // Only a missing COMPLETE dialog gets an extra explanatory note; the other phases
            // clear it.
            ctx.text(cell + "Note", ph == Phase.COMPLETE ? ctx.t("card.missing_complete_note") : "");
            ctx.color(cell + "Note", "#5f6470ff");
            QaUi.pill(ctx.ui(), cell + "Btn", ctx.t("card.create"), false);
            // Create and edit both send the "ph:" tag for this quest and phase.
            ctx.click(cell + "Btn", "ph:" + e.questId + ":" + ph.key());
            return;
        }
        List<ProfileIssue> iss = issues(ctx, e.questId, ph, d);
        // The first error and the first warning are taken in list order; either may be null.
        ProfileIssue err = first(iss, true);
        ProfileIssue warn = first(iss, false);
        QaUi.color(ctx.ui(), cell + "Dot", dotColor(iss));
        ctx.color(cell + "Label", err != null ? "#f18da0ff" : "#e9d3a0ff");
        // A simple dialog shows the line count of its first node, so it relies on such a dialog
        // having at least one node; others show their node count.
        ctx.text(cell + "Meta", d.simple() ? ProfileText.count("count.lines", d.nodes().get(0).lines().size())
                : ProfileText.count("count.nodes", d.nodes().size()));
        String first = firstLine(ctx, d);
        ctx.text(cell + "Text", first.isEmpty() ? ctx.t("card.no_text") : Quotes.of(ProfileText.cut(first, 110)));
        ctx.color(cell + "Text", "#c9c4baff");
        String note;
        String color = "#5f6470ff";
        // The note follows a fixed priority: error, then warning, then starts (an explicit START
        // action or an implicit accept for this phase), then completes (DONE), then no action.
        if (err != null) { note = issueText(err); color = "#f18da0ff"; }
        else if (warn != null) { note = issueText(warn); color = "#e0a23cff"; }
        else if (d.has(ActionSpec.Kind.START) || d.implicitAccept(ph)) note = ctx.t("card.starts");
        else if (d.has(ActionSpec.Kind.DONE)) note = ctx.t("card.completes");
        else note = ctx.t("card.no_action");
        ctx.text(cell + "Note", ProfileText.cut(note, 48));
        ctx.color(cell + "Note", color);
        QaUi.pill(ctx.ui(), cell + "Btn", ctx.t("card.edit"), false);
        ctx.click(cell + "Btn", "ph:" + e.questId + ":" + ph.key());
    }

    // ---------------------------------------------------------------- standard

    private static void standard(R ctx, QuestNPCProfile p) {
        String npcName = ProfileValidation.npcName(ctx.st().sel);

        // Cell #PrS0 is DEFAULT and #PrS1 is NOT_READY; these dialogs are looked up with a null
        // quest id.
        Phase[] phs = {Phase.DEFAULT, Phase.NOT_READY};
        for (int i = 0; i < 2; i++) {
            String cell = "#PrS" + i;
            Phase ph = phs[i];
            ProfileDialog d = ProfileEdit.dialog(p, null, ph);
            ctx.text(cell + "Label", ctx.t("phase." + ph.key()));
            ctx.text(cell + "When", ctx.t("std.when." + ph.key()));
            if (d == null) {
                QaUi.color(ctx.ui(), cell + "Dot", DIM);
                ctx.color(cell + "Label", "#5f6470ff");
                ctx.text(cell + "Meta", "");
                ctx.text(cell + "Text", ctx.t("std.missing." + ph.key()));
                ctx.color(cell + "Text", "#5f6470ff");
                QaUi.pill(ctx.ui(), cell + "Btn", ctx.t("card.create"), false);
            } else {
                List<ProfileIssue> iss = issues(ctx, null, ph, d);
                QaUi.color(ctx.ui(), cell + "Dot", dotColor(iss));
                ctx.color(cell + "Label", first(iss, true) != null ? "#f18da0ff" : "#e9d3a0ff");
                ctx.text(cell + "Meta", d.simple() ? ProfileText.count("count.lines", d.nodes().get(0).lines().size())
                        : ProfileText.count("count.nodes", d.nodes().size()));
                String first = firstLine(ctx, d);
                // Placeholders are filled with the viewing player's username and the NPC name
                // before cutting to 150, so the cut applies to the filled text.
                ctx.text(cell + "Text", first.isEmpty() ? ctx.t("card.no_text")
                        : Quotes.of(ProfileText.cut(
                                ProfileText.fill(first, ctx.c().playerRef().getUsername(), npcName), 150)));
                ctx.color(cell + "Text", "#c9c4baff");
                QaUi.pill(ctx.ui(), cell + "Btn", ctx.t("card.edit"), false);
            }
            // Bound in both the missing and the present state, so one "std:" tag serves create and
            // edit.
            ctx.click(cell + "Btn", "std:" + ph.key());
        }

        // Selection intro; the default dialog's first line serves as the hint.
        ctx.text("#PrIntroCap", ctx.t("std.intro_cap"));
        QaUi.newChip(ctx.ui(), "#PrIntroNew", ctx.t("new"), 30, 15, 0);
        String introRef = p.selectionIntro;
        ProfileDialog def = ProfileEdit.dialog(p, null, Phase.DEFAULT);
        // The hint is the default dialog's first line when that dialog exists, which can be empty
        // if none of its nodes has lines; otherwise a generic placeholder.
        String hint = def != null ? firstLine(ctx, def) : ctx.t("std.intro_ph");
        // The intro reference, its language, the text store, preview language, use count, push
        // flag and hint go to TextSlots along with the input and language event ids.
        TextSlots.render(ctx.ui(), ctx.ev(), "#PrIntro", "#PrIntro", introRef,
                ctx.ops().langOf(introRef), ctx.texts(), ctx.lang(), ctx.ops().uses(introRef),
                ctx.push(), hint, "profiles:in:intro", "profiles:lang:intro");
        ctx.text("#PrIntroNote", ctx.t("std.intro_note", npcName));

        // Read-only selection steps; the last row has no number.
        ctx.text("#PrStepsTitle", ctx.t("std.steps_title"));
        // Seven rows with labels std.step.1 to std.step.7; rows 0 to 5 show numbers 1 to 6, and
        // the seventh hides its number and gap.
        for (int i = 0; i < 7; i++) {
            String s = "#PrStep" + i;
            boolean num = i < 6;
            ctx.text(s + "Num", num ? Integer.toString(i + 1) : "");
            ctx.visible(s + "Num", num);
            ctx.visible(s + "Gap", num);
            ctx.text(s + "Label", ctx.t("std.step." + (i + 1)));
        }
        ctx.text("#PrStepsNote", ctx.t("std.steps_note"));
    }

    // --------------------------------------------------------------- proximity

    private static void proximity(R ctx, QuestNPCProfile p) {
        ProfileState st = ctx.st();
        // The saved profile is the baseline for change marks; when it is null, range and cooldown
        // never show as changed.
        QuestNPCProfile saved = ctx.c().draft().savedProfile(st.sel);

        ctx.text("#PrRangeCap", ctx.t("prox.range"));
        ctx.text("#PrCdCap", ctx.t("prox.cooldown"));
        ctx.text("#PrRangeUnit", ctx.t("prox.unit_m"));
        ctx.text("#PrCdUnit", ctx.t("prox.unit_s"));
        // Pending text kept in state takes precedence over the model value, so an entry that has
        // not been applied stays visible in the field.
        String rangeTxt = st.rangeText != null ? st.rangeText : PanelView.fmt(p.proximityRange);
        String cdTxt = st.cooldownText != null ? st.cooldownText : Integer.toString(p.proximityCooldown);
        // Field values are written only on push renders, so other renders do not overwrite what
        // the user is typing.
        if (ctx.push()) {
            ctx.ui().set("#PrRange.Value", rangeTxt);
            ctx.ui().set("#PrCd.Value", cdTxt);
        }
        ctx.input("#PrRange", "range");
        ctx.input("#PrCd", "cooldown");

        boolean rangeChanged = saved != null && saved.proximityRange != p.proximityRange;
        boolean cdChanged = saved != null && saved.proximityCooldown != p.proximityCooldown;
        ctx.visible("#PrRangeMark", rangeChanged);
        ctx.visible("#PrCdMark", cdChanged);
        ctx.color("#PrRangeCap", rangeChanged ? "#e9d3a0ff" : "#5f6470ff");
        ctx.color("#PrCdCap", cdChanged ? "#e9d3a0ff" : "#5f6470ff");

        // Any pending text counts as bad, as does a stored range or cooldown that fails its check,
        // and this replaces the summary with prox.bad.
        boolean bad = st.rangeText != null || st.cooldownText != null
                || !ProfileEdit.rangeOk(p.proximityRange) || !ProfileEdit.cooldownOk(p.proximityCooldown);
        int secs = p.proximityCooldown;
        // From 60 seconds the pause is shown in minutes to one decimal: 90 s gives round(15.0) /
        // 10 = 1.5; 125 s gives round(20.83) = 21, so 2.1.
        String pause = secs >= 60 ? ctx.t("prox.minutes", PanelView.fmt(Math.round(secs / 6f) / 10f))
                : ctx.t("prox.seconds", secs);
        ctx.text("#PrProxNote", bad ? ctx.t("prox.bad")
                : ctx.t("prox.note", PanelView.fmt(p.proximityRange), pause));
        ctx.color("#PrProxNote", bad ? "#f18da0ff" : "#5f6470ff");

        // One whisper slot per Whisper value.
        String[] caps = {"prox.offer", "prox.active", "prox.complete", "prox.default"};
        // Slot i pairs caps[i] with the i-th Whisper constant, so the caption order must follow
        // the enum's declaration order.
        ProfileEdit.Whisper[] ws = ProfileEdit.Whisper.values();
        for (int i = 0; i < 4; i++) {
            String w = "#PrW" + i;
            String ref = ProfileEdit.whisper(p, ws[i]);
            ctx.text(w + "Cap", ctx.t(caps[i]));
            // && binds tighter than ||: the mark shows when the reference has edited text in any
            // language, or when it differs from the saved profile's reference.
            boolean changed = ref != null && textChanged(ctx, ref)
                    || !Objects.equals(ref, ProfileEdit.whisper(saved, ws[i]));
            ctx.visible(w + "Mark", changed);
            TextSlots.render(ctx.ui(), ctx.ev(), w, w, ref, ctx.ops().langOf(ref), ctx.texts(),
                    ctx.lang(), ctx.ops().uses(ref), ctx.push(), ctx.t("prox.none"),
                    "profiles:in:w" + i, "profiles:lang:w" + i);
        }
        ctx.text("#PrProxFoot", ctx.t("prox.foot"));
    }

    // ----------------------------------------------------------------- helpers

    static List<ProfileIssue> issues(R ctx, String questId, Phase ph, ProfileDialog d) {
        // The localized phase label is passed with the selection, the quest id (null for standard
        // dialogs), the dialog and the text store.
        return ProfileChecks.dialog(ctx.st().sel, questId, ph, d, ctx.texts(), ctx.t("phase." + ph.key()));
    }

    static ProfileIssue first(List<ProfileIssue> iss, boolean error) {
        // Returns the first issue whose severity matches, in list order, or null when none
        // matches, including for an empty list.
        for (ProfileIssue i : iss) if (i.error() == error) return i;
        return null;
    }

    /** Severity color of an issue column. */
    static String dotColor(List<ProfileIssue> iss) {
        // Errors outrank warnings; a list with neither gives the gold "all good" color.
        if (first(iss, true) != null) return "#f18da0ff";
        if (first(iss, false) != null) return "#e0a23cff";
        return "#d4af6aff";
    }

    static String issueText(ProfileIssue i) {
        // The message key is "check." plus the issue key, and the issue arguments become the
        // format parameters.
        return ProfileText.t("check." + i.key(), i.args().toArray());
    }

    /** The player-facing first line of a dialog, stored keys unwrapped to their text. */
    static String firstLine(R ctx, ProfileDialog d) {
        // Nodes without lines are skipped; only the first line of the first non-empty node is
        // used, and "" when every node is empty.
        for (ProfileDialog.Node n : d.nodes()) {
            if (n.lines().isEmpty()) continue;
            return shown(ctx, n.lines().get(0));
        }
        return "";
    }

    /** What the player reads for a string in the preview language, else a placeholder or the reference itself. */
    static String shown(R ctx, String ref) {
        if (ref == null) return "";
        String v = ctx.texts().shown(ref, ctx.lang());
        // Fallback chain: the text in the preview language, else a placeholder when the reference
        // is a key, else the reference string itself; a null placeholder ends as "".
        if (v == null || v.isEmpty()) v = ctx.texts().isKey(ref) ? ctx.texts().placeholder(ref, ctx.lang()) : ref;
        return v == null ? "" : v;
    }

    private static boolean textChanged(R ctx, String ref) {
        // True as soon as the reference has been edited in any language the text store knows.
        for (String l : ctx.texts().languages()) if (ctx.texts().edited(ref, l)) return true;
        return false;
    }

    // -------------------------------------------------------------- quest data

    /** Prerequisite quest ids of a quest, empty when it has none. */
    static List<String> prerequisites(QuestDefinition def) {
        // Any null along the definition, prerequisites or quests chain gives an empty immutable
        // list; otherwise a new ArrayList copy is returned.
        return def == null || def.getPrerequisites() == null || def.getPrerequisites().getQuests() == null
                ? List.of() : new ArrayList<>(def.getPrerequisites().getQuests());
    }

    /** Up to {@code max} localized quest names joined by a comma, plus a count of the rest. */
    static String names(R ctx, List<String> ids, int max) {
        List<String> out = new ArrayList<>();
        // Example: ids a to e with max 3 give three names joined by ", " followed by " +2".
        for (int i = 0; i < Math.min(max, ids.size()); i++) out.add(PanelView.questName(ctx, ids.get(i)));
        String s = String.join(", ", out);
        return ids.size() > max ? s + " +" + (ids.size() - max) : s;
    }

    /** Localized quest type label, with a generic fallback. */
    static String typeLabel(R ctx, QuestDefinition def) {
        // Lowercased with the ROOT locale, so "Story" matches story; a missing or unknown type
        // falls back to type.quest.
        String t = def != null && def.getType() != null ? def.getType().toLowerCase(Locale.ROOT) : "";
        return switch (t) {
            case "story", "side", "daily", "weekly", "hub" -> ctx.t("type." + t);
            default -> ctx.t("type.quest");
        };
    }

}
