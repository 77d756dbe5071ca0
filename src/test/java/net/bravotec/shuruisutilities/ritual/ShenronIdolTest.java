package net.bravotec.shuruisutilities.ritual;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import com.dragonminez.server.world.data.DragonBallSavedData;
import net.bravotec.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The Shenron idol scatter a wish runs: 400 to 1600 blocks from the wisher, on the radar, placed on open ground. */
class ShenronIdolTest extends TestServer {

    @Test
    void idolScatteredOnRadarAndGround() throws IOException {
        start("ShenronIdolTest", "Ann");
        ServerPlayer ann = player("Ann");
        main.run("dmzragnarok_shenronidol Ann earth");
        // The radar's first slot points at the idol's column.
        BlockPos at = onServer(() -> DragonBallSavedData.get(ann.m_284548_()).getPendingBalls("earth").get(1).get(0));
        double dx = at.m_123341_() - ann.m_20185_();
        double dz = at.m_123343_() - ann.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        assertTrue(distance >= 399 && distance <= 1601, "distance " + distance);
        // The idol stands in that column.
        assertTrue(onServer(() -> {
            for (int y = ann.m_284548_().m_141937_(); y < ann.m_284548_().m_151558_(); y++) {
                BlockState state = ann.m_284548_().m_8055_(new BlockPos(at.m_123341_(), y, at.m_123343_()));
                if (state.m_60734_() instanceof ShenronIdolBlock) return state.m_61143_(ShenronIdolBlock.DRAGON) == ShenronIdolBlock.IdolDragon.SHENRON;
            }
            return false;
        }));
        // No Namek dimension here: nothing is placed for Porunga.
        assertNull(onServer(() -> ShenronIdolSpawner.scatter(ann, "namek")));
    }
}
