/*
 * Checks FactsDatabase.checkCondition, which evaluates comparisons on a fact map joined by && and
 * ||. An empty condition is true.
 */
package com.draterel.quests.facts;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FactsDatabaseTest {

    private final Map<String, Object> facts = Map.of("level", 7, "met_guide", true, "village", "north");

    @Test
    void conditionsCombineComparisonsOnFacts() {
        assertTrue(FactsDatabase.checkCondition(facts, "level>=5 && met_guide==true"));
        assertFalse(FactsDatabase.checkCondition(facts, "level>=8 && met_guide==true"));
        assertTrue(FactsDatabase.checkCondition(facts, "level>8 || village==north"));
        assertTrue(FactsDatabase.checkCondition(facts, ""));
    }

    @Test
    void missingFactOnlySatisfiesNotEqual() {
        // For an unknown fact, != and ==null hold, while < fails. Text without an operator is
        // false rather than an error.
        assertTrue(FactsDatabase.checkCondition(facts, "unknown!=3"));
        assertFalse(FactsDatabase.checkCondition(facts, "unknown<3"));
        assertTrue(FactsDatabase.checkCondition(facts, "unknown==null"));
        assertFalse(FactsDatabase.checkCondition(facts, "not a condition"));
    }
}
