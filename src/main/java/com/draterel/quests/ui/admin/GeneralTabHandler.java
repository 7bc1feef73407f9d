/*
 * Drives the general settings tab of the quest admin panel: it binds client UI events, fills the
 * controls from the admin service's working copy of the config, and writes incoming changes back
 * into that copy while marking page state dirty. Dropdowns send single-field events that
 * handleValueChanged applies, while sliders and checkboxes send a snapshot of every control under
 * the update_general action, handled through handleAction. Dropdown entry lists are pushed only
 * when "general" is newly recorded in state.initializedDropdownTabs, and adding a language clears
 * that marker. The add-language overlay's visibility lives in a per-handler flag that buildTab
 * applies.
 */
package com.draterel.quests.ui.admin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.registry.ModMenuRegistry;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.AdminConfigService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Handles the General settings tab of the admin panel.
 */
public class GeneralTabHandler extends AdminTabHandler {

    private static final Logger LOGGER = Logger.getLogger("QuestAdmin-General");

    /**
     * Set by show_add_language, cleared by cancel and at the start of addLanguage, and only
     * applied to the client when buildTab runs through context.refreshUI.
     */
    private boolean showAddLanguageOverlay = false;

    /**
     * Creates a new general tab handler.
     */
    public GeneralTabHandler(QuestPlugin plugin, AdminConfigService adminService,
                             AdminPageState state, AdminPageContext context) {
        super(plugin, adminService, state, context);
    }

    @Override
    public void bindEvents(UIEventBuilder events) {
        // Each dropdown binding carries no Action key, only its own value, so handleValueChanged
        // sees exactly one non-null field from these events.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#LanguageDropdown",
            EventData.of("@Language", "#LanguageDropdown.Value"));

        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#TimezoneDropdown",
            EventData.of("@Timezone", "#TimezoneDropdown.Value"));
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#DailyResetTimeDropdown",
            EventData.of("@DailyResetTime", "#DailyResetTimeDropdown.Value"));
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#WeeklyResetDayDropdown",
            EventData.of("@WeeklyResetDay", "#WeeklyResetDayDropdown.Value"));

        // Sliders and checkboxes all send the full snapshot from createGeneralEventData, so one
        // event carries the current value of every general control.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SaveIntervalSlider",
            createGeneralEventData(), false);

        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#DailyCountSlider",
            createGeneralEventData(), false);

        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#WeeklyCountSlider",
            createGeneralEventData(), false);

        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#DebugCheckbox",
            createGeneralEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#UseCustomContentCheckbox",
            createGeneralEventData(), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddLanguageButton",
            EventData.of("Action", "show_add_language"), false);

        // The typed code travels with the confirm action so addLanguage can validate it in the
        // same event.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddLanguageConfirm",
            new EventData().append("Action", "add_language_confirm")
            .append("@AddLanguageCode", "#AddLanguageCode.Value"), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddLanguageCancel",
            EventData.of("Action", "add_language_cancel"), false);

        // Clicking the backdrop behind the overlay behaves exactly like the cancel button.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddLanguageBackdrop",
            EventData.of("Action", "add_language_cancel"), false);
    }

    @Override
    public void buildTab(UICommandBuilder ui) {
        QuestConfig.ConfigData data = adminService.getWorkingCopy();
        // With no working copy nothing is written, so the controls keep whatever the client last
        // showed.
        if (data == null) {
            LOGGER.warning("Working copy is null in buildGeneralTab");
            return;
        }

        // Entry lists are sent only when add reports "general" as newly recorded; addLanguage
        // removes the key so the next build resends them with the new language included.
        if (state.initializedDropdownTabs.add("general")) {
            ui.set("#LanguageDropdown.Entries", createLanguageDropdownEntries());
            ui.set("#TimezoneDropdown.Entries", createTimezoneDropdownEntries());
            ui.set("#DailyResetTimeDropdown.Entries", createResetTimeDropdownEntries());
            ui.set("#WeeklyResetDayDropdown.Entries", createWeekdayDropdownEntries());
        }

        // Null fields show a default in the control, but the working copy itself is not changed
        // here.
        ui.set("#LanguageDropdown.Value", data.language != null ? data.language : "en-US");
        ui.set("#TimezoneDropdown.Value", data.timezone != null ? data.timezone : "Europe/Berlin");
        ui.set("#DailyResetTimeDropdown.Value", data.dailyResetTime != null ? data.dailyResetTime : "04:00");
        ui.set("#WeeklyResetDayDropdown.Value", data.weeklyResetDay != null ? data.weeklyResetDay : "MONDAY");

        // Zero or negative values display defaults: a saveIntervalSeconds of 0 shows the slider at
        // 60 and the label "60s", while the working copy stays 0 until a slider event writes it.
        int saveInterval = data.saveIntervalSeconds > 0 ? data.saveIntervalSeconds : 60;
        int dailyCount = data.dailyQuestCount > 0 ? data.dailyQuestCount : 3;
        int weeklyCount = data.weeklyQuestCount > 0 ? data.weeklyQuestCount : 5;

        ui.set("#SaveIntervalSlider.Value", saveInterval);
        ui.set("#DailyCountSlider.Value", dailyCount);
        ui.set("#WeeklyCountSlider.Value", weeklyCount);

        ui.set("#SaveIntervalLabel.Text", saveInterval + "s");
        ui.set("#DailyCountLabel.Text", String.valueOf(dailyCount));
        ui.set("#WeeklyCountLabel.Text", String.valueOf(weeklyCount));

        ui.set("#DebugCheckbox.Value", data.debug);
        ui.set("#UseCustomContentCheckbox.Value", data.useCustomContent);

        // Clearing the input whenever the overlay is shown keeps a previously typed code from
        // reappearing.
        ui.set("#AddLanguageBackdrop.Visible", showAddLanguageOverlay);
        if (showAddLanguageOverlay) {
            ui.set("#AddLanguageCode.Value", "");
        }
    }

    @Override
    public boolean handleAction(AdminPageEventData data) {
        // Returns true for the four actions this tab owns and false for any other action.
        if ("update_general".equals(data.action)) {
            updateGeneralSettings(data);
            return true;
        }
        if ("show_add_language".equals(data.action)) {
            // A full refresh is needed because overlay visibility is written only in buildTab.
            showAddLanguageOverlay = true;
            context.refreshUI();
            return true;
        }
        if ("add_language_confirm".equals(data.action)) {
            addLanguage(data);
            return true;
        }
        if ("add_language_cancel".equals(data.action)) {
            showAddLanguageOverlay = false;
            context.refreshUI();
            return true;
        }
        return false;
    }

    @Override
    public boolean handleValueChanged(AdminPageEventData data) {
        // Fields are checked in a fixed order and only the first non-null one is applied; an
        // unchanged value neither marks the state dirty nor notifies the registry, but labels are
        // still refreshed.
        if (data.language != null) {
            QuestConfig.ConfigData wc = adminService.getWorkingCopy();
            if (!data.language.equals(wc.language)) {
                wc.language = data.language;
                state.markDirty();
                // Notify mod menu registry subscribers that the language changed
                ModMenuRegistry.notifyLanguageChange(data.language);
            }
            context.updateLabelsOnly();
            return true;
        }
        if (data.timezone != null) {
            QuestConfig.ConfigData wc = adminService.getWorkingCopy();
            if (!data.timezone.equals(wc.timezone)) {
                wc.timezone = data.timezone;
                state.markDirty();
            }
            context.updateLabelsOnly();
            return true;
        }
        if (data.dailyResetTime != null) {
            QuestConfig.ConfigData wc = adminService.getWorkingCopy();
            if (!data.dailyResetTime.equals(wc.dailyResetTime)) {
                wc.dailyResetTime = data.dailyResetTime;
                state.markDirty();
            }
            context.updateLabelsOnly();
            return true;
        }
        if (data.weeklyResetDay != null) {
            QuestConfig.ConfigData wc = adminService.getWorkingCopy();
            if (!data.weeklyResetDay.equals(wc.weeklyResetDay)) {
                wc.weeklyResetDay = data.weeklyResetDay;
                state.markDirty();
            }
            context.updateLabelsOnly();
            return true;
        }
        return false;
    }

    /**
     * Unlike buildTab, prints the raw working-copy values with no defaults, so a
     * saveIntervalSeconds of 0 appears as "0s".
     */
    public void updateLabels(UICommandBuilder ui) {
        QuestConfig.ConfigData data = adminService.getWorkingCopy();
        if (data == null) {
            return;
        }
        ui.set("#SaveIntervalLabel.Text", data.saveIntervalSeconds + "s");
        ui.set("#DailyCountLabel.Text", String.valueOf(data.dailyQuestCount));
        ui.set("#WeeklyCountLabel.Text", String.valueOf(data.weeklyQuestCount));
    }

    /**
     * Copies every non-null snapshot field into the working copy, then marks the state dirty
     * unconditionally, even when no value differs.
     */
    private void updateGeneralSettings(AdminPageEventData data) {
        QuestConfig.ConfigData wc = adminService.getWorkingCopy();

        // The language notification fires whenever the snapshot carries a language, whether or not
        // it differs from the working copy.
        if (data.language != null) {
            wc.language = data.language;
            ModMenuRegistry.notifyLanguageChange(data.language);
        }
        if (data.timezone != null) {
            wc.timezone = data.timezone;
        }
        if (data.saveInterval != null) {
            wc.saveIntervalSeconds = data.saveInterval;
        }
        if (data.dailyCount != null) {
            wc.dailyQuestCount = data.dailyCount;
        }
        if (data.weeklyCount != null) {
            wc.weeklyQuestCount = data.weeklyCount;
        }
        if (data.dailyResetTime != null) {
            wc.dailyResetTime = data.dailyResetTime;
        }
        if (data.weeklyResetDay != null) {
            wc.weeklyResetDay = data.weeklyResetDay;
        }
        if (data.debug != null) {
            wc.debug = data.debug;
        }
        if (data.useCustomContent != null) {
            // A backup is taken only on a true-to-false transition and before the flag is written:
            // working copy true with event false backs up then stores false, and later false
            // events skip the backup because the copy is already false.
            if (!data.useCustomContent && wc.useCustomContent) {
                plugin.getQuestConfig().backupCustomContent();
                LOGGER.info("Custom content disabled — backup created before save");
            }
            wc.useCustomContent = data.useCustomContent;
        }

        state.markDirty();
        context.updateLabelsOnly();
    }

    private void addLanguage(AdminPageEventData data) {
        // Cleared first so every exit path below hides the overlay on its refresh.
        showAddLanguageOverlay = false;

        // A missing or blank code just closes the overlay without logging.
        if (data.addLanguageCode == null || data.addLanguageCode.isBlank()) {
            context.refreshUI();
            return;
        }

        // Trimming before the format check lets " de-DE " pass as "de-DE".
        String langCode = data.addLanguageCode.trim();

        // Requires two lowercase letters, a hyphen and two uppercase letters: "pt-BR" passes,
        // while "pt-br" or "en" are rejected.
        if (!langCode.matches("[a-z]{2}-[A-Z]{2}")) {
            LOGGER.warning("Invalid language code format: " + langCode);
            context.refreshUI();
            return;
        }

        // False covers both an existing language and a failed add; only success clears the
        // dropdown marker so the language list is rebuilt.
        boolean added = QuestI18n.getInstance().addLanguage(langCode);
        if (added) {
            if (CoreAPI.isDebug()) LOGGER.info("Language added: " + langCode);
            state.initializedDropdownTabs.remove("general");
        } else {
            LOGGER.warning("Language already exists or could not be added: " + langCode);
        }

        context.refreshUI();
    }

    /**
     * The @-prefixed keys name client control values read when the event fires, letting
     * updateGeneralSettings apply all of them in one pass.
     */
    private EventData createGeneralEventData() {
        return new EventData()
            .append("Action", "update_general")
            .append("@Language", "#LanguageDropdown.Value")
            .append("@Timezone", "#TimezoneDropdown.Value")
            .append("@SaveInterval", "#SaveIntervalSlider.Value")
            .append("@DailyCount", "#DailyCountSlider.Value")
            .append("@WeeklyCount", "#WeeklyCountSlider.Value")
            .append("@DailyResetTime", "#DailyResetTimeDropdown.Value")
            .append("@WeeklyResetDay", "#WeeklyResetDayDropdown.Value")
            .append("@Debug", "#DebugCheckbox.Value")
            .append("@UseCustomContent", "#UseCustomContentCheckbox.Value");
    }

    /**
     * One entry per available language, using the code as the stored value and a display name as
     * the label.
     */
    private List<DropdownEntryInfo> createLanguageDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        for (String lang : QuestI18n.getInstance().getAvailableLanguages()) {
            entries.add(new DropdownEntryInfo(
                LocalizableString.fromString(getLanguageDisplayName(lang)), lang));
        }
        return entries;
    }

    /**
     * Codes without a case display as the code itself, so a newly added "sv-SE" is listed as
     * "sv-SE".
     */
    private String getLanguageDisplayName(String langCode) {
        return switch (langCode) {
            case "en-US" -> "English";
            case "de-DE" -> "Deutsch";
            case "fr-FR" -> "Francais";
            case "es-ES" -> "Espanol";
            case "pt-BR" -> "Portugues (BR)";
            case "ru-RU" -> "Russian";
            case "it-IT" -> "Italiano";
            case "nl-NL" -> "Nederlands";
            case "pl-PL" -> "Polski";
            case "tr-TR" -> "Turkish";
            default -> langCode;
        };
    }

    /**
     * A fixed list of six zones; the "Europe/Berlin" fallback in buildTab is among them.
     */
    private List<DropdownEntryInfo> createTimezoneDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Europe/Berlin"), "Europe/Berlin"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Europe/London"), "Europe/London"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("America/New_York"), "America/New_York"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("America/Los_Angeles"), "America/Los_Angeles"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Asia/Tokyo"), "Asia/Tokyo"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("UTC"), "UTC"));
        return entries;
    }

    /**
     * Day labels are looked up through i18n when the list is built, which happens only when the
     * general marker is newly recorded, while the stored values stay the uppercase day names.
     */
    private List<DropdownEntryInfo> createWeekdayDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("day.monday")), "MONDAY"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("day.tuesday")), "TUESDAY"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("day.wednesday")), "WEDNESDAY"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("day.thursday")), "THURSDAY"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("day.friday")), "FRIDAY"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("day.saturday")), "SATURDAY"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("day.sunday")), "SUNDAY"));
        return entries;
    }

    /**
     * Twenty-four hourly values from "00:00" to "23:00", each used as both label and value; the
     * "04:00" fallback in buildTab is one of them.
     */
    private List<DropdownEntryInfo> createResetTimeDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        String[] times = {"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00", "08:00", "09:00",
                          "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"};
        for (String time : times) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(time), time));
        }
        return entries;
    }
}
