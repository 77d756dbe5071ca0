package net.bravotec.shuruisutilities.prestige;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /prestige: the screen, prestige NPCs, the prestige floor, per-level kits and colours, quest gates. */
class PrestigeTest {

    static Main main;

    @BeforeAll
    static void start() throws IOException {
        Path dir = Path.of("target", "PrestigeTest");
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        main = Main.start(dir);
        main.run(":join Ann");
        main.run(":join Ben");
        main.run(":op Ann");
    }

    @AfterAll
    static void stop() {
        if (main != null) main.stop();
    }

    static <T> T onServer(Supplier<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        main.server().execute(() -> {
            try {
                result.complete(call.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.orTimeout(20, TimeUnit.SECONDS).join();
    }

    static ServerPlayer player(String name) {
        return main.server().m_6846_().m_11255_(name);
    }

    static boolean has(List<String> out, String fragment) {
        return out.stream().anyMatch(l -> l.contains(fragment));
    }

    @Test
    void screenNpcsKitsColoursAndGates() {
        assertTrue(has(main.run(":as Ben prestige"), "[Ben] packet PacketEditorData editor=prestige"));
        assertTrue(has(main.run(":as Ben prestige npc"), "permission"));
        assertTrue(has(main.run(":as Ann prestige npc"), "Spawned a prestige NPC (dmz_ragnarok:rgnpc)"));
        assertTrue(has(main.run(":as Ann prestige npc \"minecraft:nothing\""), "Unknown entity type"));
        assertTrue(has(main.run(":as Ann prestige delete"), "Removed the nearest prestige NPC"));
        assertTrue(has(main.run(":as Ann prestige delete"), "No prestige NPC within 8 blocks"));

        assertTrue(has(main.run(":as Ann prestige kit set 2 nokit"), "There is no kit called nokit"));
        assertTrue(has(main.run(":as Ann prestige colour set 3 6"), "now show their name in gold"));
        assertTrue(has(main.run(":as Ann prestige color set 3 bold"), "is not a colour"));
        assertTrue(has(main.run(":as Ann prestige colour list"), "prestige 3+ => gold"));
        assertTrue(has(main.run(":as Ann prestige questgate set q1 2"), "Quest q1 now requires prestige 2"));
        assertTrue(has(main.run(":as Ann prestige questgate clear Q1"), "Cleared the prestige gate"));
        assertTrue(has(main.run(":as Ann prestige questgate clear q1"), "No prestige gate was set"));
    }

    /** The floor raises (and resets) everyone who had played before it was set, not later joiners. */
    @Test
    void prestigeFloor() {
        onServer(() -> {
            DmzBridge.stats(player("Ben")).getCharacter().create("saiyan", "male", 0);
            return null;
        });
        main.run(":leave Ben");
        main.run(":join Ben");
        assertTrue(has(main.run(":as Ann prestige forceall 2"), "2 online player(s) updated"));
        assertEquals(2, (int) onServer(() -> PrestigeManager.level(player("Ben"))));
        // The character was reset to scratch.
        assertTrue(onServer(() -> !DmzBridge.stats(player("Ben")).getStatus().isHasCreatedCharacter()));

        main.run(":join Cal");
        assertEquals(0, (int) onServer(() -> PrestigeManager.level(player("Cal"))));
        assertTrue(has(main.run(":as Ann prestige forceall"), "is being prestiged to 2"));
        assertTrue(has(main.run(":as Ann prestige forceall 0"), "Prestige floor cleared"));
    }
}
