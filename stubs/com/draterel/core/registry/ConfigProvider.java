/* Replacement of the core plug-in (not part of the plug-in): a mod's editable files, offered to core's config editor. */
package com.draterel.core.registry;

public interface ConfigProvider {
    /** Mod id, e.g. "quests". */
    String id();

    String displayName();

    /** Editable files, paths relative to the data folder. */
    java.util.List<String> files();

    /** File content, or null when absent or not offered. */
    String read(String file);

    /** Null when saved (and reloaded), else an error text. */
    String write(String file, String content);
}
