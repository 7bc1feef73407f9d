/* Replacement of the core plug-in (not part of the plug-in): a mod's section of the shared settings menu. */
package com.draterel.core.settings;

import java.util.List;

public record SettingsSection(String id, int order, SettingText title, SettingText description,
                              List<SettingsGroup> groups) {}
