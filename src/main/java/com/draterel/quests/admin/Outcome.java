package com.draterel.quests.admin;

/** Status of an admin operation: an i18n key plus its arguments.
 *  Value semantics — args are copied in the canonical constructor and
 *  on every read. */
public record Outcome(boolean ok, String key, Object[] args) {

    public Outcome {
        // A null args array becomes empty. The array is cloned, so later changes to the caller's
        // array do not reach the record.
        args = args == null ? new Object[0] : args.clone();
    }

    @Override
    public Object[] args() {
        return args.clone();
    }

    public static Outcome ok(String key, Object... args) {
        return new Outcome(true, key, args);
    }

    public static Outcome fail(String key, Object... args) {
        return new Outcome(false, key, args);
    }
}
