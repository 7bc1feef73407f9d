/*
 * Edits the reward list of one chapter in the admin chapters page. Click and input actions pass
 * through handle and input to the shared RewardBuilder, and each call wraps the chapter in a fresh
 * ChapterHost adapter. Picker requests from the host store the row index in slot and switch the
 * panel. The pickType, pickLootbag and pickAchievement callbacks later read that slot, apply the
 * pick and clear it. Every write copies the reward list, calls setRewards, marks the draft edited
 * and sets pushValues so the next render pushes the field values.
 */
package com.draterel.quests.ui.qadmin.chapters;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.ui.itempicker.ItemPicker;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.config.Reward;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.Tone;
import com.draterel.quests.ui.qadmin.rewards.RewardBuilder;
import com.draterel.quests.ui.qadmin.rewards.RewardEdits;
import com.draterel.quests.ui.qadmin.rewards.RewardHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The reward list on a chapter, built with the shared {@link RewardBuilder}. This class is mostly a
 * {@link RewardHost} adapter onto chapter.rewards plus the item/bag/achievement picker callbacks and
 * the console-command gate. List state resets on remount; the slot is cleared on leave.
 */
final class ChapterRewards {

  /** Add/replace slot: 0≤slot&lt;size replaces in place, anything else appends. -1 = none. */
  int slot = -1;
  /**
   * Every host built here shares this one state, so a pushValues flag set by an edit survives
   * until render clears it.
   */
  private final RewardHost.ListState list = new RewardHost.ListState();

  void remounted() {
    list.reset();
  }

  void leave() {
    slot = -1;
  }

  // ───────────────────────── handle ─────────────────────────

  boolean handle(final ChaptersTab t, final String[] p, final Chapter ch, final AdminCtx c) {
    // A part array without a verb at p[1] is not a reward action, so false lets the caller try
    // other handlers.
    if (p.length < 2) return false;
    if ("add".equals(p[1])) {
      // Add always appends, so any slot left from an earlier pick is dropped before the type
      // picker opens.
      slot = -1;
      t.panel = ChaptersTab.Panel.PICK_RTYPE;
      t.pickQuery = "";
      return true;
    }
    // The rest of the parts rejoin as one argument: parts {…, "del", "3"} give "3", an extra
    // fourth part "x" gives "3:x", and two parts give null.
    String arg = p.length > 2 ? p[2] : null;
    if (p.length > 3) arg = arg + ":" + p[3];
    return RewardBuilder.handle(p[1], arg, host(t, ch, c));
  }

  void input(
      final ChaptersTab t, final String[] p, final String value,
      final Chapter ch, final AdminCtx c) {
    // Rebuilds the field key as rw.<p[2]>:<p[3]>, the reverse of inputField, which strips the rw.
    // prefix.
    if (p.length < 4) return;
    RewardBuilder.input("rw." + p[2] + ":" + p[3], value, host(t, ch, c));
  }

  // ───────────────────────── pick callbacks ─────────────────────────

  void pickType(ChaptersTab t, Chapter ch, String type, AdminCtx c) {
    // A type that RewardEdits cannot create is ignored, and the slot stays as it was.
    if (RewardEdits.create(type) == null) return;
    if ("command".equals(type) && !c.mayConsole()) {
      c.status(c.t("qadmin.editor.rw.console_denied"), Tone.BAD);
      return;
    }
    // The copy is what gets edited and handed to setRewards, so the list returned by getRewards is
    // not changed in place.
    List<Reward> rewards = new ArrayList<>(ch.getRewards());
    // With three rewards, slot 1 replaces the second reward, while slot -1 or 3 appends a new one.
    boolean replace = slot >= 0 && slot < rewards.size();
    // Picking the row's current type changes nothing and only returns to the editor.
    if (replace && type.equals(rewards.get(slot).getType())) { back(t); return; }
    int index;
    if (replace) {
      rewards.set(slot, RewardEdits.changeType(rewards.get(slot), type));
      index = slot;
    } else {
      rewards.add(RewardEdits.create(type));
      index = rewards.size() - 1;
    }
    ch.setRewards(rewards);
    c.draft().markEdited();
    list.pushValues = true;
    back(t);
    c.status(c.t("qadmin.chapters.rw.status.added", c.t("qadmin.editor.rw.type." + type)), Tone.GOLD);
    // A new item reward opens the item picker straight away.
    if ("item".equals(type)) pickItem(ch.getId(), index, rewards.get(index), c);
    // pickItem already holds the index, so clearing the slot here does not affect the item picker.
    slot = -1;
  }

  /** Writes the picked lootbag id into the lootbag reward at the slot. */
  void pickLootbag(ChaptersTab t, Chapter ch, String lootbagId, AdminCtx c) {
    setPicked(t, ch, "lootbag", lootbagId, c);
  }

  /** Writes the picked achievement id into the title or achievement reward at the slot. */
  void pickAchievement(ChaptersTab t, Chapter ch, String achievementId, AdminCtx c) {
    // A title reward also points at an achievement, so both take the achievement id.
    setPicked(t, ch, null, achievementId, c);
  }

  /**
   * A null expectedType accepts title or achievement rows. An out-of-range slot writes nothing but
   * still clears the slot and returns.
   */
  private void setPicked(ChaptersTab t, Chapter ch, String expectedType, String value, AdminCtx c) {
    List<Reward> list = new ArrayList<>(ch.getRewards());
    if (slot >= 0 && slot < list.size()) {
      Reward r = list.get(slot);
      boolean fits = expectedType == null
          ? ("title".equals(r.getType()) || "achievement".equals(r.getType()))
          : expectedType.equals(r.getType());
      if (fits) {
        // The list copy is shallow, so r is the chapter's own reward object and is changed in
        // place.
        RewardEdits.setValue(r, value);
        ch.setRewards(list);
        c.draft().markEdited();
        this.list.pushValues = true;
      }
    }
    slot = -1;
    back(t);
  }

  /**
   * Sub tab 2 is the Rewards tab of the chapter editor.
   */
  private static void back(ChaptersTab t) { t.panel = ChaptersTab.Panel.EDIT; t.tab = 2; }

  /** Item picker → rewards[i].itemId, applied only on a picked or confirmed result. */
  private static void pickItem(String chapterId, int i, Reward r, AdminCtx c) {
    // The reward's current item id is passed as the picker's starting value.
    String current = r.getItemId();
    AdminDraft draft = c.draft();
    c.pickItem(ItemPicker.Request.single(
        c.t("qadmin.chapters.rw.item.title"), c.t("qadmin.chapters.rw.item.sub"), current), res -> {
      if (res == null || res.id() == null) return;
      if (res.kind() != ItemPicker.Kind.PICKED && res.kind() != ItemPicker.Kind.CONFIRMED) return;
      // The chapter is looked up again by id when the result arrives, not taken from the caller.
      Chapter ch = draft.chapter(chapterId);
      if (ch == null) return;
      List<Reward> list = new ArrayList<>(ch.getRewards());
      // The index and type are checked again because the list may have changed while the picker
      // was open.
      if (i < 0 || i >= list.size() || !"item".equals(list.get(i).getType())) return;
      list.get(i).setItemId(res.id());
      ch.setRewards(list);
      draft.markEdited();
    });
  }

  // ───────────────────────── render ─────────────────────────

  void render(
      final ChaptersTab t, final Chapter ch, final UICommandBuilder ui, final UIEventBuilder ev,
      final AdminCtx c, final boolean push, final List<com.draterel.quests.admin.Issue> issues) {
    ui.set("#ChRIntro.Text", c.t("qadmin.chapters.rw.intro"));

    boolean console = c.mayConsole();
    // The lock note appears only for admins who may not use console commands.
    ui.set("#ChRwLock.Visible", !console);
    if (!console) ui.set("#ChRwLockText.Text", c.t("qadmin.editor.rw.lock_note"));

    ui.set("#ChRwAdd.Text", c.t("qadmin.chapters.rw.add"));
    Bind.click(ev, "#ChRwAdd", "chapters:rw:add");

    boolean empty = ch.getRewards().isEmpty();
    ui.set("#ChRwEmpty.Visible", empty);
    if (empty) ui.set("#ChRwEmpty.Text", c.t("qadmin.chapters.rw.empty"));

    RewardBuilder.render(ui, ev, host(t, ch, c, issues), "#ChRwList", push);
    // Field values are pushed on the first render after an edit only.
    list.pushValues = false;
  }

  // ───────────────────────── host + gate ─────────────────────────

  private RewardHost host(ChaptersTab t, Chapter ch, AdminCtx c) {
    // Handle and input need no validation issues, so those hosts get an empty list.
    return host(t, ch, c, List.of());
  }

  private RewardHost host(ChaptersTab t, Chapter ch, AdminCtx c, List<Issue> issues) {
    // A new adapter is built on every call, but all of them share the same ListState.
    return new ChapterHost(t, ch, c, issues, list);
  }

  /** Chapter-scope {@link RewardHost}: rewards live on the chapter, pickers open chapter panels. */
  private record ChapterHost(
      ChaptersTab t, Chapter ch, AdminCtx c,
      List<Issue> issues, RewardHost.ListState state) implements RewardHost {

    @Override public AdminCtx ctx() { return c; }
    @Override public RewardHost.ListState listState() { return state; }
    @Override public List<Reward> rewards() { return ch.getRewards(); }
    @Override public void changed(List<Reward> rewards) { ch.setRewards(rewards); c.draft().markEdited(); }
    @Override public int rowWidth() { return 482; }
    @Override public boolean typePicker() { return true; } // chapter rows change type from the Type pill
    @Override public boolean convertAction() { return true; }
    @Override public String action(String verb) { return Bind.action("chapters", "rw:" + verb); }
    /**
     * A field such as rw.2:amount becomes the action part in:rw:2:amount.
     */
    @Override public String inputField(String field) { return Bind.action("chapters", "in:rw:" + field.substring("rw.".length())); }

    // Worst issue on a field, or null. An ERROR beats a WARN.
    @Override public Severity worst(String field) {
      Issue i = issue(field);
      return i != null ? i.severity() : null;
    }

    @Override public String issueText(String field) {
      Issue i = issue(field);
      return i != null ? c.t(i.key(), i.args()) : null;
    }

    /**
     * INFO issues and issues without a target field are skipped. A field matches exactly or as a
     * prefix before a colon, so reward.1 also matches reward.1:itemId. The first match is kept
     * unless a later ERROR replaces it.
     */
    private Issue issue(String field) {
      Issue best = null;
      for (Issue is : issues) {
        if (is.severity() == Severity.INFO || is.target() == null || is.target().field() == null) continue;
        String f = is.target().field();
        if (!f.equals(field) && !f.startsWith(field + ":")) continue;
        if (best == null || is.severity() == Severity.ERROR) best = is;
      }
      return best;
    }

    @Override public void pickItem(int index, Reward reward) { ChapterRewards.pickItem(ch.getId(), index, reward, c); }

    @Override public void pickLootbag(int index, Reward reward) {
      // The lootbag panel's pick later reads this slot through pickLootbag and setPicked.
      t.rewards.slot = index; t.panel = ChaptersTab.Panel.PICK_LOOTBAG; t.pickQuery = "";
    }

    @Override public void pickAchievement(int index, Reward reward) {
      t.rewards.slot = index; t.panel = ChaptersTab.Panel.PICK_ACH; t.pickQuery = "";
    }

    @Override public void pickType(int index) {
      t.rewards.slot = index; t.panel = ChaptersTab.Panel.PICK_RTYPE; t.pickQuery = "";
    }
  }

  /** A console command reward that this admin may not edit. */
  static boolean locked(Reward r, AdminCtx c) {
    // Rows for which this returns true are command rewards that the current admin lacks console
    // permission to edit.
    return RewardEdits.isConsoleCommand(r) && !c.mayConsole();
  }
}
