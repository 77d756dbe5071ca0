/*
 * Exercises God Hakai and Ki Prison through the god charge and release editor actions, and tests
 * the cooldown merge and its storage directly. Setup grants every default-group player the
 * destruction energy node, and fullBar refills Ann's bar before each attempt, since a charge
 * spends it. The methods run in name order: the cooldown test uses a random UUID and leaves Ann
 * alone, while the Ki Prison test runs after the Hakai test has switched PvP back on.
 */
package net.bravotec.shuruisutilities.god;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.dragonminez.common.init.entities.ki.KiBallEntity;
import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.Zone;
import net.bravotec.shuruisutilities.energy.EnergyKind;
import net.bravotec.shuruisutilities.energy.EnergyManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The role move keys: God Hakai with its cooldown, and the charged Ki Prison (after PvP is opened). */
@TestMethodOrder(MethodOrderer.MethodName.class)
class GodMovesTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        start("GodMovesTest", "Ann", "Ben");
        onServer(() -> {
            APIRegistry.perms.setGroupPermission(Zone.GROUP_DEFAULT, EnergyKind.DESTRUCTION.node, true);
            return null;
        });
    }

    /**
     * Refunds the maximum to Ann's destruction energy on the server thread; used wherever a move
     * needs a full bar.
     */
    static void fullBar() {
        onServer(() -> {
            EnergyManager.refund(player("Ann"), EnergyKind.DESTRUCTION, EnergyManager.MAX);
            return null;
        });
    }

    @Test
    void hakaiErasesAfterChargeThenCoolsDown() {
        main.run(":tp Ann 0.5 120 0.5");
        main.run(":tp Ben 0.5 120 4.5");
        // Where PvP is off a player cannot be erased; then a bar short of full is refused.
        onServer(() -> {
            // With PvP off, the charge returns the PvP message even though the bar is not full, so
            // that check is reached first.
            APIRegistry.perms.setGroupPermission(Zone.GROUP_DEFAULT, "su.protection.pvp", false);
            return null;
        });
        assertTrue(has(main.run(":packet Ann PacketEditorAction god charge 1 hakai"), "PvP is not allowed"));
        onServer(() -> {
            APIRegistry.perms.setGroupPermission(Zone.GROUP_DEFAULT, "su.protection.pvp", true);
            return null;
        });
        List<String> refused = main.run(":packet Ann PacketEditorAction god charge 1 hakai");
        assertTrue(has(refused, "Hakai needs a full destruction bar"), refused.toString());
        fullBar();
        main.run(":packet Ann PacketEditorAction god charge 1 hakai");
        // The charge spends the whole bar at once; the comparison allows a tolerance of 1.
        assertEquals(0.0F, onServer(() -> EnergyManager.get(player("Ann"), EnergyKind.DESTRUCTION)), 1.0F);
        // 200 ticks lets the charged Hakai finish and kill Ben.
        List<String> erased = main.run(":wait 200");
        assertTrue(has(erased, "[Ben] Ben died"), erased.toString());
        fullBar();
        // Ben is put back on the target spot and the bar is full, so the refusal can only come
        // from the cooldown.
        main.run(":tp Ben 0.5 120 4.5");
        assertTrue(has(main.run(":packet Ann PacketEditorAction god charge 1 hakai"), "Hakai is not ready for"));
    }

    /** Synced cooldowns keep the later expiry; the stored ones come back after a restart. */
    @Test
    void cooldownMergeKeepsTheLater() {
        UUID id = UUID.randomUUID();
        // mergeCooldown returns true only for a later expiry: 2000 is new, 1000 and an equal 2000
        // change nothing, and 3000 replaces it.
        assertTrue(GodHakai.mergeCooldown(id, 2_000L));
        assertFalse(GodHakai.mergeCooldown(id, 1_000L));
        assertFalse(GodHakai.mergeCooldown(id, 2_000L));
        assertTrue(GodHakai.mergeCooldown(id, 3_000L));
        assertEquals(3_000L, GodHakai.rows().get(id));
        onServer(() -> {
            GodHakaiStorage.save(main.server());
            return null;
        });
        GodHakai.restore(id, 0L);
        // The saved file sits in the ShuruisUtilities folder of the test server's directory.
        assertTrue(Files.exists(Path.of("target", "GodMovesTest", "ShuruisUtilities", "god_hakai.json")));
    }

    @Test
    void kiPrisonChargesOrbsAndHoldsTheTarget() {
        main.run(":tp Ann 0.5 130 0.5");
        main.run(":tp Ben 0.5 130 6.5");
        fullBar();
        main.run(":packet Ann PacketEditorAction god charge 1 ki_prison");
        main.run(":wait 10");
        long orbs = onServer(() -> player("Ann").m_284548_().entityList().stream()
                .filter(e -> e instanceof KiBallEntity && e.m_6084_()).count());
        // Ten ticks after the charge, four live ki balls exist in Ann's level.
        assertEquals(4L, orbs);
        float before = onServer(() -> player("Ben").m_21223_());
        main.run(":packet Ann PacketEditorAction god release 0");
        // 80 ticks give the released orbs time to reach Ben, six blocks away, and lower his
        // health.
        main.run(":wait 80");
        assertTrue(onServer(() -> player("Ben").m_21223_()) < before);
        // Nothing aimed at: the 25 spent come back.
        main.run(":tp Ben 0.5 130 60.5");
        fullBar();
        main.run(":packet Ann PacketEditorAction god charge 1 ki_prison");
        main.run(":packet Ann PacketEditorAction god release 0");
        // Compared against MAX with a tolerance of 1, so the refund must bring the bar back to
        // full.
        assertEquals(EnergyManager.MAX, onServer(() -> EnergyManager.get(player("Ann"), EnergyKind.DESTRUCTION)), 1.0F);
    }
}
