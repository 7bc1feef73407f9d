/*
 * Shared harness for the test classes. Each class writes its core data files, starts one
 * StandInServer on a temporary data folder, and drives it with console lines whose printed output
 * is checked by shown and notShown. The server and the folder are static, so all tests of a class
 * share one running server and the same player saves. restart stops and starts the server on the
 * same folder, which is how persistence is tested. After each test the UI report must be empty,
 * and after the class the server is stopped and the output log is cleared.
 */
package com.draterel.quests;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Out;
import standin.StandInServer;
import standin.UiReport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Base of the job tests: the plug-in is loaded by the stand-in server, as the game server loads it,
 * and driven with the console's lines. Each test class gets its own data folder (and JVM).
 */
abstract class PluginTest {

    /** The core replacement's data: one citizen with a quest profile, near the spawn. */
    static final String CITIZENS = "[{\"id\":\"guide_finn\",\"name\":\"Finn\",\"worldName\":\"default\","
            + "\"dialogs\":[],\"posX\":3,\"posY\":0,\"posZ\":3}]";

    @TempDir
    static Path data;
    static StandInServer server;

    /** Starts the server, with the given core data files written first (name, content, name, ...). */
    static void start(String... coreFiles) throws IOException {
        Path core = data.resolve("core");
        Files.createDirectories(core);
        // Names and contents are read in pairs; a trailing name with no content is ignored.
        for (int i = 0; i + 1 < coreFiles.length; i += 2) Files.writeString(core.resolve(coreFiles[i]), coreFiles[i + 1]);
        server = StandInServer.start(data);
    }

    static void restart() {
        server.stop();
        server = StandInServer.start(data);
    }

    static QuestPlugin plugin() {
        return (QuestPlugin) server.plugin();
    }

    /** Runs console lines; returns every line printed meanwhile. */
    static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(server.run(line));
        return out;
    }

    /** The first printed line containing the fragment; fails when there is none. */
    static String shown(List<String> out, String fragment) {
        for (String line : out) if (line.contains(fragment)) return line;
        // fail never returns normally; its generic return type lets it serve as the method's
        // return value.
        return fail("no line with '" + fragment + "' in:\n" + String.join("\n", out));
    }

    static void notShown(List<String> out, String fragment) {
        for (String line : out) assertTrue(!line.contains(fragment), "unexpected: " + line);
    }

    @AfterEach
    void noUiProblems() {
        // Any UI problem collected during a test fails that test after it ends.
        assertEquals(List.of(), UiReport.problems());
    }

    @AfterAll
    static void stop() {
        if (server != null) server.stop();
        Out.clear();
    }
}
