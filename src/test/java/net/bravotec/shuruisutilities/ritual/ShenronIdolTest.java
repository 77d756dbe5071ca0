package net.bravotec.shuruisutilities.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import com.dragonminez.server.world.data.DragonBallSavedData;
import net.bravotec.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The Shenron idol scatter: 400 to 1600 blocks from the wisher, on the radar, placed on open ground. */
class ShenronIdolTest extends TestServer {

    @Test
    void idolScatteredOnRadarAndGround() throws IOException {
        start("ShenronIdolTest", "Ann");
        ServerPlayer ann = player("Ann");
        BlockPos at = onServer(() -> ShenronIdolSpawner.scatter(ann, "earth"));
        assertNotNull(at);
        double dx = at.m_123341_() - ann.m_20185_();
        double dz = at.m_123343_() - ann.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        assertTrue(distance >= 399 && distance <= 1601, "distance " + distance);
        // The radar's first slot points at the idol's column.
        BlockPos pending = onServer(() -> DragonBallSavedData.get(ann.m_284548_()).getPendingBalls("earth").get(1).get(0));
        assertEquals(at.m_123341_(), pending.m_123341_());
        assertEquals(at.m_123343_(), pending.m_123343_());
        if (at.m_123342_() != 0) {
            BlockState placed = onServer(() -> ann.m_284548_().m_8055_(at));
            assertEquals(ShenronIdolBlock.IdolDragon.SHENRON, placed.m_61143_(ShenronIdolBlock.DRAGON));
        }
        // No Namek dimension here: nothing is placed for Porunga.
        assertNull(onServer(() -> ShenronIdolSpawner.scatter(ann, "namek")));
    }
}
