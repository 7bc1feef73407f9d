package com.draterel.quests.admin;

import java.util.List;

/**
 * Outcome of an undo: success flag, an i18n key with its arguments, the backup id and the restored
 * entries.
 */
public record UndoResult(boolean ok, String key, Object[] args, String backupId, List<String> restored) {

    public UndoResult {
        // Null args become an empty array and null restored becomes an empty list. The array is
        // cloned here and again in args().
        args = args == null ? new Object[0] : args.clone();
        restored = restored == null ? List.of() : List.copyOf(restored);
    }

    @Override
    public Object[] args() {
        return args.clone();
    }

    static UndoResult fail(String key, Object... args) {
        return new UndoResult(false, key, args, null, List.of());
    }
}
