/* Replacement of the core plug-in (not part of the plug-in): one option of a choice row. */
package com.draterel.core.settings;

public record ChoiceOption(String id, SettingText label) {}
