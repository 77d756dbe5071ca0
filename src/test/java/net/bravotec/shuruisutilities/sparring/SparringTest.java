/*
 * Checks the spar command behind its licence gate between Ann and Ben: invites, denial and
 * acceptance, the protections during a spar, the reward and the cooldown. It then checks that
 * friendly fist, switched off for a spar, comes back after its player leaves mid-spar and the
 * server restarts. awardFormula calls SparManager.award directly with a default SparConfig.
 */
package net.bravotec.shuruisutilities.sparring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.bravotec.TestServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.senzu.BeanItem;
import net.bravotec.shuruisutilities.sparring.commands.CommandSpar;

/** /spar behind the licence gate between Ann and Ben, the in-spar protections and the reward. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SparringTest extends TestServer {

    @BeforeAll
    static void start() throws Exception {
        start("sparring-test", "Ann", "Ben");
        assertTrue(has(run(":as Ann spar Ben"), "Unknown or incomplete command"), "the entitlement keeps /spar out");
        // Registered with true only after the check above, so the gate is seen closed first.
        register(new CommandSpar(true));
    }

    @Test
    @Order(1)
    void inviteFightAndReward() {
        assertTrue(has(run(":as Ann spar Ann"), "You cannot spar with yourself."));
        List<String> invited = run(":as Ann spar Ben");
        assertTrue(has(invited, "[Ann] Spar invite sent to Ben.") && has(invited, "[Ben] Ann challenges you to a spar."));
        assertTrue(has(run(":as Ben spar deny"), "[Ann] Ben denied your spar invite."));
        // The denial removed the invite, so this accept finds none.
        assertTrue(has(run(":as Ben spar accept"), "You have no spar invite."));
        run(":as Ann spar Ben");
        assertTrue(has(run(":as Ben spar accept"), "[Ann] The spar with Ben begins."));

        ServerPlayer ben = player("Ben");
        onServer(() -> {
            // Ben is set to 2 through m_21153_; after two hits from Ann, m_21223_ reads 1 and no
            // lower.
            ben.m_21153_(2f);
            return null;
        });
        run(":attack Ann Ben");
        run(":attack Ann Ben");
        assertEquals(1f, onServer(ben::m_21223_), "a spar never kills");

        boolean beanBlocked = onServer(() -> {
            ben.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new BeanItem(new Item.Properties())));
            // post returns true when a listener cancels the event, so true here means the bean was
            // refused.
            return MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(ben, InteractionHand.MAIN_HAND));
        });
        assertTrue(beanBlocked, "senzu beans are refused in a spar");

        List<String> ended = run(":as Ann spar cancel");
        assertTrue(has(ended, "[Ann] You earned 1 training points."), String.join("\n", ended));
        assertTrue(has(ended, "[Ben] You earned no training points this time."));
        // Ann's 1 training point is read back through DmzBridge on the server thread.
        assertEquals(1, (int) onServer(() -> DmzBridge.stats(player("Ann")).getResources().getTrainingPoints()));
        assertEquals(20f, onServer(ben::m_21223_), "both are healed at the end");
        assertTrue(has(run(":as Ann spar Ben"), "You must wait"), "a cooldown follows a spar");
        run(":join Eve");
        // Eve has no spar behind her, so the refusal comes from Ben's cooldown.
        assertTrue(has(run(":as Eve spar Ben"), "must wait"), "the invited player's cooldown counts too");
    }

    /** Last, as it restarts the server. */
    @Test
    @Order(2)
    void friendlyFistComesBackAfterLeavingMidSpar() {
        ServerPlayer cid = null;
        run(":join Cid");
        run(":join Dan");
        cid = player("Cid");
        // The lambdas need an effectively final copy, as cid is assigned after its declaration.
        ServerPlayer finalCid = cid;
        onServer(() -> {
            SparDmz.setFriendlyFist(finalCid, true);
            return null;
        });
        run(":as Cid spar Dan");
        run(":as Dan spar accept");
        assertFalse(onServer(() -> SparDmz.isFriendlyFist(finalCid)), "off while sparring");
        run(":leave Cid");
        // Leaving mid-spar stores Cid's setting from before the spar in the level's saved data.
        assertTrue(onServer(() -> SparData.get(main.server()).priorFor(finalCid.m_20148_())));
        // The level's saved data is written at stop and read back at the next start.
        stop();
        // Same directory as the first start, so the saved data written at stop is read back.
        start(Path.of("target", "sparring-test"), "Cid");
        assertTrue(onServer(() -> SparDmz.isFriendlyFist(player("Cid"))), "restored at the next login, after a restart");
        // Once the setting is restored, Cid's entry is removed.
        assertFalse(onServer(() -> SparData.get(main.server()).contains(finalCid.m_20148_())));
    }

    @Test
    void awardFormula() {
        SparConfig cfg = new SparConfig();
        // Two health bars dealt and 3 minutes: 2*2 + 3*1 = 7 points, equal power, 10 TP a point.
        assertEquals(70, SparManager.award(cfg, 40, 20, 3, 100, 100, 0));
        // 80% of the stronger's power: closeness 0.8^2 = 0.64.
        assertEquals(45, SparManager.award(cfg, 40, 20, 3, 80, 100, 0));
        // Below the minimum ratio nothing is earned; points are capped at 30.
        assertEquals(0, SparManager.award(cfg, 40, 20, 3, 40, 100, 0));
        // 4000 damage at 20 a bar is 200 bars, 400 points, capped at 30, so 30 × 10 = 300.
        assertEquals(300, SparManager.award(cfg, 4000, 20, 0, 100, 100, 0));
        // Scaled by progression: 0.5 * cost^1 TP a point, none without a stat cost.
        cfg.scaleByProgression = true;
        // A stat cost of 20 gives 0.5 × 20 = 10 TP a point, so the 7 points give 70 again.
        assertEquals(70, SparManager.award(cfg, 40, 20, 3, 100, 100, 20));
        assertEquals(0, SparManager.award(cfg, 40, 20, 3, 100, 100, 0));
    }
}
