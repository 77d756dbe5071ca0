// Stand-in for the host's chunk map: which players see a chunk.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

import java.util.ArrayList;
import java.util.List;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** m_183262_: getPlayers within view distance of a chunk; with onlyOnEdge, those exactly at its edge. */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean onlyOnEdge) {
        int view = level.m_7654_().m_6846_().m_11312_();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            ChunkPos at = p.m_146902_();
            int d = Math.max(Math.abs(at.f_45578_ - pos.f_45578_), Math.abs(at.f_45579_ - pos.f_45579_));
            if (onlyOnEdge ? d == view : d <= view) out.add(p);
        }
        return out;
    }
}
