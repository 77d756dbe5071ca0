package net.bravotec.shuruisutilities.corrupted;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;

/** Wish tracking: the wishes the dragon grants are counted, the one at the threshold arms the cycle, and it outlives a restart. */
class WishTrackingTest extends TestServer {

    static final String WISH = ":packet Ann GrantWishC2S shenron 0";

    @Test
    void wishesArmTheCycleWhichSurvivesARestart() throws Exception {
        Path dir = freshDir("WishTrackingTest");
        Files.createDirectories(dir.resolve("world/dragonminez/wishes"));
        Files.writeString(dir.resolve("world/dragonminez/wishes/shenron.json"), "[{\"type\":\"tps\",\"name\":\"Power\",\"amount\":5}]");
        start(dir, "Ann");
        for (int i = 0; i < 6; i++) run(WISH);
        assertTrue(has(run("wishtracking status"), "  armed: false"));
        List<String> out = run(WISH, WISH, "wishtracking status");
        assertTrue(has(out, "  uses: 7 / threshold: 7") && has(out, "  armed: true"), "an armed cycle counts no more wishes");

        stop();
        start(dir, "Ann");
        out = run("wishtracking status");
        assertTrue(has(out, "  uses: 7 / threshold: 7") && has(out, "  armed: true"), String.join("\n", out));
        // Once the shadow dragon has come and gone, the next cycle counts from zero.
        run(":op Ann", ":as Ann wishtracking trigger", ":warp 200", WISH);
        out = run("wishtracking status");
        assertTrue(has(out, "  uses: 1 / threshold: 7") && has(out, "  armed: false"), String.join("\n", out));
    }
}
