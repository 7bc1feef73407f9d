package com.draterel.quests.ui.qadmin.editor.model;

import java.util.Locale;

/**
 * Die Wahl "Bei Vollendung" als reiner Typ OHNE Screen-Abhängigkeit, damit das Verhalten je Wahl
 * unit-testbar bleibt. Abgeleitet aus "wiederholbar" plus Cooldown-Stunden.
 */
public enum Repeat {

  /** Einmalig. */
  ONCE,

  /** Sofort wiederholbar ohne Cooldown. */
  NOW,

  /** Nach der Vollendung N Stunden warten, dann aufs Neue verfügbar. */
  COOLDOWN;

  /** Cooldown-Voreinstellung in Stunden, wenn der Wert leer/ungültig ist. */
  public static final int DEFAULT_HOURS = 24;

  /** Obergrenze des Cooldowns (1 Jahr). */
  public static final int MAX_HOURS = 8760;

  /** Liest den Wahl-Zustand aus "wiederholbar" + Cooldown. */
  public static Repeat of(boolean repeatable, int cooldownHours) {
    if (!repeatable) {
      return ONCE;
    }
    // A repeatable quest with a zero or negative cooldown counts as NOW.
    return cooldownHours > 0 ? COOLDOWN : NOW;
  }

  /** Ob die Quest nach der Vollendung wieder erreichbar ist (kein {@link #ONCE}). */
  public boolean repeatable() {
    return this != ONCE;
  }

  /**
   * Der zu schreibende Cooldown je Wahl: nur bei {@link #COOLDOWN} echte Stunden (leer/ungültig →
   * {@link #DEFAULT_HOURS}, gedeckelt auf {@link #MAX_HOURS}), sonst {@code 0}.
   */
  public int hours(int requested) {
    // ONCE and NOW always write 0, whatever was requested.
    if (this != COOLDOWN) {
      return 0;
    }
    if (requested <= 0) {
      return DEFAULT_HOURS;
    }
    // For example, 0 gives 24 and 10000 gives 8760 (365 × 24).
    return Math.min(MAX_HOURS, requested);
  }

  /** Lokalisierungs-Schluessel der Wahl. */
  public String key() {
    return "qadmin.editor.rep." + name().toLowerCase(java.util.Locale.ROOT);
  }

  /** Parst eine Stunden-Eingabe defensiv: nur Ziffern zaehlen, ohne Ziffern → {@code 0}, Obergrenze greift. */
  public static int parseHours(String text) {
    if (text == null) return 0;
    // All non-digits are dropped: "12h" gives 12, "-5" gives 5 and "1.5" gives 15. Input with no
    // digits gives 0, which hours() turns into DEFAULT_HOURS.
    String digits = text.replaceAll("[^0-9]", "");
    if (digits.isEmpty()) return 0;
    // Seven or more digits go straight to MAX_HOURS, so parseInt never sees a value beyond int
    // range.
    if (digits.length() > 6) return MAX_HOURS;
    return Math.min(MAX_HOURS, Integer.parseInt(digits));
  }
}
