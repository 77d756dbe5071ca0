/*
 * Checks chat routing by running commands and lines as the operator Op and the plain player Pat,
 * then matching what each of them receives. hasLine needs an exact whole output line, so a prefix
 * or extra text does not count. The three tests share both players, and the mute test ends by
 * waiting for the mutes to run out.
 */
package net.bravotec.shuruisutilities.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;

/** The admin and staff channels, social spy, private messages with /r, and timed mutes. */
class ChatTest extends TestServer {

    @BeforeAll
    static void start() throws Exception {
        start("chat-test", "Op", "Pat");
        run(":op Op");
    }

    /** Whether the output holds this whole line. */
    static boolean hasLine(List<String> out, String line) {
        // An exact match against whole lines, so "[Op] <Pat> hi" does not satisfy a check for
        // "<Pat> hi".
        return out.contains(line);
    }

    @Test
    void adminAndStaffChannels() {
        // The bare command toggles the channel; the same call later switches back to public chat.
        assertTrue(hasLine(run(":as Op adminchat"), "[Op] Now chatting in admin chat."));
        List<String> out = run(":chat Op secret plan");
        assertTrue(hasLine(out, "[Op] [Admin] Op: secret plan"), String.join("\n", out));
        // No line addressed to Pat appears, so the admin message reached only those with access.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[Pat]")), "a player without access reads nothing");
        assertTrue(hasLine(run(":as Op adminchat"), "[Op] Back to public chat."));
        assertTrue(hasLine(run(":chat Op hello"), "[Pat] <Op> hello"));
        // The one-line form sends a single message without switching channels.
        assertTrue(hasLine(run(":as Op staffchat one line"), "[Op] [Staff] Op: one line"));
        assertTrue(run(":as Pat staffchat hi").stream().anyMatch(l -> l.startsWith("[Pat] Unknown or incomplete command")),
                "the command needs its permission");
    }

    @Test
    void messagesReplyAndSpy() {
        run(":as Op socialspy true");
        List<String> out = run(":as Pat msg Op are you there");
        assertTrue(hasLine(out, "[Op] Pat whispers to you: are you there"), String.join("\n", out));
        // With spy on, Op is both the recipient and the spy, so both lines reach him.
        assertTrue(hasLine(out, "[Op] [Spy] Pat -> Op: are you there"));
        // r goes back to the last person who whispered, here Pat.
        out = run(":as Op r yes");
        assertTrue(hasLine(out, "[Pat] Op whispers to you: yes"), String.join("\n", out));
        run(":as Op socialspy false");
        // This reply is actually sent, so the next line sends a second one and checks that
        // delivery still works with spy off.
        assertFalse(run(":as Pat r ok").stream().anyMatch(l -> l.contains("[Spy]")));
        assertTrue(hasLine(run(":as Pat r ok"), "[Op] Pat whispers to you: ok"));
    }

    @Test
    void tempMuteRunsOut() {
        // Sent without a player prefix, so it runs as the server rather than as Op or Pat.
        assertTrue(hasLine(run("tempmute Pat 1s flood"), "You muted Pat for 1s. Reason: flood"));
        List<String> out = run(":chat Pat let me talk");
        // Pat is told how long the mute has left, and his message does not reach Op.
        assertTrue(hasLine(out, "[Pat] You are muted for another 1s."), String.join("\n", out));
        assertFalse(hasLine(out, "[Op] <Pat> let me talk"));
        assertTrue(hasLine(run(":as Pat msg Op psst"), "[Pat] You are muted for another 1s."), "private messages are muted too");
        // A muted op's one-line channel messages are refused as his channel chat would be.
        run("tempmute Op 1s flood");
        // Both one-line channel commands go through the same check, and neither may print the
        // message body.
        for (String line : List.of(":as Op staffchat quiet", ":as Op adminchat quiet")) {
            out = run(line);
            assertTrue(hasLine(out, "[Op] You are muted for another 1s."), String.join("\n", out));
            assertFalse(out.stream().anyMatch(l -> l.contains(": quiet")), line);
        }
        // The wait outlasts both one-second mutes, so Pat can chat again.
        run(":wait 25");
        assertTrue(hasLine(run(":chat Pat free"), "[Op] <Pat> free"), "the mute ends when its time is up");
    }
}
