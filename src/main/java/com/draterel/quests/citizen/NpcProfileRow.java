package com.draterel.quests.citizen;

/** Zeile der NPC-Profilübersicht.
 *  PROFILE = Profil + Citizen vorhanden, NO_PROFILE = kein Profil,
 *  ORPHANED = Profil ohne Citizen. */
public record NpcProfileRow(String citizenId, String name, String world,
        boolean hasCitizen, boolean hasProfile, int entries, String file,
        boolean defaultProfile) {

    public enum Status { PROFILE, NO_PROFILE, ORPHANED }

    public Status status() {
        // A missing profile is checked first, so a row with neither profile nor citizen reads
        // NO_PROFILE, not ORPHANED.
        if (!hasProfile) return Status.NO_PROFILE;
        return hasCitizen ? Status.PROFILE : Status.ORPHANED;
    }
}
