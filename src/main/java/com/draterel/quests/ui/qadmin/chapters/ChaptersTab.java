package com.draterel.quests.ui.qadmin.chapters;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.AdminTab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chapters page — chapter list + detail editor with sub tabs; rewards use the shared builder.
 * Shown state and reward list state reset on remount.
 */
public class ChaptersTab implements AdminTab {

  public static final String ID = "chapters";
  static final String DOC = "Pages/QuestAdmin/QaChapters.ui";

  // ── navigation + modal state ──
  /** Selected chapter id, or null when the draft has no chapters. */
  String sel;
  /** Active sub tab: 0 for identity fields, 1 for unlock / required chapters / fact, 2 Rewards. */
  int tab;

  enum Panel { EDIT, PICK_QUEST, PICK_FACT, PICK_RTYPE, PICK_LOOTBAG, PICK_ACH, DELETE }
  Panel panel = Panel.EDIT;
  /** Picker search filter. */
  String pickQuery = "";
  /** Language editor currently open, or null. */
  String langOpen;
  boolean delTakeOver = true;

  /** Highlighted quest of the selected chapter. */
  String hlQuest;
  /** Field the last jump landed on; null otherwise. */
  String focusField;
  /** Chapter ids whose Id still follows the name. */
  final Set<String> idFollowsName = new HashSet<>();
  /** Chapters whose fact key still follows the id. */
  final Set<String> factFollowsId = new HashSet<>();
  /** Id being typed but not committed yet. Null = show chapter.id. */
  String pendingId;
  /** Last Id pushed into the field. */
  String idShown;
  /** Unlock mode chosen but not yet applied. */
  final Map<String, UnlockRule.Mode> pendingMode = new HashMap<>();
  /** Facts offered by the fact pull, and what they were gathered for. */
  List<String> factPull;
  String factPullOf;

  /** Per-frame memory of what's on screen — the differential push's "did this change" input. */
  final ChaptersView.Shown shown = new ChaptersView.Shown();
  /** Rewards sub system — carries its own transient state; see {@link ChapterRewards}. */
  final ChapterRewards rewards = new ChapterRewards();

  @Override public String id() { return ID; }
  @Override public String navCount(AdminCtx c) { return String.valueOf(c.draft().chapters().size()); }

  @Override
  public void open(final String arg, final AdminCtx c) {
    // An unknown id keeps the current selection.
    if (arg != null && c.draft().chapter(arg) != null) select(arg);
    panel = Panel.EDIT;
    focusField = null;
  }

  @Override
  public void focus(final JumpTarget target, final AdminCtx c) {
    if (target == null) return;
    AdminDraft d = c.draft();
    if (target.objectId() != null && d.chapter(target.objectId()) != null) select(target.objectId());
    String f = target.field();
    focusField = f;
    panel = Panel.EDIT;
    if (f == null) return;
    // Checked first, so every "reward…" field lands on the Rewards tab.
    if (f.startsWith("reward")) tab = 2;
    else if (f.equals("unlock") || f.equals("requiredChapters") || f.equals("setsFact")) tab = 1;
    else tab = 0;
    // The index is checked against the chapter selected just above; an out-of-range index leaves
    // the old highlight.
    if (f.startsWith("quest:")) {
      Chapter ch = d.chapter(sel);
      int i = target.index();
      if (ch != null && i >= 0 && i < ch.getQuests().size()) hlQuest = ch.getQuests().get(i);
    }
    // Jumping to the name closes any open language editor so the field is visible.
    if (f.equals("name")) langOpen = null;
  }

  @Override
  public void mount(final UICommandBuilder ui, final AdminCtx c) {
    ui.append("#TabBody", DOC);
    // A freshly appended document shows nothing yet, so clearing shown makes the next render push
    // every value.
    shown.reset();
    rewards.remounted();
  }

  @Override
  public void render(final UICommandBuilder ui, final UIEventBuilder ev, final AdminCtx c, final boolean push) {
    Chapter ch = current(c.draft());
    ChaptersView.render(this, ch, ui, ev, c, push);
  }

  @Override
  public boolean handle(final String action, final String value, final AdminCtx c) {
    return ChapterActions.handle(this, action, value, c);
  }

  @Override
  public void leave(final AdminCtx c) {
    // Selection, sub tab, highlight and the follow sets survive leaving the tab.
    panel = Panel.EDIT;
    pickQuery = "";
    focusField = null;
    pendingId = null;
    idShown = null;
    factPull = null;
    rewards.leave();
  }

  // ───────────────────────── selection ─────────────────────────

  /** The selected chapter, falling back to the first one; null when the draft has no chapters. */
  Chapter current(AdminDraft d) {
    List<Chapter> all = d.chapters();
    // An empty draft also clears the selection.
    if (all.isEmpty()) { sel = null; return null; }
    Chapter ch = sel != null ? d.chapter(sel) : null;
    // A stale id, e.g. from a deleted chapter, falls back to the first chapter and repairs sel.
    if (ch == null) { ch = all.get(0); sel = ch.getId(); }
    return ch;
  }

  /** Selecting another chapter wipes the highlight and all transient picker state. */
  void select(String chapterId) {
    // Reselecting the same chapter keeps its transient state. chapterId must not be null.
    if (!chapterId.equals(sel)) {
      hlQuest = null;
      pendingId = null;
      factPull = null;
      langOpen = null;
      idShown = null;
      rewards.leave();
    }
    sel = chapterId;
  }

  // ───────────────────────── shared helpers ─────────────────────────

  static List<ChapterGraph.Node> nodes(AdminDraft d) {
    List<ChapterGraph.Node> out = new ArrayList<>();
    for (Chapter ch : d.chapters()) out.add(node(ch));
    return out;
  }

  static ChapterGraph.Node node(Chapter ch) {
    return new ChapterGraph.Node(ch.getId(), ch.getQuests(),
        UnlockRule.parse(ch.getUnlockCondition(), ch.getRequiredChapters()), ch.getSetsFact());
  }

  static String name(AdminCtx c, String chapterId) { return c.draft().displayName(Kind.CHAPTER, chapterId, c.language()); }

  /** Chapter name up to the first colon, or the whole name if there is none. */
  static String shortName(AdminCtx c, String chapterId) {
    String n = name(c, chapterId);
    int colon = n.indexOf(':');
    // The colon must be past index 0, e.g. "Act I: The Road" gives "Act I", while ":Road" stays
    // whole.
    return colon > 0 ? n.substring(0, colon).trim() : n;
  }
}
