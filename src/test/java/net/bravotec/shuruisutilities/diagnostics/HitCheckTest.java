/*
 * Starts a server whose modules file has HitDiagnostics switched on, then checks the hitcheck
 * report beside a spawned entity and the reach watch's warnings on standard error. The methods run
 * in name order and share the player Ann, so the second test starts from wherever the first left
 * her.
 */
package net.bravotec.shuruisutilities.diagnostics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.bravotec.TestServer;
import net.minecraftforge.common.ForgeMod;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** /rg hitcheck and the reach watch, switched on by HitDiagnostics in the module switchboard. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class HitCheckTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        Path dir = freshDir("HitCheckTest");
        // As "rg modules set HitDiagnostics true" leaves it for the next start.
        Files.createDirectories(dir.resolve("config/dmz_ragnarok"));
        // Written before start, so the module is read as on when the server boots.
        Files.writeString(dir.resolve("config/dmz_ragnarok/modules.cfg"), "HitDiagnostics = true\n");
        start(dir, "Ann");
        main.run(":op Ann");
    }

    @Test
    void hitcheckReportsTheGuards() {
        // With nothing near Ann, the report finds no living target.
        assertTrue(has(main.run(":as Ann rg hitcheck"), "No living"));
        main.run(":tp Ann 0.5 120 0.5");
        main.run(":as Ann rgentity spawn warrior");
        // Ann stands three blocks from the warrior spawned at her earlier spot, so the check has a
        // target.
        main.run(":tp Ann 0.5 120 -2.5");
        List<String> out = main.run(":as Ann rg hitcheck");
        assertTrue(has(out, "ALLOW") && has(out, "jail"), out.toString());
    }

    /** The warn lines: each dimension change with the reach on arrival, and a reach that is lost. */
    @Test
    void reachWatchLogsHopAndLostReach() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Standard error is swapped for a buffer so the watch lines can be searched, and the
        // finally block restores it even when a wait fails.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            main.run(":wait 25");
            main.run(":tp Ann 0.5 120 0.5 minecraft:the_nether");
            // Runs on the server thread and sets Ann's entity reach to zero after she arrives in
            // the nether, which the watch then has to report as lost.
            main.server().execute(() -> main.server().m_6846_().m_11255_("Ann")
                    .m_21051_(ForgeMod.ENTITY_REACH.get()).m_22100_(0.0));
            main.run(":wait 25");
        } finally {
            System.setErr(err);
        }
        String lines = log.toString(StandardCharsets.UTF_8);
        assertTrue(lines.contains("[reachwatch] Ann changed dimension minecraft:overworld -> minecraft:the_nether: "
                + "entity_reach=3.0 (ok)"), lines);
        assertTrue(lines.contains("[reachwatch] Ann LOST attack reach: entity_reach=0.0")
                && lines.contains("in minecraft:the_nether"), lines);
    }
}
