package com.draterel.quests.service;

import com.draterel.quests.config.Prerequisites;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * The quest-availability gate. Every check reads live data ONLY through the
 * {@link Lookups} suppliers; the achievement and fact checks are skipped before
 * their lookup runs when their source is not available.
 */
public final class PrerequisiteRules {

    private PrerequisiteRules() {}

    /** The live state a prerequisite block is evaluated against. */
    public record Lookups(Predicate<String> questCompleted,
                          BooleanSupplier achievementsAvailable,
                          Predicate<String> achievementUnlocked,
                          BooleanSupplier factsAvailable,
                          Predicate<String> factCondition,
                          IntSupplier level,
                          ToIntFunction<String> skillLevel,
                          Predicate<String> permission) {}

    public static boolean met(Prerequisites pre, Lookups lookups) {
        // A null or empty block never gates.
        if (pre == null || !pre.hasPrerequisites()) return true;

        // Checks run in order and stop at the first failure, so later suppliers are not called
        // once one check fails.
        for (String requiredQuest : pre.getQuests()) {
            if (!lookups.questCompleted().test(requiredQuest)) return false;
        }

        // When the achievement source is unavailable, achievement requirements count as met. The
        // availability supplier is only asked when achievements are listed.
        if (!pre.getAchievements().isEmpty() && lookups.achievementsAvailable().getAsBoolean()) {
            for (String achievementId : pre.getAchievements()) {
                if (!lookups.achievementUnlocked().test(achievementId)) return false;
            }
        }

        // Fact conditions behave the same way: an unavailable fact source passes them.
        if (pre.hasFactConditions() && lookups.factsAvailable().getAsBoolean()) {
            for (String condition : pre.getFacts()) {
                if (!lookups.factCondition().test(condition)) return false;
            }
        }

        // The level supplier is only called when a minimum above zero is set.
        if (pre.getMinLevel() > 0 && lookups.level().getAsInt() < pre.getMinLevel()) return false;

        // minMmoSkillLevel without a matching id is ignored - half a rule can't gate.
        if (pre.getMinMmoSkillLevel() > 0 && pre.getMmoSkillRequired() != null
                && lookups.skillLevel().applyAsInt(pre.getMmoSkillRequired()) < pre.getMinMmoSkillLevel()) return false;

        // Only "permission" conditions are evaluated here. Other types and incomplete entries
        // pass.
        for (Prerequisites.CustomCondition cond : pre.getConditions()) {
            if (cond == null || cond.getType() == null || cond.getValue() == null) continue;
            if ("permission".equalsIgnoreCase(cond.getType())) {
                boolean has = lookups.permission().test(cond.getValue());
                // A plain condition needs the permission, and a negated one needs its absence.
                if (has == cond.isNegated()) return false;
            }
        }
        return true;
    }
}
