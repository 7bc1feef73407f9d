package com.draterel.quests.ui.qadmin.players;

/**
 * Whitelist of the read-only book actions. The verb is everything up to the first
 * colon (or the whole action without one); only {@code tab}, {@code sel},
 * {@code chapter} and {@code filter} pass, everything else is denied.
 */
public final class BookViewGate {

    private BookViewGate() {}

    /** Whether the action is one of the whitelisted read-only verbs. */
    public static boolean allows(String action) {
        if (action == null) return false;
        int colon = action.indexOf(':');
        // Matching is exact and case-sensitive, so "Tab:1" and ":x" (empty verb) are denied.
        String verb = colon < 0 ? action : action.substring(0, colon);
        return java.util.Set.of("tab", "sel", "chapter", "filter").contains(verb);
    }
}
