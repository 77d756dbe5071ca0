package net.bravotec.shuruisutilities.diagnostics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** /rg hitcheck, switched on by HitDiagnostics in the module switchboard, on an entity in reach. */
class HitCheckTest {

    static Main main;

    @AfterAll
    static void stop() {
        if (main != null) main.stop();
    }

    static boolean has(List<String> out, String fragment) {
        return out.stream().anyMatch(l -> l.contains(fragment));
    }

    @Test
    void hitcheckReportsTheGuards() throws IOException {
        Path dir = Path.of("target", "HitCheckTest");
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        // As "rg modules set HitDiagnostics true" leaves it for the next start.
        Files.createDirectories(dir.resolve("config/dmz_ragnarok"));
        Files.writeString(dir.resolve("config/dmz_ragnarok/modules.cfg"), "HitDiagnostics = true\n");
        main = Main.start(dir);
        main.run(":join Ann");
        main.run(":op Ann");
        assertTrue(has(main.run(":as Ann rg hitcheck"), "No living"));
        main.run(":tp Ann 0.5 120 0.5");
        main.run(":as Ann rgentity spawn warrior");
        main.run(":tp Ann 0.5 120 -2.5");
        List<String> out = main.run(":as Ann rg hitcheck");
        assertTrue(has(out, "ALLOW") && has(out, "jail"), out.toString());
    }
}
