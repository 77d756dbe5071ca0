package net.bravotec.shuruisutilities.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;

/** The scheduled restart, switched on in its config file: the countdown reaches the players and the server halts. */
class ScheduledRestartTest extends TestServer {

    @Test
    void theCountdownIsBroadcastAndTheServerHalts() throws Exception {
        Path dir = freshDir("scheduled-restart-test");
        // The next whole minute at least half a minute away, so the countdown is seen whole.
        LocalTime now = LocalTime.now(ZoneOffset.UTC);
        LocalTime at = now.truncatedTo(ChronoUnit.MINUTES).plusMinutes(now.getSecond() < 30 ? 1 : 2);
        long ticks = (ChronoUnit.SECONDS.between(now, at) + 86_400) % 86_400 * 20 + 200;
        Files.createDirectories(dir.resolve("config/dmz_ragnarok"));
        Files.writeString(dir.resolve("config/dmz_ragnarok/ScheduledRestart.toml"), "[ScheduledRestart]\n"
                + "Enabled = true\nTimes = [\"" + at.format(DateTimeFormatter.ofPattern("HH:mm")) + "\"]\n"
                + "WarningSeconds = [10]\n");

        start(dir, "Bob");
        List<String> out = run(":wait " + ticks);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Bob]") && l.contains("10 seconds")), String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.equals("[Bob] Server restart in 1...")), String.join("\n", out));
        assertFalse(main.server().m_130010_());
    }
}
