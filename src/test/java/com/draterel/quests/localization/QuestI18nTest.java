/*
 * Checks that QuestI18n never overwrites a custom translation file it cannot parse. After load,
 * the custom file is replaced with truncated JSON, and then a set and a remove of custom
 * translations run. writeCustomEdits must throw IOException and leave the broken text exactly as
 * written.
 */
package com.draterel.quests.localization;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class QuestI18nTest {

    @Test
    void anUnreadableCustomFileIsNeverOverwritten(@TempDir Path data) throws IOException {
        QuestI18n i18n = QuestI18n.getInstance();
        i18n.load("en-US", data);
        Path custom = i18n.customFile("en-US");
        String broken = "{\"quest.a.name\": \"Mine\",";
        Files.writeString(custom, broken);

        i18n.setCustomTranslation("en-US", "quest.b.name", "Other");
        i18n.removeCustomTranslations("quest.a.");
        assertThrows(IOException.class, () -> i18n.writeCustomEdits(Map.of("en-US", Map.of("quest.b.name", "X"))));
        assertEquals(broken, Files.readString(custom));
    }
}
