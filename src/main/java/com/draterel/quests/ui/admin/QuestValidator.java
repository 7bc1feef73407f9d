/*
 * Checks a quest being edited against the loaded quest config and returns every problem found as a
 * readable message instead of stopping at the first one. Messages beginning with "Warning:" are
 * advisory; hasErrors treats any other message as blocking, so new warnings must keep that exact
 * prefix. The config is consulted for existing IDs, for the daily and weekly pools, and for story
 * quest links when looking for a loop in the previous-quest chain.
 */
package com.draterel.quests.ui.admin;

import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validierung von Quest-Daten.
 * Prueft alle Pflichtfelder, Konsistenz und warnt bei potenziellen Problemen.
 */
public class QuestValidator {
    /**
     * Source of existing quests, the daily and weekly pools and the story quests used for the
     * duplicate, existence, pool and chain checks.
     */
    private final QuestConfig config;

    public QuestValidator(QuestConfig config) {
        this.config = config;
    }

    /**
     * Validiert den gesamten Editor-State.
     * @return Liste von Fehlermeldungen/Warnungen (leer = alles OK)
     */
    public List<String> validate(QuestEditorState editor) {
        // An empty result means the quest passed every check.
        List<String> errors = new ArrayList<>();

        // ID required
        if (editor.id == null || editor.id.isBlank()) {
            errors.add("Quest ID is required");
        } else {
            // ID format
            if (editor.id.contains(" ")) {
                errors.add("Quest ID must not contain spaces");
            }
            // Duplicate ID check (only for new quests)
            if (editor.creatingNew && config.getQuestById(editor.id) != null) {
                errors.add("Quest ID '" + editor.id + "' already exists");
            }
        }

        // At least one name required
        boolean hasAnyName = editor.names != null && editor.names.values().stream()
            .anyMatch(v -> v != null && !v.isBlank());
        if (!hasAnyName) {
            errors.add("Quest must have at least one name in any language");
        }

        // At least one objective
        if (editor.objectives == null || editor.objectives.isEmpty()) {
            errors.add("Quest must have at least one objective");
        } else {
            Set<String> objIds = new HashSet<>();
            for (int i = 0; i < editor.objectives.size(); i++) {
                Objective obj = editor.objectives.get(i);
                String objId = obj.getId();

                // Set.add returns false for an ID seen before, so each repeat after the first is
                // reported; objectives without an ID are skipped.
                if (objId != null && !objIds.add(objId)) {
                    errors.add("Duplicate objective ID: " + objId);
                }
                if (obj.getCount() <= 0) {
                    // Unnamed objectives are labelled by their one-based position, e.g. the third
                    // becomes "#3".
                    errors.add("Objective " + (objId != null ? objId : "#" + (i + 1)) + " must have count > 0");
                }
                if (obj.getType() == null || obj.getType().isBlank()) {
                    errors.add("Objective " + (objId != null ? objId : "#" + (i + 1)) + " must have a type");
                }
            }
        }

        // Previous quest - self-reference and circular chain checks
        if (editor.prevQuest != null && !editor.prevQuest.isBlank()) {
            if (editor.prevQuest.equals(editor.id)) {
                errors.add("Quest cannot be its own previous quest");
            }
            // Circular chain detection
            if (detectCircularChain(editor.id, editor.prevQuest)) {
                errors.add("Circular quest chain detected!");
            }
        }

        // Prerequisite quests - warn if not found
        if (editor.prereqQuests != null && !editor.prereqQuests.isBlank()) {
            // Accepts comma or semicolon separators; "a, b;;c" yields a, b and c once the trimmed
            // empty piece is skipped.
            for (String reqId : editor.prereqQuests.split("[,;]")) {
                reqId = reqId.trim();
                if (!reqId.isEmpty()) {
                    if (reqId.equals(editor.id)) {
                        errors.add("Quest cannot require itself as prerequisite");
                    }
                    if (config.getQuestById(reqId) == null) {
                        errors.add("Warning: Prerequisite quest '" + reqId + "' not found");
                    }
                }
            }
        }

        // Daily quest not in daily pool
        if ("daily".equals(editor.type) && editor.id != null
            && !config.getDailyQuestPool().contains(editor.id)
            && !editor.creatingNew) {
            errors.add("Warning: Daily quest not in daily pool");
        }

        // Weekly quest not in weekly pool
        if ("weekly".equals(editor.type) && editor.id != null
            && !config.getWeeklyQuestPool().contains(editor.id)
            && !editor.creatingNew) {
            errors.add("Warning: Weekly quest not in weekly pool");
        }

        return errors;
    }

    /**
     * Prueft ob Validierungsergebnisse echte Fehler enthalten (nicht nur Warnungen).
     */
    public boolean hasErrors(List<String> validationResults) {
        // Returns true as soon as one message lacks the "Warning:" prefix; an empty list gives
        // false.
        for (String msg : validationResults) {
            if (!msg.startsWith("Warning:")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Erkennt zirkulaere Quest-Ketten.
     */
    private boolean detectCircularChain(String questId, String prevQuestId) {
        if (questId == null || prevQuestId == null) return false;

        Set<String> visited = new HashSet<>();
        visited.add(questId);

        int maxDepth = 100;
        String current = prevQuestId;
        while (current != null && maxDepth-- > 0) {
            if (visited.contains(current)) return true;
            visited.add(current);

            String next = null;
            for (var sq : config.getStoryQuests()) {
                if (current.equals(sq.getNextQuest())) {
                    next = sq.getId();
                    break;
                }
            }
            current = next;
        }
        return false;
    }
}
