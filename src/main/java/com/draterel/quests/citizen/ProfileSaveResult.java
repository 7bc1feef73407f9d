/*
 * Records whether a profile save succeeded: ok() carries only the file, error() only a message key
 * with its arguments.
 */
package com.draterel.quests.citizen;

import java.util.List;

/** Ergebnis einer Profil-Speicheroperation. */
public record ProfileSaveResult(boolean ok, String errorKey, List<Object> args, String file) {

    public static ProfileSaveResult ok(String file) {
        return new ProfileSaveResult(true, null, List.of(), file);
    }

    public static ProfileSaveResult error(String key, Object... args) {
        // List.of throws if any argument is null.
        return new ProfileSaveResult(false, key, List.of(args), null);
    }

    public Object[] argArray() {
        return args.toArray();
    }
}
