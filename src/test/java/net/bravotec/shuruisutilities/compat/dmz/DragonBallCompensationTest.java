package net.bravotec.shuruisutilities.compat.dmz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The one-shot rescatter's compensation: a player's balls are taken and each set pays its dragon's TP wish once. */
class DragonBallCompensationTest extends TestServer {

    @Test
    void ballsConfiscatedAndEachSetPaidOnce() throws IOException {
        Path dir = freshDir("DragonBallCompensationTest");
        // Shenron (the earth set) grants 7000 TP; Porunga has no TP wish, so namek pays the fallback.
        Path wishes = dir.resolve("world/dragonminez/wishes");
        Files.createDirectories(wishes);
        Files.writeString(wishes.resolve("shenron.json"), "[{\"type\":\"tps\",\"name\":\"Power\",\"amount\":7000}]");
        start(dir, "Ann");
        main.run(":give Ann dragonminez:earth_dragon_ball_1");
        main.run(":give Ann dragonminez:earth_dragon_ball_2");
        main.run(":give Ann dragonminez:namek_dragon_ball_3");
        main.run(":give Ann minecraft:stone 5");

        int removed = onServer(() -> DragonBallCompensation.processPlayer(main.server().m_6846_().m_11255_("Ann")));
        assertEquals(3, removed);
        ServerPlayer ann = player("Ann");
        assertEquals(7000 + DragonBallCompensation.FALLBACK_TPS,
                (int) onServer(() -> DmzBridge.stats(ann).getResources().getTrainingPoints()));
        // Only the stone is left.
        assertEquals(5, (int) onServer(() -> {
            int left = 0;
            for (int i = 0; i < ann.m_150109_().m_6643_(); i++) left += ann.m_150109_().m_8020_(i).m_41613_();
            return left;
        }));
        // Nothing left to take: nothing paid again.
        assertEquals(0, (int) onServer(() -> DragonBallCompensation.processPlayer(ann)));
    }
}
