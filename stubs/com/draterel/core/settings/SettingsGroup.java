/* Replacement of the core plug-in (not part of the plug-in): a titled group of rows in a settings section. */
package com.draterel.core.settings;

import java.util.List;

public record SettingsGroup(SettingText title, List<? extends Setting> settings) {}
