package net.bravotec.shuruisutilities.guilds.raid;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Raiders' inventories, taken when they enter a raid and handed back when it ends (or at their
 * next login). Rewards granted during the raid ride along as bonus items, since whatever the
 * raider carries in the raid is replaced by the stash on restore.
 */
public class GuildRaidVault extends SavedData {
    private static final String NAME = "su_guild_raid_vault";

    /** Per player: "inv" (the saved inventory list) and "bonus" (extra stacks). */
    private final Map<UUID, CompoundTag> stashes = new HashMap<>();

    public static GuildRaidVault get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(GuildRaidVault::load, GuildRaidVault::new, NAME);
    }

    static GuildRaidVault load(CompoundTag tag) {
        GuildRaidVault d = new GuildRaidVault();
        for (String key : tag.m_128431_()) d.stashes.put(UUID.fromString(key), tag.m_128469_(key));
        return d;
    }

    /** m_7176_: save. */
    public CompoundTag m_7176_(CompoundTag tag) {
        for (Map.Entry<UUID, CompoundTag> e : stashes.entrySet()) tag.m_128365_(e.getKey().toString(), e.getValue());
        return tag;
    }

    public boolean has(ServerPlayer player) {
        return stashes.containsKey(player.m_20148_());
    }

    /** Takes the whole inventory; a player who already has a stash keeps the first one. */
    public void store(ServerPlayer player) {
        if (has(player)) return;
        CompoundTag stash = new CompoundTag();
        stash.m_128365_("inv", player.m_150109_().m_36026_(new ListTag()));
        stash.m_128365_("bonus", new ListTag());
        stashes.put(player.m_20148_(), stash);
        player.m_150109_().m_6211_();
        m_77762_();
    }

    public void addBonus(ServerPlayer player, ItemStack stack) {
        CompoundTag stash = stashes.get(player.m_20148_());
        if (stash == null || stack.m_41619_()) return;
        stash.m_128437_("bonus", 10).add(stack.m_41739_(new CompoundTag()));
        m_77762_();
    }

    /** Puts the stashed inventory back in place of what the player carries, then the bonus items. */
    public void restore(ServerPlayer player) {
        CompoundTag stash = stashes.remove(player.m_20148_());
        if (stash == null) return;
        // Loading the saved list empties the inventory first.
        player.m_150109_().m_36035_(stash.m_128437_("inv", 10));
        ListTag bonus = stash.m_128437_("bonus", 10);
        for (int i = 0; i < bonus.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(bonus.m_128728_(i));
            player.m_150109_().m_36054_(stack);
            if (!stack.m_41619_()) player.m_36176_(stack, false);
        }
        m_77762_();
    }
}
