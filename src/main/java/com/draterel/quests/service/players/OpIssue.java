package com.draterel.quests.service.players;

import java.util.List;

/**
 * A translatable dry-run finding. {@code key} is a {@code qadmin.players.op.check.*} key and
 * {@code args} its placeholders. {@code blocking} separates hard stops from warnings.
 */
public record OpIssue(boolean blocking, String key, List<Object> args) {

    public static OpIssue error(String key, Object... args) {
        // List.of rejects null args, so every placeholder must be non-null. Callers wrap nullable
        // values, for example with String.valueOf.
        return new OpIssue(true, key, List.of(args));
    }

    public static OpIssue warning(String key, Object... args) {
        return new OpIssue(false, key, List.of(args));
    }

    public Object[] argArray() { return args.toArray(); }
}
