/*
 * Tests world protection on a running server, where flags are permission nodes held either on
 * groups in the server zone or on area zones. Setup works out the ground height and puts Bo in a
 * builders group. The area tests each build an AreaZone through edit, over their own coordinate
 * range (100–120, 200–220, 300–320) so that the areas never overlap. Player actions are simulated
 * with console lines such as :break, :use and :attack. The server's replies, block and entity
 * state read through onServer, and the results of Forge event posts show what the protection
 * allowed.
 */
package net.bravotec.shuruisutilities.protection;

import static net.bravotec.shuruisutilities.permissions.PermissionsTest.edit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.permissions.AreaZone;
import net.bravotec.shuruisutilities.commons.selections.AreaBase;
import net.bravotec.shuruisutilities.commons.selections.Point;

/**
 * World protection on a running server: Ann is a stranger, Bo a builder, Dora an operator who
 * edits the flags on the protection screen.
 */
class ProtectionTest extends TestServer {

    /**
     * The y of the block players stand on: tests break or use blocks at ground, and stand players
     * or place mobs at ground + 1.
     */
    static int ground;

    @BeforeAll
    static void start() throws IOException {
        start("protection-test", "Ann", "Bo", "Dora");
        run(":op Dora 2");
        ServerPlayer bo = player("Bo");
        // One below the height value read from Bo's level, worked out once on the server thread.
        ground = onServer(() -> bo.m_9236_().m_5736_() - 1);
        // The builders group exists so that Bo can be given his own value for a flag that everyone
        // else is refused.
        edit(p -> {
            p.createGroup("builders");
            p.getServerZone().addPlayerToGroup(UserIdent.get(bo), "builders");
        });
    }

    /**
     * Reads a group's raw value for a node in the server zone, as the string that was stored (for
     * example "false").
     */
    static String flag(String group, String node) {
        return onServer(() -> APIRegistry.perms.getServerZone().getGroupPermissions(group).get(node));
    }

    @Test
    void flagsSetOnTheScreenGuardTheWorld() {
        // Everybody may build until a flag says otherwise.
        assertTrue(run(":break Ann 3 " + ground + " 3").contains("Ann broke the block at 3 " + ground + " 3"));

        // The protection screen's list action answers with an editor packet whose rows include the
        // builders group.
        assertTrue(run(":packet Dora PacketEditorAction protection list 0").stream()
                .anyMatch(l -> l.startsWith("[Dora] packet PacketEditorData editor=protection") && l.contains("builders")));
        // Each cycle action steps the flag to its next state and redraws the screen. After two
        // steps the _ALL_ group holds "false", as checked below.
        run(":packet Dora PacketEditorAction protection cycle 2 _ALL_ su.protection.break.*");
        List<String> shown = run(":packet Dora PacketEditorAction protection cycle 2 _ALL_ su.protection.break.*");
        assertTrue(shown.stream().anyMatch(l -> l.contains("editor=protection") && l.contains("su.protection.break.*")));
        // One step on builders gives Bo's group a value of its own, which lets him break blocks in
        // the last assertion while Ann is refused.
        run(":packet Dora PacketEditorAction protection cycle 2 builders su.protection.break.*");
        assertEquals("false", flag("_ALL_", "su.protection.break.*"));

        // A player who may not edit permissions has the screen's actions ignored.
        run(":packet Ann PacketEditorAction protection cycle 2 _ALL_ su.protection.break.*");
        // Ann cannot edit permissions, so her cycle action leaves the value at "false".
        assertEquals("false", flag("_ALL_", "su.protection.break.*"));

        List<String> refused = run(":break Ann 4 " + ground + " 4");
        // A refusal both messages the player and leaves the block in place.
        assertTrue(refused.contains("[Ann] You may not break blocks here."));
        assertTrue(refused.contains("Ann did not break the block at 4 " + ground + " 4"));
        assertTrue(run(":break Bo 4 " + ground + " 4").contains("Bo broke the block at 4 " + ground + " 4"));
    }

    @Test
    void areaDeniesPlacingHurtingMobsAndPvp() {
        // The area spans x and z from 100 to 120 over the full build height, using the next free
        // zone id.
        edit(p -> {
            AreaZone spawn = new AreaZone(p.getServerZone().getWorldZone("minecraft:overworld"), "pt_spawn",
                    new AreaBase(new Point(100, -64, 100), new Point(120, 320, 120)), p.getServerZone().nextZoneID());
            spawn.setGroupPermissionProperty("_ALL_", "su.protection.place.*", "false");
            spawn.setGroupPermissionProperty("_ALL_", "su.protection.pvp", "false");
            // The kind node refuses what the entity's own node still allows.
            spawn.setGroupPermissionProperty("_ALL_", "su.protection.damageto.hostile", "false");
        });
        // Both players stand inside the area, one block apart.
        run(":tp Ann 110 " + (ground + 1) + " 110");
        run(":tp Bo 111 " + (ground + 1) + " 110");
        // The zombie is created and added inside the area on the server thread and returned so the
        // test can use it later.
        Zombie zombie = onServer(() -> {
            ServerPlayer ann = player("Ann");
            Zombie z = EntityType.f_20501_.m_20615_(ann.m_9236_());
            z.m_6027_(112, ground + 1, 112);
            ann.m_9236_().m_7967_(z);
            return z;
        });
        // The zombie's health before the attack, compared with its health afterwards.
        float health = onServer(zombie::m_21223_);

        run(":give Ann minecraft:stone");
        List<String> placed = run(":use Ann 110 " + ground + " 111");
        assertTrue(placed.contains("[Ann] You may not place blocks here."));
        // The block state at ground + 1 above the clicked block shows that no stone was placed
        // there.
        assertTrue(onServer(() -> zombie.m_9236_().m_8055_(new net.minecraft.core.BlockPos(110, ground + 1, 111)).m_60795_()));

        // Attacking by entity id hits the hostile kind node that the area set to false.
        assertTrue(run(":attack Ann " + zombie.m_19879_()).contains("[Ann] You may not hurt that here."));
        assertEquals(health, onServer(zombie::m_21223_));
        // Player against player is refused by the area's pvp node.
        assertTrue(run(":attack Ann Bo").contains("[Ann] PvP is not allowed here."));

        // Outside the area the defaults hold again.
        run(":tp Ann 0 " + (ground + 1) + " 0");
        run(":tp Bo 1 " + (ground + 1) + " 0");
        // At 0, 0 no area applies, so the attack draws no PvP refusal.
        assertTrue(run(":attack Ann Bo").stream().noneMatch(l -> l.contains("PvP is not allowed")));
    }

    /** Whether the world takes a zombie new to it at x, z. */
    static boolean spawnZombie(int x, int z) {
        // The result is the level's answer to adding the zombie, which is false when the spawn is
        // refused.
        return onServer(() -> {
            Zombie z2 = EntityType.f_20501_.m_20615_(main.server().m_129783_());
            z2.m_6027_(x, ground + 1, z);
            return main.server().m_129783_().m_7967_(z2);
        });
    }

    @Test
    void areaStopsTouchingBlocksSpawningAndHunger() {
        // The area spans x and z from 200 to 220 over the full build height.
        edit(p -> {
            AreaZone camp = new AreaZone(p.getServerZone().getWorldZone("minecraft:overworld"), "pt_camp",
                    new AreaBase(new Point(200, -64, 200), new Point(220, 320, 220)), p.getServerZone().nextZoneID());
            camp.setGroupPermissionProperty("_ALL_", "su.protection.interact.*", "false");
            camp.setGroupPermissionProperty("_ALL_", "su.protection.mobspawn.*", "false");
            camp.setGroupPermissionProperty("_ALL_", "su.protection.needsfood", "false");
        });
        ServerPlayer ann = player("Ann");
        run(":tp Ann 210 " + (ground + 1) + " 210");
        // Breaking a block inside counts as touching it, so the interact nodes refuse it and the
        // block stays.
        List<String> touched = run(":break Ann 211 " + ground + " 211");
        assertTrue(touched.contains("[Ann] You may not touch that here."));
        assertTrue(touched.contains("Ann did not break the block at 211 " + ground + " 211"));

        // x 212, z 212 is inside the area and refuses the spawn. x 230, z 230 is outside and
        // accepts it.
        assertFalse(spawnZombie(212, 212));
        assertTrue(spawnZombie(230, 230));

        // Inside, the food bar fills again; outside it stays as it is.
        onServer(() -> ann.m_36324_().m_38705_(5));
        run(":wait 21");
        assertEquals(20, onServer(() -> ann.m_36324_().m_38702_()));
        run(":tp Ann 0 " + (ground + 1) + " 0");
        onServer(() -> ann.m_36324_().m_38705_(5));
        run(":wait 21");
        assertEquals(5, onServer(() -> ann.m_36324_().m_38702_()));
    }

    @Test
    void areaKeepsOutExplosionsTramplingAndSleep() {
        // The area spans x and z from 300 to 320 over the full build height.
        edit(p -> {
            AreaZone farm = new AreaZone(p.getServerZone().getWorldZone("minecraft:overworld"), "pt_farm",
                    new AreaBase(new Point(300, -64, 300), new Point(320, 320, 320)), p.getServerZone().nextZoneID());
            farm.setGroupPermissionProperty("_ALL_", "su.protection.explosion", "false");
            farm.setGroupPermissionProperty("_ALL_", "su.protection.trample.*", "false");
            farm.setGroupPermissionProperty("_ALL_", "su.protection.sleep", "false");
        });
        // The host posts explosions and trampling: inside the area they leave the blocks be.
        ServerLevel level = main.server().m_129783_();
        // in lies inside the area and out lies outside it, both at ground height.
        BlockPos in = new BlockPos(310, ground, 310), out = new BlockPos(330, ground, 330);
        assertEquals(List.of(out), onServer(() -> {
            // The affected blocks go in a mutable ArrayList, because the handler removes entries
            // from it and a List.of list would throw on removal.
            ExplosionEvent.Detonate blast = new ExplosionEvent.Detonate(level, new ArrayList<>(List.of(in, out)));
            MinecraftForge.EVENT_BUS.post(blast);
            return blast.getAffectedBlocks();
        }));
        // The zombie is created but never added to the level; it only serves as the mob doing the
        // trampling.
        Zombie zombie = onServer(() -> EntityType.f_20501_.m_20615_(level));
        // Forge's post returns true when a handler cancels the event. Trampling inside is
        // cancelled for both the player and the mob, and outside it is not.
        assertTrue(onServer(() -> MinecraftForge.EVENT_BUS.post(new BlockEvent.FarmlandTrampleEvent(level, in, player("Ann")))));
        assertTrue(onServer(() -> MinecraftForge.EVENT_BUS.post(new BlockEvent.FarmlandTrampleEvent(level, in, zombie))));
        assertFalse(onServer(() -> MinecraftForge.EVENT_BUS.post(new BlockEvent.FarmlandTrampleEvent(level, out, player("Ann")))));

        // A bed inside the area keeps its sleeper up; outside he sleeps.
        run(":join Eli", ":give Eli minecraft:red_bed 2", ":tp Eli 312 " + (ground + 1) + " 312", ":use Eli 310 " + ground + " 310");
        // Using the placed bed, one block above the ground, is the attempt to sleep.
        List<String> refused = run(":use Eli 310 " + (ground + 1) + " 310");
        assertTrue(refused.contains("[Eli] You may not sleep here.") && refused.contains("Eli did not sleep in the bed at 310 " + (ground + 1) + " 310"));
        // The second bed goes down outside the area at 330, 330, where sleeping succeeds.
        run(":tp Eli 332 " + (ground + 1) + " 332", ":use Eli 330 " + ground + " 330");
        assertTrue(run(":use Eli 330 " + (ground + 1) + " 330").contains("Eli sleeps in the bed at 330 " + (ground + 1) + " 330"));
    }
}
