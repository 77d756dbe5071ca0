package net.bravotec.dev.shuruis_raid_bosses.rift;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonArenaGuests;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonDimensions;
import net.bravotec.dev.shuruis_raid_bosses.raid.RaidBossDef;
import net.bravotec.dev.shuruis_raid_bosses.raid.RaidInstance;
import net.bravotec.dev.shuruis_raid_bosses.raid.RaidManager;
import net.bravotec.dev.shuruis_raid_bosses.region.Region;
import net.bravotec.dev.shuruis_raid_bosses.util.TextUtil;

import org.slf4j.Logger;

/**
 * One player's private fight behind a Dimensional Tear.
 *
 * <h3>State</h3>
 * <pre>
 *   BUILDING ──build done──▶ FIGHTING ──outcome──▶ ENDED ──ARENA_HOLD──▶ released
 * </pre>
 * Staying offline past a short grace period ends the run, so nobody can
 * permanently occupy an encounter by logging out.
 */
public final class RiftRun {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ticks the arena is held after a won fight before it is released. */
    private static final int ARENA_HOLD_TICKS = 260;
    /** Ticks of grace for an offline player before the run is forfeit. */
    private static final int OFFLINE_GRACE_TICKS = 100;

    /** Where a run is in its lifecycle. */
    public enum State { BUILDING, FIGHTING, ENDED }

    private final MinecraftServer server;
    private final RiftDef rift;
    private final RaidBossDef effectiveDef;

    private final UUID runId;
    private final UUID ownerId;
    private final String ownerName;
    /** Which arena cell this run holds. */
    private final int cellIndex;
    private final String instanceKey;

    private final RiftArenaBuilder builder;
    private RaidInstance instance;

    private State state = State.BUILDING;
    private boolean won;
    /** Ticks left of arena hold after the fight, counted down to release. */
    private int arenaHoldTicks;
    /** Ticks the owner has spent offline during the current state. */
    private int offlineTicks;

    private RiftRun(MinecraftServer server, RiftDef rift, RaidBossDef effectiveDef,
                    UUID runId, ServerPlayer owner, int cellIndex, RiftArenaBuilder builder) {
        this.server = server;
        this.rift = rift;
        this.effectiveDef = effectiveDef;
        this.runId = runId;
        this.ownerId = owner.m_20148_();
        // The name is kept so logs and messages still have it while the owner is offline.
        this.ownerName = owner.m_36316_().getName();
        this.cellIndex = cellIndex;
        this.builder = builder;
        // The random runId makes this key unique per run. It is registered in tickBuilding and
        // unregistered in releaseArena.
        this.instanceKey = "rift/" + runId;
        // Register the owner as an arena guest for the run's lifetime.
        DungeonArenaGuests.add(ownerId);
    }

    /**
     * Open a run for {@code owner} behind {@code rift}. Builds a fresh arena and
     * runs a copy of {@code raidDef} there. Returns null if any argument is null,
     * no arena cell was available, or the arena dimension could not be resolved.
     */
    public static RiftRun open(MinecraftServer server, RiftDef rift, RaidBossDef raidDef, ServerPlayer owner) {
        if (server == null || rift == null || raidDef == null || owner == null) return null;

        UUID runId = UUID.randomUUID();
        RiftArenaData arenas = RiftArenaData.get(server);
        int cell = RiftArenaSlots.claim(() -> arenas.cellFor(rift.id), runId);
        // A negative cell means the claim was refused.
        if (cell < 0) {
            LOGGER.info("[Rift] '{}' refused: its arena is already in use, or every cell is assigned.", rift.id);
            return null;
        }
        ServerLevel level = DungeonDimensions.getOrCreateLevel(server,
                DungeonDimensions.levelForTheme(rift.arenaTheme));
        if (level == null) {
            // Gives back the slot claimed above, so a failed dimension lookup holds no cell.
            RiftArenaSlots.release(runId);
            LOGGER.error("[Rift] '{}' refused: arena dimension for theme '{}' could not be resolved.",
                    rift.id, rift.arenaTheme);
            return null;
        }
        // Move off a cell an older build stamped a flat arena into before the builder touches it.
        cell = offLegacyStamp(arenas, rift, level, runId, cell);
        BlockPos centre = RiftArenaSlots.cellCentre(cell);
        RiftArenaBuilder builder = new RiftArenaBuilder(level, centre);

        // Work on a copy of the raid def, pointed at the built arena and limited to one participant.
        RaidBossDef effective = RaidBossDef.load(raidDef.save());
        effective.arena = builder.arenaRegion();
        effective.minParticipants = 1;
        effective.maxParticipants = 1;

        return new RiftRun(server, rift, effective, runId, owner, cell, builder);
    }

    // ─── Accessors ────────────────────────────────────────────────────────────

    public UUID runId()      { return runId; }
    public UUID ownerId()    { return ownerId; }
    public String ownerName() { return ownerName; }
    public RiftDef rift()    { return rift; }
    public State state()     { return state; }
    public boolean won()     { return won; }
    public float buildProgress() { return builder.progress(); }

    // ─── Tick ─────────────────────────────────────────────────────────────────

    /** @return true once the run is fully over and should be discarded. */
    public boolean tick() {
        switch (state) {
            case BUILDING -> { tickBuilding(); return false; }
            case FIGHTING -> { tickFighting(); return false; }
            case ENDED -> {
                // A victory counts 260 ENDED ticks and then releases. A failure (hold 1) releases
                // on the next tick. At 0, as after forceEnd, it returns true without releasing
                // again.
                if (arenaHoldTicks > 0 && --arenaHoldTicks <= 0) releaseArena();
                return arenaHoldTicks <= 0;
            }
        }
        return false;
    }

    private void tickBuilding() {
        // Building carries on while the owner is briefly offline; past the grace period the run ends.
        if (owner() == null && ++offlineTicks > OFFLINE_GRACE_TICKS) {
            LOGGER.info("[Rift] '{}' abandoned during the build: {} went offline.", rift.id, ownerName);
            finish(false);
            return;
        }
        if (!builder.tick()) return;

        // Point the player spawn at the spot the builder chose.
        BlockPos spawn = builder.playerSpawn();
        effectiveDef.playerSpawn = new Region(effectiveDef.arena.dimension(), spawn, spawn);

        ServerPlayer player = owner();
        // An owner offline when the build completes ends the run even inside the grace period.
        if (player == null) { finish(false); return; }

        RaidManager manager = RaidManager.get();
        if (manager == null) { finish(false); return; }

        RaidInstance run = new RaidInstance(server, instanceKey, effectiveDef);
        if (!manager.registerAdHoc(instanceKey, run)) {
            // Key already taken: end the run rather than start an unregistered instance.
            LOGGER.error("[Rift] '{}' could not register its private raid instance under key '{}'.", rift.id, instanceKey);
            finish(false);
            return;
        }
        instance = run;
        run.setOutcomeListener(this::onOutcome);
        run.setStageListener(this::onStageChange);

        // startImmediate can refuse the fight; end the run instead of leaving it idle.
        if (!run.startImmediate(player)) {
            LOGGER.warn("[Rift] '{}' could not start its fight for {} (raid refused: type gating or no arena).",
                    rift.id, ownerName);
            finish(false);
            return;
        }
        state = State.FIGHTING;
        // The fight starts with a fresh offline grace.
        offlineTicks = 0;
    }

    private void tickFighting() {
        if (state == State.ENDED) return; // the outcome callback may have finished us already
        if (owner() == null) {
            if (++offlineTicks > OFFLINE_GRACE_TICKS) {
                LOGGER.info("[Rift] '{}' failed: {} left mid-fight.", rift.id, ownerName);
                // Abandon the running fight, or finish directly if there is none.
                if (instance != null) instance.abandon(); else finish(false);
            }
        } else {
            // During the fight any online tick resets the count, unlike during the build.
            offlineTicks = 0;
        }
    }

    private void onOutcome(boolean victory) {
        finish(victory);
    }

    /** Tells the owner in chat when the fight moves past its opening stage. */
    private void onStageChange(int stageNumber, int stageCount, String bossName) {
        if (stageNumber <= 1) return; // the opening stage is not an escalation
        ServerPlayer player = owner();
        if (player == null) return;
        player.m_213846_(Component.m_237110_(
                "announce.dmz_ragnarok.rift.phase", stageNumber, stageCount,
                TextUtil.color(bossName == null ? "" : bossName)));
    }

    private void finish(boolean victory) {
        // Later calls change nothing, so won keeps the first outcome.
        if (state == State.ENDED) return;
        state = State.ENDED;
        won = victory;
        announce(victory);
        // The arena itself is released once the hold runs out.
        builder.abort();
        // A failure holds the arena for 1 tick only, so it is released on the next ENDED tick.
        arenaHoldTicks = victory ? ARENA_HOLD_TICKS : 1;
    }

    /** Free the arena cell and drop the run-scoped instance. Does NOT return the player. */
    private void releaseArena() {
        RaidManager manager = RaidManager.get();
        if (manager != null) manager.unregisterAdHoc(instanceKey);
        RiftArenaSlots.release(runId);
        // Undoes the guest registration made in the constructor.
        DungeonArenaGuests.remove(ownerId);
    }

    private void announce(boolean victory) {
        String raw = victory ? rift.msgVictory : rift.msgFailed;
        if (raw == null || raw.isBlank()) return;
        ServerPlayer player = owner();
        if (player == null) return;
        player.m_213846_(TextUtil.color(raw
                .replace("{player}", ownerName)
                .replace("{name}", rift.name == null ? "" : rift.name)));
    }

    /**
     * Move {@code rift} off cells that an older build stamped a flat arena into,
     * at most {@link #MAX_STAMP_HOPS} times. Returns the cell to open on.
     */
    private static int offLegacyStamp(RiftArenaData arenas, RiftDef rift, ServerLevel level, UUID runId, int cell) {
        int current = cell;
        // Each hop rechecks the new cell. After MAX_STAMP_HOPS hops the last cell is returned
        // without another check.
        for (int hop = 0; hop < MAX_STAMP_HOPS; hop++) {
            if (!RiftLegacyArena.isStamped(level, RiftArenaSlots.cellCentre(current))) return current;
            int fresh = arenas.reassignCell(rift.id, current);
            if (fresh < 0) {
                LOGGER.warn("[Rift] '{}' is on a stamped arena (cell {}) and there is no free cell to move it to; opening on the old one.",
                        rift.id, current);
                return current;
            }
            // Trade the slot held for this run for the new cell.
            RiftArenaSlots.release(runId);
            int reclaimed = RiftArenaSlots.claim(() -> fresh, runId);
            if (reclaimed < 0) {
                LOGGER.warn("[Rift] '{}' could not take replacement cell {}; opening on the old one.", rift.id, fresh);
                int previous = current;
                // Falls back to the cell it had before this hop.
                RiftArenaSlots.claim(() -> previous, runId);
                return previous;
            }
            LOGGER.info("[Rift] '{}' left cell {}, which an older build stamped a flat arena into, for cell {}.",
                    rift.id, current, reclaimed);
            current = reclaimed;
        }
        return current;
    }

    private static final int MAX_STAMP_HOPS = 4;

    public void forceEnd() {
        // Abandons only a started fight. A run still building just finishes.
        if (state == State.FIGHTING && instance != null) instance.abandon();
        finish(false);
        // Release now rather than waiting out the hold.
        releaseArena();
        // A zeroed hold makes the next tick() report the run as over.
        arenaHoldTicks = 0;
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private ServerPlayer owner() {
        // Null while the owner is offline; the offline grace checks rely on this.
        return server.m_6846_().m_11259_(ownerId);
    }
}
