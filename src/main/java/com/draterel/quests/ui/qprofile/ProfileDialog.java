package com.draterel.quests.ui.qprofile;

import com.draterel.quests.citizen.QuestNPCProfile.ChoiceDef;
import com.draterel.quests.citizen.QuestNPCProfile.DialogDef;
import com.draterel.quests.citizen.QuestNPCProfile.DialogNodeDef;
import com.draterel.quests.citizen.QuestNPCProfile.SimpleDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Model of a profile's dialog plus the rules the dialog editor needs (ids, the
 * start node, the node graph, actions). Everything here works on plain
 * {@link String} ids.
 *
 * <p>The start node is the <b>first declared</b> node.
 *
 * <p>A {@code null} next / macro means <i>none</i>; blank values are normalised
 * to {@code null} by every {@code with...} of a node or choice.
 *
 * <p>A <b>simple</b> dialog (no {@code nodes}) is held as a single pseudo text
 * node so the editor works on one list either way; only the writer needs to know
 * which shape to emit. All mutators return a fresh record.
 */
public record ProfileDialog(
        String speaker,
        boolean simple,
        List<Node> nodes,
        String accept,
        String decline) {

    /** Fallbacks the accept/decline buttons use when empty. */
    public static final String SHARED_ACCEPT = "npc.common.accept";
    public static final String SHARED_DECLINE = "npc.common.decline";

    /** Maximum length of a node id. */
    public static final int MAX_ID_LENGTH = 40;

    public ProfileDialog {
        // List.copyOf throws on a null list or a null element, so every node must be present; the
        // copy also keeps callers from changing the model through their own list.
        nodes = List.copyOf(nodes);
    }

    /** One node of a dialog — text or choice, mirroring {@link DialogNodeDef}. */
    public record Node(String id, boolean choice, List<String> lines,
                       String next, String macro, List<Choice> choices, String speaker) {

        public Node {
            // The same null rule applies to lines and choices, which is why read() passes lines
            // through copy(), turning null lines into empty strings.
            lines = List.copyOf(lines);
            choices = List.copyOf(choices);
        }

        public Node withId(String v) { return new Node(v, choice, lines, next, macro, choices, speaker); }
        public Node withChoice(boolean v) { return new Node(id, v, lines, next, macro, choices, speaker); }
        public Node withLines(List<String> v) { return new Node(id, choice, v, next, macro, choices, speaker); }
        public Node withNext(String v) { return new Node(id, choice, lines, blankToNull(v), macro, choices, speaker); }
        public Node withMacro(String v) { return new Node(id, choice, lines, next, blankToNull(v), choices, speaker); }
        public Node withChoices(List<Choice> v) { return new Node(id, choice, lines, next, macro, v, speaker); }
    }

    /** One answer button — mirrors {@link ChoiceDef}. */
    public record Choice(String text, String next, String macro) {
        public Choice withText(String v) { return new Choice(v, next, macro); }
        public Choice withNext(String v) { return new Choice(text, blankToNull(v), macro); }
        public Choice withMacro(String v) { return new Choice(text, next, blankToNull(v)); }
    }

    // ----------------------------------------------------------- read / write

    /**
     * Lifts a (possibly absent) {@link DialogDef} into a model. A def with {@code nodes}
     * becomes a node dialog; otherwise it is treated as simple and its {@code lines} /
     * {@code action} become the single text node.
     */
    public static ProfileDialog read(DialogDef def) {
        if (def == null) return null;
        if (def.nodes == null || def.nodes.isEmpty()) {
            Node block = new Node("", false, copy(def.lines), null, blankToNull(def.action),
                    List.of(), null);
            return new ProfileDialog(def.speaker, true, List.of(block),
                    def.acceptButton, def.declineButton);
        }
        List<Node> nodes = new ArrayList<>(def.nodes.size());
        for (DialogNodeDef n : def.nodes) {
            // Null entries are skipped, so model indices can differ from the def's list positions.
            if (n == null) continue;
            List<Choice> choices = new ArrayList<>();
            if (n.choices != null) {
                for (ChoiceDef c : n.choices) {
                    if (c == null) continue;
                    choices.add(new Choice(nz(c.text), blankToNull(c.next), blankToNull(c.macro)));
                }
            }
            nodes.add(new Node(nz(n.id), isChoice(n.type), copy(n.lines),
                    blankToNull(n.next), blankToNull(n.macro), choices, n.speaker));
        }
        return new ProfileDialog(def.speaker, false, nodes, def.acceptButton, def.declineButton);
    }

    /** Lifts a {@link SimpleDialog} into the same model a profile dialog maps to. */
    public static ProfileDialog read(SimpleDialog def) {
        if (def == null) return null;
        if (def.nodes == null || def.nodes.isEmpty()) {
            Node block = new Node("", false, copy(def.lines), null, null, List.of(), null);
            return new ProfileDialog(def.speaker, true, List.of(block), null, null);
        }
        // Only speaker and nodes are carried over; the flat lines of a SimpleDialog that has nodes
        // are not read.
        DialogDef asDef = new DialogDef();
        asDef.speaker = def.speaker;
        asDef.nodes = def.nodes;
        return read(asDef);
    }

    /**
     * Writes this model into a fresh def. Of {@code original} only the flat
     * {@code lines} and {@code action} are carried over; a simple model replaces
     * them with its single block, a node model writes its nodes next to them.
     */
    public DialogDef writeInto(DialogDef original) {
        DialogDef out = new DialogDef();
        if (original != null) {
            // Taken from original so a node model still writes the old flat fields next to its
            // nodes.
            out.lines = original.lines == null ? null : new ArrayList<>(original.lines);
            out.action = original.action;
            out.nodes = null;
        }
        // Only the speaker is normalised; the button keys are written as they are.
        out.speaker = blankToNull(speaker);
        out.acceptButton = accept;
        out.declineButton = decline;

        if (simple) {
            Node block = nodes.isEmpty() ? null : nodes.get(0);
            out.lines = block == null ? new ArrayList<>() : new ArrayList<>(block.lines());
            out.action = block == null ? null : block.macro();
            out.nodes = null;
            return out;
        }
        out.nodes = new ArrayList<>(nodes.size());
        for (Node n : nodes) {
            DialogNodeDef d = new DialogNodeDef();
            d.id = n.id();
            // Read back by isChoice, which ignores case and surrounding spaces; any other type
            // reads as a text node.
            d.type = n.choice() ? "CHOICE" : "TEXT";
            d.speaker = n.speaker();
            d.lines = new ArrayList<>(n.lines());
            d.next = n.next();
            d.macro = n.macro();
            // A CHOICE with no answer yet serialises an empty list rather than none.
            if (n.choice() || !n.choices().isEmpty()) {
                d.choices = new ArrayList<>(n.choices().size());
                for (Choice c : n.choices()) {
                    ChoiceDef cd = new ChoiceDef();
                    cd.text = c.text();
                    cd.next = c.next();
                    cd.macro = c.macro();
                    d.choices.add(cd);
                }
            }
            out.nodes.add(d);
        }
        return out;
    }

    /**
     * Writes this model as a {@link SimpleDialog} — the counterpart of {@link #read(SimpleDialog)}.
     * A simple model joins the lines of all nodes into the flat list; otherwise the
     * nodes are written and the flat lines of {@code original} are kept.
     */
    public SimpleDialog writeSimpleInto(SimpleDialog original) {
        SimpleDialog out = new SimpleDialog();
        out.speaker = blankToNull(speaker);
        if (simple) {
            out.lines = new ArrayList<>();
            // The lines of all nodes are joined in order. No macro is written in this shape.
            for (Node n : nodes) out.lines.addAll(n.lines());
            out.nodes = null;
            return out;
        }
        // Called with null so only the nodes are taken; the flat lines come from original below.
        DialogDef asDef = writeInto(null);
        out.nodes = asDef.nodes;
        out.lines = original != null && original.lines != null
                ? new ArrayList<>(original.lines) : null;
        return out;
    }

    // ------------------------------------------------------------------ reads

    public Node node(int index) {
        return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }

    public int indexOf(String id) {
        // An empty id never matches, so the simple block (id "") and id-less nodes can never be
        // pointer targets.
        if (id == null || id.isEmpty()) return -1;
        for (int i = 0; i < nodes.size(); i++) if (id.equals(nodes.get(i).id())) return i;
        return -1;
    }

    /** How many references point at a node id (next pointers and choice nexts). */
    public int refsTo(String id) {
        if (id == null || id.isEmpty()) return 0;
        int c = 0;
        for (Node n : nodes) {
            if (id.equals(n.next())) c++;
            for (Choice ch : n.choices()) if (id.equals(ch.next())) c++;
        }
        return c;
    }

    /** How often an id is used as a node id. */
    public int idCount(String id) {
        int c = 0;
        // Unlike indexOf, this counts empty and null ids too.
        for (Node n : nodes) if (Objects.equals(n.id(), id)) c++;
        return c;
    }

    /**
     * The ids reachable from the first node, following the next pointer of text
     * nodes and the choice nexts of choice nodes. Empty for a simple dialog.
     */
    public Set<String> reachable() {
        Set<String> seen = new LinkedHashSet<>();
        if (simple || nodes.isEmpty()) return seen;
        List<String> queue = new ArrayList<>();
        queue.add(nodes.get(0).id());
        while (!queue.isEmpty()) {
            String id = queue.remove(0);
            // The seen set stops cycles and repeated targets. An id with no matching node is still
            // recorded, so dangling pointers show up in the result. A first node with an empty id
            // yields just the empty id.
            if (id == null || !seen.add(id)) continue;
            int i = indexOf(id);
            if (i < 0) continue;
            Node n = nodes.get(i);
            // Choice nodes follow only their choices and ignore their own next; text nodes follow
            // only next and ignore any choices they carry.
            if (n.choice()) {
                for (Choice c : n.choices()) if (c.next() != null) queue.add(c.next());
            } else if (n.next() != null) {
                queue.add(n.next());
            }
        }
        return seen;
    }

    /** Every action the dialog declares — node macros and choice macros. */
    public List<ActionSpec> actions() {
        List<ActionSpec> out = new ArrayList<>();
        for (Node n : nodes) {
            if (n.choice()) {
                // A choice node's own macro is only listed when it is set.
                for (Choice c : n.choices()) out.add(ActionSpec.parse(c.macro()));
                if (n.macro() != null) out.add(ActionSpec.parse(n.macro()));
            } else {
                out.add(ActionSpec.parse(n.macro()));
            }
        }
        return out;
    }

    public boolean has(ActionSpec.Kind kind) {
        for (ActionSpec a : actions()) if (a.kind() == kind) return true;
        return false;
    }

    public boolean hasCommand() {
        return has(ActionSpec.Kind.COMMAND);
    }

    /** Every text a player can read — node lines and choice texts. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Node n : nodes) {
            out.addAll(n.lines());
            for (Choice c : n.choices()) out.add(c.text());
        }
        return out;
    }

    /** Whether accepting is implied: a simple dialog in the offer phase has no buttons of its own. */
    public boolean implicitAccept(Phase phase) {
        return simple && phase == Phase.OFFER;
    }

    public ProfileDialog withSpeaker(String v) {
        return new ProfileDialog(v, simple, nodes, accept, decline);
    }

    public ProfileDialog withNode(int index, Node node) {
        // An out-of-range index returns this unchanged, as do the other editors.
        if (index < 0 || index >= nodes.size()) return this;
        List<Node> next = new ArrayList<>(nodes);
        next.set(index, node);
        return new ProfileDialog(speaker, simple, next, accept, decline);
    }

    // ------------------------------------------------------------------ nodes

    /**
     * Turns a simple dialog into nodes for the given phase.
     *
     * <p>For {@link Phase#OFFER} all lines but the last become a text node
     * {@code text} leading to a choice node {@code angebot} that holds the last line
     * and an accept button (running {@code start_quest}) and a decline button. In
     * any other phase the block becomes a single text node keeping its macro.
     * A dialog that already has nodes is returned untouched.
     */
    public ProfileDialog toNodes(Phase phase) {
        if (!simple) return this;
        // An empty node list is treated as one empty block.
        Node block = nodes.isEmpty() ? new Node("", false, List.of(), null, null, List.of(), null)
                : nodes.get(0);
        List<Node> out = new ArrayList<>();
        if (phase == Phase.OFFER) {
            List<String> lines = block.lines();
            // Blank button keys fall back to the shared keys. The fields themselves stay unchanged
            // in the result.
            String acceptText = accept == null || accept.isBlank() ? SHARED_ACCEPT : accept;
            String declineText = decline == null || decline.isBlank() ? SHARED_DECLINE : decline;
            List<Choice> buttons = List.of(
                    new Choice(acceptText, null, "start_quest"),
                    new Choice(declineText, null, null));
            // With a single line there is no text node and the choice node opens the dialog.
            // Example: lines [a, b, c] give text [a, b] -> angebot [c]; no lines give an empty
            // angebot.
            if (lines.size() > 1) {
                out.add(new Node("text", false,
                        lines.subList(0, lines.size() - 1), "angebot", null, List.of(), null));
            }
            List<String> last = lines.isEmpty() ? List.of() : List.of(lines.get(lines.size() - 1));
            out.add(new Node("angebot", true, last, null, null, buttons, null));
        } else {
            // Outside the offer phase the block keeps its macro. In the offer phase the block's
            // macro is dropped and only the accept button runs start_quest.
            out.add(new Node("text", false, block.lines(), null, block.macro(), List.of(), null));
        }
        return new ProfileDialog(speaker, false, out, accept, decline);
    }

    /** A node id no other node carries. */
    public String freeId(String base) {
        String b = sanitizeId(base);
        if (b.isEmpty()) b = "knoten";
        String id = b;
        int c = 2;
        while (idCount(id) > 0) id = b + "_" + (c++);
        return id;
    }

    /**
     * Appends a node and returns the result with {@code simple = false}. A simple
     * dialog is first turned into nodes by {@link #toNodes(Phase)}; outside the
     * offer phase its text node then points at the new node.
     */
    public ProfileDialog addNode(boolean choice, String id, String firstLine, Phase phase) {
        // Captured before toNodes, because base is never simple afterwards.
        boolean wasSimple = simple;
        ProfileDialog base = toNodes(phase);
        List<Node> out = new ArrayList<>(base.nodes());
        List<String> lines = firstLine == null ? List.of() : List.of(firstLine);
        // The id is used as given, neither sanitised nor checked; freeId supplies one that no node
        // carries.
        Node fresh = new Node(id, choice, lines, null, null, List.of(), null);
        // In the offer phase, or when the dialog already had nodes, the new node is appended
        // without any pointer to it.
        if (wasSimple && phase != Phase.OFFER && !out.isEmpty()) {
            Node text = out.get(0);
            // The macro moves to an appended text node and stays on the opening
            // node when a choice node is appended.
            if (!choice) fresh = fresh.withMacro(text.macro());
            out.set(0, text.withNext(id)
                    .withMacro(choice ? text.macro() : null));
        }
        out.add(fresh);
        return new ProfileDialog(speaker, false, out, accept, decline);
    }

    /**
     * Renames a node to the sanitised {@code newId}. {@code linkId} is the id the
     * pointers still carry ({@code null} means the node's current id); next pointers
     * and choice nexts are moved from it to the new id when {@link #canFollow} allows.
     */
    public ProfileDialog renameNode(int index, String newId, String linkId) {
        Node n = node(index);
        // Simple dialogs have a single unnamed block and are not renamed.
        if (n == null || simple) return this;
        String v = sanitizeId(newId);
        String from = linkId == null ? n.id() : linkId;
        // Decided on the list before the rename. When it is false, only the id changes and
        // pointers keep the old id.
        boolean follow = canFollow(index, v, from);
        List<Node> out = new ArrayList<>(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            Node y = i == index ? nodes.get(i).withId(v) : nodes.get(i);
            if (follow) {
                if (from.equals(y.next())) y = y.withNext(v);
                List<Choice> cs = new ArrayList<>(y.choices().size());
                for (Choice c : y.choices()) {
                    cs.add(from.equals(c.next()) ? c.withNext(v) : c);
                }
                y = y.withChoices(cs);
            }
            out.add(y);
        }
        return new ProfileDialog(speaker, false, out, accept, decline);
    }

    /**
     * Whether pointers may be followed onto {@code newId}: both ids must be
     * non-empty and no other node may carry either of them.
     */
    public boolean canFollow(int index, String newId, String linkId) {
        if (newId == null || newId.isEmpty() || linkId == null || linkId.isEmpty()) return false;
        for (int i = 0; i < nodes.size(); i++) {
            // Pointers are moved only if newId is free elsewhere and linkId names no other node.
            // Otherwise the rename would redirect references meant for a different node.
            if (i != index && nodes.get(i).id().equals(newId)) return false;
        }
        for (int i = 0; i < nodes.size(); i++) {
            if (i != index && nodes.get(i).id().equals(linkId)) return false;
        }
        return true;
    }

    /** Removes a node and clears every pointer at it. Refuses the last node. */
    public ProfileDialog deleteNode(int index) {
        // Refuses simple dialogs and the last remaining node. Later nodes shift down one index,
        // and deleting index 0 makes the next node the start.
        if (simple || nodes.size() < 2 || index < 0 || index >= nodes.size()) return this;
        String id = nodes.get(index).id();
        List<Node> out = new ArrayList<>(nodes.size() - 1);
        for (int i = 0; i < nodes.size(); i++) {
            if (i == index) continue;
            Node y = nodes.get(i);
            // A node without an id has no pointers to clear.
            if (!id.isEmpty()) {
                if (id.equals(y.next())) y = y.withNext(null);
                List<Choice> cs = new ArrayList<>(y.choices().size());
                for (Choice c : y.choices()) {
                    cs.add(id.equals(c.next()) ? c.withNext(null) : c);
                }
                y = y.withChoices(cs);
            }
            out.add(y);
        }
        return new ProfileDialog(speaker, false, out, accept, decline);
    }

    public ProfileDialog setType(int index, boolean choice) {
        Node n = node(index);
        if (n == null || simple || n.choice() == choice) return this;
        // Turning a node into text drops its choices. Turning it into a choice keeps next, which
        // reachable() then ignores.
        return withNode(index, choice ? n.withChoice(true) : n.withChoice(false).withChoices(List.of()));
    }

    public ProfileDialog setNext(int index, String next) {
        Node n = node(index);
        // Refused on a simple dialog, since its block has no graph. setMacro is allowed there
        // because the block's macro is the flat action.
        return n == null || simple ? this : withNode(index, n.withNext(next));
    }

    public ProfileDialog setMacro(int index, String macro) {
        Node n = node(index);
        return n == null ? this : withNode(index, n.withMacro(macro));
    }

    public ProfileDialog addLine(int index, String key) {
        Node n = node(index);
        if (n == null) return this;
        List<String> lines = new ArrayList<>(n.lines());
        lines.add(key);
        return withNode(index, n.withLines(lines));
    }

    public ProfileDialog setLine(int index, int line, String key) {
        Node n = node(index);
        if (n == null || line < 0 || line >= n.lines().size()) return this;
        List<String> lines = new ArrayList<>(n.lines());
        lines.set(line, key);
        return withNode(index, n.withLines(lines));
    }

    public ProfileDialog removeLine(int index, int line) {
        Node n = node(index);
        if (n == null || line < 0 || line >= n.lines().size()) return this;
        List<String> lines = new ArrayList<>(n.lines());
        lines.remove(line);
        return withNode(index, n.withLines(lines));
    }

    public ProfileDialog addChoice(int index, String textKey) {
        Node n = node(index);
        // Only choice nodes take answers.
        if (n == null || !n.choice()) return this;
        List<Choice> cs = new ArrayList<>(n.choices());
        cs.add(new Choice(textKey, null, null));
        return withNode(index, n.withChoices(cs));
    }

    public ProfileDialog removeChoice(int index, int choice) {
        // A null replacement makes editChoice remove the entry.
        return editChoice(index, choice, null);
    }

    public ProfileDialog setChoiceText(int index, int choice, String textKey) {
        Choice c = choice(index, choice);
        return c == null ? this : editChoice(index, choice, c.withText(textKey));
    }

    public ProfileDialog setChoiceNext(int index, int choice, String next) {
        Choice c = choice(index, choice);
        return c == null ? this : editChoice(index, choice, c.withNext(next));
    }

    public ProfileDialog setChoiceMacro(int index, int choice, String macro) {
        Choice c = choice(index, choice);
        return c == null ? this : editChoice(index, choice, c.withMacro(macro));
    }

    public Choice choice(int index, int choice) {
        Node n = node(index);
        return n == null || choice < 0 || choice >= n.choices().size() ? null : n.choices().get(choice);
    }

    private ProfileDialog editChoice(int index, int choice, Choice replacement) {
        Node n = node(index);
        if (n == null || choice < 0 || choice >= n.choices().size()) return this;
        List<Choice> cs = new ArrayList<>(n.choices());
        if (replacement == null) cs.remove(choice); else cs.set(choice, replacement);
        return withNode(index, n.withChoices(cs));
    }

    // --------------------------------------------------------------- helpers

    /**
     * Keeps only {@code a-z A-Z 0-9 _}, capped to {@link #MAX_ID_LENGTH} characters.
     * {@code null} gives an empty string.
     */
    public static String sanitizeId(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        // The cap counts kept characters, so "a b-c" gives "abc". Non-ASCII letters are dropped.
        for (int i = 0; i < raw.length() && sb.length() < MAX_ID_LENGTH; i++) {
            char c = raw.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isChoice(String type) {
        // For example, " choice " counts as a choice node.
        return type != null && type.trim().toUpperCase(Locale.ROOT).equals("CHOICE");
    }

    private static List<String> copy(List<String> lines) {
        List<String> out = new ArrayList<>();
        if (lines == null) return out;
        // Null lines become "" because the Node constructor rejects null elements.
        for (String l : lines) out.add(l == null ? "" : l);
        return out;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
