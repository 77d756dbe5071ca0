package net.bravotec.shuruisutilities.prestige;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /prestige: the screen, prestige NPCs, the prestige floor, per-level kits and colours, quest gates. */
class PrestigeTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        start("PrestigeTest", "Ann", "Ben");
        main.run(":op Ann");
    }

    @Test
    void screenNpcsKitsColoursAndGates() {
        assertTrue(has(main.run(":as Ben prestige"), "[Ben] packet PacketEditorData editor=prestige"));
        assertTrue(has(main.run(":as Ben prestige npc"), "permission"));
        assertTrue(has(main.run(":as Ann prestige npc"), "Spawned a prestige NPC (dmz_ragnarok:rgnpc)"));
        assertTrue(has(main.run(":as Ann prestige npc \"minecraft:nothing\""), "Unknown entity type"));
        assertTrue(has(main.run(":interact Ben dmz_ragnarok:rgnpc"), "[Ben] packet PacketEditorData editor=prestige"));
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

    /** A race granted while the player was away reaches his character screen when he joins. */
    @Test
    void raceLockSentAtLogin() {
        run(":join Zed", ":leave Zed", "raceunlock grant Zed shadow_dragon");
        assertTrue(has(run(":join Zed"), "[Zed] packet PacketRaceLock unlocked=[shadow_dragon]"));
        run(":leave Zed");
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
