package com.draterel.quests.ui.qadmin.editor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Greedy-Umbruch nach gemessener Breite: flache Geschwister-Elemente (Chips, IDs, Optionen)
 * werden nach ihren Breiten in Zeilen gepackt, die in die Panel-Breite passen.
 */
public final class Pack {
  private Pack() {}

  /**
   * Packt Breiten sequenziell in Zeilen; {@code first} reduziert die Breite der ERSTEN Zeile
   * (ein Inline-Label davor). Reihenfolge bleibt erhalten.
   */
  public static List<List<Integer>> rows(List<Integer> widths, int rowWidth, int first) {
    List<List<Integer>> rows = new ArrayList<>();
    List<Integer> row = new ArrayList<>();
    // The label width counts only against the first row. Negative values are treated as 0.
    int used = Math.max(0, first);
    for (int i = 0; i < widths.size(); i++) {
      int w = Math.max(0, widths.get(i));
      // A row is closed only when it already holds an element, so an element wider than rowWidth
      // is still placed, alone on its row. With rowWidth 100, first 30 and widths [80], the result
      // is [[], [0]].
      if (!row.isEmpty() && used + w > rowWidth) {
        rows.add(row);
        row = new ArrayList<>();
        used = 0;
      } else if (row.isEmpty() && rows.isEmpty() && used > 0 && used + w > rowWidth) {
        // überbreites Element bekommt (nach dem Label) trotzdem seine eigene Zeile
        rows.add(row);
        row = new ArrayList<>();
        used = 0;
      }
      row.add(i);
      used += w;
    }
    // The last row is always added, so empty input yields one empty row.
    rows.add(row);
    return rows;
  }

  /** Zeilenindex je Element (auf {@code maxRows-1} gedeckelt — Überlaufende teilen die letzte Zeile). */
  public static int[] rowOf(List<Integer> widths, int rowWidth, int first, int maxRows) {
    int[] out = new int[widths.size()];
    // A maxRows of 1 or less puts every element on row 0.
    int last = Math.max(0, maxRows - 1);
    List<List<Integer>> rows = rows(widths, rowWidth, first);
    for (int r = 0; r < rows.size(); r++) {
      for (int i : rows.get(r)) {
        out[i] = Math.min(r, last);
      }
    }
    return out;
  }

  /** Tatsächliche Zeilenzahl eines {@link #rowOf}-Ergebnisses. */
  public static int rowCount(int[] rowOf) {
    int max = 0;
    for (int r : rowOf) {
      max = Math.max(max, r);
    }
    // An empty array still reports one row.
    return max + 1;
  }

  /**
   * Wie viele Elemente aus {@code widths} in {@code room} passen, wenn rechts noch eine
   * {@code moreWidth}-breite Überlauf-Schaltfläche Platz braucht. Passt alles ohne diese
   * Reserve, passen ALLE (k == size).
   */
  public static int fitCount(List<Integer> widths, int room, int moreWidth) {
    int total = 0;
    for (int w : widths) {
      total += Math.max(0, w);
    }
    if (total <= room) {
      return widths.size();
    }
    int k = 0, used = 0;
    // Example: widths [40, 40, 40], room 100, moreWidth 20. The total of 120 does not fit, and
    // 40+40+20 = 100 fits, so the result is 2.
    while (k < widths.size() && used + Math.max(0, widths.get(k)) + moreWidth <= room) {
      used += Math.max(0, widths.get(k));
      k++;
    }
    return k;
  }

  /**
   * Kürzt {@code text} mit "…" auf höchstens {@code maxWidth} PX, gemessen mit
   * {@link #textWidth}. Surrogat-Paare werden nie halbiert.
   */
  public static String fitText(String text, int maxWidth, double fontPx) {
    if (text == null) {
      return "";
    }
    if (textWidth(text, fontPx) <= maxWidth) {
      return text;
    }
    for (int n = text.length() - 1; n > 0; n--) {
      // Cut points right after a high surrogate are skipped, so the pair stays whole.
      if (Character.isHighSurrogate(text.charAt(n - 1))) {
        continue;
      }
      // Trailing blanks are dropped before the ellipsis. n > 0 keeps at least one character; if
      // nothing fits, "" is returned.
      String s = text.substring(0, n).stripTrailing() + "…";
      if (textWidth(s, fontPx) <= maxWidth) {
        return s;
      }
    }
    return "";
  }

  /** Heuristische Breite eines Strings in PX (Zeichenklassen-Schätzung mal Schriftgröße). */
  public static int textWidth(String text, double fontPx) {
    if (text == null || text.isEmpty()) {
      return 0;
    }
    double w = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == ' ' || c == '.' || c == ',' || c == 'i' || c == 'l' || c == 'j' || c == '|') {
        w += 0.30;
      } else if (c == 'm' || c == 'w' || c == 'M' || c == 'W') {
        w += 0.85;
      } else if (Character.isUpperCase(c) || Character.isDigit(c)) {
        w += 0.62;
      } else {
        w += 0.54;
      }
    }
    // Factors are fractions of the font size. "Hi" at 10 px is (0.62 + 0.30) * 10 = 9.2, which
    // rounds up to 10. Each half of a surrogate pair counts 0.54.
    return (int) Math.ceil(w * fontPx);
  }

  /** Zeilen-Fingerabdruck aus den Elementanzahlen je Zeile. */
  public static String signature(List<List<Integer>> rows) {
    StringBuilder sb = new StringBuilder();
    for (List<Integer> r : rows) {
      // Only the per-row counts enter, e.g. "3,2,". Layouts with equal counts per row give equal
      // signatures.
      sb.append(r.size()).append(',');
    }
    return sb.toString();
  }
}
