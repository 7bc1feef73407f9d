package com.draterel.quests.service.players;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.admin.References;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PendingReward;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.data.QuestProgress;
import com.draterel.quests.facts.FactsDatabase;
import com.draterel.quests.service.QuestAdminAccess;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.service.StreakTracker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Facade of the per-player admin tool: save-wide {@code admin/players/} store
 * (name index, offline op queue, audit log, quest-migration ledger)
 * plus live apply on the player thread, the offline-queue & online-pickup
 * paths, name search, snapshot assembly, the side-effect-free check, and
 * the audit / revert flow.
 *
 * A store file that cannot be read is kept as {@code .corrupt-<epoch>} and the
 * store starts empty.
 *
 * Apply model:
 * <ul>
 *   <li>target online → {@link #applyLive} runs on the player's own thread; the
 *       result is handed to a future so the UI can re-render.</li>
 *   <li>target offline → validated and enqueued
 *       ({@link #apply} returns {@link ActionResult.Status#QUEUED}); applied when the
 *       player next joins ({@link #applyQueued}).</li>
 * </ul>
 */
public final class PlayerAdminService {
    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");
    /** How long a live read or apply waits for the player's thread. */
    private static final long LIVE_TIMEOUT_SECONDS = 5;
    /** Localization key used when the live apply fails because the player left mid-flight. */
    private static final String LEFT_KEY = "qadmin.players.op.failed.left";

    /** Op value that force-completes a quest without paying its rewards. */
    public static final String NO_REWARDS = "no_rewards";

    /** Online/offline filter of the search overlay. */
    public enum Filter { ALL, ONLINE, OFFLINE }

    private final QuestPlugin plugin;

    /**
     * The stores are volatile because init replaces them while other threads may read them.
     */
    private volatile PlayerNameIndex names = new PlayerNameIndex();
    private volatile PlayerOpQueue queue = new PlayerOpQueue();
    private volatile AdminAuditLog log = new AdminAuditLog();
    private volatile QuestMigrations migrations = new QuestMigrations();

    public PlayerAdminService(QuestPlugin plugin) {
        this.plugin = plugin;
    }

    /** Load the four stores from disk, seeding the name index from {@code players/} if it is empty. */
    public void init() {
        Path dir = folder();
        try {
            names = PlayerNameIndex.load(dir.resolve("names.json"));
        } catch (Exception e) {
            // Any load failure, not just an I/O one, makes the store start empty. The unreadable
            // file is moved aside, not overwritten by the next flush.
            keepCorrupt(dir.resolve("names.json"), e);
            names = new PlayerNameIndex();
        }
        try {
            queue = PlayerOpQueue.load(dir.resolve("queue.json"));
        } catch (Exception e) {
            keepCorrupt(dir.resolve("queue.json"), e);
            queue = new PlayerOpQueue();
        }
        try {
            log = AdminAuditLog.load(dir.resolve("log.json"));
        } catch (Exception e) {
            keepCorrupt(dir.resolve("log.json"), e);
            log = new AdminAuditLog();
        }
        try {
            migrations = QuestMigrations.load(dir.resolve("migrations.json"));
        } catch (Exception e) {
            keepCorrupt(dir.resolve("migrations.json"), e);
            migrations = new QuestMigrations();
        }
        // Seeding also runs after a store file was found corrupt and replaced with an empty index,
        // so the search is not left blank.
        if (names.size() == 0) {
            int seeded = names.seedFromPlayerFiles(
                    plugin.getQuestConfig().getDataFolder().resolve("players"));
            if (seeded > 0) {
                LOGGER.info("Admin player index seeded with " + seeded + " players");
            }
        }
    }

    /** Persist all four stores best-effort. */
    public void flush() {
        // Each store is saved on its own, so one failed write does not keep the others from being
        // written. Only IOException is caught here.
        Path dir = folder();
        try {
            queue.save(dir.resolve("queue.json"));
        } catch (IOException e) {
            LOGGER.warning("Failed to save the admin player queue: " + e.getMessage());
        }
        try {
            log.save(dir.resolve("log.json"));
        } catch (IOException e) {
            LOGGER.warning("Failed to save the admin player log: " + e.getMessage());
        }
        try {
            names.save(dir.resolve("names.json"));
        } catch (IOException e) {
            LOGGER.warning("Failed to save the admin player index: " + e.getMessage());
        }
        try {
            migrations.save(dir.resolve("migrations.json"));
        } catch (IOException e) {
            LOGGER.warning("Failed to save the admin quest migrations: " + e.getMessage());
        }
    }

    private static void keepCorrupt(Path file, Exception cause) {
        try {
            // A backup is named like names.json.corrupt-<epoch millis>, so repeated failures never
            // overwrite an earlier backup.
            Path backup = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
            Files.move(file, backup);
            LOGGER.warning("Admin player tool file " + file.getFileName() + " unreadable (" + cause.getMessage()
                    + "), kept as " + backup.getFileName() + ", starting empty");
        } catch (IOException e) {
            LOGGER.warning("Admin player tool file " + file.getFileName() + " unreadable and not movable: " + e.getMessage());
        }
    }

    // ── Feeds ─────────────────────────────────────────────────────────────────

    /** Record a join in the name index. */
    public void onPlayerJoin(UUID player, String name) {
        names.put(player, name, System.currentTimeMillis());
    }

    /**
     * Record a quit in the name index: the player becomes offline, so the search
     * finds them and their active quests are known without loading their data.
     */
    public void onPlayerQuit(UUID player, PlayerQuestData data) {
        PlayerNameIndex.Entry e = names.get(player);
        // An existing index name is kept over the data's username. A player seen for the first
        // time at quit takes the data's name, or null when there is no data.
        names.put(player, e != null ? e.name() : (data != null ? data.getUsername() : null), System.currentTimeMillis());
        if (data != null) {
            names.setActive(player, new ArrayList<>(data.getActiveQuests().keySet()));
        }
    }

    /**
     * A quest save changed ids: record the rename/delete step in the migration
     * ledger and migrate what is known now — every online player's data
     * (on their own thread) and the offline index entries' active lists.
     */
    public void onContentSaved(Map<String, String> renamed, List<String> deleted, String admin) {
        // Map.copyOf and List.copyOf throw on null keys, values or elements, so the ledger step
        // holds immutable copies without nulls.
        QuestMigrations.Step step = new QuestMigrations.Step(System.currentTimeMillis(),
                renamed == null ? Map.of() : Map.copyOf(renamed),
                deleted == null ? List.of() : List.copyOf(deleted), admin);
        migrations.add(step);
        List<QuestMigrations.Step> one = List.of(step);
        for (UUID id : plugin.getOnlinePlayers().keySet()) {
            plugin.runOnPlayerThread(id, p -> {
                PlayerQuestData data = plugin.getQuestService().getPlayerData(id);
                // Online players get just this new step. Offline players get every recorded step
                // when their data is next loaded, through migrateOnLoad.
                if (QuestMigrations.apply(data, one, this::questExists)) {
                    plugin.getQuestService().adminChanged(p);
                    saveNow(id, data);
                }
            });
        }
        for (PlayerNameIndex.Entry e : names.all()) {
            // Online players were migrated above from live data. Entries with no active quests
            // have nothing to rename.
            if (e.active().isEmpty() || plugin.getPlayer(e.uuid()) != null) continue;
            names.setActive(e.uuid(), QuestMigrations.applyToIds(e.active(), one, this::questExists));
        }
        persistSoon();
    }

    /**
     * A player's data came off disk: run every recorded quest-migration step over
     * it, so renames and deletes made while the player was away reach their data.
     */
    public void migrateOnLoad(PlayerQuestData data) {
        List<QuestMigrations.Step> steps = migrations.steps();
        // With no steps recorded, or no data, there is nothing to migrate.
        if (steps.isEmpty() || data == null) return;
        if (QuestMigrations.apply(data, steps, this::questExists)) {
            LOGGER.info("Admin quest renames/deletes applied to the quest data of " + data.getUsername());
        }
    }

    private boolean questExists(String id) {
        return plugin.getQuestConfig().getQuestById(id) != null;
    }

    /**
     * Per-quest player counts. Online players are read from live engine state
     * (active and completed); offline players only add to the active count,
     * from the name index's active lists. The counts are flagged as complete
     * only when no offline player is known.
     */
    public References.PlayerCounts playerCounts(String questId) {
        int active = 0;
        int completed = 0;
        // The online set is copied once. The offline loop then skips exactly the players counted
        // as online, even if someone joins or leaves in between.
        Set<UUID> online = new HashSet<>(plugin.getOnlinePlayers().keySet());
        for (UUID id : online) {
            try {
                PlayerQuestData data = plugin.getQuestService().getPlayerData(id);
                if (data == null) continue;
                if (data.hasActiveQuest(questId)) active++;
                if (data.hasCompletedQuest(questId)) completed++;
            } catch (RuntimeException skip) {
                LOGGER.fine("Player count read skipped for " + id + ": " + skip);
            }
        }
        boolean offlineKnown = false;
        for (PlayerNameIndex.Entry e : names.all()) {
            if (online.contains(e.uuid())) continue;
            offlineKnown = true;
            if (e.active().contains(questId)) active++;
        }
        // The counts are complete only with no offline entries, because offline players add
        // nothing to the completed count.
        return new References.PlayerCounts(active, completed, !offlineKnown);
    }

    /**
     * The players (known, online + offline) who currently have a quest active.
     * Online players read their live engine state; offline ones read the name
     * index's active list. Capped by {@code limit} when it is positive.
     */
    public List<PlayerHit> withActiveQuest(String questId, int limit) {
        List<PlayerHit> out = new ArrayList<>();
        if (questId == null) return out;
        // Walk every known player via the unfiltered search, the same enumeration
        // the picker uses.
        for (PlayerHit h : search("", Filter.ALL, 0)) {
            boolean has;
            if (h.online()) {
                try {
                    PlayerQuestData data = plugin.getQuestService().getPlayerData(h.uuid());
                    has = data != null && data.hasActiveQuest(questId);
                } catch (RuntimeException unavailable) {
                    has = false;
                }
            } else {
                PlayerNameIndex.Entry e = names.get(h.uuid());
                has = e != null && e.active().contains(questId);
            }
            if (has) out.add(h);
            // The limit is checked after each hit. A positive limit returns at most that many
            // players.
            if (limit > 0 && out.size() >= limit) break;
        }
        return out;
    }

    /** Whether queued admin ops wait for this player. */
    public boolean hasQueued(UUID player) {
        return player != null && queue.has(player);
    }

    /**
     * Join path: play out a player's queued admin ops on their thread.
     * Failed ops are audited as failed; an op that failed because the player
     * left is put back in the queue for the next pickup.
     * A queued revert carries its {@code revertOf}, taken from its audit row.
     */
    public void applyQueued(Player player) {
        if (player == null) return;
        UUID id = player.getUuid();
        // take empties this player's queue at once. Ops that are not requeued below are gone after
        // the next flush.
        List<PlayerOp> ops = queue.take(id);
        boolean requeued = false;
        for (PlayerOp op : ops) {
            AuditEntry row = log.get(op.id());
            // The revertOf link comes from the audit row because the queue keeps only the op.
            // Without it, a failed queued revert could not put its original back to APPLIED.
            ActionResult r = applyLive(op, player, row != null ? row.revertOf() : null);
            if (!r.ok()) {
                LOGGER.info("Queued admin action " + op.kind() + " for " + id + " failed: " + r.messageKey());
                // Only the "left" failure is requeued. applyLive returns it before writing any
                // audit row, so the QUEUED row stays valid for the next pickup. Every other
                // failure has already been audited as FAILED and is dropped.
                if (LEFT_KEY.equals(r.messageKey())) {
                    // The player left mid-pickup: keep the op for the next join.
                    queue.add(op);
                    requeued = true;
                }
            }
        }
        // Only write when something was taken from or put back into the queue.
        if (!ops.isEmpty() || requeued) persistSoon();
    }

    // ── Search & snapshot ─────────────────────────────────────────────────────

    /**
     * Name search over online players (first, sorted by name) and the players
     * known to the name index.
     */
    public List<PlayerHit> search(String query, Filter filter, int limit) {
        Filter f = filter == null ? Filter.ALL : filter;
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        Map<UUID, PlayerHit> out = new LinkedHashMap<>();
        if (f != Filter.OFFLINE) {
            // Online players first (match by name; worlds/active counts from live state).
            List<PlayerHit> online = new ArrayList<>();
            for (UUID id : plugin.getOnlinePlayers().keySet()) {
                PlayerRef ref = plugin.getPlayerRef(id);
                String name = ref != null ? ref.getUsername() : String.valueOf(id);
                // A negative rank means the name does not match the query. The lastSeen of 0 is
                // only there to build the entry for ranking.
                if (PlayerNameIndex.rank(new PlayerNameIndex.Entry(id, name, 0), q) < 0) continue;
                online.add(new PlayerHit(id, name, true, System.currentTimeMillis(),
                        queue.forPlayer(id).size(), activeCount(id), worldName(id)));
            }
            online.sort(Comparator.comparing(h -> h.name().toLowerCase(Locale.ROOT)));
            for (PlayerHit h : online) out.put(h.uuid(), h);
        }
        if (f != Filter.ONLINE) {
            for (PlayerNameIndex.Entry e : names.search(q, 0)) {
                if (out.containsKey(e.uuid())) continue;
                // Players who are online now but were not listed above stay out of the offline
                // results. This keeps the OFFLINE filter free of online players.
                if (plugin.getPlayer(e.uuid()) != null) continue;
                out.put(e.uuid(), new PlayerHit(e.uuid(), e.name(), false, e.lastSeen(),
                        queue.forPlayer(e.uuid()).size(), e.active().size(), null));
            }
        }
        List<PlayerHit> list = new ArrayList<>(out.values());
        // The sublist is copied so the result does not hold a view of the longer list.
        return limit > 0 && list.size() > limit ? new ArrayList<>(list.subList(0, limit)) : list;
    }

    /**
     * Assemble the overview snapshot. Online players read engine state
     * on the player's thread; offline players load their data on the I/O
     * executor. {@code null} for an offline player without saved data.
     */
    public CompletableFuture<PlayerSnapshot> load(UUID player) {
        CompletableFuture<PlayerSnapshot> out = new CompletableFuture<>();
        if (player == null) {
            out.complete(null);
            return out;
        }
        if (plugin.getPlayer(player) != null) {
            // If the player is gone by the time the task would run, the snapshot completes with
            // null instead of hanging.
            plugin.runOnPlayerThread(player, p -> {
                try {
                    out.complete(snapshotOnline(p));
                } catch (RuntimeException e) {
                    out.completeExceptionally(e);
                }
            }, () -> out.complete(null));
            // If the player thread has not answered within 5 s, the caller gets null. A later
            // complete from that thread is then ignored because the future is already done.
            return out.completeOnTimeout(null, LIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        // This runs on the I/O executor, or inline on the caller when the scheduler is gone.
        io().execute(() -> {
            try {
                out.complete(snapshotOffline(player));
            } catch (RuntimeException e) {
                out.completeExceptionally(e);
            }
        });
        return out;
    }

    /**
     * Read-only saved copy of an offline player's data, read through the data
     * manager on the I/O executor. {@code null} for online players and when
     * nothing is saved.
     */
    public CompletableFuture<PlayerQuestData> loadSavedCopy(UUID player) {
        CompletableFuture<PlayerQuestData> out = new CompletableFuture<>();
        if (player == null || plugin.getPlayer(player) != null) {
            // Online: nothing offline to read.
            out.complete(null);
            return out;
        }
        io().execute(() -> {
            try {
                PlayerNameIndex.Entry e = names.get(player);
                out.complete(plugin.getDataManager().readSavedCopy(player, e != null ? e.name() : null));
            } catch (RuntimeException ex) {
                out.completeExceptionally(ex);
            }
        });
        return out;
    }

    /** Online snapshot — runs on the player's own thread. */
    private PlayerSnapshot snapshotOnline(Player p) {
        UUID id = p.getUuid();
        PlayerQuestData data = plugin.getQuestService().getPlayerData(id);
        if (data == null) return null;
        FactsDatabase facts = plugin.getFactsDatabase();
        // Facts come from the facts database when one exists, and from the player data otherwise.
        Map<String, Object> f = facts != null ? facts.getAllPlayerFacts(id) : data.getFacts();
        PlayerRef ref = plugin.getPlayerRef(id);
        return snapshot(id, ref != null ? ref.getUsername() : data.getUsername(), true,
                System.currentTimeMillis(), data, f);
    }

    /** Offline snapshot from the stored data. */
    private PlayerSnapshot snapshotOffline(UUID id) {
        PlayerNameIndex.Entry e = names.get(id);
        String name = e != null ? e.name() : id.toString();
        PlayerQuestData data = plugin.getDataManager().loadPlayerData(id, name);
        // A player with no saved data loads as a new player, and gets no snapshot.
        if (data == null || data.isNewPlayer()) return null;
        return snapshot(id, name, false, e != null ? e.lastSeen() : 0, data, data.getFacts());
    }

    PlayerSnapshot snapshot(UUID id, String name, boolean online, long lastSeen,
                            PlayerQuestData data, Map<String, Object> facts) {
        QuestService qs = plugin.getQuestService();
        List<PlayerSnapshot.Active> active = new ArrayList<>();
        for (Map.Entry<String, QuestProgress> e : data.getActiveQuests().entrySet()) {
            QuestProgress p = e.getValue();
            active.add(new PlayerSnapshot.Active(e.getKey(), p.getStartTime(),
                    Map.copyOf(p.getObjectiveProgress()),
                    qs != null && qs.isReadyToClaim(data, e.getKey())));
        }
        Map<String, Long> completedAt = new HashMap<>();
        for (String q : data.getCompletedQuests()) completedAt.put(q, data.getCompletionTimestamp(q));

        Map<String, String> factText = new LinkedHashMap<>();
        if (facts != null) {
            facts.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(en -> factText.put(en.getKey(), String.valueOf(en.getValue())));
        }
        List<PlayerSnapshot.Pending> pending = new ArrayList<>();
        // Pending indexes are positions in the pending list at snapshot time. They stay valid only
        // while that list is unchanged.
        int i = 0;
        for (PendingReward r : data.getPendingRewards()) {
            String what = r.isLootbag() ? r.getLootbagId() : (r.isCommand() ? r.getCommand() : r.getItemId());
            pending.add(new PlayerSnapshot.Pending(i++, r.getType(), what, r.getAmount(),
                    r.getSourceQuestId(), r.getTimestamp()));
        }
        StreakTracker.State streak = data.getQuestStreakState();
        return new PlayerSnapshot(id, name, online, lastSeen,
                List.copyOf(active),
                data.getChronicle(),
                Set.copyOf(new HashSet<String>(data.getCompletedQuests())),
                Map.copyOf(completedAt),
                factText,
                Set.copyOf(new HashSet<String>(data.getCompletedChapters())),
                streak.current(), streak.longest(), data.getCurrentStreak(), data.getQuestTokens(),
                List.copyOf(pending),
                List.copyOf(data.getCurrentDailyQuests()),
                List.copyOf(data.getCurrentWeeklyQuests()),
                queue.forPlayer(id),
                data.getTotals(),
                online ? worldName(id) : null);
    }

    // ── Check & apply ─────────────────────────────────────────────────────────

    /** Side-effect-free precondition check, valid online or offline. */
    public List<OpIssue> check(PlayerOp op, PlayerSnapshot snapshot) {
        return PlayerOpChecks.check(op, snapshot, quests());
    }

    /**
     * Apply now (online) or queue (offline). The future completes with the
     * outcome.
     */
    public CompletableFuture<ActionResult> apply(PlayerOp op, PlayerRef admin) {
        return apply(op, admin, null);
    }

    private CompletableFuture<ActionResult> apply(PlayerOp op, PlayerRef admin, String revertOf) {
        if (!QuestAdminAccess.mayWrite(admin)) {
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.DENIED, "qadmin.players.op.denied", null));
        }
        if (op == null || op.kind() == null || op.target() == null) {
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.FAILED, "qadmin.players.op.check.invalid", null));
        }
        if (plugin.getPlayer(op.target()) == null) {
            // Offline → queue. Validate first so blocked ops never enter the queue.
            List<OpIssue> issues = PlayerOpChecks.check(op, null, quests());
            // The snapshot is null here, so only checks that need no player data can block.
            // Data-dependent failures surface when the op runs at the player's next join.
            for (OpIssue i : issues) {
                if (i.blocking()) return CompletableFuture.completedFuture(
                        new ActionResult(ActionResult.Status.FAILED, i.key(), i.args(), null));
            }
            queue.add(op);
            // The QUEUED row keeps revertOf. Cancelling a queued revert or failing it at pickup
            // can then find the original row.
            log.add(new AuditEntry(op.id(), System.currentTimeMillis(), op, AuditEntry.State.QUEUED,
                    null, true, revertOf, "qadmin.players.op.queued"));
            persistSoon();
            return CompletableFuture.completedFuture(ActionResult.of(ActionResult.Status.QUEUED,
                    "qadmin.players.op.queued", op.id(), op.targetName() != null ? op.targetName() : op.target().toString()));
        }
        CompletableFuture<ActionResult> out = new CompletableFuture<>();
        plugin.runOnPlayerThread(op.target(),
                p -> out.complete(applyLive(op, p, revertOf)),
                () -> out.complete(ActionResult.of(ActionResult.Status.FAILED, LEFT_KEY, null)));
        // After the timeout the caller sees the "left" failure. An applyLive that still runs later
        // takes effect and writes its own audit row, but that outcome never reaches this future.
        return out.completeOnTimeout(ActionResult.of(ActionResult.Status.FAILED, LEFT_KEY, null),
                LIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Revert an audited op. Queued rows: the pending op is removed and the row
     * turns CANCELLED; if it was itself a revert, its original returns to APPLIED.
     * Applied rows: an inverse op runs as a new audited action marked
     * {@code revertOf}; the original row turns REVERTED only when the inverse
     * succeeded, and back to APPLIED otherwise.
     */
    public CompletableFuture<ActionResult> revert(String auditId, PlayerRef admin, String reason) {
        if (!QuestAdminAccess.mayWrite(admin)) {
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.DENIED, "qadmin.players.op.denied", null));
        }
        AuditEntry row = auditId == null ? null : log.get(auditId);
        if (row == null) {
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.FAILED, "qadmin.players.op.failed.no_row", null));
        }
        if (row.state() == AuditEntry.State.QUEUED) {
            // A false result means applyQueued already took the op. Its row is then still QUEUED,
            // but it can no longer be cancelled.
            if (!queue.remove(row.op().id())) {
                // The op already left the queue (picked up at login), so it can
                // no longer be cancelled.
                return CompletableFuture.completedFuture(
                        ActionResult.of(ActionResult.Status.FAILED, "qadmin.players.op.failed.already_run", row.id()));
            }
            // A cancelled row is marked not revertible, so it cannot be cancelled or reverted a
            // second time.
            log.replace(row.withState(AuditEntry.State.CANCELLED, false));
            // Cancelling a queued revert → the original returns from REVERTED to APPLIED.
            AuditEntry original = row.revertOf() != null ? log.get(row.revertOf()) : null;
            if (original != null && original.state() == AuditEntry.State.REVERTED) {
                // The original becomes revertible again, matching undoFailed for reverts that
                // failed live.
                log.replace(original.withState(AuditEntry.State.APPLIED, true));
            }
            persistSoon();
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.APPLIED, "qadmin.players.op.cancelled", row.id()));
        }
        PlayerOp inverse = PlayerOps.inverse(row, adminName(admin), admin != null ? admin.getUuid() : null, reason);
        if (inverse == null) {
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.FAILED, "qadmin.players.op.failed.not_revertible", row.id()));
        }
        // A null claim means the row cannot be taken for this revert. Two concurrent reverts of
        // one row must not both run an inverse.
        if (log.claimForRevert(row.id()) == null) {
            // Another revert already claimed this row.
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.FAILED, "qadmin.players.op.failed.not_revertible", row.id()));
        }
        // When the inverse runs, the original row's final state is set from its result. When the
        // inverse is only queued, the row is set from the QUEUED result.
        return apply(inverse, admin, row.id()).thenApply(r -> {
            AuditEntry current = log.get(row.id());
            if (current != null) {
                // The row is re-read because the claim may have changed it since the first read.
                log.replace(r.ok()
                        ? current.withState(AuditEntry.State.REVERTED, false)
                        : current.withState(AuditEntry.State.APPLIED, true));
            }
            persistSoon();
            return r;
        });
    }

    /** Audit rows for a target. */
    public List<AuditEntry> log(UUID target, int limit) {
        return log.list(target, limit);
    }

    /** Ops waiting for an offline player. */
    public List<PlayerOp> queued(UUID target) {
        return target == null ? List.of() : queue.forPlayer(target);
    }

    /** Number of queued ops waiting for the player. */
    public int queuedCount(UUID target) {
        return queued(target).size();
    }

    // ── Live apply (player thread) ────────────────────────────────────────────

    private ActionResult applyLive(PlayerOp op, Player player, String revertOf) {
        QuestService qs = plugin.getQuestService();
        UUID id = player.getUuid();
        // The player may have left between scheduling and running. This failure returns before any
        // audit row is written, which applyQueued relies on to requeue.
        if (plugin.getPlayer(id) == null) {
            return ActionResult.of(ActionResult.Status.FAILED, LEFT_KEY, null);
        }
        PlayerQuestData data = qs.getPlayerData(id);
        String before = null;
        boolean revertible;
        String key;
        List<Object> args;
        try {
            if (data == null) throw new PlayerOps.OpFailed("qadmin.players.op.failed.no_data");
            switch (op.kind()) {
                case START:
                case FORCE_START: {
                    QuestDefinition q = quest(op.questId());
                    // The state before the start is captured, so the start can be reverted later.
                    before = PlayerOps.capture(data, q.getId());
                    boolean ok = op.kind() == PlayerOp.Kind.START
                            ? qs.startQuest(player, q.getId())
                            : qs.forceStartQuest(player, q.getId());
                    if (!ok) throw new PlayerOps.OpFailed("qadmin.players.op.failed.start", q.getId());
                    revertible = true;
                    key = "qadmin.players.op.done.start";
                    args = List.of(q.getId());
                    break;
                }
                case FORCE_COMPLETE: {
                    QuestDefinition q = quest(op.questId());
                    QuestProgress progress = data.getQuestProgress(q.getId());
                    if (progress == null) throw new PlayerOps.OpFailed("qadmin.players.op.check.not_active", q.getId());
                    // The state is captured before the objectives are forced to their counts. That
                    // way the restore below brings back the real progress, not the forced one.
                    String state = PlayerOps.capture(data, q.getId());
                    for (Objective o : q.getObjectives()) {
                        // Every objective is set to its full count, so completeQuest sees the
                        // quest as finished whatever the player had done.
                        progress.setObjectiveProgress(o.getId(), o.getCount());
                    }
                    data.markDirty();
                    // Only the exact value no_rewards skips payment. A null or any other value
                    // pays the rewards.
                    boolean pay = !NO_REWARDS.equals(op.value());
                    qs.completeQuest(player, q.getId(), pay);
                    // completeQuest reports nothing back. Success is judged only by the quest
                    // having left the active map. If it is still active, the objective values
                    // forced above are rolled back from the captured state.
                    if (data.hasActiveQuest(q.getId())) {
                        // Completion did not happen: restore the quest's data
                        // as it was and report the failure.
                        PlayerOps.restore(data, q.getId(), state);
                        throw new PlayerOps.OpFailed("qadmin.players.op.failed.complete", q.getId());
                    }
                    // A completion is never revertible, whether or not rewards were paid.
                    revertible = false;
                    key = pay ? "qadmin.players.op.done.complete"
                            : "qadmin.players.op.done.complete_no_rewards";
                    args = List.of(q.getId());
                    break;
                }
                case DELIVER_PENDING: {
                    int pendingBefore = data.getPendingRewards().size();
                    if (pendingBefore == 0) throw new PlayerOps.OpFailed("qadmin.players.op.check.no_pending");
                    qs.retryPendingRewards(player);
                    int left = data.getPendingRewards().size();
                    revertible = false; // delivered items are not retractable
                    key = "qadmin.players.op.done.deliver";
                    // Delivered = before − left, floored at 0 in case the retry added entries. For
                    // example, 5 pending and 2 left gives (3, 2).
                    args = List.of(Math.max(0, pendingBefore - left), left);
                    break;
                }
                case SET_STREAK: {
                    // The streak is clamped to 0..3650 days. For example, 5000 becomes 3650 and -3
                    // becomes 0.
                    int days = Math.max(0, Math.min(op.amount(), 3650));
                    before = String.valueOf(data.getQuestStreakState().current());
                    qs.setQuestStreak(id, days);
                    revertible = true;
                    key = "qadmin.players.op.done.streak";
                    args = List.of(days);
                    break;
                }
                case SET_PROGRESS: {
                    QuestDefinition q = quest(op.questId());
                    QuestProgress progress = data.getQuestProgress(q.getId());
                    Objective o = op.objectiveId() == null ? null : q.getObjective(op.objectiveId());
                    if (progress == null) throw new PlayerOps.OpFailed("qadmin.players.op.check.not_active", q.getId());
                    if (o == null) throw new PlayerOps.OpFailed("qadmin.players.op.check.no_objective", String.valueOf(op.objectiveId()));
                    int current = progress.getObjectiveProgress(o.getId());
                    // The target is clamped to 0..count. With count 10, amount 15 and current 4,
                    // the target is 10. The engine is then given a delta of 6.
                    int target = Math.max(0, Math.min(op.amount(), o.getCount()));
                    if (target > current) {
                        // Increases go through the progress API so the engine's
                        // own completion handling runs as on a real play tick;
                        // the op is only revertible while the quest stays active.
                        before = String.valueOf(current);
                        qs.updateObjectiveProgress(player, q.getId(), o.getId(), target - current);
                        // Reaching the full count can make the engine complete the quest on this
                        // tick. In that case it is no longer active and the increase is recorded
                        // as not revertible.
                        revertible = data.hasActiveQuest(q.getId());
                        key = "qadmin.players.op.done.progress";
                        args = List.of(o.getId(), target, o.getCount());
                        break;
                    }
                    // At or below the current progress: the shared data rules apply.
                    PlayerOps.Applied a = PlayerOps.applyToData(op, data, plugin.getFactsDatabase(), id, quests());
                    before = a.before();
                    revertible = a.revertible();
                    key = a.messageKey();
                    args = a.args();
                    break;
                }
                default: {
                    PlayerOps.Applied a = PlayerOps.applyToData(op, data, plugin.getFactsDatabase(), id, quests());
                    before = a.before();
                    revertible = a.revertible();
                    key = a.messageKey();
                    args = a.args();
                    break;
                }
            }
        } catch (PlayerOps.OpFailed f) {
            // Terminal failure, audited and not queued. The original row of a
            // failed revert has not been reverted.
            log.add(new AuditEntry(op.id(), System.currentTimeMillis(), op, AuditEntry.State.FAILED,
                    before, false, revertOf, f.key));
            undoFailed(revertOf);
            persistSoon();
            return new ActionResult(ActionResult.Status.FAILED, f.key, f.args, op.id());
        } catch (RuntimeException e) {
            // Unexpected error: audited as FAILED like an op failure.
            LOGGER.warning("Admin action " + op.kind() + " for " + id + " failed: " + e);
            log.add(new AuditEntry(op.id(), System.currentTimeMillis(), op, AuditEntry.State.FAILED,
                    before, false, revertOf, "qadmin.players.op.failed"));
            undoFailed(revertOf);
            persistSoon();
            return ActionResult.of(ActionResult.Status.FAILED, "qadmin.players.op.failed", op.id());
        }
        // Notify the live view for every action except the starts.
        if (op.kind() != PlayerOp.Kind.START && op.kind() != PlayerOp.Kind.FORCE_START) {
            qs.adminChanged(player);
        }
        saveNow(id, data);
        // Rows written by a revert are never revertible themselves, and neither is RESTORE_QUEST.
        // Otherwise a chain of reverts of reverts could build up in the log.
        boolean canRevert = revertible && revertOf == null && op.kind() != PlayerOp.Kind.RESTORE_QUEST;
        log.add(new AuditEntry(op.id(), System.currentTimeMillis(), op, AuditEntry.State.APPLIED,
                before, canRevert, revertOf, key));
        persistSoon();
        LOGGER.info("[Admin] " + op.adminName() + " -> " + op.kind() + " for "
                + op.targetName() + " (" + id + ")"
                + (op.reason() != null && !op.reason().isBlank() ? " reason: " + op.reason() : ""));
        return new ActionResult(ActionResult.Status.APPLIED, key, args, op.id());
    }

    private QuestDefinition quest(String questId) throws PlayerOps.OpFailed {
        QuestDefinition q = questId == null ? null : plugin.getQuestConfig().getQuestById(questId);
        if (q == null) throw new PlayerOps.OpFailed("qadmin.players.op.check.unknown_quest", String.valueOf(questId));
        return q;
    }

    private Function<String, QuestDefinition> quests() {
        return id -> plugin.getQuestConfig().getQuestById(id);
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    private Path folder() {
        return plugin.getQuestConfig().getDataFolder().resolve("admin").resolve("players");
    }

    /** Quest-book I/O executor, or the caller thread when it is already gone. */
    private Executor io() {
        ScheduledExecutorService s = plugin.getScheduler();
        // If the scheduler is null or shut down, tasks run inline on the caller. Saves and flushes
        // then still happen during shutdown.
        return (s == null || s.isShutdown()) ? (Runnable r) -> r.run() : s;
    }

    private void persistSoon() {
        // execute can still reject if the scheduler shuts down after the check in io(). The flush
        // then runs inline instead.
        try {
            io().execute(this::flush);
        } catch (RuntimeException e) {
            flush();
        }
    }

    /**
     * A revert whose apply failed never happened to the player — put the
     * original row from REVERTED back to APPLIED so it can still be reverted.
     */
    private void undoFailed(String revertOf) {
        AuditEntry original = revertOf != null ? log.get(revertOf) : null;
        if (original != null && original.state() == AuditEntry.State.REVERTED) {
            log.replace(original.withState(AuditEntry.State.APPLIED, true));
        }
    }

    /** Save dirty player data: serialized here, written on the I/O executor. */
    private void saveNow(UUID id, PlayerQuestData data) {
        if (data == null || !data.isDirty()) return;
        try {
            // The JSON, username and version are all taken here on the calling thread, which is
            // the player thread for live applies and migrations, so the write never reads data
            // that is still being changed. System.nanoTime gives larger values for later calls
            // within this JVM, so a later save of the same player carries a larger version.
            long version = System.nanoTime();
            String json = data.toJson();
            String username = data.getUsername();
            // Dirty is cleared before the write is handed off. If execute throws, the outer catch
            // marks the data dirty again. If the write itself fails, the inner catch does so, and
            // a later regular save writes it.
            data.clearDirty();
            io().execute(() -> {
                try {
                    plugin.getDataManager().saveSnapshot(id, username, json, version);
                } catch (RuntimeException e) {
                    // This runs on the I/O executor while the player thread may already hold newer
                    // changes. Re-marking dirty only makes the next regular save write them again.
                    data.markDirty();
                    LOGGER.warning("Saving admin change for " + id + " failed: " + e.getMessage());
                }
            });
        } catch (RuntimeException e) {
            // Keep the data dirty so a later regular save still writes it.
            data.markDirty();
            LOGGER.warning("Saving admin change for " + id + " failed: " + e.getMessage());
        }
    }

    private int activeCount(UUID id) {
        try {
            PlayerQuestData data = plugin.getQuestService().getPlayerData(id);
            return data != null ? data.getActiveQuests().size() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private String worldName(UUID id) {
        try {
            Player p = plugin.getPlayer(id);
            return p != null && p.getWorld() != null ? p.getWorld().getName() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String adminName(PlayerRef admin) {
        return admin != null ? admin.getUsername() : "console";
    }
}
