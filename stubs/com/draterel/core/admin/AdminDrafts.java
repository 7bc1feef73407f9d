/* Replacement of the core plug-in (not part of the plug-in): admin drafts kept in memory per (admin, window, key). */
package com.draterel.core.admin;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AdminDrafts {
    private static final Map<String, Object> DRAFTS = new ConcurrentHashMap<>();

    private AdminDrafts() {}

    private static String key(UUID admin, String window, String key) { return admin + "|" + window + "|" + key; }

    public static <T> Optional<T> get(UUID admin, String window, String key, Class<T> type) {
        Object v = DRAFTS.get(key(admin, window, key));
        return type.isInstance(v) ? Optional.of(type.cast(v)) : Optional.empty();
    }

    public static Object put(UUID admin, String window, String key, Object draft) {
        return draft == null ? DRAFTS.remove(key(admin, window, key)) : DRAFTS.put(key(admin, window, key), draft);
    }

    public static Object remove(UUID admin, String window, String key) { return DRAFTS.remove(key(admin, window, key)); }
}
