package com.draterel.quests.ui.qadmin;

/** Status-dot colors of the shell footer: the {@code .ui} holds one dot per member and the Java side
 *  lights the one that matches. */
public enum Tone {
    /**
     * Declaration order is the index into ShellView's DOTS array; keep the two in step.
     */
    GOLD("#d4af6aff"),
    OK("#43c98bff"),
    WARN("#e0a23cff"),
    BAD("#f18da0ff"),
    MUTED("#938f86ff"),
    INFO("#7fb8f0ff");

    private final String color;

    Tone(String color) { this.color = color; }

    public String color() { return color; }
}
