package net.bravotec.shuruisutilities.tpboost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.dragonminez.common.events.DMZEvent;
import net.minecraft.server.Main;
import net.minecraftforge.common.MinecraftForge;
import net.bravotec.dev.sdu.util.TpMath;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.shrine.ShrineTest;
import net.bravotec.shuruisutilities.shrine.commands.CommandShrine;
import net.bravotec.shuruisutilities.staff.StaffTest;
import net.bravotec.shuruisutilities.tpboost.commands.CommandTpBoost;

/** /tpboost behind the licence gate, the scaling of TP gains, expiry and the outage rule. */
class TpBoostTest {

    static List<String> run(String line) {
        return StaffTest.main.run(line);
    }

    /** A TP gain of 10 for Ann after every listener had its say. */
    static int gainOf10() {
        return StaffTest.onServer(() -> {
            DMZEvent.TPGainEvent e = new DMZEvent.TPGainEvent(StaffTest.main.server().m_6846_().m_11255_("Ann"), 10);
            MinecraftForge.EVENT_BUS.post(e);
            return e.getTpGain();
        });
    }

    @AfterAll
    static void stop() {
        StaffTest.main.stop();
    }

    @Test
    void boostShrineBuffExpiryAndOutage() throws Exception {
        // The server was down ten minutes with a minute of boost left: the minute is kept.
        Path dir = StaffTest.freshDir("tpboost-test");
        long now = System.currentTimeMillis();
        Files.createDirectories(dir.resolve("ShuruisUtilities"));
        Files.writeString(dir.resolve("ShuruisUtilities/tpboost.json"), "{\"percentBoost\":100.0,\"expiryEpochMillis\":"
                + (now + 60_000) + ",\"lastAliveEpochMillis\":" + (now - 600_000) + "}");
        StaffTest.main = Main.start(dir);
        run(":wait 2");
        long left = StaffTest.onServer(TpBoostState::globalSecondsLeft);
        assertTrue(left > 600 && left <= 660, "seconds left " + left);

        run(":join Ann");
        run(":op Ann");
        assertTrue(StaffTest.has(run("tpboost status"), "Unknown or incomplete command"), "the entitlement keeps /tpboost out");
        StaffTest.onServer(() -> {
            var dispatcher = StaffTest.main.server().m_129892_().m_82094_();
            SUCommandManager.registerCommand(new CommandTpBoost(true), dispatcher);
            SUCommandManager.registerCommand(new CommandShrine(true), dispatcher);
            return null;
        });
        assertEquals(20, gainOf10());
        List<String> started = run("tpboost 100 60");
        assertTrue(StaffTest.has(started, "[Ann] A global Training Point boost is active: +100.0% for 1m 0s!"));
        assertTrue(StaffTest.has(started, "[Ann] packet PacketTpMult multiplier=2.0"));
        assertTrue(StaffTest.has(run("tpboost status"), "Global TP boost: +100.0% for"));
        assertEquals(20, gainOf10());

        // A TP shrine's buff multiplies in: 10 x 2 x 1.5.
        ShrineTest.y = (int) Math.floor(StaffTest.onServer(() -> StaffTest.main.server().m_6846_().m_11255_("Ann").m_20186_())) - 1;
        run(":as Ann shrine create luck");
        assertTrue(StaffTest.has(run(":as Ann shrine settype luck TP"), "Set type of 'luck' to TP."));
        run(":as Ann shrine setpercent luck 50");
        ShrineTest.lookDown(2);
        run(":as Ann shrine bind luck");
        assertTrue(StaffTest.has(run(":use Ann 2 " + ShrineTest.y + " 0"), "empowers you: +50.0% Training Points"));
        assertEquals(30, gainOf10());

        assertTrue(StaffTest.has(run("tpboost 5000 60"), "Percent capped at 1000.0% by config."));
        assertTrue(StaffTest.has(run("tpboost off"), "[Ann] The global Training Point boost has ended."));
        assertEquals(15, gainOf10());
        run("tpboost 10 1");
        assertTrue(StaffTest.has(run(":wait 45"), "[Ann] The global Training Point boost has expired."));
    }

    @Test
    void gainScaling() {
        assertEquals(11, TpMath.scaleGain(7, 1.5));
        assertEquals(Integer.MAX_VALUE, TpMath.scaleGain(Integer.MAX_VALUE, 3.0));
        assertEquals(10, TpMath.scaleGain(10, 1.0));
    }
}
