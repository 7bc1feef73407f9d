/* Replacement of the core plug-in (not part of the plug-in): an on/off row of the settings menu. */
package com.draterel.core.settings;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

public record ToggleSetting(String id, SettingText name, SettingText description, boolean defaultValue,
                            Function<UUID, Boolean> getter, BiConsumer<UUID, Boolean> setter) implements Setting {
    @Override
    public String current(UUID player) {
        Boolean v = getter.apply(player);
        return String.valueOf(v != null ? v : defaultValue);
    }

    @Override
    public void change(UUID player, String value) { setter.accept(player, Boolean.parseBoolean(value)); }
}
