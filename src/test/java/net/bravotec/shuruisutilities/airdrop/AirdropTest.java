/*
 * Exercises the airdrop command as an operator once the test has registered it, against a single
 * "Dunes" region built in setup with one wheat loot entry. Each step reads its result either from
 * the command output or from server state read through onServer. The helper announced pulls the
 * landing position out of the broadcast, and markerShown asks the waypoint providers whether Ann
 * sees an airdrop mark. Both tests share the region and the single active-drop slot, so each
 * clears its drop, and the second edits the region in place.
 */
package net.bravotec.shuruisutilities.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.bravotec.dev.sdu.waypoint.WaypointMark;
import net.bravotec.dev.sdu.waypoint.WaypointProviders;
import net.bravotec.shuruisutilities.airdrop.commands.CommandAirdrop;
import net.bravotec.shuruisutilities.npcregion.CustomDrop;
import net.bravotec.shuruisutilities.npcregion.ModuleNpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcSpawnConfig;

/** /airdrop behind the licence gate; the locked scheduler; the drop's chest, announcement and marker. */
class AirdropTest extends TestServer {

    /** Where the drop's announcement, sent to everyone, says it landed. */
    static BlockPos announced(List<String> out) {
        // The output lines are joined so one find can scan them all, and each coordinate may be
        // negative: "An airdrop has landed at 7, -60, 3" yields the position 7, -60, 3.
        Matcher at = Pattern.compile("An airdrop has landed at (-?\\d+), (-?\\d+), (-?\\d+)").matcher(String.join("\n", out));
        // A missing announcement fails the test here instead of going on to parse groups that
        // never matched.
        assertTrue(at.find());
        return new BlockPos(Integer.parseInt(at.group(1)), Integer.parseInt(at.group(2)), Integer.parseInt(at.group(3)));
    }

    static boolean markerShown() {
        // Runs on the server thread, and is true when any waypoint offered to Ann carries the
        // AIRDROP mark.
        return onServer(() -> WaypointProviders.forPlayer(player("Ann")).stream()
                .anyMatch(w -> w.mark() == WaypointMark.AIRDROP));
    }

    @BeforeAll
    static void start() throws IOException {
        start("AirdropTest", "Ann");
        run(":op Ann");
        // The command answers as unknown until the next line registers it.
        assertTrue(has(run(":as Ann airdrop info"), "[Ann] Unknown or incomplete command"));
        register(new CommandAirdrop(true));
        onServer(() -> {
            // The region spans 0, -64, 0 to 15, 319, 15 in the overworld, so a drop must land
            // inside that 16-wide column.
            NpcRegion r = new NpcRegion("Dunes", "minecraft:overworld", 0, -64, 0, 15, 319, 15);
            r.airdropEnabled = true;
            // The exact count of three wheat checked later relies on this single entry yielding
            // three every time.
            r.crateLoot.add(new CustomDrop("minecraft:wheat", 3, 3, 100f));
            // The spawn and info commands find the region only once it is stored in the manager.
            ModuleNpcRegion.getManager().put(r);
            return null;
        });
    }

    @Test
    void spawnInfoAndClearADrop() {
        // Even after the wait, info still reports the region as scheduling.
        assertTrue(has(run(":wait 45", ":as Ann airdrop info"), "Dunes (scheduling…)"), "the scheduler stays locked without a key");
        List<String> out = run(":as Ann airdrop spawn");
        assertTrue(has(out, "[Ann] Airdrop spawned."));
        BlockPos pos = announced(out);
        // The first coordinate read must fall within the region's 0..15 bounds and the second must
        // equal -60.
        assertTrue(pos.m_123341_() >= 0 && pos.m_123341_() <= 15 && pos.m_123342_() == -60);
        int wheat = onServer(() -> {
            // The cast assumes a chest stands at the announced spot; anything else there fails the
            // test with an exception.
            ChestBlockEntity chest = (ChestBlockEntity) main.server().m_129783_().m_7702_(pos);
            int n = 0;
            // Counts are summed over every slot, so three wheat pass however they are split across
            // stacks.
            for (int i = 0; i < chest.m_6643_(); i++) n += chest.m_8020_(i).m_41613_();
            return n;
        });
        assertEquals(3, wheat);
        // Ann's map is sent the marker, and then its removal.
        assertTrue(await("[Ann] packet PacketWaypoints waypoints=[Waypoint[dim=minecraft:overworld"));
        // Once the packet has arrived, the provider for Ann also lists the marker.
        assertTrue(markerShown());
        assertTrue(has(run(":as Ann airdrop info"), "Active airdrop at " + pos.m_123341_() + ", -60, " + pos.m_123343_()));
        // Only one drop may be active, so a second spawn is refused.
        assertTrue(has(run(":as Ann airdrop spawn"), "An airdrop is already active"));
        assertTrue(has(run(":as Ann airdrop clear"), "[Ann] Active airdrop removed."));
        // Checks the block state at the announced spot after the clear has run.
        assertTrue(onServer(() -> main.server().m_129783_().m_8055_(pos).m_60795_()));
        // An empty waypoint list is the marker's removal reaching Ann.
        assertTrue(await("[Ann] packet PacketWaypoints waypoints=[]"));
        assertTrue(has(run(":as Ann airdrop clear"), "No airdrop is active."));
    }

    @Test
    void aGuardedDropHoldsItsLootAndARegionWithoutRoomFails() {
        onServer(() -> {
            NpcRegion r = ModuleNpcRegion.getManager().get("Dunes");
            // Turns on the guard with a default spawn config, for this region only.
            r.crateBossEnabled = true;
            r.crateBoss = new NpcSpawnConfig();
            return null;
        });
        BlockPos pos = announced(run(":as Ann airdrop spawn"));
        // With a guard, the drop counts as active while its spot passes the same block check a
        // cleared spot passes, so the loot is not yet placed there.
        assertTrue(onServer(() -> ModuleAirdrop.getManager().hasActiveDrop() && main.server().m_129783_().m_8055_(pos).m_60795_()));
        // Clearing first keeps the next spawn from being refused as already active.
        run(":as Ann airdrop clear");
        onServer(() -> {
            NpcRegion r = ModuleNpcRegion.getManager().get("Dunes");
            r.crateBossEnabled = false;
            // A box wholly under the ground has no open surface.
            r.boxes.set(0, new NpcRegion.Box(0, -64, 0, 15, -63, 15));
            return null;
        });
        // The failed spawn must name the region in its error.
        List<String> out = run(":as Ann airdrop spawn");
        assertTrue(has(out, "Couldn't find a usable drop spot - region 'Dunes': 24x surface outside the box height"));
        // The region still counts as enabled and no marker appears, so a failed spawn leaves
        // nothing behind.
        assertTrue(has(run(":as Ann airdrop info"), "Airdrop-enabled region(s): 1") && !markerShown());
    }
}
