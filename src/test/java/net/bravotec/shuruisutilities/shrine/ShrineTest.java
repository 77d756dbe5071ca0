package net.bravotec.shuruisutilities.shrine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.shrine.commands.CommandShrine;
import net.bravotec.shuruisutilities.staff.StaffTest;

/** /shrine behind the licence gate, and using a bound block: Ann is an operator. */
public class ShrineTest {

    static ServerPlayer ann;
    public static int y;

    static List<String> run(String line) {
        return StaffTest.main.run(line);
    }

    static int strength() {
        return StaffTest.onServer(() -> DmzBridge.stats(StaffTest.main.server().m_6846_().m_11255_("Ann")).getStats().getStrength());
    }

    /** Ann stands at x+0.5, looking straight down at the ground block of that column. */
    public static void lookDown(int x) {
        StaffTest.onServer(() -> {
            ServerPlayer p = StaffTest.main.server().m_6846_().m_11255_("Ann");
            p.m_7678_(x + 0.5, y + 1, 0.5, 0f, 90f);
            return null;
        });
    }

    @BeforeAll
    static void start() throws Exception {
        StaffTest.main = Main.start(StaffTest.freshDir("shrine-test"));
        run(":join Ann");
        run(":op Ann");
        ann = StaffTest.onServer(() -> StaffTest.main.server().m_6846_().m_11255_("Ann"));
        y = (int) Math.floor(ann.m_20186_()) - 1;
        assertTrue(StaffTest.has(run(":as Ann shrine list"), "Unknown or incomplete command"), "the entitlement keeps /shrine out");
        StaffTest.onServer(() -> {
            SUCommandManager.registerCommand(new CommandShrine(true), StaffTest.main.server().m_129892_().m_82094_());
            return null;
        });
    }

    @AfterAll
    static void stop() {
        StaffTest.main.stop();
    }

    @Test
    void statShrineBindUseCooldownAndRelog() {
        run(":as Ann shrine create power");
        assertTrue(StaffTest.has(run(":as Ann shrine setstat power XYZ"), "[Ann]"));
        assertTrue(StaffTest.has(run(":as Ann shrine setstat power STR"), "Set stat of 'power' to STR."));
        List<String> capped = run(":as Ann shrine setpercent power 900");
        assertTrue(StaffTest.has(capped, "Percent capped at 500.0% by config.") && StaffTest.has(capped, "Set percent of 'power' to 500.0%."));
        run(":as Ann shrine setpercent power 100");
        run(":as Ann shrine setduration power 60");
        run(":as Ann shrine setcooldown power 30");
        assertTrue(StaffTest.has(run(":as Ann shrine setname power &6Power Shrine"), "Set display name of 'power' to Power Shrine."));
        lookDown(0);
        assertTrue(StaffTest.has(run(":as Ann shrine bind power"), "Bound block"));

        assertEquals(5, strength());
        assertTrue(StaffTest.has(run(":use Ann 0 " + y + " 0"), "The Power Shrine empowers you: +100.0% STR for 60 second(s)."));
        assertEquals(10, strength());
        // The client reports the click for the off hand too; it must neither apply nor warn.
        StaffTest.onServer(() -> MinecraftForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(ann, InteractionHand.OFF_HAND, new BlockPos(0, y, 0))));
        List<String> offHand = run(":wait 1");
        assertFalse(StaffTest.has(offHand, "dormant"), String.join("\n", offHand));
        assertTrue(StaffTest.has(run(":use Ann 0 " + y + " 0"), "The Power Shrine is dormant. Try again in"));

        run(":leave Ann");
        run(":join Ann");
        assertEquals(10, strength(), "a live buff is re-applied at login");

        StaffTest.onServer(() -> {
            ServerPlayer p = StaffTest.main.server().m_6846_().m_11255_("Ann");
            ShrinePlayerData.putStat(p, "power", "STR", 100, System.currentTimeMillis() - 1);
            return null;
        });
        run(":wait 21");
        assertEquals(5, strength(), "an expired buff is taken off");
        assertTrue(StaffTest.has(run(":as Ann shrine unbind"), "Unbound shrine block"));
    }
}
