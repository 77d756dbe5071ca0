package net.bravotec.shuruisutilities.teleport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.Main;
import net.bravotec.shuruisutilities.staff.StaffTest;

/** /rtp as its module registers it at the start: for oneself with the cooldown, and for another. */
class RtpTest {

    @AfterAll
    static void stop() {
        StaffTest.main.stop();
    }

    @Test
    void selfCooldownAndOthers() throws Exception {
        StaffTest.main = Main.start(StaffTest.freshDir("rtp-test"));
        StaffTest.main.run(":join Ann");
        StaffTest.main.run(":join Ben");
        List<String> self = StaffTest.main.run(":as Ann rtp");
        self.addAll(StaffTest.main.run(":wait 20"));
        assertTrue(StaffTest.has(self, "[Ann] Teleported to "), String.join("\n", self));
        double x = StaffTest.onServer(() -> StaffTest.main.server().m_6846_().m_11255_("Ann").m_20185_());
        assertTrue(x != 0.5, "Ann moved");
        assertTrue(StaffTest.has(StaffTest.main.run(":as Ann rtp"), "You must wait"));
        assertTrue(StaffTest.has(StaffTest.main.run(":as Ann rtp Ben"), "You do not have permission to RTP other players."));
        StaffTest.main.run(":op Ben");
        List<String> other = StaffTest.main.run(":as Ben rtp Ann");
        other.addAll(StaffTest.main.run(":wait 20"));
        assertTrue(StaffTest.has(other, "[Ann] Teleported to ") && StaffTest.has(other, "[Ben] Random-teleported Ann."),
                "an operator sends another player, past their cooldown: " + String.join("\n", other));
    }
}
