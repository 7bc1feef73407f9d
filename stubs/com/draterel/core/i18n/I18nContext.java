/* Replacement of the core plug-in (not part of the plug-in): the language of the current thread's context. */
package com.draterel.core.i18n;

import java.util.function.Supplier;

public final class I18nContext {
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private I18nContext() {}

    /** The language set for this thread, else the default player language. */
    public static String get() {
        String lang = CURRENT.get();
        return lang != null ? lang : KsLanguage.getDefaultPlayerLanguage();
    }

    public static <T> T with(String lang, Supplier<T> body) {
        String old = CURRENT.get();
        CURRENT.set(lang);
        try {
            return body.get();
        } finally {
            if (old == null) CURRENT.remove(); else CURRENT.set(old);
        }
    }

    public static void run(String lang, Runnable body) {
        with(lang, () -> {
            body.run();
            return null;
        });
    }
}
