package com.draterel.quests.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of custom content checks for the admin console.
 *
 * <pre>
 * AdminChecks.register("mystuff:lonely_npc", draft -> { ... });
 * </pre>
 *
 * <p>The check receives the working draft, so it validates what the admin is
 * editing, not what is saved. Exceptions are caught and logged once per check
 * id so a broken check can't take the console with it.</p>
 */
public final class AdminChecks {

    /** Section id for settings. */
    public static final String SETTINGS = "settings";
    /** Section id for profiles. */
    public static final String PROFILES = "profiles";

    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");
    private static final Map<String, Function<AdminDraft, List<Issue>>> CHECKS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> FAILED_ONCE = new ConcurrentHashMap<>();

    private AdminChecks() {
    }

    /** Registers a custom check under an id; re-registering overwrites. */
    public static void register(String id, Function<AdminDraft, List<Issue>> check) {
        if (id == null || check == null) return;
        CHECKS.put(id, check);
    }

    /** Removes a previously registered check (no-op for unknown ids). */
    public static void unregister(String id) {
        if (id != null) CHECKS.remove(id);
    }

    /** True if a check is registered under the id. */
    static boolean has(String id) {
        return CHECKS.containsKey(id);
    }

    /** Runs all registered checks against the draft, isolating failures. */
    static List<Issue> run(AdminDraft draft) {
        List<Issue> out = new ArrayList<>();
        // Iteration over a ConcurrentHashMap is weakly consistent and unordered. A check
        // registered or removed during a run may or may not be applied.
        for (var e : CHECKS.entrySet()) {
            try {
                List<Issue> found = e.getValue().apply(draft);
                // A null result counts as no findings.
                if (found != null) out.addAll(found);
            } catch (RuntimeException | LinkageError ex) {
                // putIfAbsent returns null only the first time an id fails, so each check id logs
                // one warning and later failures stay silent. FAILED_ONCE is never cleared, so a
                // check re-registered under the same id keeps that silence.
                if (FAILED_ONCE.putIfAbsent(e.getKey(), Boolean.TRUE) == null) {
                    LOGGER.log(Level.WARNING, "Admin check '" + e.getKey() + "' failed", ex);
                }
            }
        }
        return out;
    }
}
