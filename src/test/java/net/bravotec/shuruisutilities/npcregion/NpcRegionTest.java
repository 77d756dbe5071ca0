/*
 * Tests NPC regions: the /npcregion command behind the licence gate, the editor's save packet, and
 * the mobs a region spawns together with their kill rewards. start proves the command is unknown
 * until CommandNpcRegion is registered. The tests shape regions by command, by packet and directly
 * through ModuleNpcRegion's manager, then watch the world on the server thread. regionMobs finds a
 * region's mobs by the persistent "su_npcregion" string, which holds the region name in lower case
 * ("wilds" for Wilds). A deterministic CustomDrop test needs no server state.
 */
package net.bravotec.shuruisutilities.npcregion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dragonminez.common.stats.StatsCapability;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.npcregion.commands.CommandNpcRegion;
import net.bravotec.shuruisutilities.npcregion.network.PacketOpenNpcRegionEditor;

/** /npcregion behind the licence gate; the region NPCs, their targeting and kill rewards without it. */
class NpcRegionTest extends TestServer {

    static ServerLevel overworld() {
        return main.server().m_129783_();
    }

    static List<Mob> regionMobs(String key) {
        List<Mob> out = new ArrayList<>();
        for (Entity e : overworld().entityList())
            if (e instanceof Mob m && m.m_6084_() && key.equals(m.getPersistentData().m_128461_("su_npcregion"))) out.add(m);
        return out;
    }

    @BeforeAll
    static void start() throws IOException {
        start("NpcRegionTest", "Ann");
        run(":op Ann");
        assertTrue(has(run(":as Ann npcregion list"), "[Ann] Unknown or incomplete command"));
        register(new CommandNpcRegion(true));
    }

    @Test
    void defineEditAndRemoveNpcRegions() {
        // pos1 and pos2 span 0..9 on X and Z and -60..-55 on Y, which define turns into 10 × 6 ×
        // 10 = 600 blocks.
        run(":tp Ann 0 -60 0", ":as Ann pos1", ":tp Ann 9 -55 9", ":as Ann pos2");
        List<String> out = run(":as Ann npcregion define Camp");
        assertTrue(has(out, "[Ann] Defined NPC region 'Camp' (600 blocks) in minecraft:overworld."));
        assertTrue(has(out, "[Ann] packet PacketOpenNpcRegionEditor") && has(out, "[Ann] packet PacketNpcRegionSync rows=[Camp@minecraft:overworld"));
        // With corners but no name the region gets the default name npcregion1.
        assertTrue(has(run(":as Ann npcregion create 100 100 110 110"), "Defined NPC region 'npcregion1'"));
        // addbox with only X and Z corners spans the full height, -64 to 319, as the info on
        // selection #2 shows.
        assertTrue(has(run(":as Ann npcregion addbox Camp 20 20 25 25"), "Added a selection to NPC region 'Camp' (2 selection(s) total)."));
        // Selections are numbered from 1, so #3 does not exist with two.
        assertTrue(has(run(":as Ann npcregion removebox Camp 3"), "'Camp' has 2 selection(s); there is no #3."));
        List<String> info = run(":as Ann npcregion info Camp");
        // A new region starts with one NPC entry, a zombie with a cap of 5.
        assertTrue(has(info, "2 selection(s) | 1 NPC(s)") && has(info, "#1 minecraft:zombie x5") && has(info, "Selection #2: (20,-64,20) - (25,319,25)"));
        assertTrue(has(run(":as Ann npcregion removebox Camp 2"), "Removed selection #2 from 'Camp' (1 remaining)."));
        assertTrue(has(run(":as Ann npcregion rename npcregion1 Fort"), "Renamed NPC region 'npcregion1' to 'Fort'."));
        // The clash with Camp is found although the case differs, so names are compared ignoring
        // case.
        assertTrue(has(run(":as Ann npcregion rename Fort camp"), "An NPC region named 'camp' already exists."));
        assertTrue(has(run(":as Ann npcregion list"), "NPC regions (2): Camp, Fort"));
        assertTrue(has(run(":as Ann npcregion tp Camp"), "Teleported to NPC region 'Camp'."));
        // A region of another dimension takes the player into that dimension.
        onServer(() -> { ModuleNpcRegion.getManager().put(new NpcRegion("Deep", "minecraft:the_nether", 0, 30, 0, 4, 40, 4)); return null; });
        run(":as Ann npcregion tp Deep", ":as Ann npcregion remove Deep");
        assertEquals("minecraft:the_nether", onServer(() -> player("Ann").m_9236_().m_46472_().m_135782_().toString()));
        // The explicit overworld argument brings Ann back across dimensions for the following
        // steps.
        run(":tp Ann 0 -60 0 minecraft:overworld");
        assertTrue(has(run(":as Ann npcregion edit Fort"), "[Ann] packet PacketOpenNpcRegionEditor"));
        // The editor's save is kept for a region admin; fields it leaves out keep their value.
        String save = ":packet %s PacketEditorAction npcregion save 1 {\"name\":\"Fort\",\"airdropEnabled\":true,"
                + "\"npcs\":[{\"entityTypeId\":\"minecraft:skeleton\",\"maxSpawns\":2,\"tpMin\":5,\"tpMax\":9}]}";
        // Behind the gate, as /npcregion is, the save changes nothing until the test registers it.
        assertFalse(has(run(String.format(save, "Ann")), "Saved NPC region"));
        // Registering the save handler here opens the editor path for the rest of the class.
        onServer(() -> PacketEditorAction.register(PacketOpenNpcRegionEditor.SCREEN, PacketOpenNpcRegionEditor::save));
        run(":join Bob", String.format(save, "Bob"));
        // Bob is no region admin, so his save leaves airdrop off.
        assertFalse(ModuleNpcRegion.getManager().get("Fort").airdropEnabled);
        assertTrue(has(run(String.format(save, "Ann")), "[Ann] Saved NPC region 'Fort'."));
        // Reloading from disk shows the saved values were written out, not only held in memory.
        onServer(() -> ModuleNpcRegion.getManager().load());
        NpcRegion fort = ModuleNpcRegion.getManager().get("Fort");
        // The airdrop flag and tpMax of 9 come from the save, while the single selection stayed
        // because the save left it out.
        assertTrue(fort.airdropEnabled && fort.npcs.get(0).tpMax == 9 && fort.boxes.size() == 1);
        assertTrue(has(run(":as Ann npcregion info Fort"), "#1 minecraft:skeleton x2"));
        // The two removals run in one call and the check finds Camp's reply in the combined
        // output.
        assertTrue(has(run(":as Ann npcregion remove Fort", ":as Ann npcregion remove Camp"), "Removed NPC region 'Camp'."));
        assertTrue(has(run(":as Ann npcregion list"), "NPC regions (0): "));
    }

    @Test
    void regionNpcsSpawnProvokeTheirPackAndPayTheirKiller() {
        onServer(() -> {
            // Wilds spans 200..204 on X and Z at full height; each NPC entry below uses exact
            // values (min equal to max) so the rewards can be checked to the unit.
            NpcRegion r = new NpcRegion("Wilds", "minecraft:overworld", 200, -64, 200, 204, 319, 204);
            NpcSpawnConfig c = new NpcSpawnConfig();
            c.maxSpawns = 2;
            c.tpMin = c.tpMax = 40;
            c.balMin = c.balMax = 7;
            c.drops.add(new CustomDrop("minecraft:wheat", 2, 2, 100f));
            c.killCommands = "tell %player% You cleared a camp";
            r.npcs.add(c);
            ModuleNpcRegion.getManager().put(r);
            return null;
        });
        // Ann stands just outside the region while 110 ticks give it time to spawn.
        run(":tp Ann 202 -60 210", ":wait 110");
        List<Mob> mobs = onServer(() -> regionMobs("wilds"));
        // With maxSpawns 2 the region stops at two mobs, however long the wait.
        assertEquals(2, mobs.size(), "the region fills up to its cap and no further");
        Mob first = mobs.get(0), second = mobs.get(1);
        // second is given first's coordinates shifted one along X so the two stand together for
        // the pack check.
        onServer(() -> { second.m_6027_(first.m_20185_() + 1, first.m_20186_(), first.m_20189_()); return null; });

        ServerPlayer ann = player("Ann");
        // TP and balance are read before the kill so the asserts below compare the gains alone.
        int tpBefore = onServer(() -> ann.getCapability(StatsCapability.INSTANCE).resolve().get().getResources().getTrainingPoints());
        long zeniBefore = EconomyManager.getBalance(ann.m_20148_());
        // Passing 1 to m_21153_ sets up first so that Ann's single :attack is a kill, which the
        // reward checks need.
        onServer(() -> { first.m_21153_(1f); return null; });
        List<String> out = run(":attack Ann " + first.m_19879_());
        // Hitting first makes second take Ann as its target.
        assertSame(ann, onServer(second::m_5448_), "a hit region NPC calls its pack");
        assertTrue(has(out, "[Ann]") && has(out, "You cleared a camp"));
        // Ann gains exactly 40 TP, the region's value, and no more on top.
        assertEquals(tpBefore + 40, (int) onServer(() -> ann.getCapability(StatsCapability.INSTANCE).resolve().get().getResources().getTrainingPoints()),
                "the region's TP replaces the DragonMineZ kill TP");
        assertEquals(zeniBefore + 7, EconomyManager.getBalance(ann.m_20148_()));
        // The wheat drop rolls at 100% with count 2..2, so one stack of exactly 2 must be in the
        // world.
        assertTrue(onServer(() -> overworld().entityList().stream().anyMatch(e -> e instanceof ItemEntity i
                && i.m_32055_().m_41613_() == 2 && i.m_32055_().m_41720_().toString().contains("wheat"))));
        onServer(() -> { ModuleNpcRegion.getManager().delete("Wilds"); return null; });
        // Deleting the region also takes its living mobs out of the world.
        assertTrue(onServer(() -> regionMobs("wilds")).isEmpty(), "a removed region takes its NPCs");
    }

    @Test
    void dropsRollTheirChanceAndCountRange() {
        // 50 rolls per drop make a wrong chance or range likely to show up.
        RandomSource random = RandomSource.m_216327_();
        CustomDrop never = new CustomDrop("minecraft:wheat", 1, 3, 0f);
        CustomDrop unknown = new CustomDrop("minecraft:no_such_item", 1, 1, 100f);
        // Min 4 and max 2 are given in reverse, and the roll still yields 2 to 4.
        CustomDrop swapped = new CustomDrop("minecraft:wheat", 4, 2, 100f);
        swapped.nbt = "{Owner:\"Ann\",Level:3}";
        for (int i = 0; i < 50; i++) {
            assertTrue(never.roll(random).m_41619_());
            assertTrue(unknown.roll(random).m_41619_());
            int n = swapped.roll(random).m_41613_();
            assertTrue(n >= 2 && n <= 4, "bounds given in either order");
        }
        // The NBT string's Level tag is carried onto the rolled stack.
        assertEquals(3, swapped.roll(random).m_41783_().m_128451_("Level"));
        // A 0..0 count gives nothing even at 100% chance.
        assertFalse(new CustomDrop("minecraft:wheat", 0, 0, 100f).roll(random).m_41613_() > 0);
    }
}
