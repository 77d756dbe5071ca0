package net.bravotec.dev.shuruis_raid_bosses.raid;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.logging.LogUtils;

import net.bravotec.dev.shuruis_raid_bosses.util.TextUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

/**
 * One running fight of a {@link RaidBossDef}: its bosses are spawned one stage after another, the
 * fight is won when the last falls and lost when every participant is down or it is abandoned.
 * Ticked by {@link RaidManager}.
 */
public final class RaidInstance {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Told of each stage as it opens: its number from 1, the stage count and the boss's name. */
    @FunctionalInterface
    public interface StageListener {
        void onStage(int stageNumber, int stageCount, String bossName);
    }

    private final MinecraftServer server;
    private final String key;
    private final RaidBossDef def;
    /** Each participant, with where he stood when the fight took him in: the end sends him back there. */
    private final Map<UUID, RaidReturns.Spot> participants = new HashMap<>();

    private Consumer<Boolean> outcomeListener = won -> {};
    private StageListener stageListener = (n, c, b) -> {};

    private ServerLevel level;
    private BlockPos bossPos;
    private Entity boss;
    private int stage = -1;
    private boolean ended;

    public RaidInstance(MinecraftServer server, String key, RaidBossDef def) {
        this.server = server;
        this.key = key;
        this.def = def;
    }

    public void setOutcomeListener(Consumer<Boolean> listener) { this.outcomeListener = listener; }
    public void setStageListener(StageListener listener) { this.stageListener = listener; }

    /**
     * Starts the fight at once for {@code player}, without waiting for more participants.
     * Refused (false) without a boss, for an ARENA raid without its arena, or when the fight's
     * level is not loaded.
     */
    public boolean startImmediate(ServerPlayer player) {
        if (player == null || stage >= 0 || def.stages.isEmpty() || def.maxParticipants < 1) return false;
        if (def.raidType == RaidBossDef.RaidType.ARENA && def.arena == null) return false;
        level = def.arena != null ? server.m_129880_(def.arena.dimension()) : player.m_284548_();
        if (level == null) return false;
        BlockPos spawn = def.playerSpawn != null
                ? new BlockPos(def.playerSpawn.minX, def.playerSpawn.minY, def.playerSpawn.minZ)
                : def.arena != null ? def.arena.centre() : player.m_20183_();
        participants.put(player.m_20148_(), RaidReturns.Spot.of(player));
        player.m_8999_(level, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
                player.m_146908_(), 0f);
        // The boss stands a few blocks in front of the spawn, inside any arena.
        bossPos = spawn.m_7918_(6, 0, 0);
        return nextStage();
    }

    /** Spawns the next stage's boss; false when it cannot be made, which ends the fight as lost. */
    private boolean nextStage() {
        RaidBossDef.Stage s = def.stages.get(++stage);
        Entity entity = EntityType.m_20632_(s.entity).map(t -> (Entity) t.m_20615_(level)).orElse(null);
        if (entity == null) {
            LOGGER.error("[Raid] '{}' stage {}: unknown boss entity '{}'.", key, stage + 1, s.entity);
            end(false);
            return false;
        }
        entity.m_7678_(bossPos.m_123341_() + 0.5, bossPos.m_123342_(), bossPos.m_123343_() + 0.5, 0f, 0f);
        entity.m_6593_(TextUtil.color(s.name));
        entity.m_20340_(true);
        if (!level.m_7967_(entity)) {
            end(false);
            return false;
        }
        boss = entity;
        stageListener.onStage(stage + 1, def.stages.size(), s.name);
        return true;
    }

    /** Per-tick check: a fallen boss opens the next stage or wins; all participants down loses. */
    public void tick() {
        if (ended || stage < 0) return;
        if (boss != null && !boss.m_6084_()) {
            if (stage + 1 >= def.stages.size()) { end(true); return; }
            nextStage();
            return;
        }
        boolean anyStanding = false;
        for (UUID id : participants.keySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // Offline participants are the caller's to judge; only the fallen count as down.
            if (p == null || !p.m_21224_()) anyStanding = true;
        }
        if (!anyStanding) end(false);
    }

    /** Gives up the fight: the boss is removed and the outcome reported as a failure. */
    public void abandon() {
        end(false);
    }

    public boolean isParticipant(UUID playerId) {
        return !ended && participants.containsKey(playerId);
    }

    private void end(boolean victory) {
        if (ended) return;
        ended = true;
        if (boss != null && boss.m_6084_()) boss.m_146870_();
        // One who is offline now goes back at his next join.
        participants.forEach(RaidReturns.get(server)::sendBack);
        LOGGER.info("[Raid] '{}' ended: {}.", key, victory ? "victory" : "failure");
        outcomeListener.accept(victory);
    }
}
