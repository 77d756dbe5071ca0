// Stand-in for the host's chunk source: which chunks are loaded, tickets that keep them, the generator.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class ServerChunkCache {
    /** f_8325_: chunkMap. */
    public final ChunkMap f_8325_;
    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new HashMap<>();
    /** Ticket expiry per chunk: the game time it ends, or Long.MAX_VALUE until removed. */
    private final Map<Long, Map<TicketType<?>, Long>> tickets = new HashMap<>();
    private final RandomState randomState;
    private final LevelLightEngine lightEngine;

    ServerChunkCache(ServerLevel level, long seed) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
        this.randomState = new RandomState(seed);
        this.lightEngine = new LevelLightEngine(level);
    }

    /** Loads (generates) a chunk if it is not loaded yet. */
    LevelChunk load(int x, int z) {
        return loaded.computeIfAbsent(ChunkPos.m_45589_(x, z), k -> new LevelChunk(level, new ChunkPos(x, z)));
    }

    /** m_7131_: getChunkNow, null when the chunk is not loaded. */
    @Nullable
    public LevelChunk m_7131_(int x, int z) {
        return loaded.get(ChunkPos.m_45589_(x, z));
    }

    /** m_5563_: hasChunk. */
    public boolean m_5563_(int x, int z) {
        return loaded.containsKey(ChunkPos.m_45589_(x, z));
    }

    /** m_8431_: getChunkFuture; loads the chunk when asked to, else fails for one not loaded. */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = load ? load(x, z) : m_7131_(x, z);
        return CompletableFuture.completedFuture(chunk != null
                ? Either.<ChunkAccess, ChunkHolder.ChunkLoadingFailure>left(chunk)
                : Either.<ChunkAccess, ChunkHolder.ChunkLoadingFailure>right(ChunkHolder.ChunkLoadingFailure.f_140094_));
    }

    /** m_8387_: addRegionTicket; loads the chunks within the radius and keeps them. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        long until = type.timeout() > 0 ? level.m_46467_() + type.timeout() : Long.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                load(pos.f_45578_ + dx, pos.f_45579_ + dz);
                tickets.computeIfAbsent(ChunkPos.m_45589_(pos.f_45578_ + dx, pos.f_45579_ + dz), k -> new HashMap<>()).put(type, until);
            }
        }
    }

    /** m_8438_: removeRegionTicket. */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                Map<TicketType<?>, Long> here = tickets.get(ChunkPos.m_45589_(pos.f_45578_ + dx, pos.f_45579_ + dz));
                if (here != null) here.remove(type);
            }
        }
    }

    /** m_8481_: getGenerator. */
    public ChunkGenerator m_8481_() {
        return level.generator();
    }

    /** m_214994_: randomState. */
    public RandomState m_214994_() {
        return randomState;
    }

    /** m_7827_: getLightEngine. */
    public LevelLightEngine m_7827_() {
        return lightEngine;
    }

    /**
     * One tick: chunks around players stay loaded, expired tickets go, and chunks that nothing holds
     * (no player near, no ticket, not forced) unload.
     */
    void tick() {
        int view = level.m_7654_().m_6846_().m_11312_();
        java.util.Set<Long> held = new java.util.HashSet<>();
        for (ServerPlayer p : level.m_6907_()) {
            ChunkPos at = p.m_146902_();
            for (int dx = -view; dx <= view; dx++) {
                for (int dz = -view; dz <= view; dz++) {
                    load(at.f_45578_ + dx, at.f_45579_ + dz);
                    held.add(ChunkPos.m_45589_(at.f_45578_ + dx, at.f_45579_ + dz));
                }
            }
        }
        long now = level.m_46467_();
        for (Iterator<Map.Entry<Long, Map<TicketType<?>, Long>>> it = tickets.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Map<TicketType<?>, Long>> e = it.next();
            e.getValue().values().removeIf(until -> until <= now);
            if (e.getValue().isEmpty()) it.remove();
            else held.add(e.getKey());
        }
        held.addAll(level.m_8902_());
        loaded.keySet().retainAll(held);
    }
}
