/*
 * Drives one shared test server through console commands and direct calls to check Rifts end to
 * end: editing and saving definitions, opening, expiring and locking tears, the interval
 * scheduler, arena cell bookkeeping, and a full arena fight with its win, loss and forfeit
 * endings. The setup seeds a raid, an NPC region and a cut-short rifts file before the server
 * starts. All tests then share that server, its rifts and its arena cells, so state one test
 * leaves behind is visible to the next. Most tests delete the rifts they create for this reason.
 */
package net.bravotec.dev.shuruis_raid_bosses.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonDimensions;
import net.bravotec.dev.shuruis_raid_bosses.data.RaidData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;

/**
 * /rg rift as the console types it, tears opened, expired and shown locked, the scheduler held by
 * the gate, and the private arena fight behind the gate through RiftRun.
 */
class RiftTest extends TestServer {

    /**
     * Passes only when every fragment is a substring of at least one output line. Order and which
     * command produced the line are not checked, so within a batch a fragment can be matched by
     * any command's reply. A failure prints the whole output.
     */
    static void expect(List<String> out, String... fragments) {
        for (String f : fragments)
            assertTrue(out.stream().anyMatch(l -> l.contains(f)), f + " not in:\n" + String.join("\n", out));
    }

    @BeforeAll
    static void start() throws IOException {
        // Everything below is written into this directory, which is then handed to start, so the
        // files are in place before the server reads them.
        Path dir = freshDir("RiftTest");
        // A raid an admin wrote, and an NPC region saved while the server was unlocked.
        Files.createDirectories(dir.resolve("config/dmz_ragnarok/raids"));
        // The raid id is written as "Golem". The tests pass "golem" and the replies show it in
        // lowercase. Its two stages are why the fight later expects "Phase 2 of 2: Golem II".
        Files.writeString(dir.resolve("config/dmz_ragnarok/raids/golem.json"),
                "{\"id\":\"Golem\",\"name\":\"Stone Golem\",\"stages\":[{\"entity\":\"minecraft:zombie\",\"name\":\"Golem I\"},"
                        + "{\"entity\":\"minecraft:zombie\",\"name\":\"Golem II\"}]}");
        Files.createDirectories(dir.resolve("ShuruisUtilities/sudata/json/NpcRegion"));
        // The region's name "Camp" and its title "The Camp" both appear later: the title in the
        // player announcement and the name in the console log of an opened tear.
        Files.writeString(dir.resolve("ShuruisUtilities/sudata/json/NpcRegion/camp.json"),
                "{\"name\":\"Camp\",\"dim\":\"minecraft:overworld\",\"title\":\"The Camp\","
                        + "\"boxes\":[{\"minX\":0,\"minY\":-64,\"minZ\":0,\"maxX\":20,\"maxY\":40,\"maxZ\":20}]}");
        // A rifts file cut short: it is read as empty, and kept aside before the first save.
        Files.createDirectories(dir.resolve("world/data"));
        // This JSON is truncated mid-array. The first save must move it to a .bad file, and
        // defineAndEditRifts later checks that the copy still contains "keep".
        Files.writeString(dir.resolve("world/data/dmz_ragnarok_rifts.json"), "{\"keep\":{\"id\":\"keep\"},\"cut\":[");
        // Ann is the player whose messages appear in the output prefixed with "[Ann]".
        start(dir, "Ann");
    }

    @Test
    void defineAndEditRifts() throws IOException {
        // The cut-short file yields no definitions, so the list starts empty.
        expect(run("rg rift list"), "No rifts are defined.");
        // Names are folded to lowercase. "Void" creates void, the second create collides with it,
        // and "VOID" finds it. A new rift has no raid ("-") and no region limit ("any").
        expect(run("rg rift create Void", "rg rift create void", "rg rift info VOID"),
                "Rift void created.", "A rift named void already exists.", "Name: void", "Raid: -", "Regions: any");
        expect(run("rg rift list"), "void: raid missing, not scheduled");
        // Each reply is matched in turn. An interval of 10 to 5 is reported as 10 to 10, so a
        // maximum below the minimum is raised to it. A lifetime of 10 is refused by the argument
        // parser, whose floor is 30. Name and label keep the case they were typed in.
        expect(run("rg rift set raid void nope", "rg rift set raid void Golem", "rg rift set interval void 10 5",
                        "rg rift set lifetime void 10", "rg rift set lifetime void 45", "rg rift set theme void Namek",
                        "rg rift set name void The Void", "rg rift set label void Tear of Void", "rg rift set enabled void false"),
                "No raid named nope.", "Rift raid set to golem.", "Spawn interval set to 10 to 10 minutes.",
                "Integer must not be less than 30", "Tear lifetime set to 45 seconds.", "Arena theme set to namek.",
                "Rift name set to The Void.", "Tear label set to Tear of Void.", "Rift enabled: false.");
        // A disabled rift lists its raid id and "disabled" instead of a schedule.
        expect(run("rg rift list"), "void: golem, disabled");
        // Copying a raid gives the rift its own encounter, named after the raid and shown in ARENA
        // mode. The list then says "own encounter" instead of the raid id.
        expect(run("rg rift encounter copy void nope", "rg rift encounter copy void golem", "rg rift info void"),
                "No raid named nope.", "Encounter copied from raid golem.", "Encounter: Stone Golem (ARENA)",
                "Spawn interval: 10 to 10 minutes", "Arena theme: namek");
        expect(run("rg rift list"), "void: own encounter");
        // Region names match without regard to case: "camp" counts as a duplicate of Camp, and
        // "CAMP" removes it. Camp is added again so that clear has something to remove.
        expect(run("rg rift encounter clear void", "rg rift encounter new void", "rg rift region add void Camp",
                        "rg rift region add void camp", "rg rift region remove void x", "rg rift region remove void CAMP",
                        "rg rift region add void Camp", "rg rift region clear void", "rg rift info ghost"),
                "Encounter cleared", "Default encounter created.", "Region Camp added.", "Region camp is already listed.",
                "Region x is not listed.", "Region CAMP removed.", "Regions cleared", "No rift with that id.");
        // The saved file holds the display name and the lowercased raid id. The match depends on
        // the pretty-printed `": "` spacing.
        String saved = Files.readString(main.server().getServerDirectory().resolve("world/data/dmz_ragnarok_rifts.json"));
        assertTrue(saved.contains("The Void") && saved.contains("\"raidId\": \"golem\""), saved);
        assertTrue(Files.readString(main.server().getServerDirectory().resolve("world/data/dmz_ragnarok_rifts.json.bad")).contains("keep"));
        // Run as the player Ann, the rift command is refused with a parse error rather than
        // answered.
        expect(run("rg rift delete void", "rg rift list", ":as Ann rg rift list"),
                "Rift void deleted.", "No rifts are defined.", "[Ann] Incorrect argument for command");
    }

    @Test
    void tearsOpenCloseExpireAndStayLocked() {
        // A 30-second lifetime is 600 ticks, which the warps below straddle.
        run("rg rift create tear", "rg rift encounter new tear", "rg rift set lifetime tear 30",
                "rg rift set label tear Torn Sky");
        // A region that matches nothing leaves nowhere to place the tear, so opening fails.
        expect(run("rg rift region add tear Nowhere", "rg rift open tear"), "Could not open a tear for rift tear.");
        run("rg rift region clear tear");
        // With no region limit, the seeded Camp region is where the tear opens.
        List<String> opened = run("rg rift open tear", "rg rift status");
        expect(opened, "[Ann] A Dimensional Tear has opened in The Camp", "Tear of rift tear opened in Camp", "Rifts: 1 open tear(s)");
        // The open tear is on the map of those online (sent as it opens, or a tick later) and of those who join.
        assertTrue(has(opened, "label=Torn Sky") || await("label=Torn Sky"));
        // A player who joins later is sent the waypoint packet too.
        assertTrue(has(run(":join Cy"), "[Cy] packet PacketWaypoints waypoints=[Waypoint[dim=minecraft:overworld"));
        run(":leave Cy");
        // Locked: the player is told, and the tear stays.
        expect(run(":interact Ann dmz_ragnarok:dimensional_tear", "rg rift status"),
                "[Ann] This tear is locked.", "Rifts: 1 open tear(s)");
        expect(run("rg rift close", "rg rift status"), "Closed 1 open tear(s).", "Rifts: 0 open tear(s)");
        // 590 ticks is still short of the 600-tick lifetime, so the tear stays open.
        run("rg rift open tear", ":warp 590");
        expect(run("rg rift status"), "Rifts: 1 open tear(s)");
        // Fifteen more ticks reach 605, past the lifetime, so the tear has expired and the close
        // afterwards finds nothing.
        run(":warp 15");
        expect(run("rg rift status", "rg rift close runs"), "Rifts: 0 open tear(s)", "Closed 0 tear(s) and run(s).");
        // No dimensional tear entity is left in the level after expiry.
        assertEquals(0, onServer(() -> main.server().m_129783_().entityList().stream()
                .filter(e -> e.m_6095_() == net.bravotec.dev.shuruis_raid_bosses.registry.ModEntities.DIMENSIONAL_TEAR.get()).count()));
    }

    @Test
    void schedulerRollsIntervalsButWaitsBehindTheGate() {
        // Each roll is a whole number of minutes between min and max, times 1200 ticks. For 2 to 4
        // minutes that gives exactly 2400, 3600 or 4800.
        RiftDef def = new RiftDef("roll");
        def.minSpawnMinutes = 2;
        def.maxSpawnMinutes = 4;
        RandomSource random = RandomSource.m_216327_();
        for (int i = 0; i < 50; i++) {
            long t = def.rollIntervalTicks(random);
            assertTrue(t == 2400 || t == 3600 || t == 4800, "roll " + t);
        }
        // With max below min, the roll falls back to min: 2 × 1200 = 2400.
        def.maxSpawnMinutes = 1;
        assertEquals(2400, def.rollIntervalTicks(random));
        // After waiting, the new rift still lists as not scheduled, because the scheduler is held
        // by the gate.
        run("rg rift create sched", "rg rift encounter new sched", ":wait 5");
        expect(run("rg rift list"), "sched: own encounter, not scheduled");
        run("rg rift delete sched");
    }

    /** Behind the gate: a Rift is armed first, a due roll opens one tear, eight at most, and every roll re-arms. */
    @Test
    void schedulerOpensOneTearPerRiftUpToTheCap() throws ReflectiveOperationException {
        // tickSchedule is private. Invoking it by reflection runs one schedule pass on demand,
        // ahead of the gate. The supplier then counts open tears whose rift id starts with "s".
        Method schedule = RiftManager.class.getDeclaredMethod("tickSchedule");
        schedule.setAccessible(true);
        Supplier<Long> roll = () -> {
            try { schedule.invoke(RiftManager.get()); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            return RiftManager.get().openTears().stream().filter(t -> t.riftId.startsWith("s")).count();
        };
        // Nine rifts, s0 to s8, each due every 1200 ticks. A 3600-second lifetime keeps their
        // tears from expiring during the test.
        for (int i = 0; i < 9; i++)
            run("rg rift create s" + i, "rg rift encounter new s" + i, "rg rift set interval s" + i + " 1 1",
                    "rg rift set lifetime s" + i + " 3600");
        // The first pass only arms each rift's timer.
        assertEquals(0L, onServer(roll), "the first sighting only arms");
        // After one interval all nine are due, but only eight open. The distinct check confirms
        // there is one tear per rift.
        run(":warp 1200");
        assertEquals(8L, onServer(roll), "the cap holds at eight");
        assertEquals(8, RiftManager.get().openTears().stream().map(t -> t.riftId).distinct().count());
        run("rg rift close");
        // Closing every tear and rolling at once opens nothing. The rift skipped by the cap was
        // re-armed rather than left due.
        assertEquals(0L, onServer(roll), "the roll the cap skipped waits a new interval");
        // Only s0 remains. It opens one tear after the next interval, and after another interval
        // it still has just that one, since a rift with an open tear does not open a second.
        for (int i = 1; i < 9; i++) run("rg rift delete s" + i);
        run(":warp 1200");
        assertEquals(1L, onServer(roll));
        run(":warp 1200");
        assertEquals(1L, onServer(roll), "one open tear a Rift");
        run("rg rift close", "rg rift delete s0");
    }

    @Test
    void arenaCellsAreClaimedAndReleased() {
        // claim returns the cell from the supplier for that owner. It returns -1 when the cell is
        // already held by another owner or when the supplier itself gives -1. release frees the
        // owner's hold.
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        assertEquals(3, RiftArenaSlots.claim(() -> 3, a));
        assertEquals(-1, RiftArenaSlots.claim(() -> 3, b));
        assertEquals(-1, RiftArenaSlots.claim(() -> -1, b));
        RiftArenaSlots.release(a);
        assertEquals(3, RiftArenaSlots.claim(() -> 3, b));
        RiftArenaSlots.release(b);
        // cellFor gives distinct cells to distinct names and ignores case. reassignCell hands out
        // a new cell, and a released cell number is not handed out again. Releasing a name twice
        // does not throw.
        onServer(() -> {
            RiftArenaData data = RiftArenaData.get(main.server());
            int x = data.cellFor("cellx"), y = data.cellFor("CellY");
            assertNotEquals(x, y);
            assertEquals(x, data.cellFor("CELLX"));
            int moved = data.reassignCell("cellx", x);
            assertNotEquals(x, moved);
            data.releaseCell("cellx");
            assertNotEquals(x, data.cellFor("cellx"), "a retired cell is never handed out again");
            data.releaseCell("cellx");
            data.releaseCell("celly");
            return null;
        });
    }

    @Test
    void privateFightBehindTheGate() {
        // The duel rift uses the two-stage golem raid. Its display name "Duel" appears in the win
        // and loss messages.
        run("rg rift create duel", "rg rift set raid duel golem", "rg rift set name duel Duel");
        // An older build stamped a flat floor into the cell this Rift will be given.
        int stamped = onServer(() -> {
            // Claims duel's cell now and stamps it. Filling every column with dx² + dz² ≤ 1600
            // makes a radius-40 disc one block below the centre, which isStamped then detects. The
            // cell starts unstamped.
            int cell = RiftArenaData.get(main.server()).cellFor("duel");
            ServerLevel arena = DungeonDimensions.getOrCreateLevel(main.server(), DungeonDimensions.levelForTheme("overworld"));
            BlockPos c = RiftArenaSlots.cellCentre(cell);
            assertFalse(RiftLegacyArena.isStamped(arena, c));
            for (int dx = -40; dx <= 40; dx++)
                for (int dz = -40; dz <= 40; dz++)
                    if (dx * dx + dz * dz <= 1600) arena.m_7731_(c.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 3);
            assertTrue(RiftLegacyArena.isStamped(arena, c));
            return cell;
        });
        // This position is the return point the three endings are checked against.
        run(":tp Ann 5 70 7 minecraft:overworld");
        // The definition is looked up as "DUEL", so lookup ignores case. Ann is the owner.
        RiftRun won = onServer(() -> {
            RiftDef def = RiftDefs.get(main.server()).getDef("DUEL");
            return RiftRun.open(main.server(), def, RiftDefs.resolveRaid(def, RaidData.get(main.server())),
                    main.server().m_6846_().m_11255_("Ann"));
        });
        assertNotNull(won);
        // Finding its cell stamped, the run moves the rift to another cell.
        assertNotEquals(stamped, (int) onServer(() -> RiftArenaData.get(main.server()).cellFor("duel")));
        assertEquals(1, RiftArenaSlots.inUse());
        List<String> out = new ArrayList<>();
        // Ticks the run and waits one tick, up to 40 times, until the fight starts. Output is kept
        // because the phase and win messages are checked later.
        for (int i = 0; i < 40 && won.state() != RiftRun.State.FIGHTING; i++) {
            onServer(won::tick);
            out.addAll(run(":wait 1"));
        }
        assertEquals(RiftRun.State.FIGHTING, won.state());
        ServerPlayer ann = player("Ann");
        assertTrue(ann.m_9236_().m_46472_().m_135782_().toString().contains("dungeon_overworld"));
        // The enclosure: a barrier wall at radius 43 from the cell centre.
        BlockPos wall = RiftArenaSlots.cellCentre(onServer(() -> RiftArenaData.get(main.server()).cellFor("duel"))).m_7918_(43, 0, 0);
        assertTrue(onServer(() -> ann.m_9236_().m_8055_(wall).m_60713_(Blocks.f_50375_)));
        // The roof reaches the wall: the column at radius 41, between floor and wall, is roofed too.
        assertTrue(onServer(() -> IntStream.range(ann.m_9236_().m_141937_(), ann.m_9236_().m_151558_()).anyMatch(y ->
                ann.m_9236_().m_8055_(new BlockPos(wall.m_123341_() - 2, y, wall.m_123343_())).m_60713_(Blocks.f_50375_))));
        // Each stage's boss has 20 health and takes 1 a blow.
        for (int i = 0; i < 21; i++) out.addAll(run(":attack Ann minecraft:zombie", ":wait 1"));
        // Twenty-one blows exceed the first boss's 20 health, so the second stage has begun.
        expect(out, "[Ann] Phase 2 of 2: Golem II");
        for (int i = 0; i < 21; i++) out.addAll(run(":attack Ann minecraft:zombie", ":wait 1"));
        // One more tick lets the run process the second boss's death and announce the win.
        onServer(won::tick);
        expect(out, "[Ann] Ann has sealed Duel!");
        assertTrue(won.won());
        assertEquals("minecraft:overworld 5.0 70.0 7.0", whereIs(ann), "the fight's end sends Ann back where she stepped in");
        // After a win the arena stays claimed for 258 ticks. The next tick returns true and frees
        // the slot.
        for (int i = 0; i < 258; i++) onServer(won::tick);
        assertEquals(1, RiftArenaSlots.inUse(), "the arena is held after a win");
        assertTrue(onServer(won::tick));
        assertEquals(0, RiftArenaSlots.inUse());

        // Lost: the owner falls; the failure is announced and the cell freed on the next tick.
        RiftRun lost = fightingRun(ann);
        onServer(() -> { ann.m_21153_(0f); return null; });
        expect(run(":wait 2"), "[Ann] Ann was driven out of Duel.");
        assertEquals("minecraft:overworld 5.0 70.0 7.0", whereIs(ann), "a lost fight sends her back too");
        assertEquals(RiftRun.State.ENDED, lost.state());
        assertFalse(lost.won());
        assertTrue(onServer(lost::tick));
        assertEquals(0, RiftArenaSlots.inUse());
        // Health is restored so the forfeit run can start with a living owner.
        onServer(() -> { ann.m_21153_(20f); return null; });

        // Forfeit: offline past the grace, the fight is abandoned, which reports the failure. Ann
        // goes back where she stepped in when she next joins, a restart between.
        RiftRun forfeit = fightingRun(ann);
        // After Ann leaves, 101 ticks outlast the offline grace, so the run ends.
        run(":leave Ann");
        for (int i = 0; i < 101; i++) onServer(forfeit::tick);
        assertEquals(RiftRun.State.ENDED, forfeit.state());
        assertTrue(onServer(forfeit::tick));
        assertEquals(0, RiftArenaSlots.inUse());
        Path dir = main.server().getServerDirectory();
        // Restarting in the same directory checks that her return point survives a restart and is
        // applied when she joins.
        stop();
        start(dir, "Ann");
        assertEquals("minecraft:overworld 5.0 70.0 7.0", whereIs(player("Ann")), "back where she stepped in");
        run("rg rift delete duel");
    }

    /**
     * Formats the dimension id and the x, y and z coordinates as doubles, for example
     * "minecraft:overworld 5.0 70.0 7.0".
     */
    static String whereIs(ServerPlayer player) {
        return onServer(() -> player.m_9236_().m_46472_().m_135782_() + " " + player.m_20185_() + " " + player.m_20186_() + " " + player.m_20189_());
    }

    /**
     * Opens a duel run for the owner and ticks it on the server thread, up to 40 times with no
     * waits between, until the fight starts. It asserts the run reached FIGHTING before returning
     * it.
     */
    static RiftRun fightingRun(ServerPlayer owner) {
        RiftRun run = onServer(() -> {
            RiftDef def = RiftDefs.get(main.server()).getDef("duel");
            RiftRun r = RiftRun.open(main.server(), def, RiftDefs.resolveRaid(def, RaidData.get(main.server())), owner);
            for (int i = 0; i < 40 && r.state() != RiftRun.State.FIGHTING; i++) r.tick();
            return r;
        });
        assertEquals(RiftRun.State.FIGHTING, run.state());
        return run;
    }
}
