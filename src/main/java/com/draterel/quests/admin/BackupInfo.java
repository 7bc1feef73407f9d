package com.draterel.quests.admin;

import java.util.List;

/** A backup list entry — what the backup list shows. */
public record BackupInfo(String id, long createdAt, String admin, int changes, List<String> files) {

    public BackupInfo {
        // A null list becomes empty, and the list is copied so the record cannot be changed
        // through it.
        files = files == null ? List.of() : List.copyOf(files);
    }
}
