/*
 * Stand-in for the game client's UI checks: a document that is not on the class path, or a
 * selector naming an element that no appended document declares, is reported here as the
 * client would. Not part of the plug-in.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each distinct problem once, in order, printing it when new.
 */
public final class UiReport {
    private static final List<String> PROBLEMS = new ArrayList<>();

    private UiReport() {}

    public static synchronized void problem(String what) {
        if (PROBLEMS.contains(what)) return;
        PROBLEMS.add(what);
        Out.say("ui", "PROBLEM " + what);
    }

    public static synchronized List<String> problems() { return new ArrayList<>(PROBLEMS); }

    public static synchronized void clear() { PROBLEMS.clear(); }
}
