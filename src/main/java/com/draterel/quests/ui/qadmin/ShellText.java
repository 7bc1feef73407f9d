package com.draterel.quests.ui.qadmin;

import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.BackupInfo;
import com.draterel.quests.admin.Change;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.qadmin.settings.SeText;
import com.draterel.quests.ui.qadmin.settings.SettingsLabels;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Pure text mapping for the shell: type labels, the save stamp and the change lists. No UI —
 *  everything here is derived from the draft. */
final class ShellText {

    private static final String SETTING_FIELD = "qadmin.content.field.setting";
    private static final int VALUE_MAX = 40;

    private ShellText() {}

    static String typeLabel(AdminCtx c, String type) {
        // A null type is shown as "side"; any type outside the five known ones is shown raw rather
        // than looked up as a key.
        String t = type == null ? "side" : type;
        return switch (t) {
            case "daily", "weekly", "story", "side", "hub" -> c.t("qadmin.type." + t);
            default -> t;
        };
    }

    /** When the draft was last persisted, or null when it never was (or the backups are unreadable). */
    static Long lastSave(AdminDraft draft) {
        // Any runtime failure while reading the backups counts the same as never saved, so the
        // footer still renders.
        try {
            List<BackupInfo> b = draft.backups();
            // Only the first listed backup is read, and its creation time is taken as the save
            // time.
            return b.isEmpty() ? null : b.get(0).createdAt();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- Changes ------------------------------------------------------------

    /** One change as a single line: "<object>: <what> <before> › <after>". */
    static String changeLine(AdminCtx c, Change ch) {
        StringBuilder sb = new StringBuilder();
        String obj = objectLabel(c, ch.kind(), ch.objectId());
        if (!obj.isEmpty()) sb.append(obj).append(": ");
        sb.append(label(c, ch));
        if (ch.before() != null || ch.after() != null) {
            // Both sides are capped at VALUE_MAX (40) chars, and a null or empty side prints the
            // "empty" text, so a one-sided change still reads "x › (empty)".
            sb.append(' ').append(QaUi.ellipsis(value(c, ch.before()), VALUE_MAX))
              .append(" \u203a ").append(QaUi.ellipsis(value(c, ch.after()), VALUE_MAX));
        }
        return sb.toString();
    }

    /** A changed setting names its concrete field instead of the generic setting label. */
    private static String label(AdminCtx c, Change ch) {
        if (ch.kind() == Kind.SETTINGS && SETTING_FIELD.equals(ch.labelKey())) {
            try {
                // If resolving the concrete setting label fails or finds nothing, the generic
                // label key below is used instead.
                SeText s = SettingsLabels.label(ch.path(), c.draft().settings());
                if (s != null) return s.resolve((k, a) -> c.t(k, a));
            } catch (RuntimeException ignored) {}
        }
        return ch.labelKey() != null ? c.t(ch.labelKey(), ch.labelArgs()) : "";
    }

    private static String value(AdminCtx c, String v) {
        return v == null || v.isEmpty() ? c.t("qadmin.chg.empty") : v;
    }

    /** Human name of the object one change touches — resolved in the current language. */
    static String objectLabel(AdminCtx c, Kind kind, String id) {
        if (kind == null) return "";
        return switch (kind) {
            case QUEST, CHAPTER -> id == null ? "" : c.draft().displayName(kind, id, c.language());
            // Any id other than "daily", null included, gets the weekly pool label.
            case POOL -> c.t("daily".equals(id) ? "qadmin.chg.pool.daily" : "qadmin.chg.pool.weekly");
            case SETTINGS -> c.t("qadmin.chg.settings");
            case PROFILE -> npcName(c, id);
            case TRANSLATION -> c.t("qadmin.chg.translation");
            case FACT -> id == null ? "" : id;
        };
    }

    /** A citizen's display name — the speaker shown in editor and dialog — instead of its raw id. */
    private static String npcName(AdminCtx c, String citizenId) {
        if (citizenId == null) return "";
        QuestNPCProfileService svc = c.plugin().getProfileService();
        // Without a profile service, and when no speaker is found, the raw citizen id is the name.
        String name = svc != null ? svc.speakerFor(citizenId) : citizenId;
        if (name == null) return citizenId;
        // No loc key → the speaker is the readable fallback itself.
        QuestI18n i18n = QuestI18n.getInstance();
        return i18n.has(name) ? i18n.get(name) : name;
    }

    /** Comma-separated, deduplicated object names (at most three) for the close-dialog line. */
    static String changedObjects(AdminCtx c, List<Change> changes) {
        Set<String> names = new LinkedHashSet<>();
        for (Change ch : changes) {
            String n = objectLabel(c, ch.kind(), ch.objectId());
            // Names are deduplicated after quoting; LinkedHashSet keeps the first-seen order.
            if (!n.isEmpty()) names.add(c.t("qadmin.quote", n));
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String n : names) {
            // The fourth distinct name ends the list with an ellipsis, e.g. five names give "A, B,
            // C …".
            if (i == 3) { sb.append(" \u2026"); break; }
            if (i > 0) sb.append(", ");
            sb.append(n);
            i++;
        }
        return sb.toString();
    }
}
