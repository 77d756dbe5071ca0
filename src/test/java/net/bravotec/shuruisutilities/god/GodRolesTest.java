/*
 * Tests the god activation button, the angel staff's extra damage, and the destruction aura with
 * the clash bypass, all between Ann and Ben, whom setup places two blocks apart. Permissions,
 * energy and entity reads go through onServer on the server thread, and the ki helper spawns ki
 * balls owned by a chosen player at a given spot. No method order is fixed, so the tests that need
 * energy nodes or bars set them up themselves; only the starting positions come from setup.
 */
package net.bravotec.shuruisutilities.god;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.Zone;
import net.bravotec.shuruisutilities.energy.EnergyKind;
import net.bravotec.shuruisutilities.energy.EnergyManager;
import com.dragonminez.common.init.entities.ki.KiBallEntity;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The god roles from the move button: the angelic state parries and counters, the aura drains; the angel staff hits. */
class GodRolesTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        start("GodRolesTest", "Ann", "Ben");
        main.run(":tp Ann 0.5 120 0.5");
        main.run(":tp Ben 0.5 120 2.5");
    }

    @Test
    void angelicStateParriesAndCountersThenAuraDrains() {
        // Without energy access the button does nothing.
        List<String> none = main.run(":packet Ann PacketEditorAction god activate 0");
        // Before the nodes are granted, no line reports the states as raised.
        assertTrue(none.stream().noneMatch(l -> l.contains("raised")), none.toString());
        onServer(() -> {
            APIRegistry.perms.setGroupPermission(Zone.GROUP_DEFAULT, EnergyKind.DESTRUCTION.node, true);
            APIRegistry.perms.setGroupPermission(Zone.GROUP_DEFAULT, EnergyKind.ANGELIC.node, true);
            EnergyManager.refund(player("Ann"), EnergyKind.DESTRUCTION, EnergyManager.MAX);
            EnergyManager.refund(player("Ann"), EnergyKind.ANGELIC, EnergyManager.MAX);
            return null;
        });
        assertTrue(has(main.run(":packet Ann PacketEditorAction god activate 0"),
                "Destruction aura and angelic state raised"));
        // Both states are read on the server thread, right after the message that announced them.
        assertTrue(onServer(() -> AngelState.isActive(player("Ann")) && DestructionAura.isActive(player("Ann"))));

        float annBefore = onServer(() -> player("Ann").m_21223_());
        float benBefore = onServer(() -> player("Ben").m_21223_());
        // Ben strikes Ann, so the parry and counter are exercised on Ann's side.
        main.run(":attack Ben Ann");
        // The blow is parried and answered: Ann is untouched, Ben takes the counter.
        assertEquals(annBefore, onServer(() -> player("Ann").m_21223_()));
        assertTrue(onServer(() -> player("Ben").m_21223_()) < benBefore);

        // About a second with the aura up drains destruction energy below the maximum.
        main.run(":wait 25");
        assertTrue(onServer(() -> EnergyManager.get(player("Ann"), EnergyKind.DESTRUCTION)) < EnergyManager.MAX);
        // The same button toggles both states off again.
        assertTrue(has(main.run(":packet Ann PacketEditorAction god activate 0"), "lowered"));
        assertTrue(onServer(() -> !AngelState.isActive(player("Ann")) && !DestructionAura.isActive(player("Ann"))));
    }

    @Test
    void angelStaffAddsKiWeaponHit() {
        main.run(":give Ann dmz_ragnarok:angel_staff");
        onServer(() -> {
            // Ben is set to 20 health before each hit, so the two damage figures start from the
            // same point.
            player("Ben").m_21153_(20.0F);
            return null;
        });
        main.run(":attack Ann Ben");
        float withStaff = 20.0F - onServer(() -> player("Ben").m_21223_());
        onServer(() -> {
            // Clearing Ann's inventory removes the staff, so the second hit is bare-handed.
            player("Ann").m_150109_().m_6211_();
            player("Ben").m_21153_(20.0F);
            return null;
        });
        main.run(":attack Ann Ben");
        float bare = 20.0F - onServer(() -> player("Ben").m_21223_());
        assertTrue(withStaff > bare, "staff " + withStaff + " bare " + bare);
    }

    /**
     * Creates a ki ball in the owner's level, sets its owner and position and adds it to the
     * level; callers run it on the server thread through onServer.
     */
    static KiBallEntity ki(ServerPlayer owner, double x, double y, double z) {
        KiBallEntity ball = KiBallEntity.TYPE.m_20615_(owner.m_284548_());
        ball.m_5602_(owner);
        ball.m_6027_(x, y, z);
        owner.m_284548_().m_7967_(ball);
        return ball;
    }

    /** The aura swallows incoming ki but not the god's own; a clash is passed only by spending a full bar, once. */
    @Test
    void auraInterceptsKiAndClashBypassSpendsFullBar() {
        onServer(() -> {
            APIRegistry.perms.setGroupPermission(Zone.GROUP_DEFAULT, EnergyKind.DESTRUCTION.node, true);
            EnergyManager.refund(player("Ann"), EnergyKind.DESTRUCTION, EnergyManager.MAX);
            DestructionAura.activate(player("Ann"));
            return null;
        });
        // Ben's ball starts between the two players and Ann's a little nearer to her; three ticks
        // later only Ben's must be gone.
        KiBallEntity incoming = onServer(() -> ki(player("Ben"), 0.5, 121, 2.0));
        KiBallEntity own = onServer(() -> ki(player("Ann"), 0.5, 121, 1.0));
        main.run(":wait 3");
        assertTrue(onServer(() -> !incoming.m_6084_() && own.m_6084_()));
        onServer(() -> {
            // The aura is cleared and the bar refilled, so the bypass checks start with a full bar
            // and no aura.
            DestructionAura.clear(player("Ann"));
            EnergyManager.refund(player("Ann"), EnergyKind.DESTRUCTION, EnergyManager.MAX);
            return null;
        });

        KiBallEntity wave = onServer(() -> ki(player("Ann"), 0.5, 121, 5.0));
        // The first check for this wave spends the whole bar, leaving exactly 0.
        assertTrue(onServer(() -> ClashBypass.shouldBypass(wave, player("Ann"))));
        assertEquals(0.0F, onServer(() -> EnergyManager.get(player("Ann"), EnergyKind.DESTRUCTION)));
        // Latched: the same wave passes again without a bar.
        assertTrue(onServer(() -> ClashBypass.shouldBypass(wave, player("Ann"))));
        // A new wave with an empty bar clashes as usual, and so does one of a player without the energy.
        KiBallEntity second = onServer(() -> ki(player("Ann"), 0.5, 121, 5.0));
        assertTrue(onServer(() -> !ClashBypass.shouldBypass(second, player("Ann"))));
        // Ben's ball is created while the node is still on; the node is turned off only
        // afterwards, so the refusal comes from the missing energy access.
        KiBallEntity bens = onServer(() -> ki(player("Ben"), 0.5, 121, 5.0));
        onServer(() -> {
            APIRegistry.perms.setGroupPermission(Zone.GROUP_DEFAULT, EnergyKind.DESTRUCTION.node, false);
            return null;
        });
        assertTrue(onServer(() -> !ClashBypass.shouldBypass(bens, player("Ben"))));
    }
}
