package net.bravotec.shuruisutilities.compat.dmz;

import java.util.List;
import java.util.Map;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import com.dragonminez.server.world.data.DragonBallSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.bravotec.shuruisutilities.guilds.model.ChunkKey;

/** Keeps land with a dragon ball in it from being claimed, so no guild can lock a ball away. */
public final class DragonBallClaimGuard {

    private DragonBallClaimGuard() {}

    /** True when a ball of any set stands (or waits to be placed) in the chunk of a claim key. */
    public static boolean chunkHoldsDragonBall(MinecraftServer server, String chunkKey) {
        if (server == null || chunkKey == null) return false;
        ServerLevel level = server.m_129880_(ChunkKey.dimensionKeyOf(chunkKey));
        if (level == null) return false;
        String[] parts = chunkKey.substring(chunkKey.lastIndexOf(';', chunkKey.lastIndexOf(';') - 1) + 1).split(";");
        int cx = Integer.parseInt(parts[0]), cz = Integer.parseInt(parts[1]);
        DragonBallSavedData data = DragonBallSavedData.get(level);
        for (DragonBallSetDefinition set : DragonBallDefinitions.getBallSets()) {
            if (inChunk(data.getActiveBalls(set.getId()), cx, cz) || inChunk(data.getPendingBalls(set.getId()), cx, cz)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inChunk(Map<Integer, List<BlockPos>> byStar, int cx, int cz) {
        for (List<BlockPos> balls : byStar.values()) {
            for (BlockPos pos : balls) {
                if (pos.m_123341_() >> 4 == cx && pos.m_123343_() >> 4 == cz) return true;
            }
        }
        return false;
    }
}
