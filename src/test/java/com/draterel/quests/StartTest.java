/*
 * Smoke test: with no extra data, a player joined as op opens the quest book by command, and the
 * page loads its layout with at least one listing row.
 */
package com.draterel.quests;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

class StartTest extends PluginTest {

    @BeforeAll
    static void boot() throws IOException {
        start();
    }

    @Test
    void aJoinedPlayerOpensTheQuestBookItBuilt() {
        run("join alice op");
        List<String> out = run("alice /ksquest", "show alice");
        shown(out, "page opened: QuestBookPage");
        shown(out, "Pages/QuestBook/QuestBook.ui");
        shown(out, "#RowList[0] #RowName.Text = ");
    }
}
