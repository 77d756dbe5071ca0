package net.bravotec.shuruisutilities.corrupted;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dragonminez.server.events.DragonBallsHandler;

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
        assertFalse(DragonBallsHandler.generateDragonBalls, "an armed cycle keeps generation off over a restart");
        // Once the shadow dragon has come and gone, the next cycle counts from zero and generation is back.
        run(":op Ann", ":as Ann wishtracking trigger", ":warp 200", WISH);
        out = run("wishtracking status");
        assertTrue(has(out, "  uses: 1 / threshold: 7") && has(out, "  armed: false"), String.join("\n", out));
        assertTrue(has(out, "  savedGenerateDragonBalls: null") && DragonBallsHandler.generateDragonBalls, String.join("\n", out));

        // A disarmed cycle that still holds a saved setting hands it back at the start.
        onServer(() -> {
            ShadowDragonStorage storage = ShadowDragonStorage.get(main.server());
            storage.arm(false);
            storage.resetCounters();
        });
        stop();
        start(dir, "Ann");
        assertFalse(DragonBallsHandler.generateDragonBalls);
        assertTrue(has(run("wishtracking status"), "  savedGenerateDragonBalls: null"));
    }
}
