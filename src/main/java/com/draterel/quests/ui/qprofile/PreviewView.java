package com.draterel.quests.ui.qprofile;

import com.draterel.core.citizen.CitizenData;
import com.draterel.quests.citizen.PhasePreview;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.Pack;
import com.draterel.quests.util.Quotes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Live-Vorschau: was ein gewaehlter Spieler bei diesem NPC zu sehen bekaeme.
 *
 * <p>Das Ergebnis kommt asynchron vom Profil-Dienst ({@code ProfileTab.previewOut});
 * ein Lauf, der nach 3 s nicht zurueck ist, darf neu gestartet werden.
 */
final class PreviewView {

    /** Platz fuer Titel und Neu-Chip. */
    private static final int CAP_ROOM = 204;
    private static final int CAP_GAP = 6;

    /** Breite der mittleren Spalte. */
    private static final int MIDDLE = 282;
    /** Innenabstand des Phasen-Chips. */
    private static final int CHIP_PAD = 14;

    private PreviewView() {
    }

    static void render(R r, ProfileTab tab, QuestNPCProfile p) {
        ProfileState st = r.st();
        /* ohne Spieler, oder ohne Schreibrecht fuer einen fremden Spieler:
           auf den eigenen Spieler zuruecksetzen */
        if (st.pvPlayer == null || (!st.pvPlayer.equals(r.c().playerRef().getUuid())
                && !r.c().mayWrite())) {
            // Clearing the signature and the result makes the check below start a fresh run for
            // the own player.
            st.pvFor = null;
            st.pvResult = null;
            st.pvPlayer = r.c().playerRef().getUuid();
            st.pvName = r.c().playerRef().getUsername();
            st.pvOnline = true;
        }

        /* neu berechnen, wenn sich NPC, Spieler oder Profil geaendert haben;
           ein haengender Lauf gilt nach 3 s als verfallen */
        String sig = st.sel + "|" + st.pvPlayer + "|"
                + ProfileEdit.json(p).hashCode();
        // The profile enters the signature as the hash of its JSON, so edits change it. A run
        // older than 3000 ms counts as stale.
        boolean stale = st.pvLoading && System.currentTimeMillis() - st.pvStartedAt > 3000L;
        // An unchanged signature never restarts, even when the run is stale. A changed one waits
        // for the running job unless it is stale.
        if (!sig.equals(st.pvFor) && (!st.pvLoading || stale)) {
            start(r, tab, p, sig);
        }
        /* der Neu-Chip erscheint nur, wenn er neben den Titel passt */
        String cap = r.t("pv.cap");
        String isNew = r.t("new");
        boolean showNew = QaUi.capsWidth(cap, 8, 2.0F) + CAP_GAP
                + QaUi.newChipWidth(isNew, 30) <= CAP_ROOM;
        // The title is always fitted to CAP_ROOM, whether or not the new-chip shows.
        r.text("#PrPvCap", QaUi.fitCaps(cap, CAP_ROOM, 8, 2.0F));
        r.visible("#PrPvNew", showNew);
        if (showNew) {
            QaUi.newChip(r.ui(), "#PrPvNew", isNew, 30, 15, 0);
        }

        boolean me = st.pvPlayer.equals(r.c().playerRef().getUuid());
        String tag = me ? r.t("pv.you")
                : (st.pvOnline ? r.t("pv.online") : r.t("pv.offline"));
        r.text("#PrPvPickLabel", ProfileText.cut(st.pvName, 16) + "  · " + tag);
        r.click("#PrPvPick", "pvpick");

        PhasePreview res = st.pvResult;
        String name = ProfileValidation.npcName(st.sel);
        String chip;
        String quest;
        String text = "";
        String[] look = {"#938f86ff", "#2a3240ff"};
        /* testbar nur, wenn die Vorschau einen Dialog oder eine Auswahl zeigt */
        boolean testable = false;
        if (res == null) {
            chip = r.t(st.pvLoading ? "pv.loading" : "pv.unknown");
            quest = st.pvLoading ? "" : r.t("pv.unknown_text");
        } else {
            // A null phase is treated like "none".
            String phase = res.phase() == null ? "none" : res.phase();
            look = look(phase);
            chip = r.t("pv.kind." + kindKey(phase));
            switch (phase) {
                case "selection" -> {
                    List<String> names = new ArrayList<>();
                    for (String q : res.questIds()) {
                        names.add(PanelView.questName(r, q));
                    }
                    quest = String.join(" · ", names);
                    String intro = p.selectionIntro != null
                            ? PaneView.shown(r, p.selectionIntro)
                            : defaultLine(r, p);
                    text = r.t("pv.greeting", ProfileText.fill(intro, st.pvName, name));
                    testable = !res.questIds().isEmpty();
                }
                case "delivery" -> {
                    quest = r.t("pv.delivery");
                    text = r.t("pv.delivery_text");
                }
                case "none" -> {
                    quest = r.t("pv.none", name);
                    CitizenData citizen = PanelView.citizen(st.sel);
                    text = citizen != null && citizen.shopId != null && !citizen.shopId.isBlank()
                            ? r.t("pv.none_shop", citizen.shopId) : r.t("pv.none_text");
                }
                default -> {
                    Phase ph = Phase.parse(phase);
                    quest = res.questId() != null ? PanelView.questName(r, res.questId())
                            : (ph != null ? r.t("phase." + ph.key()) : "");
                    ProfileDialog d = ph == null ? null
                            : ProfileEdit.dialog(p, res.questId(), ph);
                    /* erste Zeile des Dialogs, Platzhalter gefuellt */
                    String line = d == null ? "" : PaneView.firstLine(r, d);
                    text = line.isEmpty() ? ""
                            : Quotes.of(ProfileText.fill(line, st.pvName, name));
                    testable = d != null;
                }
            }
            // An inexact result wraps the quest label, whichever phase produced it.
            if (!res.exact()) {
                quest = r.t("pv.approx", quest);
            }
        }
        /* der Quest-Name bekommt den Platz neben dem Chip */
        PanelView.chip(r, "#PrPvChip", chip, look[0], look[1]);
        // Example: a chip 60 wide leaves 282 - (60 + 14) - 8 = 200 for the quest name.
        int questRoom = MIDDLE
                - (QaUi.capsWidth(chip, 7, 1.0F) + CHIP_PAD) - 8;
        r.text("#PrPvQuest", Pack.fitText(ProfileText.cut(quest, 60), questRoom, 13.0));
        r.text("#PrPvText", Pack.fitText(ProfileText.cut(text, 90), MIDDLE, 12.0));

        QaUi.button(r.ui(), "#PrPvTest", r.t("pv.test"), testable);
        if (testable) {
            r.click("#PrPvTest", "pvtest");
        }
    }

    private static void start(R r, ProfileTab tab, QuestNPCProfile p, String sig) {
        ProfileState st = r.st();
        QuestNPCProfileService svc = r.c().plugin().getProfileService();
        // Without the profile service no run starts and the loading flag stays as it was.
        if (svc == null) {
            return;
        }
        st.pvLoading = true;
        st.pvStartedAt = System.currentTimeMillis();
        /* der Dienst arbeitet auf einer Kopie des Profils; das Ergebnis
           geht ueber den Tab zurueck */
        UUID player = st.pvPlayer;
        AdminCtx ctx = r.c();
        // Player and signature are captured at start, so a late result is tagged with the request
        // it answers. On error the result is null. The result goes through tab.previewOut, not
        // straight into the state.
        svc.preview(player, ProfileEdit.copy(p)).whenComplete((res, err) -> {
            tab.previewOut.set(new ProfileTab.PreviewOut(player, sig,
                    err == null ? res : null));
            ctx.scheduleSoft();
        });
    }

    /** Erste Zeile des Standard-Dialogs, leer, wenn es keinen gibt. */
    private static String defaultLine(R r, QuestNPCProfile p) {
        ProfileDialog d = ProfileEdit.dialog(p, null, Phase.DEFAULT);
        return d == null ? "" : PaneView.firstLine(r, d);
    }

    /* Schluessel fuer die Chip-Beschriftung; Unbekanntes faellt auf "none" */
    static String kindKey(String phase) {
        // "selection" is shown under the "window" key.
        return switch (phase) {
            case "offer", "active", "complete", "delivery", "not_ready", "default" -> phase;
            case "selection" -> "window";
            default -> "none";
        };
    }

    /** Text- und Rahmenfarbe des Phasen-Chips. */
    private static String[] look(String phase) {
        return switch (phase) {
            case "offer", "selection" -> new String[]{"#d4af6aff", "#8a7444ff"};
            case "active" -> new String[]{"#7fb8f0ff", "#2a4466ff"};
            case "complete", "delivery" -> new String[]{"#43c98bff", "#24513cff"};
            case "not_ready" -> new String[]{"#e0a23cff", "#6a4e1cff"};
            default -> new String[]{"#938f86ff", "#2a3240ff"};
        };
    }
}
