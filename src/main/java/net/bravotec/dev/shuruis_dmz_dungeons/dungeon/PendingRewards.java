package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Hands a reward over: into the inventory, and what does not fit dropped at the player's feet. */
public final class PendingRewards {

    private PendingRewards() {}

    public static void give(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) return;
        ItemStack rest = stack.m_41777_();
        player.m_150109_().m_36054_(rest);
        if (!rest.m_41619_()) player.m_36176_(rest, false);
    }
}
