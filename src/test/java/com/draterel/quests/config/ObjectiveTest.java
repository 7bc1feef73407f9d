/*
 * Checks Objective.matchesTarget on objectives parsed with Gson. An objective matches when any
 * entry of its targets list matches, including the special words any, any_mob and any_player, "*"
 * wildcards and plain names. All comparisons ignore case.
 */
package com.draterel.quests.config;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ObjectiveTest {

    /** An objective as the quest files declare it. */
    static Objective of(String json) {
        return new Gson().fromJson(json, Objective.class);
    }

    @Test
    void anyAndNoTargetsMatchEverythingAndAnyMobExcludesPlayers() {
        assertTrue(of("{\"targets\":[\"any\"]}").matchesTarget("player"));
        // An objective with no targets field at all accepts any id.
        assertTrue(of("{}").matchesTarget("Trork"));
        // A null id never matches a named target.
        assertFalse(of("{\"targets\":[\"Trork\"]}").matchesTarget(null));
        Objective mob = of("{\"targets\":[\"any_mob\"]}"), pvp = of("{\"targets\":[\"any_player\"]}");
        assertTrue(mob.matchesTarget("Trork") && pvp.matchesTarget("player"));
        // any_mob rejects "player" and any_player accepts only it, so "player" is the id these
        // tests use for a player.
        assertFalse(mob.matchesTarget("player") || pvp.matchesTarget("Trork"));
    }

    @Test
    void wildcardsMatchPrefixSuffixAndContainedPartsIgnoringCase() {
        Objective rock = of("{\"targets\":[\"Rock_*\"]}");
        assertTrue(rock.matchesTarget("rock_stone"));
        // "Rock_*" tests the start of the id, so "Ore_Rock" fails even though it contains the
        // text. Likewise "*_armor" tests the end and "*iron*" any part.
        assertFalse(rock.matchesTarget("Ore_Rock"));
        assertTrue(of("{\"targets\":[\"*_armor\"]}").matchesTarget("Iron_Armor"));
        assertFalse(of("{\"targets\":[\"*_armor\"]}").matchesTarget("Armor_Stand"));
        assertTrue(of("{\"targets\":[\"*iron*\"]}").matchesTarget("Ore_Iron_Deep"));
    }

    @Test
    void plainTargetsMatchIgnoringCaseAndUnderscoresAnyOfTheList() {
        Objective o = of("{\"targets\":[\"Zombie_Feral\",\"Rat_Test\",\"group:soil\"]}");
        assertTrue(o.matchesTarget("zombie_feral"));
        // "RatTest" matches "Rat_Test", so underscores are ignored. "Zombie" fails against
        // "Zombie_Feral", so a plain name must match the whole id, not a part.
        assertTrue(o.matchesTarget("RatTest"));
        assertTrue(o.matchesTarget("group:Soil"));
        assertFalse(o.matchesTarget("Zombie"));
        assertFalse(o.matchesTarget("group:stone"));
        // The legacy single "target" field still counts.
        assertTrue(of("{\"target\":\"Trork\"}").matchesTarget("trork"));
    }
}
