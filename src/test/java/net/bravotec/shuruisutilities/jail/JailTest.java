/*
 * Tests the jail commands on a scripted server with Ann as operator and Bob as the prisoner. start
 * proves /jail is unknown behind the licence gate, registers the three commands and has Ann set
 * the jail "Cell" at 500 -60 500, which all tests share. bobX reads Bob's X coordinate on the
 * server thread, which is how the tests see where jailing, containment and release put him.
 */
package net.bravotec.shuruisutilities.jail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.jail.commands.CommandJail;
import net.bravotec.shuruisutilities.jail.commands.CommandSetJail;
import net.bravotec.shuruisutilities.jail.commands.CommandUnjail;

/** /jail, /unjail and /setjail behind the licence gate; containment and lockdown of a jailed player. */
class JailTest extends TestServer {

    static ServerPlayer bob() {
        return player("Bob");
    }

    static double bobX() {
        return onServer(() -> bob().m_20185_());
    }

    @BeforeAll
    static void start() throws IOException {
        start("JailTest");
        run(":join Ann", ":op Ann", ":join Bob");
        // The console gets this reply only while the licence gate keeps the command unregistered.
        assertTrue(has(run("jail Bob"), "Unknown or incomplete command"));
        register(new CommandJail(true), new CommandUnjail(true), new CommandSetJail(true));
        run(":tp Ann 500 -60 500");
        assertTrue(has(run(":as Ann setjail Cell"), "Set jail \"Cell\" to your current location."));
    }

    @Test
    void jailContainLockDownAndUnjail() {
        run(":tp Bob 0 -60 0");
        List<String> out = run("jail Bob Cell 2h spamming in chat");
        assertTrue(has(out, "Jailed Bob in \"Cell\" for") && has(out, "[Bob] You have been jailed for") && has(out, "(spamming in chat)"));
        // Jailing moves Bob from 0 to the Cell's X of 500.
        assertEquals(500.0, bobX(), 0.01);
        // Inside the radius he may walk; beyond it he is brought back.
        run(":tp Bob 510 -60 500", ":wait 2");
        // 510 lies 10 blocks from the cell and Bob is left there.
        assertEquals(510.0, bobX(), 0.01);
        run(":tp Bob 513 -60 500", ":wait 2");
        // At 13 blocks he is pulled back to the cell within the 2-tick wait, so the containment
        // radius lies between 10 and 13.
        assertEquals(500.0, bobX(), 0.01);
        assertTrue(has(run(":as Bob party join Ann"), "[Bob] You cannot use that command while jailed."));
        assertTrue(has(run(":break Bob 500 -61 501"), "Bob did not break the block"));
        assertTrue(has(run(":as Ann setjail list"), "Jails: Cell"));

        out = run(":as Ann unjail Bob");
        assertTrue(has(out, "[Ann] Released Bob from jail.") && has(out, "[Bob] You have been released from jail."));
        // Release returns Bob to where he stood when jailed, X 0, not to the cell.
        assertEquals(0.0, bobX(), 0.01, "back where he was jailed");
        assertTrue(has(run(":as Ann unjail Bob"), "Bob is not jailed."));
        assertTrue(has(run(":break Bob 0 -61 1"), "Bob broke the block"));
    }

    @Test
    void timesParseAndSentencesExpire() {
        // "soon" is neither a jail name nor a valid time, so nothing happens and Bob stays free.
        assertTrue(has(run("jail Bob Cell soon"), "Invalid time. Use e.g. 30m, 2h, 1d."));
        assertFalse(onServer(() -> JailData.isJailed(bob())));
        // A word that names no jail is the time, in the default jail.
        assertTrue(has(run("jail Bob 1s"), "Jailed Bob in \"Cell\" for"));
        // A 1s sentence puts the release time at most 1000 ms from now.
        assertTrue(onServer(() -> JailData.releaseTime(bob()) - System.currentTimeMillis() <= 1000));
        // 30 ticks, about 1.5 seconds, run past the release time, and the release is announced
        // during that wait.
        assertTrue(has(run(":wait 30"), "[Bob] You have been released from jail."));
        assertFalse(onServer(() -> JailData.isJailed(bob())));
    }

    @Test
    void deljailDeletesTheNamedJail() {
        // Spare is made at a separate spot so deleting it leaves Cell for the other tests.
        run(":tp Ann 700 -60 700", ":as Ann setjail Spare");
        assertTrue(has(run(":as Ann deljail Spare"), "Deleted jail \"Spare\"."));
        assertFalse(JailModule.getJails().containsKey("Spare"));
        assertTrue(has(run(":as Ann deljail Spare"), "No jail named \"Spare\"."));
    }
}
