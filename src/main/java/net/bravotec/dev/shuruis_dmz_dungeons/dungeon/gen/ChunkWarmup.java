package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.Comparator;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/** Non-blocking chunk warm-up checks shared by incremental build tasks. */
public final class ChunkWarmup {
    private ChunkWarmup() {
    }

    public static boolean ready(ServerLevel level, int cx, int cz) {
        ServerChunkCache cache = level.m_7726_();
        // A missing chunk cache counts as not ready.
        return cache != null && cache.m_7131_(cx, cz) != null;
    }

    /** Custom ticket that keeps a requested chunk loaded for 200 ticks. */
    private static final TicketType<ChunkPos> WARMUP = TicketType.m_9465_(
            "dmz_ragnarok_dungeon_warmup", Comparator.comparingLong(ChunkPos::m_45588_), 200);

    /**
     * Adds a warm-up ticket for one chunk so the server loads it asynchronously.
     */
    public static void request(ServerLevel level, int cx, int cz) {
        ServerChunkCache cache = level.m_7726_();
        // Without a chunk cache there is nothing to request.
        if (cache == null) return;
        ChunkPos pos = new ChunkPos(cx, cz);
        // Each request adds a ticket keyed by the chunk's own position, which keeps it loaded for
        // the ticket's 200 ticks.
        cache.m_8387_(WARMUP, pos, 0, pos);
    }
}
