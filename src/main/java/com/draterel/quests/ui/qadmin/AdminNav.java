package com.draterel.quests.ui.qadmin;

import java.util.List;

/**
 * The hub's sidebar-rail registry. Every {@link Kind#TAB} entry selects a tab; {@code shop} opens the
 * shop page instead. The rail order is the {@link #ITEMS} list order; {@link #GROUPS} holds the
 * group caption rows.
 */
public final class AdminNav {

    /** The tab id of the {@code npc} rail entry. */
    public static final String PROFILES = "profiles";
    /** The {@code shop} rail key (not a tab). */
    public static final String SHOP = "shop";

    /** Dispatch flavour of one rail entry. */
    public enum Kind {
        /** A real tab. */
        TAB,
        /** Not a tab: activating it opens the shop page. */
        SHOP_PAGE
    }

    /**
     * @param id       the dispatch key
     * @param tab      the tab id ({@code null} for {@link Kind#SHOP_PAGE})
     * @param selector the {@code QaNav*} button selector
     * @param labelKey the label translation key
     * @param kind     how activating the entry dispatches
     * @param isNew    whether the entry is marked as new
     */
    public record Item(String id, String tab, String selector, String labelKey, Kind kind, boolean isNew) {}

    /** The rail, in order. */
    public static final List<Item> ITEMS = List.of(
            new Item("quests",   "quests",   "#QaNavQuests",   "qadmin.nav.quests", Kind.TAB, false),
            new Item("chapters", "chapters", "#QaNavChapters", "qadmin.nav.chapters", Kind.TAB, false),
            new Item("pools",    "pools",    "#QaNavPools",    "qadmin.nav.pools", Kind.TAB, false),
            new Item("npc",      PROFILES,   "#QaNavNpc",      "qadmin.nav.npc", Kind.TAB, false),
            new Item("shop",     null,       "#QaNavShop",     "qadmin.nav.shop", Kind.SHOP_PAGE, true),
            new Item("players",  "players",  "#QaNavPlayers",  "qadmin.nav.players", Kind.TAB, true),
            new Item("stats",    "stats",    "#QaNavStats",    "qadmin.nav.stats", Kind.TAB, false),
            new Item("economy",  "economy",  "#QaNavEconomy",  "qadmin.nav.economy", Kind.TAB, false),
            new Item("features", "features", "#QaNavFeatures", "qadmin.nav.features", Kind.TAB, true),
            new Item("hud",      "hud",      "#QaNavHud",      "qadmin.nav.hud", Kind.TAB, false),
            new Item("general",  "general",  "#QaNavGeneral",  "qadmin.nav.general", Kind.TAB, false));

    /** Group captions: {@code [selector, labelKey]}. */
    public static final List<String[]> GROUPS = List.of(
            new String[] {"#QaNavGrpContent", "qadmin.nav.group.content"},
            new String[] {"#QaNavGrpPlayers", "qadmin.nav.group.players"},
            new String[] {"#QaNavGrpSettings", "qadmin.nav.group.settings"});

    /**
     * Only a static registry; it is never instantiated.
     */
    private AdminNav() {}

    /** The item for {@code id}, or {@code null}. */
    public static Item byId(String id) {
        // Matches entry ids, not tab ids. byId("npc") returns the entry whose tab is "profiles",
        // but byId("profiles") returns null. A null id returns null because equals(null) is false.
        for (Item i : ITEMS) {
            if (i.id().equals(id)) {
                return i;
            }
        }
        return null;
    }

    /** Whether {@code id} is a tab id ({@code editor}, {@code check} or a rail tab). */
    public static boolean isTab(String id) {
        // Needed because the loop below calls id.equals, which would throw on null.
        if (id == null) {
            return false;
        }
        // "editor" and "check" count as tabs even though they have no rail entry.
        if ("editor".equals(id) || "check".equals(id)) {
            return true;
        }
        for (Item i : ITEMS) {
            // Compares against tab ids, so isTab("profiles") is true but isTab("npc") is false.
            // The shop entry is never a tab, both because of its kind and because its tab is null.
            if (i.kind() == Kind.TAB && id.equals(i.tab())) {
                return true;
            }
        }
        return false;
    }
}
