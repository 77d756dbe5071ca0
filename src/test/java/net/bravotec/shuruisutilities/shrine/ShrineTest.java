/*
 * Checks the shrine command behind its licence gate and a shrine bound to a block. Ann, an
 * operator, creates a strength shrine and binds the ground block at x 0, z 0. She then uses it,
 * hits its cooldown, relogs and waits out an expired buff. lookDown aims her at that block, and y
 * is its height, taken once at start.
 */
package net.bravotec.shuruisutilities.shrine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.shrine.commands.CommandShrine;

/** /shrine behind the licence gate, and using a bound block: Ann is an operator. */
public class ShrineTest extends TestServer {

    static ServerPlayer ann;
    public static int y;

    /**
     * Read on the server thread through DmzBridge; 5 is Ann's strength before any shrine.
     */
    static int strength() {
        return onServer(() -> DmzBridge.stats(player("Ann")).getStats().getStrength());
    }

    /** Ann stands at x+0.5, looking straight down at the ground block of that column. */
    public static void lookDown(int x) {
        onServer(() -> {
            ServerPlayer p = player("Ann");
            p.m_7678_(x + 0.5, y + 1, 0.5, 0f, 90f);
            return null;
        });
    }

    @BeforeAll
    static void start() throws Exception {
        start("shrine-test", "Ann");
        run(":op Ann");
        ann = player("Ann");
        // The block under Ann's feet: standing at a height of 64.0 gives 63. Taken once, so every
        // later use of column 0 assumes the ground sits there.
        y = (int) Math.floor(ann.m_20186_()) - 1;
        assertTrue(has(run(":as Ann shrine list"), "Unknown or incomplete command"), "the entitlement keeps /shrine out");
        // Registering with true opens the command for the rest of the class.
        register(new CommandShrine(true));
    }

    @Test
    void statShrineBindUseCooldownAndRelog() {
        run(":as Ann shrine create power");
        assertTrue(has(run(":as Ann shrine setstat power XYZ"), "[Ann]"));
        assertTrue(has(run(":as Ann shrine setstat power STR"), "Set stat of 'power' to STR."));
        List<String> capped = run(":as Ann shrine setpercent power 900");
        // 900 is over the configured cap, so it is cut to 500.0% and set at that value.
        assertTrue(has(capped, "Percent capped at 500.0% by config.") && has(capped, "Set percent of 'power' to 500.0%."));
        run(":as Ann shrine setpercent power 100");
        run(":as Ann shrine setduration power 60");
        run(":as Ann shrine setcooldown power 30");
        assertTrue(has(run(":as Ann shrine setname power &6Power Shrine"), "Set display name of 'power' to Power Shrine."));
        lookDown(0);
        assertTrue(has(run(":as Ann shrine bind power"), "Bound block"));

        assertEquals(5, strength());
        assertTrue(has(run(":use Ann 0 " + y + " 0"), "The Power Shrine empowers you: +100.0% STR for 60 second(s)."));
        // +100% of the base 5 gives 10.
        assertEquals(10, strength());
        // The client reports the click for the off hand too; it must neither apply nor warn.
        onServer(() -> MinecraftForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(ann, InteractionHand.OFF_HAND, new BlockPos(0, y, 0))));
        List<String> offHand = run(":wait 1");
        assertFalse(has(offHand, "dormant"), String.join("\n", offHand));
        // The second main-hand use falls within the 30-second cooldown set above.
        assertTrue(has(run(":use Ann 0 " + y + " 0"), "The Power Shrine is dormant. Try again in"));

        run(":leave Ann");
        run(":join Ann");
        assertEquals(10, strength(), "a live buff is re-applied at login");

        onServer(() -> {
            ServerPlayer p = player("Ann");
            // The stored buff's end is put 1 ms in the past, so during the wait the server finds
            // it expired and takes it off.
            ShrinePlayerData.putStat(p, "power", "STR", 100, System.currentTimeMillis() - 1);
            return null;
        });
        run(":wait 21");
        assertEquals(5, strength(), "an expired buff is taken off");
        assertTrue(has(run(":as Ann shrine unbind"), "Unbound shrine block"));
    }
}
