package com.draterel.quests.ui.qadmin.chapters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Kapitel-APIs — Datenmodell, Verdrahtung und Order-Fix, ohne UI.
 */
public final class ChapterGraph {

    private ChapterGraph() {}

    /** Erlaubte Zeichen für Kapitel-Ids. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]+");

    /** Ein Kapitel mit seinen Quests, seiner Freischalt-Regel und dem Fakt, den es setzt. */
    public record Node(String id, List<String> quests, UnlockRule unlock, String setsFact) {
        public Node {
            // A null quest list becomes empty, and the stored list is an unmodifiable copy.
            quests = quests == null ? List.of() : List.copyOf(quests);
            // A null rule becomes none, so callers read unlock() without a null check.
            unlock = unlock == null ? UnlockRule.none() : unlock;
        }
    }

    /** Ergebnis der Prüfung einer neuen Id. */
    public enum IdCheck { OK, MISSING, INVALID, TAKEN }

    // -- Verdrahtung ---------------------------------------------------------

    /** Der automatische Fakt eines Kapitels. */
    public static String autoFact(String chapterId) {
        // Example: "intro" becomes "chapter_intro_completed".
        return "chapter_" + chapterId + "_completed";
    }

    /**
     * Wer besitzt welchen Fakt. Der automatische Fakt bindet sich an sein Kapitel, ein gesetzter Fakt nur,
     * wenn er nicht leer ist. Erste Quelle gewinnt.
     */
    public static Map<String, String> factSources(List<Node> chapters) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Node n : chapters) {
            // Within one chapter the set fact is claimed before the automatic one. Across chapters
            // the earliest in list order keeps a shared fact, so a later chapter setting
            // "chapter_a_completed" never takes it from chapter a.
            if (n.setsFact() != null && !n.setsFact().isBlank()) out.putIfAbsent(n.setsFact(), n.id());
            out.putIfAbsent(autoFact(n.id()), n.id());
        }
        return out;
    }

    /** Von welchen Kapiteln dieses hängt — die Kanten dieses Knotens. */
    public static List<String> waitsOn(List<Node> chapters, Node node) {
        List<String> out = new ArrayList<>();
        Map<String, String> src = factSources(chapters);
        if (node.unlock().waitsForFact()) {
            String from = src.get(node.unlock().fact());
            // A chapter that owns the fact it waits for is left out here; waitsForItself reports
            // that case.
            if (from != null && !from.equals(node.id())) out.add(from);
        }
        for (String id : node.unlock().readsChapters()) {
            // Ids not in the list are dropped, and the fact owner already added is not listed
            // twice.
            if (!id.equals(node.id()) && indexOf(chapters, id) >= 0 && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /** Kapitel, auf die dieses wartet und die in der Order NACH ihm stehen. */
    public static List<String> lateWaits(List<Node> chapters, Node node) {
        int own = indexOf(chapters, node.id());
        List<String> out = new ArrayList<>();
        for (String id : waitsOn(chapters, node)) {
            // If the node is not in the list, own is -1 and every wait counts as late.
            if (indexOf(chapters, id) > own) out.add(id);
        }
        return out;
    }

    /** Wartet ein Kapitel auf den Fakt, den es selbst setzt. Immer ein Zirkel. */
    public static boolean waitsForItself(List<Node> chapters, Node node) {
        if (node.unlock().mode() != UnlockRule.Mode.FACT || node.unlock().fact().isBlank()) return false;
        return node.id().equals(factSources(chapters).get(node.unlock().fact()));
    }

    /**
     * Wer hängt von diesem Kapitel ab: Kapitel, die es direkt lesen, plus Kapitel, die einen seiner Fakten lesen.
     */
    public static List<String> readers(List<Node> chapters, String chapterId) {
        Node target = find(chapters, chapterId);
        List<String> facts = new ArrayList<>();
        facts.add(autoFact(chapterId));
        // The automatic fact is always counted, even if the chapter is not found.
        if (target != null && target.setsFact() != null && !target.setsFact().isBlank()) facts.add(target.setsFact());
        List<String> out = new ArrayList<>();
        for (Node n : chapters) {
            if (n.id().equals(chapterId)) continue;
            boolean reads = n.unlock().readsChapters().contains(chapterId);
            for (String f : n.unlock().readsFacts()) reads |= facts.contains(f);
            if (reads) out.add(n.id());
        }
        return out;
    }

    /** Wer liest diesen Fakt, außer dem Kapitel {@code exceptId}. */
    public static List<String> factReaders(List<Node> chapters, String fact, String exceptId) {
        List<String> out = new ArrayList<>();
        if (fact == null || fact.isBlank()) return out;
        for (Node n : chapters) {
            if (!n.id().equals(exceptId) && n.unlock().readsFacts().contains(fact)) out.add(n.id());
        }
        return out;
    }

    // -- Order reparieren ----------------------------------------------------

    /**
     * Schreibt jedes Kapitel mit späten Wartern auf {@code afterFact} des Abschluss-Fakts seines Vorgängers um
     * (Start-Kapitel auf {@code none}). Rückgabe: nur die geänderten Kapitel.
     */
    public static Map<String, UnlockRule> fixOrder(List<Node> chapters) {
        Map<String, UnlockRule> out = new LinkedHashMap<>();
        for (int i = 0; i < chapters.size(); i++) {
            Node n = chapters.get(i);
            if (lateWaits(chapters, n).isEmpty()) continue;
            // Rules are computed from the unchanged list, so an earlier rewrite does not affect
            // later checks. The predecessor always has a lower index, so the new rule has no late
            // wait.
            out.put(n.id(), i == 0 ? UnlockRule.none() : UnlockRule.afterFact(completionFact(chapters.get(i - 1))));
        }
        return out;
    }

    /**
     * Der Fakt, der nach Abschluss dieses Kapitels feststeht. Ein gesetzter Fakt schlägt den automatischen.
     */
    public static String completionFact(Node n) {
        // Example: setsFact "boss_dead" returns "boss_dead". A blank setsFact on "intro" returns
        // "chapter_intro_completed".
        return n.setsFact() != null && !n.setsFact().isBlank() ? n.setsFact() : autoFact(n.id());
    }

    // -- Löschen ---------------------------------------------------------------

    /**
     * Neue Regeln für die Leser eines gelöschten Kapitels. Rückgabe: neue Regel NUR für betroffene Leser.
     *
     * <ul>
     *   <li>CUSTOM und CHAPTERS mit Alternativen verlieren nur das gelöschte Kapitel.</li>
     *   <li>Übernehmen: sonst erbt der Leser die Regel des gelöschten Kapitels, außer diese wartet auf den
     *       Leser selbst; dann wird er frei.</li>
     *   <li>Ohne Übernehmen wird der Leser frei.</li>
     * </ul>
     */
    public static Map<String, UnlockRule> afterDelete(List<Node> chapters, String deletedId, boolean takeOver) {
        Node gone = find(chapters, deletedId);
        Map<String, UnlockRule> out = new LinkedHashMap<>();
        if (gone == null) return out;
        for (String id : readers(chapters, deletedId)) {
            // Never null, because readers only returns ids taken from this list.
            Node n = find(chapters, id);
            UnlockRule r = n.unlock();
            UnlockRule next;
            if (r.mode() == UnlockRule.Mode.CUSTOM) {
                // Nur das gelöschte Kapitel entfernen.
                next = r.replaceChapter(deletedId, null);
            } else if (r.mode() == UnlockRule.Mode.CHAPTERS && r.chapters().size() > 1) {
                // Mit Alternativen bleibt der Leser erfüllbar.
                next = r.replaceChapter(deletedId, null);
            } else if (takeOver) {
                // Regel erben, außer sie hinge am Leser selbst; dann barrierefrei.
                next = (gone.unlock().readsChapters().contains(id) || readsOwnFact(gone, n))
                        ? UnlockRule.none() : gone.unlock();
            } else {
                next = UnlockRule.none();
            }
            out.put(id, next);
        }
        return out;
    }

    private static boolean readsOwnFact(Node gone, Node reader) {
        List<String> facts = gone.unlock().readsFacts();
        return facts.contains(autoFact(reader.id())) || (reader.setsFact() != null && facts.contains(reader.setsFact()));
    }

    // -- Fakt umbenennen -------------------------------------------------------

    /**
     * Schreibt bei allen Kapiteln außer dem Besitzer jeden Verweis auf den alten Fakt auf den neuen um
     * ({@link UnlockRule#replaceFact}). Rückgabe: nur die geänderten Kapitel.
     */
    public static Map<String, UnlockRule> renameFact(List<Node> chapters, String ownerId, String oldFact, String newFact) {
        Map<String, UnlockRule> out = new LinkedHashMap<>();
        // Blank, null or identical names return an empty map and change nothing.
        if (oldFact == null || oldFact.isBlank() || newFact == null || newFact.isBlank() || oldFact.equals(newFact)) return out;
        for (Node n : chapters) {
            if (n.id().equals(ownerId)) continue;
            UnlockRule r = n.unlock().replaceFact(oldFact, newFact);
            // Only a rule returned by replaceFact as a new instance counts as changed.
            if (r != n.unlock()) out.put(n.id(), r);
        }
        return out;
    }

    // -- Liste sortieren -------------------------------------------------------

    /** Verschiebt eine Id um {@code delta} Plätze, begrenzt auf die Listenränder. */
    public static List<String> move(List<String> order, String id, int delta) {
        List<String> out = new ArrayList<>(order);
        int i = out.indexOf(id);
        if (i < 0) return out;
        // Clamped to the list bounds. Example: size 5, i = 3, delta = +4 gives j = 4.
        int j = Math.max(0, Math.min(out.size() - 1, i + delta));
        if (i == j) return out;
        out.remove(i);
        // After removal, inserting at j leaves the id exactly at index j.
        out.add(j, id);
        return out;
    }

    // -- Ids vergeben ----------------------------------------------------------

    /** Prüft eine neue Kapitel-Id auf Leere, erlaubte Zeichen und Vergabe. */
    public static IdCheck checkNewId(String id, Collection<String> taken) {
        if (id == null || id.isBlank()) return IdCheck.MISSING;
        if (!ID.matcher(id).matches()) return IdCheck.INVALID;
        return taken.contains(id) ? IdCheck.TAKEN : IdCheck.OK;
    }

    /**
     * {@code "Die Armbrust des Jägers"} → {@code die_armbrust_des_jaegers}. Gekürzt auf höchstens 48 Zeichen.
     */
    public static String slug(String name) {
        if (name == null) return "";
        // Locale.ROOT keeps lowercasing independent of the system locale. Umlauts are replaced
        // after lowering, so "Ä" also becomes "ae".
        String s = name.toLowerCase(java.util.Locale.ROOT)
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
        // Each run of other characters, including accented letters, becomes one underscore, and
        // edge underscores are removed.
        s = s.replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        // Trailing underscores are stripped again after the cut. The result may be empty, which
        // uniqueId turns into "chapter" and checkNewId reports as MISSING.
        return s.length() > 48 ? s.substring(0, 48).replaceAll("_+$", "") : s;
    }

    public static String uniqueId(String base, Set<String> taken) {
        String b = base == null || base.isBlank() ? "chapter" : base;
        if (!taken.contains(b)) return b;
        // Suffixes start at 2. Example: with intro and intro_2 taken, the result is intro_3.
        int i = 2;
        while (taken.contains(b + "_" + i)) i++;
        return b + "_" + i;
    }

    // -- Zugriff auf nackte Id-Listen ----------------------------------------

    public static int indexOf(List<Node> chapters, String id) {
        // With duplicate ids the first match wins.
        for (int i = 0; i < chapters.size(); i++) if (chapters.get(i).id().equals(id)) return i;
        return -1;
    }

    public static Node find(List<Node> chapters, String id) {
        int i = indexOf(chapters, id);
        return i < 0 ? null : chapters.get(i);
    }
}
