/*
 * Collects the profile issues of an admin draft into one list. For each profile id it adds an
 * error when no file name can be derived and a warning when the citizen service knows no such
 * citizen, then appends the content issues from ProfileValidation. Both of these issues point to
 * the profile's citizenId field.
 */
package com.draterel.quests.ui.qprofile;

import com.draterel.core.citizen.CitizenService;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.citizen.ProfileFiles;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;

import java.util.ArrayList;
import java.util.List;

/**
 * Die Profil-Pruefungen fuer alle Profile im Entwurf, gesammelt als Issues.
 *
 * <p>Die inhaltlichen Regeln kommen aus {@link ProfileValidation#issues}.
 */
public final class ProfileAdminCheck {

    private ProfileAdminCheck() {
    }

    /** Alle Profil-Issues des Entwurfs. */
    public static List<Issue> issues(AdminDraft draft) {
        List<Issue> out = new ArrayList<>();
        // Resolved once before the loop, so every profile is checked in the same language.
        String lang = language();
        for (String id : draft.profiles().keySet()) {
            JumpTarget at = JumpTarget.profile(id, "citizenId");
            /* ohne gueltigen Dateinamen laesst sich das Profil nicht speichern */
            if (ProfileFiles.fileNameFor(id) == null) {
                out.add(new Issue(Severity.ERROR, "qadmin.check.profile.id_invalid",
                        new Object[]{id}, at));
            }
            if (citizenMissing(id)) {
                out.add(new Issue(Severity.WARNING, "qadmin.check.profile.citizen_missing",
                        new Object[]{id}, at));
            }
            out.addAll(ProfileValidation.issues(draft, id, lang));
        }
        return out;
    }

    private static boolean citizenMissing(String id) {
        try {
            CitizenService svc = CitizenService.getInstance();
            // Reports missing only when the service exists and returns null; a missing service or
            // a failing lookup gives no warning.
            return svc != null && svc.getCitizen(id) == null;
        } catch (LinkageError | RuntimeException e) {
            return false;
        }
    }

    private static String language() {
        // KsLang wins; QuestI18n is used only when KsLang returns null.
        String lang = KsLang.getCurrentLanguage();
        return lang != null ? lang : QuestI18n.getInstance().getCurrentLanguage();
    }
}
