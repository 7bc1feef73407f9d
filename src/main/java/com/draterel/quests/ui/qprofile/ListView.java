package com.draterel.quests.ui.qprofile;

import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.quests.admin.Change;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.QaUi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The left rail: a search field, one filter pill per {@link NpcRows.Filter} (each with its
 * count) and a {@link NpcRows}-driven list of rows. A dirty marker on a row means an unsaved
 * change lives on that id. The row elements are rebuilt only when the list of shown ids changes;
 * otherwise the existing rows are updated in place.
 */
final class ListView {

    static final String ROW = "Pages/QuestAdmin/QaProfileRow.ui";

    /**
     * FILTERS order fixes the pill ids #PrF0..#PrF3 and the DOTS indexes.
     */
    private static final NpcRows.Filter[] FILTERS = NpcRows.Filter.values();

    /** Dot colors keyed by {@link #FILTERS} index; the ALL pill has no dot. */
    private static final String[] DOTS = {null, "#d4af6aff", "#938f86ff", "#f18da0ff"};

    private ListView() {
    }

    static void render(R r) {
        ProfileState st = r.st();
        NpcRows.Result res = rows(r.c(), st.filter, st.query);

        // Push the saved query only on a push render; otherwise the live field keeps its text.
        if (r.push()) r.ui().set("#PrSearch.Value", st.query);
        r.ui().set("#PrSearch.PlaceholderText", r.t("list.search"));
        r.input("#PrSearch", "search");

        for (int i = 0; i < FILTERS.length; i++) {
            NpcRows.Filter f = FILTERS[i];
            String id = "#PrF" + i;
            QaUi.pill(r.ui(), id,
                    r.t("list.filter." + f.name().toLowerCase(Locale.ROOT)) + "  " + res.counts().get(f),
                    st.filter == f);
            if (DOTS[i] != null) QaUi.color(r.ui(), id + "Dot", DOTS[i]);
            r.click(id, "flt:" + f.name());
        }

        List<NpcRows.Row> rows = res.rows();
        // The signature is every shown id joined with '|', e.g. "a|b|". It changes when the ids or
        // their order change.
        StringBuilder sig = new StringBuilder();
        for (NpcRows.Row row : rows) sig.append(row.id()).append('|');
        boolean rebuild = !sig.toString().equals(st.shownRows);
        if (rebuild) {
            r.ui().clear("#PrRows");
            // One row element is appended per row, so #PrRows[i] exists for every index updated
            // below.
            for (int i = 0; i < rows.size(); i++) r.ui().append("#PrRows", ROW);
            st.shownRows = sig.toString();
        }
        // Rows are refreshed on every render, so selection and dirty markers update without a
        // rebuild.
        for (int i = 0; i < rows.size(); i++) row(r, "#PrRows[" + i + "]", rows.get(i));

        r.visible("#PrListEmpty", rows.isEmpty());
        r.text("#PrListEmpty", r.t("list.empty"));
        r.text("#PrListNote", r.t("list.note"));

        QaUi.newChip(r.ui(), "#PrListNew", r.t("new"), 30, 15, 2);
    }

    private static void row(R r, String p, NpcRows.Row row) {
        boolean sel = row.id().equals(r.st().sel);
        r.visible(p + " #RowSel", sel);
        QaUi.color(r.ui(), p + " #RowFill", sel ? "#18202cff" : "#0f141dff");
        r.text(p + " #RowIni", NpcRows.initial(row.name()));
        // Orphan rows are pink, rows without a profile are grey, and profile rows are gold.
        r.color(p + " #RowIni", row.kind() == NpcRows.Kind.ORPHAN ? "#f18da0ff"
                : row.kind() == NpcRows.Kind.NONE ? "#938f86ff" : "#e9d3a0ff");
        r.text(p + " #RowName", ProfileText.cut(row.name(), 26));
        r.visible(p + " #RowDirty", row.dirty());

        String sub = switch (row.kind()) {
            case PROFILE -> row.id() + " \u00b7 " + ProfileText.count("count.quests", row.entries());
            // Bare rows show the shop if there is one, else the world, else just the id.
            case ORPHAN -> row.id() + " \u00b7 " + r.t("list.gone");
            case NONE -> row.id() + (row.shop() != null && !row.shop().isBlank()
                    ? " \u00b7 " + r.t("list.shop", row.shop())
                    : row.world() != null && !row.world().isBlank() ? " \u00b7 " + row.world() : "");
        };
        r.text(p + " #RowSub", ProfileText.cut(sub, 38));

        String[] chip = switch (row.kind()) {
            case PROFILE -> new String[]{r.t("chip.profile"), "#d4af6aff", "#8a7444ff"};
            case ORPHAN -> new String[]{r.t("chip.orphan"), "#f18da0ff", "#5a2a35ff"};
            case NONE -> new String[]{r.t("chip.none"), "#938f86ff", "#2a3240ff"};
        };
        r.text(p + " #RowChipLabel", chip[0]);
        r.color(p + " #RowChipLabel", chip[1]);
        QaUi.color(r.ui(), p + " #RowChip", chip[2]);

        r.click(p + " #RowBtn", "sel:" + row.id());
    }

    /**
     * Derives the rows fresh from the working copy. Entry counts are the size of each profile's
     * quest list.
     */
    static NpcRows.Result rows(AdminCtx c, NpcRows.Filter filter, String query) {
        Map<String, Integer> profiles = new HashMap<>();
        for (var e : c.draft().profiles().entrySet()) {
            QuestNPCProfile p = e.getValue();
            // A profile with a null value or a null quest list counts as 0 quests, but it is still
            // a profile.
            profiles.put(e.getKey(), p == null || p.quests == null ? 0 : p.quests.size());
        }
        // The admin's language sets the collation order of the names.
        return NpcRows.build(citizens(), profiles, changed(c), filter, query, Locale.forLanguageTag(c.language()));
    }

    /** The citizen scan, safe against Core being absent or failing. */
    static List<NpcRows.Citizen> citizens() {
        List<NpcRows.Citizen> out = new ArrayList<>();
        try {
            CitizenService svc = CitizenService.getInstance();
            if (svc == null) return out;
            for (CitizenData d : svc.getAllCitizens()) {
                // Citizens with a null entry or a null id are skipped.
                if (d != null && d.id != null) {
                    out.add(new NpcRows.Citizen(d.id, ProfileValidation.npcName(d.id), d.worldName, d.shopId));
                }
            }
        } catch (LinkageError | RuntimeException ignored) {
            // Core unavailable: the list is built from the profiles alone.
        }
        return out;
    }

    /**
     * Which ids carry unsaved changes. A profile change yields the profile id directly; a
     * translation change counts only when its key names an NPC ({@code npc.<id>.…}).
     */
    static Set<String> changed(AdminCtx c) {
        Set<String> out = new HashSet<>();
        for (Change ch : c.changes()) {
            if (ch.kind() == Kind.PROFILE && ch.objectId() != null) out.add(ch.objectId());
            if (ch.kind() == Kind.TRANSLATION && ch.objectId() != null && ch.objectId().startsWith("npc.")) {
                // Dropping "npc." means "npc.smith.greet" yields "smith". dot > 0 needs a
                // non-empty id followed by another segment, so "npc.smith" alone adds nothing.
                String rest = ch.objectId().substring(4);
                int dot = rest.indexOf('.');
                if (dot > 0) out.add(rest.substring(0, dot));
            }
        }
        return out;
    }

    /** The first profile-bearing row, or the first row of any kind, or {@code null} when,
     *  unfiltered, there is no row at all. */
    static String firstSelection(AdminCtx c) {
        // ALL with an empty query keeps the current filter and search from affecting the default
        // selection.
        NpcRows.Result res = rows(c, NpcRows.Filter.ALL, "");
        for (NpcRows.Row row : res.rows()) {
            if (row.kind() == NpcRows.Kind.PROFILE) return row.id();
        }
        return res.rows().isEmpty() ? null : res.rows().get(0).id();
    }
}
