package com.draterel.quests.ui.qprofile;

import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.quests.admin.Change;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.trigger.QuestTrigger;
import com.draterel.quests.trigger.QuestTriggerManager;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.Pack;

import java.util.ArrayList;
import java.util.List;

/**
 * Das Profil-Panel: Kopf, Verwendungszeile und die drei Reiter, dazu
 * Seiteninhalt und Vorschau.
 *
 * <p>Ohne Profil zeigt es entweder die Anlage-Ansicht (NPC vorhanden) oder
 * einen Leer-Hinweis.
 */
final class PanelView {

    /** Vorlage eines Verwendungs-Chips. */
    static final String USE = "Pages/QuestAdmin/QaProfileUse.ui";

    /** Breite, in der die Verwendungs-Chips Platz finden muessen. */
    private static final int USE_ROW_WIDTH = 646;

    private PanelView() {
    }

    /**
     * Exactly one of #PrProfile, #PrNew and #PrEmpty is visible. With no selection the empty hint
     * says "none"; with a selection that has neither a profile nor an NPC it says "gone".
     */
    static void render(R r, ProfileTab tab) {
        ProfileState st = r.st();
        QuestNPCProfile p = r.ops().profile();
        CitizenData citizen = citizen(st.sel);
        boolean profile = p != null;
        /* kein Profil, aber ein vorhandener NPC: Anlage-Ansicht statt Leer-Hinweis */
        boolean fresh = !profile && citizen != null;
        r.visible("#PrProfile", profile);
        r.visible("#PrNew", fresh);
        r.visible("#PrEmpty", !profile && !fresh);
        if (!profile && !fresh) {
            r.text("#PrEmptyLabel",
                    r.t(st.sel == null ? "empty.none" : "empty.gone"));
            return;
        }
        if (fresh) {
            NewView.render(r, citizen);
            return;
        }
        head(r, p, citizen);
        uses(r, p);
        tabs(r, p);
        PaneView.render(r, p);
        PreviewView.render(r, tab, p);
    }

    /**
     * The world falls back to "–" when the NPC is missing or its world name is blank.
     */
    private static void head(R r, QuestNPCProfile p, CitizenData citizen) {
        String id = r.st().sel;
        String name = ProfileValidation.npcName(id);
        /* die Initiale kommt aus dem Namen; rot, wenn der NPC fehlt */
        r.text("#PrHeadIni", NpcRows.initial(name));
        r.color("#PrHeadIni", citizen == null ? "#f18da0ff" : "#e9d3a0ff");
        String world = citizen == null || citizen.worldName == null
                || citizen.worldName.isBlank() ? "–" : citizen.worldName;
        boolean std = isDefault(r, id);
        /* Name, ID, Ort und Profil-Art teilen sich den Kopf (HeadLayout) */
        HeadLayout.Head h = HeadLayout.fit(ProfileText.cut(name, 24), id,
                r.t("head.world", world),
                r.t(std ? "head.default_profile" : "head.own_profile"));
        r.text("#PrName", h.name());
        r.text("#PrId", h.id());
        /* ein Chip ist gefuellt oder ausgeblendet */
        r.visible("#PrChip0", !h.world().isEmpty());
        chip(r, "#PrChip0", h.world(), "#938f86ff", "#2a3240ff");
        /* das Profil-Badge zeigt, ob es das Standard-Profil oder ein eigenes ist */
        r.visible("#PrChip1", !h.profile().isEmpty());
        chip(r, "#PrChip1", h.profile(),
                std ? "#938f86ff" : "#d4af6aff",
                std ? "#2a3240ff" : "#8a7444ff");
        /* Unterzeile: Eintraege, Standard-Dialog, Reichweite und ggf. Shop */
        int n = p.quests == null ? 0 : p.quests.size();
        // A null quest list counts as 0 entries.
        StringBuilder sub = new StringBuilder(ProfileText.count("count.entries", n));
        sub.append(" · ").append(r.t(p.defaultDialog != null ? "head.default_yes" : "head.default_no"));
        sub.append(" · ").append(r.t("head.whisper", fmt(p.proximityRange)));
        if (citizen != null && citizen.shopId != null && !citizen.shopId.isBlank()) {
            sub.append(" · ").append(r.t("list.shop", citizen.shopId));
        }
        r.text("#PrSub", Pack.fitText(ProfileText.cut(sub.toString(), 96),
                310, 12.0));

        /* zurueck, wenn ein Ruecksprung hinterlegt ist, sonst zur NPC-Verwaltung */
        boolean back = ProfileTab.backOf(r.c()) != null;
        r.text("#PrAdminBtn", r.t(back ? "head.back" : "head.npc_admin"));
        r.click("#PrAdminBtn", back ? "back" : "npcadmin");

        r.text("#PrDelBtn", r.t("head.delete"));
        r.click("#PrDelBtn", "del");

        /* der NPC existiert nicht mehr: Hinweis mit den Quests, die er angeboten hat */
        boolean orphan = citizen == null;
        r.visible("#PrOrphan", orphan);
        r.visible("#PrOrphanGap", orphan);
        // Only entries with an offer dialog are listed, in ProfileEdit.sorted order. The whole
        // text is cut to 180 characters.
        if (orphan) {
            List<String> offers = new ArrayList<>();
            for (QuestNPCProfile.QuestDialogEntry e : ProfileEdit.sorted(p)) {
                if (e.offer != null) {
                    offers.add(questName(r, e.questId));
                }
            }
            r.text("#PrOrphanTitle", r.t("orphan.title"));
            r.text("#PrOrphanText", ProfileText.cut(offers.isEmpty()
                    ? r.t("orphan.text_none", id)
                    : r.t("orphan.text", id, offers.size(), String.join(", ", offers)), 180));
            r.text("#PrOrphanBtn", r.t("orphan.give"));
            r.click("#PrOrphanBtn", "orphan");
        }
    }

    // ── Verwendungszeile ────────────────────────────────────────────

    /**
     * Die Verwendungen des NPCs in fuenf Gruppen. Die gewaehlte Gruppe zeigt
     * ihre Quests als Chips; was nicht in die Zeile passt, fasst ein
     * "mehr"-Chip zusammen.
     */
    private static void uses(R r, QuestNPCProfile p) {
        ProfileState st = r.st();
        List<List<String>> groups = usesOf(r, p);
        r.text("#PrUsesTitle", r.t("uses.title"));
        QaUi.newChip(r.ui(), "#PrUsesNew", r.t("new"), 30, 15, 0);
        r.text("#PrUsesNote", r.t("uses.note"));
        String[] keys = new String[]{"gives", "takes", "talk", "deliver", "trigger"};
        for (int i = 0; i < 5; i++) {
            String id = "#PrU" + i;
            int n = groups.get(i).size();
            r.text(id + "Label", r.t("uses." + keys[i]));
            r.text(id + "Count", Integer.toString(n));
            /* tragend = hell, Leer = gedimmt. Sonst liest sich "0" wie ein Wert. */
            r.color(id + "Count", n > 0 ? "#c9c4baff" : "#3a4456ff");
            r.visible(id + "On", st.uses == i);
            r.color(id + "Label", st.uses == i ? "#e9d3a0ff" : "#938f86ff");
            r.click(id, "uses:" + i);
        }
        // The index is clamped to 0..4 so an out-of-range value still picks a group; in that case
        // no group label is highlighted above.
        List<String> ids = groups.get(Math.max(0, Math.min(4, st.uses)));
        List<String> all = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        for (String qid : ids) {
            String label = ProfileText.cut(questName(r, qid), 28);
            /* bei Gespraechen das Ziel der Quest anhaengen */
            if (st.uses == 2) {
                int goal = NpcUses.talkObjective(quest(r, qid), st.sel);
                if (goal > 0) {
                    label = label + " \u00b7 " + r.t("uses.goal", goal);
                }
            }
            all.add(label);
            // Every width carries the same 5-unit allowance as the reserve for the more-chip.
            widths.add(useWidth(label) + 5);
        }
        /* so viele Chips, wie neben dem "mehr"-Chip in die Zeile passen */
        int fit = Pack.fitCount(widths, USE_ROW_WIDTH,
                useWidth(r.t("uses.more", ids.size())) + 5);
        // The reserve was measured with the full count, which has at least as many digits as the
        // remaining count shown at the more-chip.
        List<String> labels = new ArrayList<>(all.subList(0, fit));
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < fit; i++) {
            /* jeder Chip springt zu seiner Quest */
            actions.add("quest:" + ids.get(i));
        }
        // The more-chip appears only when something was left out, and it opens the full list.
        if (fit < ids.size()) {
            labels.add(r.t("uses.more", ids.size() - fit));
            actions.add("usesall");
        }
        /* Chips nur neu aufbauen, wenn sich der Inhalt geaendert hat */
        String sig = st.sel + "|" + st.uses + "|" + String.join("|", labels);
        // The signature holds NPC, group and labels, so switching NPC or group rebuilds even if
        // the labels match. Afterwards the chip count always equals labels.size().
        if (!sig.equals(st.shownUses)) {
            r.ui().clear("#PrUseChips");
            for (int i = 0; i < labels.size(); i++) {
                r.ui().append("#PrUseChips", USE);
            }
            st.shownUses = sig;
        }
        // Text, size and click are rebound on every render, including when no rebuild happened.
        // Index i matches labels and actions because the chips were appended in the same count.
        for (int i = 0; i < labels.size(); i++) {
            String c = "#PrUseChips[" + i + "]";
            r.text(c + " #UcLabel", labels.get(i));
            /* die Kapsel zieht sich auf ihren Inhalt zusammen */
            QaUi.size(r.ui(), c + " #UcBtn", useWidth(labels.get(i)), 20);
            r.click(c + " #UcBtn", actions.get(i));
        }
        r.visible("#PrUseNone", ids.isEmpty());
        /* der Leer-Text gehoert zur gewaehlten Gruppe */
        String name = ProfileValidation.npcName(st.sel);
        r.text("#PrUseNone", ids.isEmpty()
                ? r.t("uses.none." + keys[Math.max(0, Math.min(4, st.uses))], name) : "");
    }

    /** Kapsel-Breite einer Verwendung, gemessen mit {@link QaUi#capsWidth}. */
    private static int useWidth(String label) {
        // Caps width at size 7 plus 16 for the capsule. Labels are cut to 28 characters before the
        // goal suffix.
        return QaUi.capsWidth(label, 7, 1.0F) + 16;
    }

    /** Die Verwendungsgruppen des gewaehlten NPCs. */
    static List<List<String>> usesOf(R r, QuestNPCProfile p) {
        // Without a trigger manager the trigger group stays empty. Copies of the trigger and quest
        // lists are passed on.
        QuestTriggerManager tm = r.c().plugin().getTriggerManager();
        List<QuestTrigger> triggers = tm != null
                ? new ArrayList<>(tm.getTriggersOfType(QuestTrigger.TriggerType.NPC_INTERACT))
                : List.of();
        return NpcUses.find(r.st().sel, p, new ArrayList<>(r.c().draft().quests()),
                triggers, r.c().draft().profiles());
    }

    /**
     * Die drei Reiter, in der Reihenfolge von {@link ProfileIssue.Tab}. Der
     * Punkt an einem Reiter zeigt ungespeicherte Aenderungen im Entwurf.
     */
    private static void tabs(R r, QuestNPCProfile p) {
        // Tab i is ProfileIssue.Tab.values()[i], so the keys must keep the enum order. Only the
        // first tab shows a count.
        ProfileState st = r.st();
        boolean[] dirty = dirtyTabs(r, p);
        String[] keys = new String[]{"tab.quests", "tab.std", "tab.prox"};
        int entries = p.quests == null ? 0 : p.quests.size();
        for (int i = 0; i < 3; i++) {
            String id = "#PrTab" + i;
            ProfileIssue.Tab t = ProfileIssue.Tab.values()[i];
            boolean on = st.tab == t;
            r.text(id + "Label", r.t(keys[i]));
            r.color(id + "Label", on ? "#e9d3a0ff" : "#938f86ff");
            r.text(id + "Count", i == 0 ? Integer.toString(entries) : "");
            r.visible(id + "Dirty", dirty[i]);
            r.visible(id + "Line", on);   // der gemalte Balken darunter
            r.click(id, "tab:" + t.id());
        }

        /* Quests zuweisen gibt es nur im Quests-Reiter */
        r.visible("#PrAssignWrap", st.tab == ProfileIssue.Tab.QUESTS);
        QaUi.pill(r.ui(), "#PrAssign", r.t("assign.button"), false);
        r.click("#PrAssign", "assign");
    }

    /** Welche Reiter haben ungespeicherte Aenderungen im Entwurf? */
    private static boolean[] dirtyTabs(R r, QuestNPCProfile p) {
        // Indexed by Tab ordinal, which assumes exactly three tabs. Translation keys match by the
        // prefix "npc.<sel>.". With sel "guard", "npc.guard2.x" does not count.
        boolean[] out = new boolean[3];
        String sel = r.st().sel;
        for (Change ch : r.c().changes()) {
            ProfileIssue.Tab t = null;
            if (ch.kind() == Kind.PROFILE && sel.equals(ch.objectId()) && ch.target() != null) {
                t = ProfileJumps.fromField(sel, ch.target().field(), p).tab();
            } else if (ch.kind() == Kind.TRANSLATION && ch.objectId() != null
                    && ch.objectId().startsWith("npc." + sel + ".")) {
                t = ProfileJumps.where(sel, ch.objectId(), p).tab();
            }
            if (t != null) {
                out[t.ordinal()] = true;
            }
        }
        return out;
    }

    // ── Helfer ──────────────────────────────────────────────────────

    static void chip(R r, String id, String label, String text, String line) {
        r.text(id + "Label", label);
        r.color(id + "Label", text);
        QaUi.color(r.ui(), id, line);
    }

    static boolean isDefault(R r, String citizenId) {
        QuestNPCProfileService svc = r.c().plugin().getProfileService();
        return svc != null && svc.isDefaultProfile(citizenId);
    }

    /**
     * A null id yields "" instead of a lookup.
     */
    static String questName(R r, String questId) {
        return questId == null ? "" : r.c().draft().displayName(Kind.QUEST, questId, r.lang());
    }

    static QuestDefinition quest(R r, String questId) {
        return questId == null ? null : r.c().draft().quest(questId);
    }

    /**
     * Der CitizenData-Eintrag, oder null, wenn er fehlt oder der
     * Citizen-Dienst nicht verfuegbar ist.
     */
    static CitizenData citizen(String id) {
        // Catching LinkageError means that if the citizen classes cannot be loaded, this returns
        // null and the panel still renders.
        if (id == null) {
            return null;
        }
        try {
            CitizenService svc = CitizenService.getInstance();
            return svc != null ? svc.getCitizen(id) : null;
        } catch (LinkageError | RuntimeException e) {
            return null;
        }
    }

    /**
     * Whole values lose the decimal; others keep one place. 8.0 gives "8", and 7.25 gives "7.3"
     * because Math.round(72.5) is 73.
     */
    static String fmt(float v) {
        return v == Math.rint(v)
                ? Integer.toString(Math.round(v))
                : Float.toString(Math.round(v * 10f) / 10f);
    }
}
