package com.draterel.quests.citizen;

/**
 * Reine Quest-Condition-Regeln — ohne Hytale-Imports, damit die
 * Entscheidungslogik ohne Server testbar bleibt. Der Provider reicht nur den
 * Spieler-Quest-Zustand durch.
 */
public final class QuestConditionRules {

    public static final String ACTIVE = "quest_active";
    public static final String COMPLETED = "quest_completed";
    public static final String AVAILABLE = "quest_available";
    /** Quest ist bereit zur Rueckgabe. */
    public static final String READY = "quest_ready";

    /** Quest-Zustands-Zugriff, gegen den die vier Types ausgewertet werden. */
    public interface Status {
        boolean active(String questId);
        /** Quest abgeschlossen */
        boolean completed(String questId);
        /** Quest kann gestartet werden */
        boolean available(String questId);
        /** Quest bereit zur Rueckgabe; Standard: {@code false} */
        default boolean ready(String questId) { return false; }
    }

    private QuestConditionRules() {}

    /** Behandelt der Provider diesen Condition-Type? */
    public static boolean handles(String type) {
        return ACTIVE.equals(type) || COMPLETED.equals(type) || AVAILABLE.equals(type)
                || READY.equals(type);
    }

    /** Condition-Value → Quest-ID; null/leer → {@code null}. */
    public static String questId(String value) {
        if (value == null) return null;
        String id = value.trim();
        // Whitespace-only values also give null, so the condition is evaluated as false.
        return id.isEmpty() ? null : id;
    }

    /**
     * Wertet eine quest_*-Condition gegen den Status aus (negate invertiert einmal).
     * Leere Quest-ID, fehlender Status oder Type ergeben vor dem Invertieren {@code false}.
     */
    public static boolean evaluate(String type, String value, boolean negate, Status status) {
        String id = questId(value);
        boolean result = false;
        // An unknown or null type also yields false, which negate then turns into true.
        if (id != null && status != null && type != null) {
            result = switch (type) {
                case ACTIVE -> status.active(id);
                case COMPLETED -> status.completed(id);
                case AVAILABLE -> status.available(id);
                case READY -> status.ready(id);
                default -> false;
            };
        }
        // Einmal invertieren
        return negate != result;
    }
}
