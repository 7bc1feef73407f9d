/* Stand-in for the game server API (not part of the plug-in): a chat/UI text made of raw text or a translation key,
   a colour and inserted children. toString() is the plain text (colours dropped). */
package com.hypixel.hytale.server.core;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Message {
    private final String rawText;
    private final String translationKey;
    private String color;
    private final List<Message> children = new ArrayList<>();

    private Message(String rawText, String translationKey) {
        this.rawText = rawText;
        this.translationKey = translationKey;
    }

    public static Message raw(String text) { return new Message(text == null ? "" : text, null); }

    public static Message translation(String key) { return new Message(null, key); }

    public static Message join(Message... parts) {
        Message m = new Message("", null);
        for (Message p : parts) if (p != null) m.children.add(p);
        return m;
    }

    public Message color(String color) {
        this.color = color;
        return this;
    }

    public Message insert(Message child) {
        if (child != null) children.add(child);
        return this;
    }

    @Nullable
    public String getRawText() { return rawText; }

    @Nullable
    public String getTranslationKey() { return translationKey; }

    @Nullable
    public String getColor() { return color; }

    public List<Message> getChildren() { return List.copyOf(children); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(rawText != null ? rawText : translationKey);
        for (Message c : children) sb.append(c);
        return sb.toString();
    }
}
