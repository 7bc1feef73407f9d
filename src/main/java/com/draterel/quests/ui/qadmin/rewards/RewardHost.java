package com.draterel.quests.ui.qadmin.rewards;

import com.draterel.quests.admin.Severity;
import com.draterel.quests.config.Reward;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contract a screen implements to host the shared reward list. The rewards and their persistence
 * are callbacks; tuning options (multiplier, row width, type picker, convert action) are opt-in
 * defaults.
 */
public interface RewardHost {
    /** Per-host render state: the last built signature of each list. */
    final class ListState {
        private final Map<String, String> built = new HashMap<>();
        public boolean pushValues;

        /** Records {@code signature} for {@code list}; true when it differs from the previous one. */
        public boolean rebuild(String list, String signature) {
            // Map.put returns the previous signature, or null the first time, so a list's first
            // call always reports a rebuild. signature must not be null.
            return !signature.equals(built.put(list, signature));
        }

        public void reset() {
            // After clearing, the next rebuild call for every list returns true.
            built.clear();
        }
    }

    /** The shared ctx — lang, status, the modals. */
    AdminCtx ctx();

    ListState listState();

    /** The rewards list currently in the config. */
    List<Reward> rewards();

    /** Persists {@code updated} into the config the host edits. */
    void changed(List<Reward> updated);

    /** The amount multiplier the list should show and scale by. Default 1.0. */
    default double factor() { return 1.0; }

    /** True when the list should show the final (multiplied) amount. Default false. */
    default boolean factorColumn() { return false; }

    /** Card width. Default 610. */
    default int rowWidth() { return 610; }

    /** Whether every row carries the type picker. Default false. */
    default boolean typePicker() { return false; }

    /** Whether the one-click convert action is offered. Default false. */
    default boolean convertAction() { return false; }

    String action(String name);

    String inputField(String key);

    /** The field id for row {@code i}. */
    default String rowField(int i) {
        // Field ids follow the list index ("reward:0", "reward:1", …). Removing a row therefore
        // renumbers every row after it.
        return "reward:" + i;
    }

    /** The worst validation severity on {@code field}. */
    Severity worst(String field);

    String issueText(String field);

    default boolean focused(String field) {
        return false;
    }

    void pickItem(int index, Reward reward);

    void pickLootbag(int index, Reward reward);

    void pickAchievement(int index, Reward reward);

    default void pickType(int index) {}

    /**
     * Status, permission and translation defaults all go through ctx().
     */
    default void status(String text, Tone tone) {
        ctx().status(text, tone);
    }

    default boolean mayConsole() {
        return ctx().mayConsole();
    }

    default String t(String key, Object... args) {
        return ctx().t(key, args);
    }
}
