package com.draterel.quests.ui.qadmin.editor.model;

import com.draterel.quests.config.Objective;
import com.draterel.quests.config.Prerequisites;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;
import com.draterel.quests.ui.qadmin.rewards.RewardEdits;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Mutationen am Entwurf, als reine statische Helfer ohne Screen-Zustand — so lassen sie sich
 * unit-testen.
 */
public final class QuestEdits {

  /** Die waehlbaren Quest-Typen. */
  public static final List<String> TYPES = List.of("daily", "weekly", "story", "side");

  /** Die vorgeschlagenen Kategorien. */
  public static final List<String> CATEGORIES = List.of(
      "gathering", "combat", "crafting", "exploration", "mixed", "main");

  public static final List<String> DIFFICULTIES = List.of("easy", "medium", "hard", "legendary");

  private QuestEdits() {
  }

  public static void type(QuestDefinition q, String type) {
    // Only exact, lowercase entries of TYPES are accepted; anything else leaves the type
    // unchanged.
    if (q == null || type == null || !TYPES.contains(type)) return;
    q.setType(type);
  }

  public static void category(QuestDefinition q, String category) {
    if (q == null || category == null || category.isBlank()) return;
    // Free text, not limited to CATEGORIES, and stored trimmed and lowercase.
    q.setCategory(category.trim().toLowerCase(Locale.ROOT));
  }

  public static void difficulty(QuestDefinition q, String difficulty) {
    if (q == null || difficulty == null || !DIFFICULTIES.contains(difficulty)) return;
    q.setDifficulty(difficulty);
  }

  /** Icon-Item-ID, oder {@code null} bei leerem/blankem Eintrag. */
  public static void icon(QuestDefinition q, String itemId) {
    if (q == null) return;
    // A non-blank id is stored as given, untrimmed.
    q.setIcon(itemId == null || itemId.isBlank() ? null : itemId);
  }

  /** Haengt ein frisches Unterziel an und gibt seinen Index zurueck (bei null-Quest {@code -1}). */
  public static int addObjective(QuestDefinition q, String type) {
    if (q == null) return -1;
    List<Objective> list = objectives(q);
    Objective o = new Objective();
    // The id is picked from the objectives already present, before this one is added.
    o.setId(nextObjectiveId(list));
    // A null type falls back to items_collected. The type is not checked against the catalog here,
    // so an unknown type keeps its normalized name, empty targets and a count of 10.
    applyType(o, ObjectiveTypes.normalize(type == null ? "items_collected" : type));
    o.setParentQuestId(q.getId());
    list.add(o);
    return list.size() - 1;
  }

  public static void removeObjective(QuestDefinition q, int i) {
    List<Objective> list = objectives(q);
    if (i < 0 || i >= list.size()) return;
    list.remove(i);
  }

  /**
   * Verschiebt das Unterziel an Index {@code i} um {@code dir} (±1) und gibt die neue Position
   * zurueck. Ausserhalb der Grenzen geht es unveraendert zurueck.
   */
  public static int moveObjective(QuestDefinition q, int i, int dir) {
    List<Objective> list = objectives(q);
    // The two entries are swapped; with |dir| > 1 the entries in between stay where they are.
    int j = i + dir;
    if (i < 0 || i >= list.size() || j < 0 || j >= list.size()) return i;
    Objective a = list.get(i);
    list.set(i, list.get(j));
    list.set(j, a);
    return j;
  }

  /** Typwechsel: kanonisiert den Alias und setzt Ziel+Count aufs Template-Default zurueck. */
  public static void objectiveType(QuestDefinition q, int i, String type) {
    Objective o = objective(q, i);
    String t = ObjectiveTypes.normalize(type);
    if (o == null || t == null || !ObjectiveTypes.known(t)) return;
    // Picking the same type, also via an alias such as talk_to_npc on interact_npc, keeps the
    // targets and the count.
    if (t.equals(ObjectiveTypes.normalize(o.getType()))) return; // kein Wechsel → State behalten
    applyType(o, t);
  }

  private static void applyType(Objective o, String type) {
    o.setType(type);
    ObjectiveTypes.Type meta = ObjectiveTypes.of(type);
    // Unknown types get no default target.
    String target = meta != null ? meta.defaultTarget() : "";
    // Typen mit Default-Ziel starten damit, alle anderen mit leerer Ziel-Liste.
    o.setTargets(target.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(target)));
    o.setCount(ObjectiveTypes.defaultCount(type));
    // Typ-spezifische Felder zuruecksetzen.
    o.setConsumeItems(false);
    o.setDeliverTo(null);
  }

  /** Ersetzt die Ziele komplett (ueber {@link Targets#merge} zusammengefuehrt). */
  public static void targets(QuestDefinition q, int i, List<String> targets) {
    Objective o = objective(q, i);
    if (o == null) return;
    // The result is copied into a fresh ArrayList, so the objective gets its own mutable list.
    o.setTargets(new ArrayList<>(Targets.merge(targets)));
  }

  /** Haengt weitere Ziele an die vorhandenen an (ueber {@link Targets#merge} zusammengefuehrt). */
  public static void addTargets(QuestDefinition q, int i, List<String> more) {
    Objective o = objective(q, i);
    if (o == null || more == null) return;
    // Existing targets come first and the new ones after, before merging.
    List<String> all = new ArrayList<>(o.getTargets());
    all.addAll(more);
    o.setTargets(new ArrayList<>(Targets.merge(all)));
  }

  public static void removeTarget(QuestDefinition q, int i, int targetIndex) {
    Objective o = objective(q, i);
    if (o == null) return;
    // Works on a copy, so an out-of-range index returns before anything is written.
    List<String> t = new ArrayList<>(o.getTargets());
    if (targetIndex < 0 || targetIndex >= t.size()) return;
    t.remove(targetIndex);
    o.setTargets(t);
  }

  /** Menge (nie negativ). Typen ohne Zaehl-Wert (z.B. {@code level_reached}) bekommen immer 1. */
  public static void count(QuestDefinition q, int i, int count) {
    Objective o = objective(q, i);
    if (o == null) return;
    ObjectiveTypes.Type meta = ObjectiveTypes.of(o.getType());
    // Uncounted types get 1 whatever is passed. Unknown types take the clamped value.
    if (meta != null && !meta.counted()) {
      o.setCount(1);
      return;
    }
    o.setCount(Math.max(0, count));
  }

  /** {@code consumeItems} — wirkt nur bei {@code items_collected}. */
  public static void consume(QuestDefinition q, int i, boolean consume) {
    Objective o = objective(q, i);
    // Silently ignored for every type but items_collected.
    if (o == null || !ObjectiveTypes.allowsConsume(o.getType())) return;
    o.setConsumeItems(consume);
  }

  /** {@code deliverTo} — wirkt nur bei {@code deliver}; {@code null}/blank raeumt auf. */
  public static void deliverTo(QuestDefinition q, int i, String citizenId) {
    Objective o = objective(q, i);
    // Silently ignored for every type but deliver.
    if (o == null || !ObjectiveTypes.usesDeliverTo(o.getType())) return;
    o.setDeliverTo(citizenId == null || citizenId.isBlank() ? null : citizenId);
  }

  /** Der Lokalisierungs-Key, unter dem ein Unterziel seinen Text hat. */
  public static String objectiveTextKey(String questId, Objective o) {
    // A null objective gives a key ending in "obj.", e.g. "quest.q1.obj.".
    return "quest." + questId + ".obj." + (o == null ? "" : o.getId());
  }

  /** Haengt eine frische Belohnung des Typs an und gibt ihren Index zurueck (sonst {@code -1}). */
  public static int addReward(QuestDefinition q, String type) {
    // The reward is built before q is checked. A null q, or a type for which create() returns
    // null, gives -1.
    Reward r = RewardEdits.create(type);
    if (q == null || r == null) return -1;
    List<Reward> list = rewards(q);
    list.add(r);
    return list.size() - 1;
  }

  public static void removeReward(QuestDefinition q, int i) {
    List<Reward> list = rewards(q);
    if (i < 0 || i >= list.size()) return;
    list.remove(i);
  }

  /** Menge der Belohnung schreiben (ueber {@link RewardMath#write}). */
  public static void rewardAmount(QuestDefinition q, int i, int amount) {
    Reward r = reward(q, i);
    if (r != null) RewardMath.write(r, amount);
  }

  /** Wert/ID aus dem rohen Feld schreiben ({@link RewardEdits#setValue}). */
  public static void rewardValue(QuestDefinition q, int i, String value) {
    RewardEdits.setValue(reward(q, i), value);
  }

  /** Editier-Wert der Belohnung. */
  public static String rewardValueOf(Reward r) {
    return RewardEdits.valueOf(r);
  }

  /** Befehlstext (wirkt nur bei {@code command}). */
  public static void rewardCommand(QuestDefinition q, int i, String command) {
    Reward r = reward(q, i);
    // Exact, case-sensitive type match.
    if (r == null || !"command".equals(r.getType())) return;
    RewardEdits.setValue(r, command);
  }

  /** {@code executor} der Belohnung setzen. */
  public static void rewardExecutor(QuestDefinition q, int i, String executor) {
    RewardEdits.setExecutor(reward(q, i), executor);
  }

  public static boolean isConsoleCommand(Reward r) {
    return RewardEdits.isConsoleCommand(r);
  }

  // ── Voraussetzungen und weitere Felder ────────────────────────────────────────────────────

  /** Erlaubt Umwuerfeln. */
  public static void rerollable(QuestDefinition q, boolean on) {
    if (q == null) return;
    options(q).setRerollable(on);
  }

  /** Die Voraussetzungen der Quest; legt sie bei Bedarf an. */
  public static Prerequisites prerequisites(QuestDefinition q) {
    // Requires a non-null q. Calling this attaches empty Prerequisites to q. The removers and the
    // off cases of minLevel and permission check getPrerequisites() directly, so they never add
    // one.
    Prerequisites p = q.getPrerequisites();
    if (p == null) {
      p = new Prerequisites();
      q.setPrerequisites(p);
    }
    return p;
  }

  /** Haengt Voraussetzungs-Quests an (ohne leere IDs, die Quest selbst und Duplikate). */
  public static void addPrerequisiteQuests(QuestDefinition q, List<String> questIds) {
    if (q == null || questIds == null) return;
    Prerequisites p = prerequisites(q);
    List<String> list = new ArrayList<>(p.getQuests());
    for (String id : questIds) {
      // IDs are compared as given, not trimmed, and input order is kept.
      if (id != null && !id.isBlank() && !id.equals(q.getId()) && !list.contains(id)) list.add(id);
    }
    p.setQuests(list);
  }

  /** Entfernt eine Voraussetzungs-Quest. */
  public static void removePrerequisiteQuest(QuestDefinition q, String questId) {
    if (q == null || q.getPrerequisites() == null) return;
    List<String> list = new ArrayList<>(q.getPrerequisites().getQuests());
    // Removes only the first equal entry.
    list.remove(questId);
    q.getPrerequisites().setQuests(list);
  }

  /** Fakt-Bedingung getrimmt ergaenzen (idempotent). */
  public static void addFact(QuestDefinition q, String condition) {
    if (q == null || condition == null || condition.isBlank()) return;
    Prerequisites p = prerequisites(q);
    List<String> list = new ArrayList<>(p.getFacts());
    // Facts are stored trimmed and compared trimmed, so " a==1" and "a==1" count once. The text is
    // not checked against FactCond.
    if (!list.contains(condition.trim())) list.add(condition.trim());
    p.setFacts(list);
  }

  public static void removeFact(QuestDefinition q, int i) {
    if (q == null || q.getPrerequisites() == null) return;
    List<String> list = new ArrayList<>(q.getPrerequisites().getFacts());
    if (i < 0 || i >= list.size()) return;
    list.remove(i);
    q.getPrerequisites().setFacts(list);
  }

  /** Achievement-ID ergaenzen (idempotent). */
  public static void addAchievement(QuestDefinition q, String achievementId) {
    if (q == null || achievementId == null || achievementId.isBlank()) return;
    Prerequisites p = prerequisites(q);
    List<String> list = new ArrayList<>(p.getAchievements());
    // Achievement IDs are neither trimmed nor compared trimmed.
    if (!list.contains(achievementId)) list.add(achievementId);
    p.setAchievements(list);
  }

  public static void removeAchievement(QuestDefinition q, String achievementId) {
    if (q == null || q.getPrerequisites() == null) return;
    List<String> list = new ArrayList<>(q.getPrerequisites().getAchievements());
    list.remove(achievementId);
    q.getPrerequisites().setAchievements(list);
  }

  /** Min-Level (0/unter 1 = aus). */
  public static void minLevel(QuestDefinition q, int level) {
    if (q == null) return;
    // A level of zero or less with no prerequisites does nothing, so switching it off never
    // creates the object. With prerequisites present, -5 is stored as 0.
    if (level <= 0 && q.getPrerequisites() == null) return;
    prerequisites(q).setMinLevel(Math.max(0, level));
  }

  /** Liest den Knoten der ersten nicht negierten Permission-Bedingung, sonst {@code null}. */
  public static String permission(QuestDefinition q) {
    if (q == null || q.getPrerequisites() == null) return null;
    for (Prerequisites.CustomCondition c : q.getPrerequisites().getConditions()) {
      // Negated permission conditions are skipped here and left untouched by the setter.
      if (c != null && "permission".equals(c.getType()) && !c.isNegated()) return c.getValue();
    }
    return null;
  }

  /** Berechtigung setzen/leeren — ersetzt NUR nicht negierte Permission-Bedingungen, Rest bleibt. */
  public static void permission(QuestDefinition q, String node) {
    if (q == null) return;
    String n = node == null ? "" : node.trim();
    if (n.isEmpty() && q.getPrerequisites() == null) return;
    Prerequisites p = prerequisites(q);
    List<Prerequisites.CustomCondition> list = new ArrayList<>(p.getConditions());
    // Every non-negated permission condition is removed, so at most one remains. Null entries and
    // other condition types stay. The new condition goes to the end.
    list.removeIf(c -> c != null && "permission".equals(c.getType()) && !c.isNegated());
    if (!n.isEmpty()) list.add(Prerequisites.CustomCondition.permission(n));
    p.setConditions(list);
  }

  /** Folge-Quest (nicht die Quest selbst; leer = keine). */
  public static void nextQuest(QuestDefinition q, String questId) {
    if (q == null) return;
    // A self-reference is stored as null; other IDs are stored untrimmed.
    q.setNextQuest(questId == null || questId.isBlank() || questId.equals(q.getId()) ? null : questId);
  }

  /** Vollendungs-Fakt (frei benannt; leer = keiner). */
  public static void setsFact(QuestDefinition q, String fact) {
    if (q == null) return;
    q.setSetsFact(fact == null || fact.isBlank() ? null : fact.trim());
  }

  // ── Optionen (strukturierte Umschalter) ───────────────────────────────────────────────────

  public static QuestDefinition.QuestOptions options(QuestDefinition q) {
    // Requires a non-null q, and attaches a fresh QuestOptions when none is present.
    QuestDefinition.QuestOptions o = q.getOptions();
    if (o == null) {
      o = new QuestDefinition.QuestOptions();
      q.setOptions(o);
    }
    return o;
  }

  /** Reihenfolge der Ziele erzwingen; ausschalten schaltet auch die Options-Kopie ab. */
  public static void sequential(QuestDefinition q, boolean on) {
    if (q == null) return;
    q.setSequential(on);
    // The options copy can only be cleared here, never set. on=true keeps its old value and
    // on=false forces false. Missing options are not created.
    if (q.getOptions() != null) q.getOptions().setSequential(on && q.getOptions().isSequential());
  }

  public static void autoStart(QuestDefinition q, boolean on) {
    if (q != null) options(q).setAutoStart(on);
  }

  public static void autoClaim(QuestDefinition q, boolean on) {
    if (q != null) options(q).setAutoClaim(on);
  }

  public static void trackable(QuestDefinition q, boolean on) {
    if (q != null) options(q).setTrackable(on);
  }

  public static void hidden(QuestDefinition q, boolean on) {
    if (q != null) options(q).setHidden(on);
  }

  // ── Hilfen ────────────────────────────────────────────────────────────────────────────────

  /** Ob die Quest taeglich oder woechentlich ist. */
  public static boolean isPeriodic(QuestDefinition q) {
    return q != null && (q.isDaily() || q.isWeekly());
  }

  /** Naechste freie {@code obj_<n>} oberhalb der hoechsten vorhandenen Nummer und der Listenlaenge. */
  static String nextObjectiveId(List<Objective> list) {
    int max = 0;
    for (Objective o : list) {
      String id = o.getId();
      if (id != null && id.startsWith("obj_")) {
        try {
          max = Math.max(max, Integer.parseInt(id.substring(4)));
        } catch (NumberFormatException ignored) {
          // frei benannte Ziele zaehlen nicht mit
        }
      }
    }
    // Numbering starts past both the highest number and the list size. With obj_2, boss and obj_1,
    // max is 2 and size is 3, so the result is "obj_4". The loop then steps past any id already
    // taken.
    int n = Math.max(max, list.size()) + 1;
    String id = "obj_" + n;
    while (hasId(list, id)) id = "obj_" + ++n;
    return id;
  }

  private static boolean hasId(List<Objective> list, String id) {
    for (Objective o : list) {
      if (id.equals(o.getId())) return true;
    }
    return false;
  }

  // ── Zugriff mit Nullschutz ────────────────────────────────────────────────────────────────

  public static List<Objective> objectives(QuestDefinition q) {
    if (q == null) return new ArrayList<>();
    List<Objective> list = q.getObjectives();
    // A list that is not an ArrayList is copied and written back, so add, remove and set on the
    // returned list change q. An empty list is also replaced by a fresh copy. A null q gets a
    // detached list, and edits to it are lost.
    if (!(list instanceof ArrayList) || list.isEmpty()) {
      // in eine veraenderbare ArrayList umkopieren und zurueckschreiben
      list = new ArrayList<>(list);
      q.setObjectives(list);
    }
    return list;
  }

  public static List<Reward> rewards(QuestDefinition q) {
    if (q == null) return new ArrayList<>();
    List<Reward> list = q.getRewards();
    if (!(list instanceof ArrayList) || list.isEmpty()) {
      // The same rule as objectives(), applied to rewards.
      list = new ArrayList<>(list);
      q.setRewards(list);
    }
    return list;
  }

  public static Objective objective(QuestDefinition q, int i) {
    // Bounds are checked on the raw list. The element comes from objectives(), which may write a
    // copy back into q.
    return q == null || q.getObjectives() == null || i < 0 || i >= q.getObjectives().size()
        ? null : objectives(q).get(i);
  }

  public static Reward reward(QuestDefinition q, int i) {
    return q == null || q.getRewards() == null || i < 0 || i >= q.getRewards().size()
        ? null : rewards(q).get(i);
  }
}
