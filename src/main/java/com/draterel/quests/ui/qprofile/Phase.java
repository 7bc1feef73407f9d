package com.draterel.quests.ui.qprofile;

/**
 * Die Phase, aus der sich ein NPC-Dialog speist.
 *
 * <p>Die ersten drei Phasen gehoeren zu einem Quest-Eintrag des Profils,
 * {@code default} und {@code not_ready} haengen an keiner einzelnen Quest.
 */
public enum Phase {

    /** Quest wird angeboten. */
    OFFER("offer", true),
    /** Quest ist angenommen, aber nicht fertig. */
    ACTIVE("active", true),
    /** Quest ist abgeschlossen. */
    COMPLETE("complete", true),
    /** Standard-Dialog ohne Quest. */
    DEFAULT("default", false),
    /** Quest ist noch nicht verfuegbar. */
    NOT_READY("not_ready", false);

    private final String key;
    /** Gehoert die Phase zu einem Quest-Eintrag? */
    private final boolean entry;

    Phase(String key, boolean entry) {
        this.key = key;
        this.entry = entry;
    }

    /** Schluessel der Phase. */
    public String key() {
        return key;
    }

    /** Gehoert die Phase zu einem Quest-Eintrag? */
    public boolean entry() {
        return entry;
    }

    /**
     * Returns null for null or unknown keys. The match is exact and case-sensitive: "offer"
     * parses, "OFFER" does not.
     */
    public static Phase parse(String key) {
        if (key == null) {
            return null;
        }
        for (Phase p : values()) {
            if (p.key.equals(key)) {
                return p;
            }
        }
        return null;
    }
}
