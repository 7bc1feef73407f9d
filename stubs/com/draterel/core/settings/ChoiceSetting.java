/* Replacement of the core plug-in (not part of the plug-in): a row of the settings menu with one of several options. */
package com.draterel.core.settings;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

public record ChoiceSetting(String id, SettingText name, SettingText description, List<ChoiceOption> options,
                            String defaultId, Function<UUID, String> getter, BiConsumer<UUID, String> setter)
        implements Setting {
    @Override
    public String current(UUID player) {
        String v = getter.apply(player);
        return v != null ? v : defaultId;
    }

    /** Only the id of an offered option is passed on. */
    @Override
    public void change(UUID player, String value) {
        for (ChoiceOption o : options) if (o.id().equals(value)) setter.accept(player, value);
    }
}
