/*
 * Registers the ban command and then runs one test in order: ban the wheat Ann holds, let the
 * inventory sweep run, post a pickup event, and unban. wheatOf counts wheat over every slot on the
 * server thread. Ann is an operator and keeps her wheat, while Bob is not and loses his. The
 * pickup check posts a Forge event directly instead of dropping an item into the world.
 */
package net.bravotec.shuruisutilities.banitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.bravotec.shuruisutilities.banitem.commands.CommandBanItem;

/** /banitem behind the licence gate; the pickup, use and inventory sweeps that run without it. */
class BanItemTest extends TestServer {

    static int wheatOf(String name) {
        return onServer(() -> {
            var inv = player(name).m_150109_();
            int n = 0;
            // Every slot is checked, so wheat counts wherever it sits.
            for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_41720_() == Items.f_42405_) n += inv.m_8020_(i).m_41613_();
            return n;
        });
    }

    @BeforeAll
    static void start() throws IOException {
        start("BanItemTest");
        // Ann is made an operator so she can use the command and is also exempt from the ban; Bob
        // is not.
        run(":join Ann", ":op Ann", ":join Bob");
        assertTrue(has(run(":as Ann banitem list"), "[Ann] Unknown or incomplete command"));
        register(new CommandBanItem(true));
    }

    @Test
    void banSweepsBlocksPickupAndUnban() {
        // Runs before any wheat is given, so Ann's main hand is empty and the ban is refused.
        assertTrue(has(run(":as Ann banitem"), "Hold the item you want to ban in your main hand."));
        run(":give Ann minecraft:wheat 3", ":give Bob minecraft:wheat 4");
        // Bans the wheat now in Ann's main hand, and a second ban is refused as a duplicate.
        assertTrue(has(run(":as Ann banitem"), "is now banned."));
        assertTrue(has(run(":as Ann banitem"), "is already banned."));
        assertTrue(has(run(":as Ann banitem list"), "Banned items: minecraft:wheat"));
        // The wait gives the inventory sweep time to run before the counts are checked.
        run(":wait 45");
        assertEquals(0, wheatOf("Bob"), "the sweep clears what Bob holds");
        assertEquals(3, wheatOf("Ann"), "an operator bypasses the ban");
        boolean stopped = onServer(() -> {
            var bob = player("Bob");
            ItemEntity item = new ItemEntity(bob.m_284548_(), bob.m_20185_(), bob.m_20186_(), bob.m_20189_(), new ItemStack(Items.f_42405_));
            // Forge's post returns true when a listener cancels the event, which here means the
            // pickup was blocked.
            return MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(bob, item));
        });
        assertTrue(stopped);
        assertTrue(has(run(":as Ann banitem unban"), "is no longer banned."));
        assertTrue(has(run(":as Ann banitem list"), "No items are banned."));
        // New wheat is given after the unban and kept through a full wait, so the sweep no longer
        // removes it.
        run(":give Bob minecraft:wheat 2", ":wait 45");
        assertEquals(2, wheatOf("Bob"));
        assertFalse(ModuleBanItem.isBanned(new ItemStack(Items.f_42405_)));
    }
}
