package net.bravotec.shuruisutilities.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.Main;
import net.bravotec.shuruisutilities.staff.StaffTest;

/** The admin and staff channels, social spy, private messages with /r, and timed mutes. */
class ChatTest {

    static Main m;

    @BeforeAll
    static void start() throws Exception {
        m = Main.start(StaffTest.freshDir("chat-test"));
        m.run(":join Op");
        m.run(":join Pat");
        m.run(":op Op");
    }

    @AfterAll
    static void stop() {
        m.stop();
    }

    static boolean has(List<String> out, String line) {
        return out.contains(line);
    }

    @Test
    void adminAndStaffChannels() {
        assertTrue(has(m.run(":as Op adminchat"), "[Op] Now chatting in admin chat."));
        List<String> out = m.run(":chat Op secret plan");
        assertTrue(has(out, "[Op] [Admin] Op: secret plan"), String.join("\n", out));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[Pat]")), "a player without access reads nothing");
        assertTrue(has(m.run(":as Op adminchat"), "[Op] Back to public chat."));
        assertTrue(has(m.run(":chat Op hello"), "[Pat] <Op> hello"));
        assertTrue(has(m.run(":as Op staffchat one line"), "[Op] [Staff] Op: one line"));
        assertTrue(m.run(":as Pat staffchat hi").stream().anyMatch(l -> l.startsWith("[Pat] Unknown or incomplete command")),
                "the command needs its permission");
    }

    @Test
    void messagesReplyAndSpy() {
        m.run(":as Op socialspy true");
        List<String> out = m.run(":as Pat msg Op are you there");
        assertTrue(has(out, "[Op] Pat whispers to you: are you there"), String.join("\n", out));
        assertTrue(has(out, "[Op] [Spy] Pat -> Op: are you there"));
        out = m.run(":as Op r yes");
        assertTrue(has(out, "[Pat] Op whispers to you: yes"), String.join("\n", out));
        m.run(":as Op socialspy false");
        assertFalse(m.run(":as Pat r ok").stream().anyMatch(l -> l.contains("[Spy]")));
        assertTrue(has(m.run(":as Pat r ok"), "[Op] Pat whispers to you: ok"));
    }

    @Test
    void tempMuteRunsOut() {
        assertTrue(has(m.run("tempmute Pat 1s flood"), "You muted Pat for 1s. Reason: flood"));
        List<String> out = m.run(":chat Pat let me talk");
        assertTrue(has(out, "[Pat] You are muted for another 1s."), String.join("\n", out));
        assertFalse(has(out, "[Op] <Pat> let me talk"));
        assertTrue(has(m.run(":as Pat msg Op psst"), "[Pat] You are muted for another 1s."), "private messages are muted too");
        m.run(":wait 25");
        assertTrue(has(m.run(":chat Pat free"), "[Op] <Pat> free"), "the mute ends when its time is up");
    }
}
