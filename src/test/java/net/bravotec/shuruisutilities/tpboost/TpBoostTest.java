/*
 * Checks the global Training Point boost: the state loaded from tpboost.json at start, the
 * /tpboost command once it is registered past the gate, and how boosts combine on a TP gain.
 * gainOf10 posts a TPGainEvent of 10 for Ann on the Forge event bus and returns the gain left
 * after the listeners ran, so each check on it shows the product of every active multiplier.
 * gainScaling tests how TpMath.scaleGain rounds and how it clamps at Integer.MAX_VALUE.
 */
package net.bravotec.shuruisutilities.tpboost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dragonminez.common.events.DMZEvent;
import net.bravotec.TestServer;
import net.minecraftforge.common.MinecraftForge;
import net.bravotec.dev.sdu.util.TpMath;
import net.bravotec.shuruisutilities.shrine.ShrineTest;
import net.bravotec.shuruisutilities.shrine.commands.CommandShrine;
import net.bravotec.shuruisutilities.tpboost.commands.CommandTpBoost;

/** /tpboost behind the licence gate, the scaling of TP gains, expiry and the outage rule. */
class TpBoostTest extends TestServer {

    /** A TP gain of 10 for Ann after every listener had its say. */
    static int gainOf10() {
        return onServer(() -> {
            DMZEvent.TPGainEvent e = new DMZEvent.TPGainEvent(player("Ann"), 10);
            MinecraftForge.EVENT_BUS.post(e);
            return e.getTpGain();
        });
    }

    @Test
    void boostShrineBuffExpiryAndOutage() throws Exception {
        // The server was down ten minutes with a minute of boost left: the minute is kept.
        Path dir = freshDir("tpboost-test");
        long now = System.currentTimeMillis();
        Files.createDirectories(dir.resolve("ShuruisUtilities"));
        // Expiry is a minute ahead and the last-alive time ten minutes back, so the ten minutes of
        // downtime are added back: about 60 + 600 = 660 seconds, checked as over 600 and at most
        // 660.
        Files.writeString(dir.resolve("ShuruisUtilities/tpboost.json"), "{\"percentBoost\":100.0,\"expiryEpochMillis\":"
                + (now + 60_000) + ",\"lastAliveEpochMillis\":" + (now - 600_000) + "}");
        start(dir);
        run(":wait 2");
        long left = onServer(TpBoostState::globalSecondsLeft);
        assertTrue(left > 600 && left <= 660, "seconds left " + left);

        run(":join Ann", ":op Ann");
        assertTrue(has(run("tpboost status"), "Unknown or incomplete command"), "the entitlement keeps /tpboost out");
        register(new CommandTpBoost(true), new CommandShrine(true));
        // The loaded 100% boost already doubles the gain before any command runs: 10 x 2 = 20.
        assertEquals(20, gainOf10());
        List<String> started = run("tpboost 100 60");
        assertTrue(has(started, "[Ann] A global Training Point boost is active: +100.0% for 1m 0s!"));
        assertTrue(has(started, "[Ann] packet PacketTpMult multiplier=2.0"));
        assertTrue(has(run("tpboost status"), "Global TP boost: +100.0% for"));
        assertEquals(20, gainOf10());

        // A TP shrine's buff multiplies in: 10 x 2 x 1.5.
        ShrineTest.y = (int) Math.floor(onServer(() -> player("Ann").m_20186_())) - 1;
        run(":as Ann shrine create luck");
        assertTrue(has(run(":as Ann shrine settype luck TP"), "Set type of 'luck' to TP."));
        run(":as Ann shrine setpercent luck 50");
        ShrineTest.lookDown(2);
        run(":as Ann shrine bind luck");
        assertTrue(has(run(":use Ann 2 " + ShrineTest.y + " 0"), "empowers you: +50.0% Training Points"));
        assertEquals(30, gainOf10());

        assertTrue(has(run("tpboost 5000 60"), "Percent capped at 1000.0% by config."));
        assertTrue(has(run("tpboost off"), "[Ann] The global Training Point boost has ended."));
        // With the boost off, only the shrine's 1.5 remains: 10 x 1.5 = 15.
        assertEquals(15, gainOf10());
        run("tpboost 10 1");
        // The second argument is in seconds, as 60 gave 1m 0s above, so this boost lasts one
        // second and ends during the wait with the expiry message, not the one for a boost turned
        // off.
        assertTrue(has(run(":wait 45"), "[Ann] The global Training Point boost has expired."));
    }

    @Test
    void gainScaling() {
        // 7 x 1.5 = 10.5 comes out as 11.
        assertEquals(11, TpMath.scaleGain(7, 1.5));
        // Integer.MAX_VALUE x 3 does not fit in an int and is clamped to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, TpMath.scaleGain(Integer.MAX_VALUE, 3.0));
        assertEquals(10, TpMath.scaleGain(10, 1.0));
    }
}
