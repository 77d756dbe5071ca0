/*
 * Tests /serverclaim and the region hooks that run alongside it. Setup checks that the command is
 * absent and then registers CommandServerClaim. Most tests define regions through the define
 * helper as Ann and then move Bob or Ann with console lines. Short :wait steps let the region
 * checks run before results are read. Each test removes its regions afterwards. The final test
 * builds Region objects directly in the manager to check how flags are inherited and ends with the
 * manager empty.
 */
package net.bravotec.shuruisutilities.regions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.world.level.GameType;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.regions.commands.CommandServerClaim;

/** /serverclaim behind the licence gate, and the region hooks that run without it. */
class RegionsTest extends TestServer {

    /** Ann selects the columns from (x1, z1) to (x2, z2) on the ground and defines a region. */
    static List<String> define(String name, int x1, int z1, int x2, int z2) {
        // Ann stands on each corner at y -60 to set pos1 and pos2. The region covers the whole
        // height, so 0,0 to 10,10 gives 11 × 11 columns × 384 levels (y -64 to 319) = 46464
        // blocks.
        return run(":tp Ann " + x1 + " -60 " + z1, ":as Ann pos1", ":tp Ann " + x2 + " -60 " + z2, ":as Ann pos2",
                ":as Ann serverclaim define " + name);
    }

    @BeforeAll
    static void start() throws IOException {
        start("RegionsTest");
        run(":join Ann", ":op Ann", ":join Bob");
        // Before CommandServerClaim is registered, the command is unknown.
        assertTrue(has(run(":as Ann serverclaim list"), "[Ann] Unknown or incomplete command"));
        register(new CommandServerClaim(true));
    }

    @Test
    void defineEditAndRemoveRegions() {
        assertTrue(has(define("Spawn", 0, 0, 10, 10), "[Ann] Defined region 'Spawn' (46464 blocks, y -64 to 319)"));
        // Region names are compared regardless of case, so spawn clashes with Spawn.
        assertTrue(has(run(":as Ann serverclaim define spawn"), "A region named 'spawn' already exists."));
        run(":tp Ann 20 -60 20", ":as Ann pos1", ":tp Ann 21 -60 21", ":as Ann pos2");
        // A new selection added to an existing region becomes its second area.
        assertTrue(has(run(":as Ann serverclaim add Spawn"), "Added area 2 to 'Spawn' (was 1)."));
        assertTrue(has(run(":as Ann serverclaim rename Spawn Hub"), "Renamed region 'Spawn' to 'Hub'."));
        assertTrue(has(run(":as Ann serverclaim priority Hub 5"), "Set priority of 'Hub' to 5."));
        // The pvp flag takes only allow, deny or none. The greeting flag takes the rest of the
        // line, spaces included.
        assertTrue(has(run(":as Ann serverclaim flag Hub pvp maybe"), "State flag value must be allow, deny or none."));
        assertTrue(has(run(":as Ann serverclaim flag Hub greeting Hello there"), "Set greeting = \"Hello there\" on 'Hub'."));
        assertTrue(has(run(":as Ann serverclaim addmember Hub Bob"), "Added Bob as member of 'Hub'."));
        List<String> info = run(":as Ann serverclaim info Hub");
        assertTrue(has(info, "priority 5") && has(info, "across 2 areas") && has(info, "Owners: Ann") && has(info, "Members: Bob"));
        assertTrue(has(info, "Flags: greeting=Hello there"));
        assertTrue(has(run(":as Ann serverclaim list"), "Regions (1): Hub"));
        assertTrue(has(run(":as Ann serverclaim tp Hub"), "Teleported to region 'Hub'."));
        // The teleport lands Ann on the ground at y -60 even though the region reaches to the
        // build limit.
        assertEquals(-60.0, onServer(() -> player("Ann").m_20186_()), 0.01, "on the ground, not at the build limit");
        assertTrue(has(run(":as Ann serverclaim parent Hub Hub"), "A region cannot be its own parent."));
        assertTrue(has(run(":as Ann serverclaim remove Hub"), "Removed region 'Hub'."));
        assertTrue(has(run(":as Ann serverclaim info Hub"), "No region named 'Hub'."));
    }

    /** The region screen, behind the gate as /serverclaim is: the list, a region's flags and people, its edits. */
    @Test
    void regionScreenShowsAndEditsARegion() {
        // The screen's action handler is registered here so that PacketEditorAction packets for
        // the region screen reach it.
        PacketEditorAction.register(ModuleRegions.REGION_SCREEN, ModuleRegions::regionAction);
        define("Plaza", 300, 300, 310, 310);
        // Bob does not own Plaza, so he gets no editor data back.
        assertFalse(has(run(":packet Bob PacketEditorAction region edit 1 Plaza"), "[Bob] packet PacketEditorData"));
        // A name that matches no region still answers with the region list, here the single row
        // for Plaza.
        assertTrue(has(run(":packet Ann PacketEditorAction region edit 1 Nowhere"), "editor=region meta=[] rows=[[Plaza, minecraft:overworld, 0]"));
        List<String> out = run(":packet Ann PacketEditorAction region cycle 2 Plaza pvp",
                ":packet Ann PacketEditorAction region addmember 2 Plaza Bob",
                ":packet Ann PacketEditorAction region priority 2 Plaza 7");
        // Cycling pvp once stores state 1, which /serverclaim info reports as allow. The priority
        // edit appears in the screen's meta.
        assertTrue(has(out, "pvp, 1]") && has(out, "[member, " + player("Bob").m_20148_() + ", Bob]")
                && has(out, "meta=[Plaza, minecraft:overworld, 7]"), String.join("\n", out));
        List<String> info = run(":as Ann serverclaim info Plaza");
        assertTrue(has(info, "priority 7") && has(info, "Members: Bob") && has(info, "pvp=allow"), String.join("\n", info));
        run(":as Ann serverclaim remove Plaza");
    }

    @Test
    void residencyFlagsGreetDenyEntryAndBlockCommands() {
        define("Vault", 100, 100, 110, 110);
        define("Garden", 200, 200, 210, 210);
        run(":as Ann serverclaim flag Vault entry deny", ":as Ann serverclaim flag Vault entry-deny-message Keep out",
                ":as Ann serverclaim flag Garden greeting Welcome to the garden",
                ":as Ann serverclaim flag Garden blocked-cmds spawn", ":as Ann serverclaim flag Garden heal-amount 4");
        // Bob starts outside the Vault so that the next step is an entry into it.
        run(":tp Bob 90 -60 90", ":wait 2");
        List<String> out = run(":tp Bob 105 -60 105", ":wait 2");
        assertTrue(has(out, "[Bob] Keep out"));
        // Entry is denied: Bob gets the custom message and is put back at x 90, where he came
        // from.
        assertEquals(90.0, onServer(() -> player("Bob").m_20185_()), 0.01);

        assertTrue(has(run(":tp Bob 205 -60 205", ":wait 2"), "[Bob] Welcome to the garden"));
        assertTrue(has(run(":as Bob spawn"), "[Bob] That command is blocked in this region."));
        // Bob's health is dropped to 5. The Garden's heal-amount raises it above 5 within the
        // wait.
        onServer(() -> { player("Bob").m_21153_(5f); return null; });
        run(":wait 25");
        assertTrue(onServer(() -> player("Bob").m_21223_()) > 5f);

        // The owner's bypass lets Ann into the vault.
        assertTrue(has(run(":as Ann serverclaim bypass"), "Region bypass"));
        run(":tp Ann 105 -60 105", ":wait 2");
        assertEquals(105.0, onServer(() -> player("Ann").m_20185_()), 0.01);
        run(":as Ann serverclaim bypass", ":as Ann serverclaim remove Vault", ":as Ann serverclaim remove Garden");

        // From one game-mode region straight into the next and out again gives back the mode from before.
        define("Arena", 400, 400, 410, 410);
        define("Stands", 411, 400, 420, 410);
        run(":as Ann serverclaim flag Arena game-mode adventure", ":as Ann serverclaim flag Stands game-mode creative");
        run(":tp Bob 405 -60 405", ":wait 2", ":tp Bob 415 -60 405", ":wait 2", ":tp Bob 430 -60 405", ":wait 2");
        // Leaving the regions restores survival, the mode from before Arena, not the adventure
        // mode of the first region.
        assertEquals(GameType.SURVIVAL, onServer(() -> player("Bob").f_8941_.m_9290_()));
        run(":as Ann serverclaim remove Arena", ":as Ann serverclaim remove Stands");
    }

    @Test
    void protectionFlagsStopStrangersNotMembers() {
        define("Keep", 300, 300, 310, 310);
        // Build and pvp are denied for strangers, and Bob is placed inside the region.
        run(":as Ann serverclaim flag Keep build deny", ":as Ann serverclaim flag Keep pvp deny", ":tp Bob 305 -60 305");
        List<String> out = run(":break Bob 305 -61 305");
        assertTrue(has(out, "[Bob] You cannot build in this region.") && has(out, "Bob did not break the block"));
        assertTrue(has(run(":attack Bob Ann"), "[Bob] PvP is off in this region."));
        // The owner may still build. After Bob is added as a member, he may too.
        assertTrue(has(run(":break Ann 306 -61 306"), "Ann broke the block"));
        run(":as Ann serverclaim addmember Keep Bob");
        assertTrue(has(run(":break Bob 307 -61 307"), "Bob broke the block"));
        run(":as Ann serverclaim remove Keep");
    }

    @Test
    void flagsComeFromTheHighestPriorityRegionThenItsParents() {
        onServer(() -> {
            // The regions are built directly with a name, a dimension and two corners, and placed
            // in the manager on the server thread.
            RegionManager m = ModuleRegions.getManager();
            Region outer = new Region("Outer", "minecraft:overworld", 0, -64, 0, 50, 100, 50);
            Region inner = new Region("Inner", "minecraft:overworld", 10, -64, 10, 20, 100, 20);
            Region base = new Region("Base", "minecraft:overworld", 1000, 0, 1000, 1001, 1, 1001);
            outer.flags.put("greeting", "outer");
            outer.flags.put("farewell", "bye");
            base.flags.put("time-lock", "6000");
            inner.flags.put("greeting", "inner");
            inner.parent = "Base";
            inner.priority = 2;
            m.put(outer); m.put(inner); m.put(base);
            // At 15, 15 both Inner and Outer apply. Inner's priority 2 wins the greeting.
            // time-lock comes from its parent Base, although Base is far away. farewell falls
            // through to Outer.
            assertEquals("inner", m.flagAt("minecraft:overworld", 15, 0, 15, "greeting"));
            assertEquals("6000", m.flagAt("minecraft:overworld", 15, 0, 15, "time-lock"));
            assertEquals("bye", m.flagAt("minecraft:overworld", 15, 0, 15, "farewell"));
            // At 30, 30 only Outer applies. In another dimension no region applies at all.
            assertEquals("outer", m.flagAt("minecraft:overworld", 30, 0, 30, "greeting"));
            assertNull(m.flagAt("minecraft:the_nether", 15, 0, 15, "greeting"));
            // A parent loop ends the walk instead of spinning.
            base.parent = "Inner";
            assertNull(m.inheritedFlag(inner, "entry"));
            // Only the areas count, not the ground between them.
            outer.addArea(100, -64, 100, 101, 100, 101);
            assertFalse(outer.contains("minecraft:overworld", 75, 0, 75));
            assertTrue(outer.contains("minecraft:overworld", 100.5, 0, 101.9));
            // Deleting by lower-case names removes all three regions, which leaves the manager
            // empty.
            m.delete("outer"); m.delete("inner"); m.delete("base");
            return null;
        });
        assertTrue(ModuleRegions.getManager().isEmpty());
    }
}
