package com.draterel.quests.ui.qadmin.chapters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The editable representation of a chapter's unlock requirement.
 *
 * <p>A chapter unlocks when its prerequisites are met. The editor has to be
 * able to read every form back, edit it, and put it down again without losing
 * anything. So the rule is modelled rather than stored as a string.</p>
 *
 * <h3>The four modes</h3>
 * <ul>
 *   <li>{@link Mode#NONE} - no condition and no chapters. Starts immediately.</li>
 *   <li>{@link Mode#CHAPTERS} - finish the listed chapters.</li>
 *   <li>{@link Mode#FACT} - {@code is set} or {@code is not set} on a fact.</li>
 *   <li>{@link Mode#CUSTOM} - a raw expression the form does not model, kept
 *       verbatim.</li>
 * </ul>
 *
 * <h3>Round-trip rules</h3>
 * <p>{@link #parse} and {@link #toCondition}/{@link #toRequiredChapters} are
 * inverses for everything the non-custom modes can express. Custom is emitted
 * as the original string, so editing other parts of a custom chapter does not
 * touch the unlock field.</p>
 *
 * <p>Immutable: every edit returns a new rule.</p>
 */
public record UnlockRule(Mode mode, String fact, boolean eq, boolean value,
                         List<String> chapters,
                         String raw, List<String> rawChapters) {

    public enum Mode { NONE, CHAPTERS, FACT, CUSTOM }

    /** A fact id: a letter or underscore, then letters, digits and underscores. */
    public static final Pattern FACT_NAME = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    /** The one fact comparison the form writes. {@code X == true}, any case. */
    private static final Pattern SIMPLE =
            Pattern.compile("^\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*(==|!=)\\s*(true|false)\\s*$",
                    Pattern.CASE_INSENSITIVE);

    /** Leading fact of one {@code &&}/{@code ||} part, for {@link #readsFacts}. */
    private static final Pattern PART_FACT =
            Pattern.compile("^\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*(==|!=|>=|<=|>|<)");

    public UnlockRule {
        // Nulls become empty lists, and the copies cannot be modified, so every accessor can
        // iterate without checks. List.copyOf rejects null elements, so a null id in either list
        // throws here.
        chapters = chapters == null ? List.of() : List.copyOf(chapters);
        rawChapters = rawChapters == null ? List.of() : List.copyOf(rawChapters);
        // fact is never null after this. raw is left as given and is only set in CUSTOM.
        fact = fact == null ? "" : fact;
    }

    // ------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------

    public static UnlockRule none() {
        return new UnlockRule(Mode.NONE, "", true, true, List.of(), null, List.of());
    }

    /** A rule waiting on a fact being set to {@code true}. */
    public static UnlockRule afterFact(String fact) {
        return new UnlockRule(Mode.FACT, fact, true, true, List.of(), null, List.of());
    }

    public static UnlockRule afterChapters(List<String> chapterIds) {
        return new UnlockRule(Mode.CHAPTERS, "", true, true, chapterIds, null, List.of());
    }

    /**
     * Parses a stored chapter into a rule.
     *
     * <p>An expression the form cannot model, or one accompanied by required
     * chapters, is kept as {@link Mode#CUSTOM} so nothing written by hand is
     * lost.</p>
     */
    public static UnlockRule parse(String condition, List<String> requiredChapters) {
        boolean hasCond = condition != null && !condition.isBlank();
        List<String> req = clean(requiredChapters);

        // A blank condition with no chapters is NONE. With chapters it is CHAPTERS, already
        // trimmed and de-duplicated by clean().
        if (!hasCond && req.isEmpty()) return none();
        if (!hasCond) return afterChapters(req);

        Matcher m = SIMPLE.matcher(condition);
        // Only collapse to the fact form when no chapters accompany it, so the
        // required chapters are never dropped.
        if (req.isEmpty() && m.matches()) {
            // The operator must match exactly, while true/false may be any case. Example:
            // "Met_Elder != FALSE" gives fact Met_Elder, eq false and value false, and is written
            // back as "Met_Elder != false".
            return new UnlockRule(Mode.FACT, m.group(1), "==".equals(m.group(2)),
                    "true".equalsIgnoreCase(m.group(3)), List.of(), null, List.of());
        }
        // Example: condition "a == true" with requires [c1] stays CUSTOM and writes back "a ==
        // true" and [c1] unchanged. Only the whitespace around the condition is dropped.
        return new UnlockRule(Mode.CUSTOM, "", true, true, List.of(), condition.trim(), req);
    }

    // ------------------------------------------------------------------
    // Output
    // ------------------------------------------------------------------

    /** The {@code unlock} expression to write, or {@code null} for none. */
    public String toCondition() {
        return switch (mode) {
            // A FACT rule with a blank fact writes no condition, which is the same output as NONE.
            case FACT -> fact.isBlank() ? null
                    : fact + (eq ? " == " : " != ") + (value ? "true" : "false");
            case CUSTOM -> raw;
            case NONE, CHAPTERS -> null;
        };
    }

    /** The {@code requires} list to write. Never null. */
    public List<String> toRequiredChapters() {
        return switch (mode) {
            case CHAPTERS -> chapters;
            case CUSTOM -> rawChapters;
            case NONE, FACT -> List.of();
        };
    }

    /** True when something is expected to write {@link #fact} set to {@code true}. */
    public boolean waitsForFact() {
        // Only the exact "== true" form counts. "x != false" means the same thing but returns
        // false here.
        return mode == Mode.FACT && !fact.isBlank() && eq && value;
    }

    // ------------------------------------------------------------------
    // Edits
    // ------------------------------------------------------------------

    /** Switches mode, seeding defaults so the card never opens empty. */
    public UnlockRule withMode(Mode next, String defaultFact, String defaultChapter) {
        // Re-picking the current mode keeps its edits instead of reseeding them.
        if (next == mode) return this;
        return switch (next) {
            case NONE -> none();
            // Only CHAPTERS fills chapters. Coming from another mode, the list is seeded from
            // defaultChapter, or left empty if that is blank.
            case CHAPTERS -> afterChapters(!chapters.isEmpty() ? chapters
                    : defaultChapter == null || defaultChapter.isBlank()
                            ? List.of() : List.of(defaultChapter));
            // Keep the current fact if there is one; otherwise seed from the
            // caller's suggestion.
            case FACT -> new UnlockRule(Mode.FACT,
                    !fact.isBlank() ? fact : nz(defaultFact), eq, value,
                    List.of(), null, List.of());
            // Never manufacture a hand-authored expression: Custom is entered
            // verbatim or arrives via parse().
            case CUSTOM -> this;
        };
    }

    public UnlockRule withFact(String newFact) {
        // Always switches to FACT and drops chapters and raw, whatever the current mode is. The
        // name is trimmed, and null becomes "".
        return new UnlockRule(Mode.FACT, nz(newFact), eq, value, List.of(), null, List.of());
    }

    public UnlockRule withEq(boolean equal) {
        // Keeps the mode. Outside FACT the flag is carried along, but toCondition ignores it.
        return new UnlockRule(mode, fact, equal, value, chapters, raw, rawChapters);
    }

    public UnlockRule withValue(boolean v) {
        return new UnlockRule(mode, fact, eq, v, chapters, raw, rawChapters);
    }

    public UnlockRule toggleChapter(String chapterId) {
        List<String> next = new ArrayList<>(chapters);
        // remove() returns false when the id is absent, so one call flips membership. Example:
        // toggling a in [a, b] gives [b]; toggling c then gives [b, c], appended at the end.
        if (!next.remove(chapterId)) next.add(chapterId);
        return afterChapters(next);
    }

    /**
     * Rewrites a chapter reference so a renamed chapter does not leave the
     * unlock pointing at a key that no longer exists.
     */
    public UnlockRule replaceChapter(String oldId, String newId) {
        if (mode != Mode.CHAPTERS && mode != Mode.CUSTOM) return this;
        List<String> src = mode == Mode.CHAPTERS ? chapters : rawChapters;
        if (!src.contains(oldId)) return this;

        // Renaming onto an id that is already present collapses the two and keeps the first
        // position. A null newId removes the entry. Example: [a, b, c] with a -> c gives [c, b].
        List<String> next = new ArrayList<>();
        for (String id : src) {
            String v = id.equals(oldId) ? newId : id;
            if (v != null && !next.contains(v)) next.add(v);
        }
        // For CUSTOM only the requires list is rewritten; the raw expression is left as written.
        return mode == Mode.CHAPTERS ? afterChapters(next)
                : new UnlockRule(Mode.CUSTOM, fact, eq, value, chapters, raw, next);
    }

    /** Fact counterpart to {@link #replaceChapter}. */
    public UnlockRule replaceFact(String oldFact, String newFact) {
        // Only a FACT rule is rewritten. A fact named inside a CUSTOM expression is not.
        if (mode == Mode.FACT && fact.equals(oldFact)) return withFact(newFact);
        return this;
    }

    // ------------------------------------------------------------------
    // Reads
    // ------------------------------------------------------------------

    /** Facts this rule waits on. */
    public List<String> readsFacts() {
        if (mode == Mode.FACT) return fact.isBlank() ? List.of() : List.of(fact);
        if (mode == Mode.CUSTOM && raw != null) {
            // Only the set of fact names is needed, not the condition's truth,
            // so scanning for them is enough here.
            List<String> out = new ArrayList<>();
            // Each && or || part contributes at most its leading fact. A part that opens with "("
            // or "!" does not match. Example: "(a == true) && b > 3" yields [b].
            for (String part : raw.split("&&|\\|\\|")) {
                Matcher m = PART_FACT.matcher(part);
                if (m.find() && !out.contains(m.group(1))) out.add(m.group(1));
            }
            return out;
        }
        return List.of();
    }

    public List<String> readsChapters() {
        return mode == Mode.CHAPTERS ? chapters
                : mode == Mode.CUSTOM ? rawChapters : List.of();
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static List<String> clean(List<String> ids) {
        List<String> out = new ArrayList<>();
        if (ids == null) return out;
        for (String id : ids) {
            if (id == null || id.isBlank()) continue;
            // Ids are trimmed before the duplicate check: [" a", "a", ""] gives [a].
            if (!out.contains(id.trim())) out.add(id.trim());
        }
        return out;
    }

    private static String nz(String s) { return s == null ? "" : s.trim(); }

    public static boolean validFactName(String name) {
        return name != null && FACT_NAME.matcher(name).matches();
    }

    @Override
    public String toString() {
        // CUSTOM prints raw and the other modes print the emitted condition. chapters prints in
        // list form, and rawChapters is not printed at all. Example: afterChapters([c1, c2])
        // prints "chapters:null[c1, c2]".
        return mode.name().toLowerCase(Locale.ROOT) + ":"
                + (mode == Mode.CUSTOM ? raw : toCondition()) + chapters;
    }
}
