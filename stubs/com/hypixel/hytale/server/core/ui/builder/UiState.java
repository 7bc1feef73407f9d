/* Stand-in only (neither game API nor plug-in): what the client holds for one page or HUD (documents appended,
 * the last value per selector, event bindings, values the player typed) and the checks the client makes
 * (documents exist on the class path, every #Id in a selector is declared by a document appended so far). */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder.Command;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder.Binding;
import standin.UiReport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiState {
    private static final String ROOT = "Common/UI/Custom/";
    private static final Pattern ID = Pattern.compile("#([A-Za-z_][A-Za-z0-9_]*)");
    /** Parsed documents: path -> the element ids it declares. */
    private static final Map<String, Set<String>> DOCUMENTS = new ConcurrentHashMap<>();

    private final String owner;
    private final List<String[]> documents = new ArrayList<>(); // {target selector or null, path}
    private final Set<String> declared = new HashSet<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, Binding> bindings = new LinkedHashMap<>(); // "Type selector" -> binding
    private final Map<String, String> typed = new LinkedHashMap<>();     // selector without ".Value" -> text

    /** owner names the page or HUD class in problem reports. */
    public UiState(String owner) {
        this.owner = owner;
    }

    /** Returns the path; a document missing from the class path is reported and throws. */
    static String requireDocument(String path) {
        if (document(path) == null) {
            String what = "UI document not found: " + ROOT + path;
            UiReport.problem(what);
            throw new IllegalArgumentException(what);
        }
        return path;
    }

    /** The element ids a document declares, or null when it is not on the class path. */
    public static Set<String> document(String path) {
        if (path == null) return null;
        Set<String> ids = DOCUMENTS.get(path);
        if (ids != null) return ids;
        String text = read(ROOT + path);
        if (text == null) return null;
        Set<String> found = new HashSet<>();
        Matcher m = ID.matcher(text);
        while (m.find()) found.add(m.group(1));
        ids = Set.copyOf(found);
        DOCUMENTS.put(path, ids);
        return ids;
    }

    private static String read(String resource) {
        for (ClassLoader cl : new ClassLoader[] {Thread.currentThread().getContextClassLoader(),
                UiState.class.getClassLoader()}) {
            if (cl == null) continue;
            try (InputStream in = cl.getResourceAsStream(resource)) {
                if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /** Forgets everything the client shows (a new page session or a clearing update). */
    public synchronized void reset() {
        documents.clear();
        declared.clear();
        values.clear();
        bindings.clear();
        typed.clear();
    }

    /** Applies the commands in order, then the bindings; returns whether anything the client shows changed. */
    public synchronized boolean apply(UICommandBuilder ui, UIEventBuilder events, boolean clear) {
        boolean changed = false;
        if (clear) {
            changed = !documents.isEmpty() || !values.isEmpty() || !bindings.isEmpty();
            reset();
        }
        for (Command c : ui == null ? List.<Command>of() : ui.commands) {
            String sel = c.selector();
            if (sel == null && c.kind() != UICommandBuilder.Kind.APPEND) {
                UiReport.problem(owner + ": null selector in a " + c.kind() + " command");
                continue;
            }
            switch (c.kind()) {
                case APPEND -> {
                    if (sel != null) check(sel);
                    documents.add(new String[] {sel, c.text()});
                    declared.addAll(document(c.text()));
                    changed = true;
                }
                case CLEAR -> {
                    check(sel);
                    changed |= documents.removeIf(d -> d[0] != null && (d[0].equals(sel) || below(d[0], sel)));
                    changed |= values.keySet().removeIf(s -> below(s, sel));
                    changed |= bindings.values().removeIf(b -> below(b.selector(), sel));
                }
                case SET -> {
                    check(sel);
                    if (sel.endsWith(".Value")) typed.remove(base(sel));
                    boolean had = values.containsKey(sel);
                    String old = values.put(sel, c.text());
                    changed |= !had || !Objects.equals(old, c.text());
                }
            }
        }
        for (Binding b : events == null ? List.<Binding>of() : events.bindings) {
            if (b.selector() == null) {
                UiReport.problem(owner + ": event binding without a selector");
                continue;
            }
            check(b.selector());
            changed |= !b.equals(bindings.put(b.type() + " " + b.selector(), b));
        }
        return changed;
    }

    /** Reports each #Id of the selector that no document appended so far declares. */
    private void check(String selector) {
        Matcher m = ID.matcher(selector);
        while (m.find()) {
            if (!declared.contains(m.group(1))) {
                UiReport.problem(owner + ": unknown element #" + m.group(1) + " in selector '" + selector + "'");
            }
        }
    }

    /** Whether selector s names something inside the element sel (a child or an indexed child). */
    private static boolean below(String s, String sel) {
        return s.startsWith(sel + " ") || s.startsWith(sel + "[");
    }

    private static String base(String selector) {
        return selector.endsWith(".Value") ? selector.substring(0, selector.length() - 6) : selector;
    }

    /** Stores a value the player entered (selector with or without ".Value"). */
    public synchronized void type(String selector, String value) {
        typed.put(base(selector), value);
    }

    /**
     * The data the binding on the selector sends now ('@' keys carry the client's value of their selector), or
     * null when nothing fits. A click takes Activating, else ValueChanged, else any binding on exactly that
     * selector (else on the same selector with/without ".Value"); a typed value fires only ValueChanged.
     */
    public synchronized Map<String, String> event(String selector, boolean valueChangedOnly) {
        Binding hit = null;
        for (int pass = 0; pass < 2 && hit == null; pass++) {
            for (Binding b : bindings.values()) {
                boolean same = pass == 0 ? b.selector().equals(selector) : base(b.selector()).equals(base(selector));
                if (!same) continue;
                if (valueChangedOnly ? b.type() == CustomUIEventBindingType.ValueChanged : rank(b) < rank(hit)) hit = b;
            }
        }
        if (hit == null) return null;
        Map<String, String> data = new LinkedHashMap<>();
        hit.data().forEach((k, v) -> data.put(k, k.startsWith("@") && v != null ? clientValue(v) : v));
        return data;
    }

    private static int rank(Binding b) {
        return b == null ? 9 : switch (b.type()) {
            case Activating -> 0;
            case ValueChanged -> 1;
            default -> 2;
        };
    }

    /** What the client holds for a selector: the typed value, else the value the page set, else "". */
    private String clientValue(String selector) {
        String t = typed.get(base(selector));
        if (t != null) return t;
        for (String s : new String[] {selector, base(selector) + ".Value", base(selector)}) {
            String v = values.get(s);
            if (v != null) return v;
        }
        return "";
    }

    /** Documents, values, bindings and typed input, one per line, indented. */
    public synchronized String describe() {
        StringBuilder sb = new StringBuilder("  documents:\n");
        for (String[] d : documents) sb.append("    ").append(d[0] == null ? "" : d[0] + " += ").append(d[1]).append('\n');
        sb.append("  values:\n");
        values.forEach((k, v) -> sb.append("    ").append(k).append(" = ").append(oneLine(v)).append('\n'));
        if (!bindings.isEmpty()) sb.append("  bindings:\n");
        for (Binding b : bindings.values()) {
            sb.append("    ").append(b.type()).append(' ').append(b.selector()).append(" -> ").append(b.data()).append('\n');
        }
        if (!typed.isEmpty()) {
            sb.append("  typed:\n");
            typed.forEach((k, v) -> sb.append("    ").append(k).append(" = ").append(oneLine(v)).append('\n'));
        }
        return sb.toString();
    }

    private static String oneLine(String s) {
        return s == null ? "null" : s.replace("\n", "\\n");
    }
}
