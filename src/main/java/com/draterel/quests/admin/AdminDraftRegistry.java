package com.draterel.quests.admin;

import com.draterel.core.admin.AdminDrafts;
import com.draterel.quests.QuestPlugin;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Resolves the open {@link AdminDraft} per admin, keyed by UUID.
 *
 * <p>The draft is held in memory through a weak reference and mirrored into the
 * shared {@link AdminDrafts} store, so it can still be found once the in-memory
 * reference is gone.
 */
public final class AdminDraftRegistry {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");

    static final String WINDOW = "quests.admin";
    static final String KEY = "draft";

    private static final Map<UUID, WeakReference<AdminDraft>> OPEN = new ConcurrentHashMap<>();

    private static volatile ContentContext context;

    private AdminDraftRegistry() {
    }

    /** The open draft for this admin, creating it if needed. */
    public static AdminDraft of(UUID admin) {
        // A null key is refused here, while peek, touch and drop treat null as "no draft".
        if (admin == null) throw new IllegalArgumentException("admin");
        AdminDraft d = peek(admin).orElse(null);
        if (d == null) {
            d = new AdminDraft(admin, context());
            LOGGER.fine("New quest admin draft for " + admin);
        }
        // Re-put even when the draft was found, so a draft recovered from the store is held in
        // memory again. The reference is weak: it lasts only while something else holds the draft
        // strongly.
        OPEN.put(admin, new WeakReference<>(d));
        // Every call rewrites the stored copy, so the store follows the latest draft returned.
        store(admin, d);   // mirror into the shared store
        return d;
    }

    /** The open draft, without creating one. In-memory first, the store second. */
    public static Optional<AdminDraft> peek(UUID admin) {
        if (admin == null) return Optional.empty();
        WeakReference<AdminDraft> ref = OPEN.get(admin);
        AdminDraft held = ref != null ? ref.get() : null;
        if (held != null) return Optional.of(held);
        // The in-memory reference is cleared or was never set, so fall back to the shared store.
        return stored(admin);
    }

    /** Refresh the stored copy of the admin's in-memory draft. */
    public static void touch(UUID admin) {
        if (admin == null) return;
        WeakReference<AdminDraft> ref = OPEN.get(admin);
        AdminDraft held = ref != null ? ref.get() : null;
        // Only an in-memory draft is written back; when it is gone, touch does nothing and the
        // stored copy stays as it was.
        if (held != null) store(admin, held);
    }

    /** Forget the admin's draft, in memory and in the store. */
    public static void drop(UUID admin) {
        if (admin == null) return;
        OPEN.remove(admin);
        try {
            AdminDrafts.remove(admin, WINDOW, KEY);
        } catch (LinkageError ignored) {
            // store jar absent.
        }
    }

    /** Whether the admin's draft has changes — never creates a draft. */
    public static boolean hasChanges(UUID admin) {
        // Uses peek rather than of, so asking never creates or stores a draft.
        return peek(admin).map(AdminDraft::hasChanges).orElse(false);
    }

    /** Replace the content context; clears the in-memory drafts. */
    public static void setContext(ContentContext ctx) {
        context = ctx;
        // Only the in-memory map is cleared; copies in the shared store remain, and peek can still
        // return them.
        OPEN.clear();
    }

    /** The shared content context, created from the running plugin on first use. */
    public static ContentContext sharedContext() {
        return context();
    }

    static ContentContext context() {
        // Read the volatile field once. The lock is taken only on first use, and the second null
        // check keeps two threads from each building a context.
        ContentContext c = context;
        if (c == null) {
            synchronized (AdminDraftRegistry.class) {
                if (context == null) {
                    context = new LiveContentContext(QuestPlugin.getInstance());
                }
                c = context;
            }
        }
        return c;
    }

    private static Optional<AdminDraft> stored(UUID admin) {
        try {
            // When the store's classes cannot be linked, this reports "no stored draft" instead of
            // failing.
            return AdminDrafts.get(admin, WINDOW, KEY, AdminDraft.class);
        } catch (LinkageError e) {
            return Optional.empty();
        }
    }

    private static void store(UUID admin, AdminDraft d) {
        try {
            AdminDrafts.put(admin, WINDOW, KEY, d);
        } catch (LinkageError ignored) {
            // store jar absent — the in-memory draft still works for this session.
        }
    }
}
