package com.draterel.quests.ui.qadmin.editor.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Katalog der Ziel-Typen. Bildet Alias-Namen auf den kanonischen Objective-Typ ab UND bestimmt,
 * welcher Picker das Ziel auswaehlt, ob das Ziel mehrfach moeglich ist, Default-Ziel/-Count und
 * ob der Typ einen Zaehl-Wert traegt.
 */
public final class ObjectiveTypes {

  /**
   * Welcher Auswahl-Dialog (Picker) den Typ befuellt. [NONE] = kein Ziel-Picker (Ziel implizit,
   * z.B. "player", "total").
   */
  public enum Picker { BLOCK, MOB, ITEM, NPC, ZONE, CAUSE, COMMAND, LEVEL, NONE }

  /** Metadaten EINES Ziel-Typs. */
  public record Type(
      String id,
      Picker picker,
      String defaultTarget,
      boolean multi,
      boolean counted
  ) {
    /** Lokalisierungs-Schluessel des Typ-Namens. */
    public String labelKey() { return "qadmin.editor.obj.type." + id; }

    /** Lokalisierungs-Schluessel des Mengen-Hinweises. */
    public String unitKey() { return "qadmin.editor.obj.unit." + id; }

    /** Ob ein Ziel per Picker gewaehlt werden muss (kein Default-Ziel und ein Picker vorhanden). */
    public boolean needsTarget() {
      // Catalog entries never have a null defaultTarget, since every add() call passes a string.
      // For example, blocks_mined needs a picked target, while kills starts with any_mob.
      return defaultTarget.isEmpty() && picker != Picker.NONE;
    }
  }

  /** Typ-ID → Typ, in Definitionsreihenfolge. */
  private static final Map<String, Type> TYPES = new LinkedHashMap<>();

  static {
    // This order is the order all() returns. Re-adding an id would replace its meta but keep the
    // id's first position.
    add("blocks_mined", Picker.BLOCK, "", true, true);
    add("blocks_chopped", Picker.BLOCK, "any", true, true);
    add("blocks_dug", Picker.BLOCK, "", true, true);
    add("blocks_placed", Picker.BLOCK, "", true, true);
    add("blocks_harvested", Picker.BLOCK, "", true, true);
    add("flowers_picked", Picker.BLOCK, "any", true, true);
    add("kills", Picker.MOB, "any_mob", true, true);
    add("player_kills", Picker.NONE, "player", false, true);
    add("damage_dealt", Picker.MOB, "any", true, true);
    add("damage_taken", Picker.CAUSE, "any", false, true);
    add("items_crafted", Picker.ITEM, "", true, true);
    add("items_collected", Picker.ITEM, "", true, true);
    add("deliver", Picker.ITEM, "", true, true);
    add("interact_npc", Picker.NPC, "", false, true);
    add("zone_discovered", Picker.ZONE, "any", true, true);
    add("distance_traveled", Picker.NONE, "any", false, true);
    add("playtime_minutes", Picker.NONE, "total", false, true);
    add("command_executed", Picker.COMMAND, "", true, true);
    // level_reached and guild_level are not counted, so QuestEdits.count pins their count to 1.
    add("level_reached", Picker.LEVEL, "", false, false);
    add("wait", Picker.NONE, "", false, true);
    add("guild_join", Picker.NONE, "", false, true);
    add("guild_create", Picker.NONE, "", false, true);
    add("guild_level", Picker.LEVEL, "", false, false);
    add("guild_lock", Picker.NONE, "", false, true);
    add("guild_donate", Picker.ITEM, "any", true, true);
  }

  private ObjectiveTypes() {
  }

  private static void add(
      String id, Picker picker, String target, boolean multi, boolean counted) {
    TYPES.put(id, new Type(id, picker, target, multi, counted));
  }

  /** Alle vom Editor anbietbaren Typen, in Definitionsreihenfolge. */
  public static List<Type> all() {
    // An immutable snapshot; callers cannot change the catalog through it.
    return List.copyOf(TYPES.values());
  }

  /**
   * Kanonischer Typ-Name: getrimmt und kleingeschrieben; `talk_to_npc`/`zones_discovered` werden
   * auf `interact_npc`/`zone_discovered` abgebildet, alle anderen Namen bleiben wie sie sind.
   */
  public static String normalize(String id) {
    if (id == null) return null;
    String k = id.trim().toLowerCase(Locale.ROOT);
    // Aliases are looked up after trimming and lowercasing, so " Talk_To_NPC " gives interact_npc.
    return ALIASES.getOrDefault(k, k);
  }

  /** Meta des Typs oder {@code null} fuer unbekannte Typen ({@link #known} = exakt dann non-null). */
  public static Type of(String id) {
    String n = normalize(id);
    // Null and unknown ids give null, so known() is false for them.
    return n == null ? null : TYPES.get(n);
  }

  public static boolean known(String id) {
    return of(id) != null;
  }

  /** Typischer Default-Count je Typ. */
  public static int defaultCount(String id) {
    String n = normalize(id);
    // The checks run on the normalized id, so aliases get the same defaults. Null and unknown ids
    // fall through to 10.
    if ("wait".equals(n)) return 30;
    if ("level_reached".equals(n) || "interact_npc".equals(n) || "zone_discovered".equals(n)) return 1;
    if ("guild_join".equals(n) || "guild_create".equals(n) || "guild_level".equals(n)) return 1;
    return 10;
  }

  /** Nur `items_collected` kennt `consumeItems`. */
  public static boolean allowsConsume(String id) {
    return "items_collected".equals(normalize(id));
  }

  /** Nur `deliver` traegt einen `deliverTo`-NPC. */
  public static boolean usesDeliverTo(String id) {
    return "deliver".equals(normalize(id));
  }

  /**
   * This is initialized after the static block above. add() does not read it, but normalize() must
   * not be called from that block or it would hit a null map.
   */
  private static final Map<String, String> ALIASES = Map.ofEntries(
      Map.entry("talk_to_npc", "interact_npc"),
      Map.entry("zones_discovered", "zone_discovered")
  );
}
