/*
 * Starts a server whose module registers /rtp, then checks that Ann can teleport herself once
 * before the cooldown stops her, that sending another player needs permission, and that an
 * operator can send Ann even while her own cooldown is running.
 */
package net.bravotec.shuruisutilities.teleport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;

/** /rtp as its module registers it at the start: for oneself with the cooldown, and for another. */
class RtpTest extends TestServer {

    @Test
    void selfCooldownAndOthers() throws Exception {
        start("rtp-test", "Ann", "Ben");
        List<String> self = run(":as Ann rtp");
        self.addAll(run(":wait 20"));
        assertTrue(has(self, "[Ann] Teleported to "), String.join("\n", self));
        double x = onServer(() -> player("Ann").m_20185_());
        // An x other than 0.5 is taken as proof that the teleport happened.
        assertTrue(x != 0.5, "Ann moved");
        assertTrue(has(run(":as Ann rtp"), "You must wait"));
        assertTrue(has(run(":as Ann rtp Ben"), "You do not have permission to RTP other players."));
        run(":op Ben");
        List<String> other = run(":as Ben rtp Ann");
        other.addAll(run(":wait 20"));
        assertTrue(has(other, "[Ann] Teleported to ") && has(other, "[Ben] Random-teleported Ann."),
                "an operator sends another player, past their cooldown: " + String.join("\n", other));
    }
}
