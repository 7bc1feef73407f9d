package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.TranslationDraft;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.Objective;
import com.draterel.quests.trigger.QuestTrigger;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.Tone;
import com.draterel.quests.ui.qadmin.editor.model.ObjectiveTypes;
import com.draterel.quests.ui.qadmin.editor.model.Pack;
import com.draterel.quests.ui.qadmin.editor.model.Section;
import com.draterel.quests.ui.qadmin.editor.model.TriggerEdit;
import com.draterel.quests.ui.qadmin.editor.pick.PickState;
import com.draterel.quests.ui.qprofile.TextStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Das NPC-Panel der Quest. Drei Teile:
 * <ol>
 *   <li><b>Rollen-Karten</b> — wer spielt welche Rolle: geben, abliefern, reden,
 *       auslösen.</li>
 *   <li><b>Schnelldialog</b> — die Repliken der gewählten Phase
 *       (angeboten · am Laufen · abgeben) beim NPC, der diese Phase spricht.</li>
 *   <li><b>„geteilt"-Badge</b> — nutzt eine Replik einen geteilten Translation-Key,
 *       wird angezeigt, wie viele NPCs ihn verwenden, und man kann ihn zu einem
 *       eigenen Key machen.</li>
 * </ol>
 */
final class NpcView {

    static final String ROLE = "Pages/QuestAdmin/QaEditorRoleRow.ui";
    static final String NODE = "Pages/QuestAdmin/QaEditorNpcNode.ui";
    static final String LINE = "Pages/QuestAdmin/QaEditorNpcLine.ui";

    /** Eine Rolle eines NPCs in dieser Quest — eine Zeile in der Liste. {@code w}
     *  ist der bereits übersetzte Text, was die Rolle fordert. */
    private record Role(String roleKey, String w, String npcId,
                        String noneKey, String pickRole, String rmAction, String goTo) {}

    /** Eine Repliken-Zeile mit fester Position. */
    private record Line(int node, int line, String value) {}

    /** Geteilte Texte liegen unter diesem Präfix. */
    private static final String SHARED = "npc.common.";
    // Breite der Namensspalte der Rollen-Zeile samt Badge
    private static final int ROLE_NAME_COL = 286;
    private static final int ROLE_NAME_MAX = 200;

    private NpcView() {}

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e, boolean push) {
        EdUi.section(ui, "#NpSec", e.t("qadmin.editor.np.sec"));

        // 1) Rollen-Karten
        List<Role> roles = roles(e);
        // Rows are rebuilt only when the count changes; otherwise existing rows are refilled in
        // place.
        if (e.st.rebuild("#NpList", String.valueOf(roles.size()))) {
            ui.clear("#NpList");
            for (int i = 0; i < roles.size(); i++) ui.append("#NpList", ROLE);
        }
        // Each role row is 58 high.
        QaUi.height(ui, "#NpList", roles.size() * 58);
        for (int i = 0; i < roles.size(); i++) role(ui, ev, e, i, roles.get(i));

        ui.set("#NpNoDefault.Text", e.t("qadmin.editor.np.no_default"));

        // 2) Schnelldialog
        String giver = NpcLinks.giver(e.d, e.id);
        String turnIn = NpcLinks.turnIn(e.d, e.id);
        EdUi.section(ui, "#NpQuickSec", e.t("qadmin.editor.np.quick"));
        QaUi.newChip(ui, "#NpNew", e.t("qadmin.editor.new"), 32, 15, 1);

        // Profil des Gebers, sonst des Abgebers; ohne beide die Profilübersicht
        String profileOf = giver != null ? giver : turnIn;
        ui.set("#NpProfileLabel.Text",
                profileOf != null ? e.t("qadmin.editor.np.open_profile", e.npcName(profileOf))
                : e.t("qadmin.editor.np.open_profiles"));
        EdUi.click(ev, "#NpProfile", "np:profile");

        boolean any = giver != null || turnIn != null;
        ui.set("#NpQuick.Visible", any);
        ui.set("#NpNoTxt.Visible", !any);
        if (!any) {
            // ohne NPC kein Dialog, nur der Hinweis
            ui.set("#NpNoTxt.Text", e.t("qadmin.editor.np.no_txt"));
        } else {
            quick(ui, ev, e, giver, turnIn, push);
        }

        ui.set("#NpBackNote.Text", e.t("qadmin.editor.np.back_note"));
    }

    // ─── Rollen ────────────────────────────────────────────────────────────

    private static List<Role> roles(Ed e) {
        List<Role> out = new ArrayList<>();
        String giver = NpcLinks.giver(e.d, e.id);
        String turnIn = NpcLinks.turnIn(e.d, e.id);

        // Geber und Abgeber kommen IMMER — auch leer, damit man einen auswählen kann
        out.add(new Role("qadmin.editor.np.r_giver", e.t("qadmin.editor.np.w_offer"), giver,
                "qadmin.editor.np.n_giver", "giver", "rmgiver", null));
        out.add(new Role("qadmin.editor.np.r_turnin", e.t("qadmin.editor.np.w_turnin"), turnIn,
                "qadmin.editor.np.n_turnin", "turnin", "rmturnin", null));

        // Ziele: nur Zustellen (deliverTo) und Rede-Ziele — alles andere ist kein NPC.
        // Diese Rollen werden am Ziel selbst bearbeitet, daher nur ein Sprung dorthin.
        List<Objective> objs = e.q.getObjectives();
        boolean derived = false;
        for (int i = 0; i < objs.size(); i++) {
            Objective o = objs.get(i);
            String type = ObjectiveTypes.normalize(o.getType());
            if ("deliver".equals(type)) {
                // Objectives are numbered from 1 for display; the jump target keeps the 0-based
                // index.
                out.add(new Role("qadmin.editor.np.r_deliver", e.t("qadmin.editor.np.w_obj", i + 1),
                        o.getDeliverTo(), "qadmin.editor.np.n_deliver", null, null, "go:obj:" + i));
                derived = true;
            } else if ("interact_npc".equals(type) && o.hasTargets()) {
                // nur das erste Ziel des Objektivs wird gezeigt
                out.add(new Role("qadmin.editor.np.r_talk", e.t("qadmin.editor.np.w_obj", i + 1),
                        o.getTargets().get(0), "qadmin.editor.np.n_talk", null, null, "go:obj:" + i));
                derived = true;
            }
        }
        QuestTrigger t = e.q.getTrigger();
        if (TriggerEdit.type(t) == TriggerEdit.Ui.NPC_INTERACT) {
            out.add(new Role("qadmin.editor.np.r_trigger", e.t("qadmin.editor.np.w_trigger"),
                    TriggerEdit.target(t), "qadmin.editor.np.n_trigger", null, null, "go:trig"));
            derived = true;
        }
        // ohne abgeleitete Rollen ein Hinweis-Eintrag auf weitere Möglichkeiten
        if (!derived) {
            out.add(new Role("qadmin.editor.np.r_more", e.t("qadmin.editor.np.w_more"), null,
                    "qadmin.editor.np.n_more", null, null, null));
        }
        return out;
    }

    private static void role(UICommandBuilder ui, UIEventBuilder ev, Ed e, int i, Role r) {
        String s = "#NpList[" + i + "]";
        ui.set(s + " #RlRole.Text", e.t(r.roleKey()));
        ui.set(s + " #RlWhat.Text", r.w());
        boolean has = r.npcId() != null && !r.npcId().isBlank();
        ui.set(s + " #RlHas.Visible", has);
        ui.set(s + " #RlNone.Visible", !has);

        if (has) {
            String cid = r.npcId();
            String name = e.npcName(cid);
            ui.set(s + " #RlIni.Text", EdUi.initial(name));

            boolean profile = e.d.profile(cid) != null;
            boolean exists = e.npcExists(cid);
            // drei Zustände: der NPC fehlt / es gibt ein Profil / es fehlt noch ein Profil
            String chip = !exists ? e.t("qadmin.editor.np.chip_no_npc")
                    : profile ? e.t("qadmin.editor.np.chip_profile")
                    : e.t("qadmin.editor.np.chip_no_profile");
            // The name gets what the chip leaves, capped at 200. For example, a chip width of 100
            // gives min(200, 186) = 186 and fits text into 176 at size 13.
            int nameMax = Math.min(ROLE_NAME_MAX, ROLE_NAME_COL - EdUi.chipWidth(chip));
            String shown = Pack.fitText(QaUi.ellipsis(name, 24), nameMax - 10, 13);
            ui.set(s + " #RlName.Text", shown);
            // The label shrinks to the fitted text plus 10 padding, never wider than nameMax.
            QaUi.width(ui, s + " #RlName", Math.min(nameMax, Pack.textWidth(shown, 13) + 10));
            EdUi.chip(ui, s + " #RlChip", chip,
                    !exists ? "#f18da0ff" : profile ? "#43c98bff" : "#938f86ff",
                    !exists ? "#9a3346ff" : profile ? "#24513cff" : "#2a3240ff", 16, 1);
            String place = QuestFacts.place(cid);
            ui.set(s + " #RlSub.Text", place != null && !place.isBlank()
                    ? place + " \u00b7 " + cid : cid);
        } else {
            ui.set(s + " #RlNone.Text", e.t(r.noneKey()));
        }

        boolean pick = r.pickRole() != null;
        ui.set(s + " #RlPick.Visible", pick);
        if (pick) {
            ui.set(s + " #RlPick.Text", e.t(has ? "qadmin.editor.change"
                    : "qadmin.editor.np.pick_npc"));
            EdUi.click(ev, s + " #RlPick", "np:" + r.pickRole());
        }
        boolean go = r.goTo() != null;
        ui.set(s + " #RlGo.Visible", go);
        if (go) {
            // goTo is either "go:trig" or "go:obj:<index>".
            ui.set(s + " #RlGoLabel.Text", e.t(r.goTo().startsWith("go:trig")
                    ? "qadmin.editor.np.to_trigger" : "qadmin.editor.np.to_obj"));
            EdUi.click(ev, s + " #RlGo", "np:" + r.goTo());
        }
        // nur eine besetzte Rolle hat auch etwas zu lösen
        boolean rm = has && r.rmAction() != null;
        ui.set(s + " #RlRm.Visible", rm);
        ui.set(s + " #RlRmGap.Visible", rm);
        if (rm) EdUi.click(ev, s + " #RlRm", "np:" + r.rmAction());
    }

    // ─── Schnelldialog ─────────────────────────────────────────────────────

    /** Die Repliken, die hier stehen, sind die des Sprechers DER GEWÄHLTEN PHASE. */
    private static void quick(UICommandBuilder ui, UIEventBuilder ev, Ed e,
                              String giver, String turnIn, boolean push) {
        String phase = e.st.npcPhase;
        String[] phases = {"offer", "active", "complete"};
        for (int k = 0; k < phases.length; k++) {
            EdUi.pill(ui, "#NpPh" + k, e.t("qadmin.editor.np.ph_" + phases[k]),
                    phases[k].equals(phase), 80, 26);
            EdUi.click(ev, "#NpPh" + k + " #P", "np:ph:" + phases[k]);
        }
        ui.set("#NpLang.Text", e.t("qadmin.editor.np.lang", TextsView.language(e.lang, e.lang)));

        // in der Phase „abgeben" spricht der Abgeber, sonst der Geber
        String owner = "complete".equals(phase) ? turnIn : giver;
        QuestNPCProfile.DialogDef def = owner == null ? null
                : NpcLinks.phase(NpcLinks.entry(e.d.profile(owner), e.id), phase);
        List<Line> lines = lines(def);
        TranslationDraft tr = e.d.translations();

        // neu aufgebaut wird nur, wenn sich Phase, Sprecher oder das Zeilengerüst ändern
        String sig = phase + "|" + owner + "|" + signature(def);
        // The signature key covers phase, speaker and line skeleton, so switching phase or NPC, or
        // adding or removing lines, rebuilds the list. Editing raw text does not, because raw
        // values sign as "#".
        boolean rebuilt = e.st.rebuild("#NpNodes", sig);
        if (rebuilt) {
            ui.clear("#NpNodes");
            // The MIN_VALUE sentinel ensures the first line always opens a header, even for flat
            // dialogs whose node is -1. The appended order here (header, then its lines) must
            // match the child indexing in the next loop.
            int lastNode = Integer.MIN_VALUE;
            for (Line l : lines) {
                if (l.node() != lastNode) {
                    ui.append("#NpNodes", NODE);
                    lastNode = l.node();
                }
                ui.append("#NpNodes", LINE);
            }
            // Freshly appended line elements start empty, so a rebuild always forces values to be
            // written.
            push = true;
        }
        // child counts headers and lines together. For example, two lines in node 0 then one in
        // node 1 give headers at 0 and 3 and lines at 1, 2 and 4.
        int child = 0;
        int height = 0;
        int lastNode = Integer.MIN_VALUE;
        for (Line l : lines) {
            if (l.node() != lastNode) {
                String h = "#NpNodes[" + child++ + "]";
                ui.set(h + " #NnLabel.Text", nodeLabel(e, def, l.node()));
                ui.set(h + " #NnMeta.Text", nodeMeta(e, def, l.node()));
                height += 24;
                lastNode = l.node();
            }
            String s = "#NpNodes[" + child++ + "]";

            String key = l.value();
            boolean isKey = looksLikeKey(key);
            // Only keys under the npc.common. prefix count as shared and get the badge and the
            // "own" button.
            boolean shared = isKey && key.startsWith(SHARED);

            // Werte nur schreiben, wenn gepusht wird oder die Liste neu aufgebaut wurde
            if (push) {
                String v = isKey ? tr.get(e.lang, key) : key;
                ui.set(s + " #NlText.Value", v == null ? "" : v);
            }
            // The placeholder is refreshed on every render, unlike the value, and is cleared for
            // raw text.
            String ph = isKey ? tr.placeholder(e.lang, key) : null;
            ui.set(s + " #NlText.PlaceholderText", ph == null ? "" : QaUi.ellipsis(ph, 80));
            EdUi.input(ev, s + " #NlText", "np.line:" + l.node() + ":" + l.line());

            // der Sprachchip: in wie vielen Sprachen diese Replik übersetzt ist
            int done = isKey ? tr.translatedCount(key) : 0;
            int all = tr.languages().size();
            String chip = isKey ? TextsView.code(e.lang) + " \u00b7 " + done + "/" + all
                    : e.t("qadmin.editor.np.raw");
            ui.set(s + " #NlChipLabel.Text", chip);
            ui.set(s + " #NlChipLabel.Style.TextColor",
                    isKey && done >= all ? "#43c98bff" : "#e0a23cff");
            QaUi.color(ui, s + " #NlChip", isKey && done >= all ? "#24513cff" : "#5a4420ff");

            ui.set(s + " #NlShared.Visible", shared);
            ui.set(s + " #NlOwn.Visible", shared);
            if (shared) {
                ui.set(s + " #NlShared.Text",
                        e.t("qadmin.editor.np.shared", key, sharedCount(e, key)));
                ui.set(s + " #NlOwnLabel.Text", e.t("qadmin.editor.np.own"));
                EdUi.click(ev, s + " #NlOwn", "np:own:" + l.node() + ":" + l.line());
                QaUi.height(ui, s, 96);
                height += 96;
            } else {
                QaUi.height(ui, s, 66);
                height += 66;
            }
        }

        // Leerzustand
        ui.set("#NpPhaseEmpty.Visible", lines.isEmpty());
        if (lines.isEmpty()) {
            ui.set("#NpPhaseEmpty.Text", e.t(owner == null ? "qadmin.editor.np.phase_no_npc"
                    : "qadmin.editor.np.phase_empty"));
            height += 30;
        }
        QaUi.height(ui, "#NpNodes", height - (lines.isEmpty() ? 30 : 0));
        // Karte = Kopf + Inhaltshöhe
        QaUi.height(ui, "#NpQuick", 36 + height);
    }

    /** Die Repliken in fester Position: die Zeilen der Knoten oder, ohne Knoten,
     *  die flachen Zeilen des Dialogs. */
    private static List<Line> lines(QuestNPCProfile.DialogDef def) {
        List<Line> out = new ArrayList<>();
        // Without a dialog the list is empty, which triggers the empty-state hint.
        if (def == null) return out;
        if (def.nodes != null && !def.nodes.isEmpty()) {
            for (int n = 0; n < def.nodes.size(); n++) {
                QuestNPCProfile.DialogNodeDef node = def.nodes.get(n);
                // A null node is skipped but still uses its index n, so positions stay aligned
                // with def.nodes.
                if (node == null || node.lines == null) continue;
                for (int l = 0; l < node.lines.size(); l++) out.add(new Line(n, l, node.lines.get(l)));
            }
        } else if (def.lines != null) {
            // Flat dialogs use node -1, which nodeLabel and lineList treat as "no node".
            for (int l = 0; l < def.lines.size(); l++) out.add(new Line(-1, l, def.lines.get(l)));
        }
        return out;
    }

    /** Das Gerüst der Zeilen für den Neuaufbau; Rohtext zählt nur als "#", damit
     *  Tippen die Liste nicht neu aufbaut. */
    private static String signature(QuestNPCProfile.DialogDef def) {
        StringBuilder sb = new StringBuilder();
        for (Line l : lines(def)) {
            sb.append(l.node()).append(':').append(l.line()).append(':')
                    .append(looksLikeKey(l.value()) ? l.value() : "#").append(';');
        }
        return sb.toString();
    }

    /** Die Beschriftung eines Knotens: Auswahl-Knoten oder nummerierter Text-Knoten. */
    private static String nodeLabel(Ed e, QuestNPCProfile.DialogDef def, int node) {
        if (node < 0) return e.t("qadmin.editor.np.node_text");
        QuestNPCProfile.DialogNodeDef n = def.nodes.get(node);
        return "CHOICE".equalsIgnoreCase(n.type)
                ? e.t("qadmin.editor.np.node_choice")
                : e.t("qadmin.editor.np.node_text_n", node + 1);
    }

    private static String nodeMeta(Ed e, QuestNPCProfile.DialogDef def, int node) {
        if (node < 0) {
            return def.action != null ? e.t("qadmin.editor.np.meta_action", def.action) : "";
        }
        QuestNPCProfile.DialogNodeDef n = def.nodes.get(node);
        int answers = n.choices != null ? n.choices.size() : 0;
        return (n.id != null ? n.id : "") + (answers > 0
                ? " \u00b7 " + e.t("qadmin.editor.np.meta_answers", answers) : "");
    }

    /** Sieht {@code s} nach einem TRANSLATION-KEY aus? Ein Key hat keine Leerzeichen
     *  und einen Punkt nach dem ersten Zeichen. */
    static boolean looksLikeKey(String s) {
        // A dot at index 0 does not count, so ".x" is raw text, as is anything with a space, such
        // as "Hello there.".
        return s != null && !s.isBlank()
                && s.indexOf(' ') < 0
                && s.indexOf('.') > 0;
    }

    /** Wie viele NPC-Profile diesen Text einsetzen. */
    private static int sharedCount(Ed e, String key) {
        int n = 0;
        // Each profile counts once, however often or in how many phases it uses the key.
        for (QuestNPCProfile p : e.d.profiles().values()) {
            if (p == null || p.quests == null) continue;
            // jedes Profil einmal zählen, auch wenn der Text mehrfach vorkommt
            boolean uses = false;
            for (QuestNPCProfile.QuestDialogEntry en : p.quests) {
                for (String ph : new String[]{"offer", "active", "complete"}) {
                    for (Line l : lines(NpcLinks.phase(en, ph))) {
                        if (key.equals(l.value())) uses = true;
                    }
                }
            }
            if (uses) n++;
        }
        return n;
    }

    // ─── Aktionen ──────────────────────────────────────────────────────────

    /** {@code true} = verarbeitet. Reine Navigation ruft {@code edited()} nicht auf. */
    static boolean handle(String verb, String arg, Ed e) {
        // Picker, navigation, phase and profile cases return early without edited(); rmgiver,
        // rmturnin and own fall through to edited().
        switch (verb) {
            case "giver", "turnin" -> {
                PickState p = new PickState(PickState.Kind.NPC,
                        "giver".equals(verb) ? PickState.For.GIVER : PickState.For.TURNIN,
                        -1, false);
                // bestehenden NPC im Auswahlfenster vorwählen
                p.focus = "giver".equals(verb) ? NpcLinks.giver(e.d, e.id) : NpcLinks.turnIn(e.d, e.id);
                e.st.picker = p;
                return true;
            }
            case "rmgiver" -> {
                String g = NpcLinks.giver(e.d, e.id);
                // The giver owns both offer and active, so both are taken off its profile; the
                // taken dialogs are discarded.
                if (g != null) NpcLinks.take(e.d.profile(g), e.id, "offer", "active");
            }
            case "rmturnin" -> {
                String t = NpcLinks.turnIn(e.d, e.id);
                if (t != null) NpcLinks.take(e.d.profile(t), e.id, "complete");
            }
            case "go" -> {
                if (arg != null && arg.startsWith("obj:")) {
                    e.st.section = Section.OBJECTIVES;
                    // An unparsable index still switches to the objectives section, with the
                    // previous selection kept.
                    try { e.st.objSel = Integer.parseInt(arg.substring(4)); }
                    catch (NumberFormatException ignored) {}
                } else {
                    // der Trigger lebt im Ablauf
                    e.st.section = Section.FLOW;
                    e.st.focus = "trigger";
                }
                return true;
            }
            case "ph" -> {
                // Unknown phases are ignored, but the fields are still pushed.
                if ("offer".equals(arg) || "active".equals(arg) || "complete".equals(arg))
                    e.st.npcPhase = arg;
                e.st.pushFields = true;
                return true;
            }
            case "profile" -> { openProfile(e); return true; }
            case "own" -> { ownText(e, arg); e.st.pushFields = true; }
            default -> { return false; }
        }
        e.edited();
        return true;
    }

    /**
     * Weist einen NPC als Geber oder Abgeber zu; fehlt sein Profil, wird es angelegt.
     *
     * <p>Die Dialoge der betroffenen Phasen ziehen vom alten NPC zum neuen um. Gibt
     * es keine, bekommt der neue NPC einen Standarddialog.</p>
     */
    static void setNpc(Ed e, boolean giver, String citizenId) {
        if (citizenId == null || citizenId.isBlank()) return;
        AdminDraft d = e.d;
        String old = giver ? NpcLinks.giver(d, e.id) : NpcLinks.turnIn(d, e.id);
        // Reassigning the same NPC is a no-op, so its dialogs are never taken and put back.
        if (citizenId.equals(old)) return;

        QuestNPCProfile target = d.profile(citizenId);
        if (target == null) {
            d.createProfile(citizenId);
            target = d.profile(citizenId);
        }
        // createProfile may still leave no profile; then only a status message is shown and
        // nothing moves.
        if (target == null) {
            e.c.status(e.t("qadmin.editor.np.no_profile", citizenId), Tone.BAD);
            return;
        }

        // The giver speaks offer and active, the turn-in NPC speaks complete; take and put use the
        // same phase set.
        String[] phases = giver ? new String[]{"offer", "active"} : new String[]{"complete"};
        List<QuestNPCProfile.DialogDef> defs = old != null
                ? NpcLinks.take(d.profile(old), e.id, phases)
                : new ArrayList<>();

        // ohne übernommenen Dialog einen Standarddialog anlegen
        if (defs.isEmpty() || defs.get(0) == null) {
            defs = new ArrayList<>();
            defs.add(giver ? newOffer(e, citizenId) : newComplete(e, citizenId));
        }
        NpcLinks.put(target, e.id, defs, phases);
    }

    /** Standarddialog für den GEBER: eine Replik mit eigenem Key, deren Text
     *  in der aktuellen Sprache angelegt wird, falls er noch fehlt. */
    private static QuestNPCProfile.DialogDef newOffer(Ed e, String citizenId) {
        QuestNPCProfile.DialogDef def = new QuestNPCProfile.DialogDef();
        def.speaker = speaker(e, citizenId);
        // For example, citizen smith and quest q1 give npc.smith.q1.offer.1.
        String key = "npc." + citizenId + "." + e.id + ".offer.1";
        def.lines = new java.util.ArrayList<>(List.of(key));
        TranslationDraft tr = e.d.translations();
        // An existing text under this key is never overwritten.
        if (!tr.has(e.lang, key)) {
            // Standardtext ist die Beschreibung der Quest, sonst ihr Name
            String start = tr.get(e.lang, AdminDraft.descriptionKey(
                    com.draterel.quests.admin.Kind.QUEST, e.id));
            if (start == null || start.isBlank()) start = e.name();
            tr.set(e.lang, key, start);
        }
        return def;
    }

    /** Standarddialog für den ABGEBER: geteilte Replik und Abschluss der Quest. */
    private static QuestNPCProfile.DialogDef newComplete(Ed e, String citizenId) {
        QuestNPCProfile.DialogDef def = new QuestNPCProfile.DialogDef();
        def.speaker = speaker(e, citizenId);
        // The line is the shared key, so a new turn-in NPC shows the shared badge until it is made
        // its own.
        def.lines = new java.util.ArrayList<>(List.of("npc.common.check_questbook"));
        def.action = "complete_quest";
        return def;
    }

    /** Der Sprecher aus dem Profil-Service; fehlt er, der Name des NPCs. */
    private static String speaker(Ed e, String citizenId) {
        QuestNPCProfileService ps = e.c.plugin().getProfileService();
        String s = ps != null ? ps.speakerFor(citizenId) : null;
        // A blank speaker from the service also falls back to the NPC name.
        return s != null && !s.isBlank() ? s : e.npcName(citizenId);
    }

    /**
     * Mach eine geteilte Replik zur EIGENEN dieses NPCs: neuer Schlüssel, gleicher
     * Text — in jeder Sprache, die der Text schon hat.
     */
    private static void ownText(Ed e, String arg) {
        // arg is "node:line", for example "0:2", or "-1:0" for a flat dialog.
        String[] p = arg == null ? new String[0] : arg.split(":");
        if (p.length < 2) return;
        final int node;
        final int line;
        try { node = Integer.parseInt(p[0]); line = Integer.parseInt(p[1]); }
        catch (NumberFormatException ex) { return; }

        String phase = e.st.npcPhase;
        String owner = "complete".equals(phase) ? NpcLinks.turnIn(e.d, e.id) : NpcLinks.giver(e.d, e.id);
        QuestNPCProfile.DialogDef def = owner == null ? null
                : NpcLinks.phase(NpcLinks.entry(e.d.profile(owner), e.id), phase);
        List<String> list = lineList(def, node);
        if (list == null || line < 0 || line >= list.size()) return;

        String oldKey = list.get(line);
        // Only shared keys are split off; raw text and own keys stay untouched.
        if (!looksLikeKey(oldKey) || !oldKey.startsWith(SHARED)) return;

        // The new key is 1-based and records the node only for node dialogs. For example, owner
        // smith, quest q1, phase active, node 0, line 1 gives npc.smith.q1.active.n1.2; a flat
        // line 1 gives npc.smith.q1.active.2.
        String newKey = "npc." + owner + "." + e.id + "." + phase
                + (node < 0 ? "" : ".n" + (node + 1)) + "." + (line + 1);
        TranslationDraft tr = e.d.translations();
        for (String lang : tr.languages()) {
            String v = tr.get(lang, oldKey);
            // Blank source texts are skipped, and a text already present under the new key in a
            // language is kept.
            if (v != null && !v.isBlank() && !tr.has(lang, newKey)) tr.set(lang, newKey, v);
        }
        // Only this phase's line gets the new key; other users of the shared key keep it.
        list.set(line, newKey);
    }

    private static List<String> lineList(QuestNPCProfile.DialogDef def, int node) {
        if (def == null) return null;
        if (node < 0) return def.lines;
        // A node index past the end yields null, so callers ignore the edit.
        if (def.nodes == null || node >= def.nodes.size()) return null;
        return def.nodes.get(node).lines;
    }

    static void input(String field, String value, Ed e) {
        // field must start with "np.line:"; the rest is "node:line" as built in the render.
        String[] p = field.substring("np.line:".length()).split(":");
        if (p.length < 2) return;
        final int node;
        final int line;
        try { node = Integer.parseInt(p[0]); line = Integer.parseInt(p[1]); }
        catch (NumberFormatException ex) { return; }

        String phase = e.st.npcPhase;
        String owner = "complete".equals(phase) ? NpcLinks.turnIn(e.d, e.id) : NpcLinks.giver(e.d, e.id);
        QuestNPCProfile.DialogDef def = owner == null ? null
                : NpcLinks.phase(NpcLinks.entry(e.d.profile(owner), e.id), phase);
        List<String> list = lineList(def, node);
        if (list == null || line < 0 || line >= list.size()) return;

        String oldKey = list.get(line);
        // For a key, the text is changed for the current language and the line keeps its key; raw
        // text is replaced in the list, with null stored as "".
        // Raw text that only looks like a key, such as "Dr.", has no text in any language and no
        // npc. name, so it stays raw text while the admin types on.
        if (looksLikeKey(oldKey) && (e.d.translations().translatedCount(oldKey) > 0
                || TextStore.KEY.matcher(oldKey).matches())) {
            // bei einem Key wird der Text in dieser Sprache geändert, nicht der Key
            e.d.translations().set(e.lang, oldKey, value);
        } else {
            list.set(line, value == null ? "" : value);
        }
        e.edited();
    }

    /**
     * Öffnet das Profil des NPCs, der die gewählte Phase spricht, und springt
     * möglichst direkt zu dieser Phase.
     */
    private static void openProfile(Ed e) {
        String phase = e.st.npcPhase;
        // der NPC, der DIESE Phase spricht — sonst der, den es gibt
        String cid = "complete".equals(phase) ? NpcLinks.turnIn(e.d, e.id) : NpcLinks.giver(e.d, e.id);
        // If the phase's speaker is missing, fall back to whichever NPC exists; the viewed phase
        // is not theirs.
        if (cid == null) {
            cid = NpcLinks.giver(e.d, e.id) != null ? NpcLinks.giver(e.d, e.id) : NpcLinks.turnIn(e.d, e.id);
            // die angeschaute Phase gehört nicht zu diesem NPC — keine Phase ansteuern
            phase = null;
        }
        if (cid == null) {
            // ohne NPC die Profilübersicht öffnen
            e.c.openTab("profiles", null);
            return;
        }
        // den Dialog mit der Phase ansteuern, wenn es sie dort gibt
        String field = "quest:" + e.id
                + (phase != null && NpcLinks.hasPhase(e.d.profile(cid), e.id, phase) ? ":" + phase : "");
        e.c.jump(JumpTarget.profile(cid, field));
    }
}
