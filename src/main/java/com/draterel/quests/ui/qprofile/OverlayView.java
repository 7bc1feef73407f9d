package com.draterel.quests.ui.qprofile;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.quests.admin.FactInfo;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.service.players.PlayerAdminService;
import com.draterel.quests.service.players.PlayerHit;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.QaUi;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The overlay views: the destructive confirmations, the picker pages and the
 * Test popup, which is painted by {@link TestView}.
 *
 * @see TestView
 */
final class OverlayView {
    static final String MODAL = "Pages/QuestAdmin/QaProfileModal.ui";
    static final String PICK = "Pages/QuestAdmin/QaProfilePick.ui";
    static final String TEST = "Pages/QuestAdmin/QaProfileTest.ui";
    static final String OPT = "Pages/QuestAdmin/QaProfileOpt.ui";

    /** Most rows shown in the quest and NPC pickers. */
    private static final int MAX_OPTIONS = 40;

    private OverlayView() {}

    /**
     * One picker option, pre-resolved for display and for the callback index.
     * <p>
     * {@code locked} rows render disabled and get no click handler — the
     * console-gated COMMAND option uses this. {@code subColor} carries the warn state
     * of an assignment row.
     */
    record Option(String value, String label, String sub, String subColor, String tag,
                  boolean on, boolean locked, boolean isNew) {}

    /**
     * The layout document for a modal.
     *
     * @param m the modal kind
     */
    static String document(ProfileState.Modal m) {
        // NONE has no layout, so the result is null.
        return switch (m) {
            case NONE -> null;
            case DELETE, REMOVE -> MODAL;
            case PICK -> PICK;
            case TEST -> TEST;
        };
    }

    /**
     * Paint the open modal.
     *
     * @param r the render context
     */
    static void render(R r) {
        ProfileState st = r.st();
        // A modal flag without a loaded document would leave the pick and test state behind. All
        // three are cleared so the next render does not resume a half-open flow.
        if (st.modal != ProfileState.Modal.NONE && r.c().modalDocument() == null) {
            // No modal document is loaded: forget the open flow.
            st.modal = ProfileState.Modal.NONE;
            st.pick = null;
            st.test = null;
        }
        if (st.modal == ProfileState.Modal.NONE) return;
        switch (st.modal) {
            case DELETE -> deleteModal(r);
            case REMOVE -> removeModal(r);
            case PICK -> picker(r);
            case TEST -> TestView.render(r);
            case NONE -> { }
        }
    }

    // --- delete / remove confirmations ------------------------------------------------------

    /** The delete-profile consequence modal. */
    private static void deleteModal(R r) {
        QuestNPCProfile p = r.ops().profile();
        if (p == null) return;
        String name = ProfileValidation.npcName(r.st().sel);
        List<String> gives = new ArrayList<>();
        int takes = 0;
        for (QuestNPCProfile.QuestDialogEntry e : ProfileEdit.sorted(p)) {
            if (e.offer != null) gives.add(PanelView.questName(r, e.questId));
            if (e.complete != null) takes++;
        }
        // Position 2 is read as the talk references, so this depends on the group order of the
        // uses list.
        int talks = PanelView.usesOf(r, p).get(2).size();
        List<String[]> rows = new ArrayList<>();
        if (!gives.isEmpty()) {
            // The third field is the "new" marker; empty means no chip. With 6 givers, list shows
            // the first 4 and then " +2".
            rows.add(new String[]{r.t("del.gives", name, list(gives, 4)), "Quests/dot-danger.png", ""});
        }
        if (takes > 0) {
            rows.add(new String[]{ProfileText.count("del.takes", takes), "Quests/dot-legendary.png", ""});
        }
        if (talks > 0) {
            rows.add(new String[]{r.t("del.talks", name), "Quests/dot-common.png", ""});
        }
        if (PanelView.isDefault(r, r.st().sel)) {
            rows.add(new String[]{r.t("del.default"), "Quests/dot-gold.png", "new"});
        }
        confirm(r, r.t("del.title"), r.t("del.lead", name), rows,
                r.t("del.note"), r.t("del.ok"));
    }

    /** The remove-one-quest modal. */
    private static void removeModal(R r) {
        QuestNPCProfile p = r.ops().profile();
        String q = r.st().modalArg;
        QuestNPCProfile.QuestDialogEntry e = ProfileEdit.entry(p, q);
        if (e == null) return;
        String name = ProfileValidation.npcName(r.st().sel);
        String quest = PanelView.questName(r, q);
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{r.t("rm.no_offer", name, quest), "Quests/dot-danger.png", ""});
        if (e.complete != null) {
            rows.add(new String[]{r.t("rm.questbook"), "Quests/dot-legendary.png", ""});
        }
        // Other givers of the same quest.
        List<String> others = new ArrayList<>();
        for (Map.Entry<String, QuestNPCProfile> o : r.c().draft().profiles().entrySet()) {
            // The NPC under edit is skipped, so only other givers are listed.
            if (o.getKey().equals(r.st().sel)) continue;
            QuestNPCProfile.QuestDialogEntry oe = ProfileEdit.entry(o.getValue(), q);
            if (oe != null && oe.offer != null) others.add(ProfileValidation.npcName(o.getKey()));
        }
        rows.add(new String[]{others.isEmpty()
                ? r.t("rm.nobody") : r.t("rm.others", list(others, 4)), "Quests/dot-common.png", ""});
        confirm(r, r.t("rm.title"), r.t("rm.lead", quest, name), rows,
                r.t("rm.note"), r.t("rm.ok"));
    }

    /**
     * Paint a confirmation modal. The lead's height is estimated from its length at
     * about 70 characters per line.
     *
     * @param r      the render context with the modal document loaded
     * @param title  the modal title
     * @param lead   the lead line
     * @param rows   outcome rows (text, dot texture, "new" marker), at most 5
     * @param note   the closing note
     * @param danger the danger button label
     */
    private static void confirm(R r, String title, String lead, List<String[]> rows,
                                String note, String danger) {
        r.text("#PmTitle", title);
        r.click("#PmClose", "mclose");
        r.text("#PmLead", lead);
        QaUi.height(r.ui(), "#PmLead",
                Math.max(20, (int) Math.ceil(lead.length() / 70.0) * 19));
        // The layout has five fixed row slots. Rows past the fifth are never shown, and unused
        // slots are hidden together with their gaps.
        for (int i = 0; i < 5; i++) {
            String id = "#PmR" + i;
            boolean shown = i < rows.size();
            r.visible(id, shown);
            r.visible(id + "Gap", shown);
            if (shown) {
                r.text(id + "Text", ProfileText.cut(rows.get(i)[0], 150));
                QaUi.texture(r.ui(), id + "Dot", rows.get(i)[1]);
                boolean isNew = "new".equals(rows.get(i)[2]);
                r.visible(id + "New", isNew);
                if (isNew) {
                    QaUi.newChip(r.ui(), id + "New", r.t("new"), 30, 15, 1);
                }
            }
        }
        r.text("#PmNote", note);
        r.text("#PmCancel", r.t("modal.cancel"));
        r.click("#PmCancel", "mclose");
        r.text("#PmDanger", danger);
        r.click("#PmDanger", "mdanger");
        // Only cancel and the danger action are offered.
        r.visible("#PmOkWrap", false);
        r.visible("#PmOkGap", false);
    }

    // --- pickers ----------------------------------------------------------------------------

    /** Paint the picker for the active pick. */
    private static void picker(R r) {
        ProfileState st = r.st();
        List<Option> opts = options(r);
        boolean search = st.pick == ProfileState.Pick.ASSIGN || st.pick == ProfileState.Pick.PLAYER
                || st.pick == ProfileState.Pick.ORPHAN;

        r.text("#PkTitle", r.t("pick.title." + st.pick.name().toLowerCase(Locale.ROOT)));
        r.click("#PkClose", "pkclose");
        r.visible("#PkSearchBox", search);
        if (search) {
            // The field is written only when r.push() is set or no pick has been shown yet.
            // Ordinary re-renders then leave the text as the user typed it.
            if (r.push() || st.shownPick == null) {
                r.ui().set("#PkSearch.Value", st.pickQuery);
            }
            r.ui().set("#PkSearch.PlaceholderText",
                    r.t("pick.search." + st.pick.name().toLowerCase(Locale.ROOT)));
            r.input("#PkSearch", "pk");
        }

        // Rebuild the rows only when the pick or its option values change.
        List<String> values = new ArrayList<>();
        // The signature is the pick name plus each value, e.g. "ASSIGN|q1|q2|". Equal signatures
        // reuse the existing rows and only repaint them.
        StringBuilder sig = new StringBuilder(st.pick.name()).append('|');
        for (Option o : opts) {
            values.add(o.value());
            sig.append(o.value()).append('|');
        }
        // Click handlers carry only the row index ("pk:" + i). pickValues is refreshed on every
        // render so that index maps to this render's values.
        st.pickValues = values;
        if (!sig.toString().equals(st.shownPick)) {
            r.ui().clear("#PkRows");
            for (int i = 0; i < opts.size(); i++) r.ui().append("#PkRows", OPT);
            st.shownPick = sig.toString();
        }
        for (int i = 0; i < opts.size(); i++) {
            Option o = opts.get(i);
            String p = "#PkRows[" + i + "]";
            r.visible(p + " #OptOn", o.on());
            r.visible(p + " #OptLock", o.locked());
            r.text(p + " #OptLabel", ProfileText.cut(o.label(), 40));
            r.color(p + " #OptLabel", o.locked() ? "#4a505bff" : (o.on() ? "#e9d3a0ff" : "#eef0f4ff"));
            r.text(p + " #OptSub", ProfileText.cut(o.sub(), 56));
            r.color(p + " #OptSub", o.subColor());
            // The tag text is blanked when the "new" chip takes its place.
            r.text(p + " #OptTag", o.isNew() ? "" : o.tag());
            r.visible(p + " #OptNew", o.isNew());
            if (o.isNew()) {
                QaUi.newChipRight(r.ui(), p + " #OptNew", r.t("new"), 30, 15, 11, 10);
            }
            // Locked rows get no handler, so they cannot be chosen.
            if (!o.locked()) r.click(p + " #OptBtn", "pk:" + i);
        }
        r.visible("#PkEmpty", opts.isEmpty());
        r.text("#PkEmpty", r.t("pick.empty"));
        r.text("#PkNote", r.t("pick.note." + st.pick.name().toLowerCase(Locale.ROOT)));
    }

    /**
     * The option set for the active pick.
     *
     * @param r the render context
     * @return the visible options for the active pick
     */
    static List<Option> options(R r) {
        return switch (r.st().pick) {
            case NEXT, CHOICE_NEXT -> nextOptions(r);
            case ACTION, CHOICE_ACTION -> actionOptions(r);
            case PLAYER -> playerOptions(r);
            case ASSIGN -> assignOptions(r);
            case ORPHAN -> orphanOptions(r);
        };
    }

    /** The end option plus every named node of the dialog (minus the node itself for NEXT). */
    private static List<Option> nextOptions(R r) {
        ProfileState st = r.st();
        ProfileDialog d = r.ops().dialog();
        List<Option> out = new ArrayList<>();
        if (d == null) return out;
        ProfileDialog.Node n = d.node(st.dNode);
        // For NEXT this is the node's own target; for CHOICE_NEXT, the chosen choice's target.
        // Null means the dialog ends there.
        String cur = st.pick == ProfileState.Pick.NEXT ? n.next()
                : (d.choice(st.dNode, st.pickChoice) != null ? d.choice(st.dNode, st.pickChoice).next() : null);
        // The end option has an empty value and is marked on when the current target is null.
        out.add(new Option("", r.t("dlg.end"), r.t("pick.end_sub"), "#5f6470ff", "", cur == null, false, false));
        for (int i = 0; i < d.nodes().size(); i++) {
            ProfileDialog.Node y = d.nodes().get(i);
            // Under NEXT the node is left out so it cannot point to itself. Under CHOICE_NEXT the
            // own node stays selectable.
            if (i == st.dNode && st.pick == ProfileState.Pick.NEXT) continue;
            // Unnamed nodes cannot be referenced, so they are never offered.
            if (y.id().isEmpty()) continue;
            out.add(new Option(y.id(), y.id(),
                    r.t(y.choice() ? "dlg.type_choice" : "dlg.type_text"),
                    "#5f6470ff", "", y.id().equals(cur), false, false));
        }
        return out;
    }

    /** The typed action list — quest actions only where the phase allows, COMMAND locked without console. */
    private static List<Option> actionOptions(R r) {
        ProfileState st = r.st();
        ProfileDialog d = r.ops().dialog();
        String macro = null;
        if (d != null) {
            macro = st.pick == ProfileState.Pick.ACTION ? d.node(st.dNode).macro()
                    : (d.choice(st.dNode, st.pickChoice) != null ? d.choice(st.dNode, st.pickChoice).macro() : null);
        }
        ActionSpec.Kind cur = ActionSpec.parse(macro).kind();
        boolean console = r.c().mayConsole();
        String quest = st.dQuest == null ? "" : PanelView.questName(r, st.dQuest);
        List<Option> out = new ArrayList<>();
        out.add(new Option("NONE", r.t("act.none"), r.t("act.none_sub"),
                "#5f6470ff", "", cur == ActionSpec.Kind.NONE, false, false));
        // START and DONE appear only in phases that allow quest actions.
        if (ProfileEdit.questActions(st.dPhase)) {
            out.add(new Option("START", r.t("act.start"), r.t("act.start_sub", quest),
                    "#5f6470ff", "", cur == ActionSpec.Kind.START, false, false));
            out.add(new Option(ActionSpec.Kind.DONE.name(), r.t("act.done"), r.t("act.done_sub", quest),
                    "#5f6470ff", "", cur == ActionSpec.Kind.DONE, false, false));
        }
        out.add(new Option(ActionSpec.Kind.FACT.name(), r.t("act.fact"), r.t("act.fact_sub"),
                "#5f6470ff", "", cur == ActionSpec.Kind.FACT, false, true));
        out.add(new Option(ActionSpec.Kind.COMMAND.name(), r.t("act.command"),
                console ? r.t("act.command_sub") : r.t("act.command_locked"),
                console ? "#5f6470ff" : "#9a3346ff", "", cur == ActionSpec.Kind.COMMAND, !console, false));
        return out;
    }

    /** The player pick: yourself first, then search hits, or online players without the admin service. */
    private static List<Option> playerOptions(R r) {
        ProfileState st = r.st();
        List<Option> out = new ArrayList<>();
        UUID me = r.c().playerRef().getUuid();
        // Yourself is always first and is not filtered by the query.
        out.add(new Option(me.toString(), r.c().playerRef().getUsername(),
                r.t("pick.player_me"), "#5f6470ff", r.t("pv.you"), me.equals(st.pvPlayer), false, false));
        PlayerAdminService admin = r.c().plugin().getPlayerAdminService();
        if (admin != null) {
            // At most 20 search hits are taken from the admin service.
            for (PlayerHit h : admin.search(st.pickQuery, PlayerAdminService.Filter.ALL, 20)) {
                // Self is already the first row, so it is skipped here to avoid a duplicate.
                if (h.uuid().equals(me)) continue;
                out.add(new Option(h.uuid().toString(), h.name(),
                        h.online() ? r.t("pick.player_online") : r.t("pick.player_offline"),
                        "#5f6470ff", h.online() ? r.t("pv.online") : r.t("pv.offline"),
                        h.uuid().equals(st.pvPlayer), false, false));
            }
        } else {
            for (Map.Entry<UUID, Player> e : r.c().plugin().getOnlinePlayers().entrySet()) {
                if (e.getKey().equals(me)) continue;
                PlayerRef ref = r.c().plugin().getPlayerRef(e.getKey());
                // Without a PlayerRef, the UUID string stands in as the name.
                String name = ref != null ? ref.getUsername() : e.getKey().toString();
                // A blank query keeps every online player. Otherwise the match is a
                // case-insensitive substring test on the name.
                if (!st.pickQuery.isBlank() && !name.toLowerCase(Locale.ROOT)
                        .contains(st.pickQuery.toLowerCase(Locale.ROOT))) continue;
                out.add(new Option(e.getKey().toString(), name, r.t("pick.player_online"),
                        "#5f6470ff", r.t("pv.online"), e.getKey().equals(st.pvPlayer), false, false));
            }
        }
        return out;
    }

    /**
     * The quests the open NPC does not carry yet.
     * <p>
     * The query matches the quest's id as well as its resolved name. A quest already
     * offered by another NPC stays selectable and is marked with an orange warning
     * naming that giver. Rows are sorted with such quests last, then by quest type,
     * then by collated name in the active language.
     *
     * @param r the render context
     * @return the quest rows, at most {@link #MAX_OPTIONS}
     */
    private static List<Option> assignOptions(R r) {
        ProfileState st = r.st();
        QuestNPCProfile p = r.ops().profile();
        // A null query is treated as empty, which matches everything.
        String q = st.pickQuery == null ? "" : st.pickQuery.trim().toLowerCase(Locale.ROOT);
        Map<String, QuestNPCProfile> profiles = r.c().draft().profiles();
        record Row(String id, String name, String type, String giver, int order) {}
        List<Row> rows = new ArrayList<>();
        for (QuestDefinition def : r.c().draft().quests()) {
            String id = def.getId();
            // Quests without an ID, and quests this profile already carries, are not offered.
            if (id == null || ProfileEdit.entry(p, id) != null) continue;
            String name = PanelView.questName(r, id);
            if (!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q)
                    && !id.toLowerCase(Locale.ROOT).contains(q)) continue;
            // This profile has no entry for the quest, so any giver found belongs to another NPC.
            rows.add(new Row(id, name, PaneView.typeLabel(r, def),
                    giver(profiles, id), typeOrder(def.getType())));
        }
        // Quests with another giver last; then by type order, then by collated name.
        Collator col = Collator.getInstance(Locale.forLanguageTag(r.lang()));
        // PRIMARY strength ignores case and accent differences when ordering names.
        col.setStrength(Collator.PRIMARY);
        rows.sort((a, b) -> {
            // false sorts before true, so quests without another giver come first.
            int c = Boolean.compare(a.giver() != null, b.giver() != null);
            if (c != 0) return c;
            c = Integer.compare(a.order(), b.order());
            return c != 0 ? c : col.compare(a.name(), b.name());
        });
        List<Option> out = new ArrayList<>();
        // The cap is applied after sorting, so the rows cut off are the lowest in the order.
        for (int i = 0; i < Math.min(MAX_OPTIONS, rows.size()); i++) {
            Row row = rows.get(i);
            boolean two = row.giver() != null;
            out.add(new Option(row.id(), row.name(),
                    two ? r.t("pick.assign_two", ProfileValidation.npcName(row.giver()))
                            : r.t("pick.assign_free"),
                    two ? "#e0a23cff" : "#5f6470ff",
                    row.type(), false, false, false));
        }
        return out;
    }

    /** Citizens without a profile, searched by name or id. */
    private static List<Option> orphanOptions(R r) {
        ProfileState st = r.st();
        String q = st.pickQuery == null ? "" : st.pickQuery.trim().toLowerCase(Locale.ROOT);
        List<Option> out = new ArrayList<>();
        for (NpcRows.Citizen c : ListView.citizens()) {
            if (r.c().draft().profile(c.id()) != null) continue;
            if (!q.isEmpty() && !c.name().toLowerCase(Locale.ROOT).contains(q)
                    && !c.id().toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(new Option(c.id(), c.name(), c.id() + (c.world() != null ? " · " + c.world() : ""),
                    "#5f6470ff", "", false, false, false));
            // The cap is checked after adding, so at most MAX_OPTIONS rows are returned.
            if (out.size() >= MAX_OPTIONS) break;
        }
        return out;
    }

    // --- shared helpers ---------------------------------------------------------------------

    /** The profile offering a quest, or null. */
    static String giver(Map<String, QuestNPCProfile> profiles, String questId) {
        // If several profiles offer the quest, the first in map iteration order is returned.
        for (Map.Entry<String, QuestNPCProfile> e : profiles.entrySet()) {
            QuestNPCProfile.QuestDialogEntry en = ProfileEdit.entry(e.getValue(), questId);
            if (en != null && en.offer != null) return e.getKey();
        }
        return null;
    }

    /** The draft's known fact names that are valid, without duplicates. */
    static List<String> knownFacts(AdminCtx c) {
        List<String> out = new ArrayList<>();
        for (FactInfo f : c.draft().knownFacts()) {
            // Invalid and null names are dropped. Duplicates are dropped too, keeping the
            // first-seen order.
            if (f.name() != null && ActionSpec.validFactName(f.name()) && !out.contains(f.name())) {
                out.add(f.name());
            }
        }
        return out;
    }

    /** Sort rank of a quest type: story, side, daily, weekly, other, then none. */
    private static int typeOrder(String type) {
        // No type ranks after every unknown type, which gets 4.
        if (type == null) return 5;
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "story" -> 0;
            case "side" -> 1;
            case "daily" -> 2;
            case "weekly" -> 3;
            default -> 4;
        };
    }

    /** The first names of a list, with a "+N" tail for long ones. */
    private static String list(List<String> names, int max) {
        if (names.size() <= max) return String.join(", ", names);
        // With 6 names and max 4, this gives "a, b, c, d +2".
        return String.join(", ", names.subList(0, max)) + " +" + (names.size() - max);
    }
}
