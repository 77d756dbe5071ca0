package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.bravotec.dev.shuruis_dmz_dungeons.KeyGate;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CustomDrop;
import net.bravotec.dev.shuruis_dmz_dungeons.block.SpawnerConfig;
import net.bravotec.dev.shuruis_dmz_dungeons.compat.DmzTpCompat;
import net.bravotec.dev.shuruis_dmz_dungeons.compat.UtilitiesEconomyCompat;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.DungeonRoomGen;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.DungeonRoomLayout;
import net.bravotec.shuruisutilities.ragnarok.RgNpcLook;

/**
 * Spawns each floor's boss at the room centre and hands out TP / zeni / item
 * rewards + a kill-command when it dies.
 *
 * The boss debounces via an alive-check + a respawn-guard so it can't
 * double-spawn.
 *
 * Boss entities carry a {@code TAG_FLOOR_BOSS} persistent-data tag holding the
 * floor number, so the death listener can identify which floor's boss died and
 * which damage-ledger to pay out.
 *
 * Per-floor spawn readiness is queued via {@code PENDING}: a setup that runs
 * before the arena chunk's entities are loaded bails cleanly and is retried by
 * {@code tick()}.
 */
public final class DungeonBossManager {

    /** Persistent-data key on every spawned boss — value is the floor number. */
    public static final String TAG_FLOOR_BOSS = "sdd_floor_boss";

    /** Search box for "is this floor's boss already alive?" checks. */
    private static final double SEARCH_RANGE = 256.0;

    /**
     * Floors whose arena chunk isn't loaded yet. Value is the server-tick
     * deadline — past it, the entry is dropped. {@code tick()} re-runs
     * {@code setupFloor} for each pending floor once a second until it spawns
     * or times out.
     */
    private static final Map<Integer, Long> PENDING = new HashMap<>();

    /** Drop pending entries older than ~60 seconds. */
    private static final long PENDING_TIMEOUT_TICKS = 20L * 60L;

    /** Floors → server tick of the most recent spawn. */
    private static final Map<Integer, Long> LAST_SPAWN = new HashMap<>();

    /** Minimum ticks between boss spawns per floor (5 minutes). */
    private static final long RESPAWN_GUARD_TICKS = 20L * 300L;

    private DungeonBossManager() {}

    /**
     * Centre xyz of the floor's boss room, or {@code null} if the floor is not a
     * boss floor, its room isn't placed yet, or no y is known yet.
     */
    public static BlockPos arenaCentre(DungeonFloors floors, int n) {
        DungeonFloorConfig cfg = floors.get(n);
        DungeonRoomLayout l = floors.getLayout(n);
        // The floor config is checked before the layout is read, so non-boss floors return null
        // even when they have a placed room.
        if (cfg == null || !cfg.isBoss()) return null;
        // Integer.MIN_VALUE in originY means no Y is known yet.
        if (l == null || !l.placed || l.originY == Integer.MIN_VALUE) return null;
        // X and Z come from the layout cell for the floor's current relocation epoch. Y comes from
        // the room origin.
        BlockPos col = DungeonFloorLayout.cellCentre(n, floors.relocationEpoch(n));
        return new BlockPos(col.m_123341_(), l.originY, col.m_123343_());
    }

    /**
     * Idempotent: spawn this floor's boss if not alive and the floor is a boss
     * floor. If the arena chunk isn't loaded yet, queue this floor for retry.
     * Also re-run by tick() for queued floors.
     */
    public static void setupFloor(MinecraftServer server, ServerLevel level, int n) {
        // This check comes first, so nothing is queued while the gate is locked.
        if (!KeyGate.unlocked()) return;
        if (server == null || level == null) return;
        DungeonFloors floors = DungeonFloors.get(server);
        if (floors == null) return;
        DungeonFloorConfig cfg = floors.get(n);
        if (cfg == null || !cfg.isBoss() || !cfg.bossEnabled) return;
        BlockPos centre = arenaCentre(floors, n);
        if (centre == null) return; // room not placed or no Y yet
        if (!level.m_143319_(ChunkPos.m_151388_(centre))) {
            // Arena chunk's entities aren't loaded yet — queue for retry in tick().
            PENDING.putIfAbsent(n, server.m_129921_() + PENDING_TIMEOUT_TICKS);
            return;
        }
        // The queue entry is removed as soon as the chunk is loaded, even if the boss is alive or
        // guarded. Otherwise tick() would keep retrying a floor that has nothing to spawn.
        PENDING.remove(n);

        // The alive check runs before the respawn guard, so a live boss stops a spawn whatever the
        // guard says.
        if (isBossAlive(level, n, centre)) return;
        Long last = LAST_SPAWN.get(n);
        // The guard is 6000 ticks. A boss spawned at tick 1000 blocks another spawn until tick
        // 7000, unless onBossDefeated clears the entry first.
        if (last != null && server.m_129921_() - last < RESPAWN_GUARD_TICKS) return;

        // Drop the boss on actual ground so it doesn't clip.
        BlockPos spawnAt = DungeonRoomGen.standingAt(level, centre.m_123341_(), centre.m_123343_());
        if (spawnBoss(level, n, cfg.boss, spawnAt)) {
            // The spawn tick is recorded only on success. A rejected or unresolved spawn can
            // therefore be retried on the next call without waiting for the guard.
            LAST_SPAWN.put(n, (long) server.m_129921_());
        }
    }

    /** Per-tick entry: re-attempt {@code setupFloor} for any queued floors. */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        // Queued floors are retried only on ticks divisible by 20.
        if (server.m_129921_() % 20 != 0) return; // ~1Hz
        DungeonFloors floors = DungeonFloors.get(server);
        // The keys are iterated from a copy because setupFloor removes entries from PENDING.
        // Iterating the live key set would fail on that removal.
        var it = new ArrayList<>(PENDING.keySet()).iterator();
        while (it.hasNext()) {
            int n = it.next();
            Long deadline = PENDING.get(n);
            DungeonFloorConfig cfg = floors == null ? null : floors.get(n);
            ServerLevel level = cfg == null ? null
                : server.m_129880_(DungeonDimensions.levelForTheme(cfg.theme));
            // An entry is dropped if its floor config or level can no longer be resolved, or once
            // the server tick passes its deadline.
            if (deadline == null || level == null || server.m_129921_() > deadline) {
                PENDING.remove(n);
                continue;
            }
            setupFloor(server, level, n); // re-attempt; success removes it
        }
    }

    /** Drops all queued floors and respawn guards. */
    public static void reset() {
        PENDING.clear();
        LAST_SPAWN.clear();
    }

    /** True if any living entity tagged with this floor's {@code TAG_FLOOR_BOSS} sits within {@link #SEARCH_RANGE}. */
    public static boolean isBossAlive(ServerLevel level, int n, BlockPos near) {
        // The search box reaches 256 blocks along each axis from the given block, not a sphere.
        AABB box = new AABB(near).m_82400_(SEARCH_RANGE);
        return !level.m_6443_(LivingEntity.class, box,
            e -> e.m_6084_() && e.getPersistentData().m_128451_(TAG_FLOOR_BOSS) == n).isEmpty();
    }

    /** Marks the floor's boss as defeated and lifts its respawn guard. */
    public static void onBossDefeated(MinecraftServer server, ServerLevel level, int n) {
        DungeonFloors floors = DungeonFloors.get(server);
        if (floors != null) floors.markBossDefeated(n);
        // The guard is lifted so the next setupFloor call may respawn at once.
        LAST_SPAWN.remove(n);
    }

    /**
     * Called when a floor's boss dies. Hand out per-damage TP / zeni / item
     * shares and fire the kill-commands for the top-damage player.
     */
    public static void distributeRewards(MinecraftServer server, int n, UUID bossUuid,
                                  SpawnerConfig cfg) {
        if (server == null || cfg == null) return;
        Map<UUID, Double> ledger = DungeonBossDamage.snapshot(bossUuid);
        // There is nothing to pay without recorded damage. The total check below also keeps the
        // share division away from zero.
        if (ledger.isEmpty()) return;
        double total = 0;
        for (double d : ledger.values()) total += d;
        if (total <= 0) return;

        // Top damage dealer (for kill-command + gets the integer-rounding remainders).
        UUID topUuid = null;
        double topDmg = -1;
        for (var e : ledger.entrySet()) {
            // The comparison is strict, so on a tie the entry reached first in iteration keeps the
            // top spot.
            if (e.getValue() > topDmg) { topDmg = e.getValue(); topUuid = e.getKey(); }
        }
        // The top dealer may be offline. In that case the leftovers below are not paid to anyone.
        ServerPlayer top = topUuid == null ? null : server.m_6846_().m_11259_(topUuid);

        RandomSource rnd = server.m_129783_().m_213780_();
        int tpPool   = rollRange(cfg.tpMin, cfg.tpMax, rnd);
        // Zeni is only paid out while the key gate is open.
        int balPool  = KeyGate.unlocked() ? rollRange(cfg.balMin, cfg.balMax, rnd) : 0;

        int tpGiven = 0;
        int balGiven = 0;

        // Participant shares, proportional to damage dealt.
        for (var e : ledger.entrySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            // Offline participants are skipped. Their unpaid share stays in the remainder that the
            // top dealer receives.
            if (p == null) continue;
            double share = e.getValue() / total;
            // Shares are floored. With a pool of 10 and three equal dealers, each gets 3 and 1 is
            // left for the top dealer.
            int tp  = (int) Math.floor(tpPool  * share);
            int bal = (int) Math.floor(balPool * share);
            tpGiven  += tp;
            balGiven += bal;
            if (tp > 0) DmzTpCompat.awardTp(p, tp);
            if (bal > 0) UtilitiesEconomyCompat.addBalance(p, bal);
        }
        // Hand the integer-rounding leftovers to the top damage dealer.
        if (top != null) {
            // The remainder covers both the rounding losses and the shares of offline
            // participants.
            int tpRest  = tpPool  - tpGiven;
            int balRest = balPool - balGiven;
            if (tpRest  > 0) DmzTpCompat.awardTp(top, tpRest);
            if (balRest > 0) UtilitiesEconomyCompat.addBalance(top, balRest);
        }

        // Item rewards — same share-by-damage, top-damager-takes-remainder rule.
        for (CustomDrop d : cfg.drops) {
            // Each drop is rolled once. The rolled stack's count is the pool that is split by
            // damage.
            ItemStack rolled = d.roll(rnd);
            if (rolled.m_41619_()) continue;
            int poolCount = rolled.m_41613_();
            int given = 0;
            for (var e : ledger.entrySet()) {
                ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
                if (p == null) continue;
                double share = e.getValue() / total;
                int give = (int) Math.floor(poolCount * share);
                if (give > 0) {
                    given += give;
                    grant(p, rolled, give);
                }
            }
            int rest = poolCount - given;
            // As with TP, the leftover includes rounding losses plus the shares of offline
            // players.
            if (rest > 0 && top != null) grant(top, rolled, rest);
        }

        // Top damage dealer fires the configured kill commands.
        if (top != null && cfg.killCommands != null && !cfg.killCommands.isBlank()) {
            String topName = top.m_36316_().getName();
            runKillCommands(server, cfg.killCommands, topName);
        }
    }

    private static void grant(ServerPlayer p, ItemStack template, int count) {
        // Each grant gets its own copy of the rolled stack, so the template is never handed out or
        // changed.
        ItemStack given = template.m_41777_();
        given.m_41764_(count);
        PendingRewards.give(p, given);
    }

    private static int rollRange(int min, int max, RandomSource rnd) {
        // Inverted bounds are swapped and negatives are raised to 0. (5, 2) rolls from 2 to 5,
        // (-3, 4) from 0 to 4, and (-3, -1) gives 0.
        int lo = Math.max(0, Math.min(min, max));
        int hi = Math.max(0, Math.max(min, max));
        if (hi <= 0) return 0;
        if (hi <= lo) return lo;
        return lo + rnd.m_188503_(hi - lo + 1);
    }

    /** Each entry is dispatched through {@code %player%} substitution. Silent (no command feedback). */
    private static void runKillCommands(MinecraftServer server, String commands, String topName) {
        // Commands are separated by ';'. Each one is trimmed, gets %player% replaced, and loses
        // one leading '/'. Blank entries are skipped.
        for (String raw : commands.split(";")) {
            String cmd = raw.trim().replace("%player%", topName);
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            if (cmd.isBlank()) continue;
            try {
                server.m_129892_().m_230957_(server.m_129893_().m_81324_(), cmd);
            } catch (Throwable t) {
                Shuruis_dmz_dungeons.LOGGER.warn("[{}] Boss kill command failed: '{}': {}",
                    "dmz_ragnarok", cmd, t.toString());
            }
        }
    }

    /**
     * Spawn the configured boss on the server at {@code pos}. Returns true on
     * success (caller records the spawn tick); false if the entity type
     * couldn't be resolved or spawn was rejected (caller may retry later).
     */
    private static boolean spawnBoss(ServerLevel level, int floorNumber, SpawnerConfig cfg, BlockPos pos) {
        if (cfg == null) return false;
        // The +0.5 offsets put the entity in the middle of the block's X/Z.
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_();
        double z = pos.m_123343_() + 0.5;
        float yaw = level.f_46441_.m_188501_() * 360f;

        CompoundTag nbt = new CompoundTag();
        // Clone-from-source path: route the spawn through the 'dmz_fighter' body,
        // handing it the saved NPC reference to clone from. cfg.entityTypeId is
        // not used as the entity id in this case.
        if (cfg.savedNpcRef != null && !cfg.savedNpcRef.isBlank()) {
            // The clone path skips both the registry check and writeNpcNbt. A bad clone reference
            // surfaces only as a failed or null creation below.
            nbt.m_128359_("id", "dmz_ragnarok:dmz_fighter");
            CompoundTag forge = new CompoundTag();
            forge.m_128359_("sdu_clone_ref", "cnpc$" + cfg.savedNpcRef.trim());
            nbt.m_128365_("ForgeData", forge);
            nbt.m_128350_("ModelScale", cfg.scale);
        } else {
            // Custom-stats path: spawn whatever entity id is configured and write
            // the configured NPC data on top.
            EntityType<?> type = cfg.entityType();
            if (type == null) {
                Shuruis_dmz_dungeons.LOGGER.warn(
                    "[{}] Floor {} boss entity '{}' is not a registered entity; no boss spawned.",
                    "dmz_ragnarok", floorNumber, cfg.entityTypeId);
                return false;
            }
            nbt.m_128359_("id", cfg.entityTypeId);
            cfg.writeNpcNbt(nbt, level.f_46441_);
        }

        Entity entity = EntityType.m_20645_(
            nbt, level, e -> { e.m_7678_(x, y, z, yaw, 0f); return e; });
        // A null result returns false, so no spawn tick is recorded and the floor can be retried.
        if (entity == null) return false;

        // Run the same finalizeSpawn a spawner would, so mobs hooking it get set up.
        if (entity instanceof Mob mob) {
            try {
                mob.m_6518_(level, level.m_6436_(pos),
                    MobSpawnType.SPAWNER, null, null);
            } catch (Throwable t) {
                Shuruis_dmz_dungeons.LOGGER.debug(
                    "[{}] finalizeSpawn failed for floor {} boss {}: {}",
                    "dmz_ragnarok", floorNumber, cfg.entityTypeId, t.toString());
            }
            mob.m_21530_();
        }
        RgNpcLook.apply(entity, cfg.rgModelId);

        if (entity instanceof LivingEntity le) {
            // Stats and the transform tags are written before the entity is added, so they are
            // already in place when it joins the world.
            cfg.applyTo(le); // bake stats before joining the world
            le.getPersistentData().m_128379_("dmz_stats_configured", true); // mark stats as baked
            // Boss's configured transform (default = none).
            stampTransform(le, cfg.mainTransform, cfg.mainUseDefaultTransform);
        }
        // Tag with floor number so the death listener can identify + reward.
        entity.getPersistentData().m_128405_(TAG_FLOOR_BOSS, floorNumber);
        if (!cfg.vanillaDrops) entity.getPersistentData().m_128379_("sdd_novanilla", true);

        // Log a rejected spawn explicitly; otherwise the boss just silently fails to appear.
        boolean added = level.m_7967_(entity);
        if (!added) {
            Shuruis_dmz_dungeons.LOGGER.warn(
                "[{}] Floor {} boss spawn rejected at {} (addFreshEntity=false).",
                "dmz_ragnarok", floorNumber, pos);
            return false;
        }

        // Open a damage ledger so the death listener can attribute + reward.
        DungeonBossDamage.register(entity.m_20148_(), floorNumber);

        Shuruis_dmz_dungeons.LOGGER.info(
            "[{}] Floor {} guardian ({}) spawned at {}.",
            "dmz_ragnarok", floorNumber, cfg.entityTypeId, pos);
        return true;
    }

    /** Set the entity's transform-chain tag, or block transforming when no chain and no default. */
    private static void stampTransform(LivingEntity e,
                                        CompoundTag chain,
                                        boolean useDefault) {
        CompoundTag pd = e.getPersistentData();
        // 9 = list tag, 10 = compound tag
        boolean hasChain = chain != null
            && chain.m_128425_("forms", 9)
            && !chain.m_128437_("forms", 10).isEmpty();
        if (hasChain) {
            // The chain is stored as a copy. Both a chain and a disabled default set the
            // no-transform flag. With useDefault and no chain, nothing is written.
            pd.m_128365_("sdu_tf", chain.m_6426_());
            pd.m_128379_("dmz_quest_no_transform", true);
        } else if (!useDefault) {
            pd.m_128379_("dmz_quest_no_transform", true);
        }
    }
}
