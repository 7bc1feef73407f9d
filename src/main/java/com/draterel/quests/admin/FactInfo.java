package com.draterel.quests.admin;

import java.util.List;

/**
 * One world fact as used by the content set: where it is set and where it is
 * read.
 */
public record FactInfo(String name, List<String> setBy, List<String> readBy) {

    /**
     * Null lists become empty, and others are copied immutably. List.copyOf throws on null
     * elements.
     */
    public FactInfo {
        setBy = setBy == null ? List.of() : List.copyOf(setBy);
        readBy = readBy == null ? List.of() : List.copyOf(readBy);
    }
}
