/*
 * Keeps, per guild id, the item stacks salvaged for it as saved data of the overworld. add appends
 * stacks, view hands out a copy, and take and takeAll remove them. Each change marks the data
 * dirty so the next world save writes it.
 */
package net.bravotec.shuruisutilities.guilds.raid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/** What a guild has salvaged from planets it won, waiting for a member to take it out. */
public class GuildRaidSalvageVault extends SavedData {
    private static final String NAME = "su_guild_raid_salvage";

    /**
     * Guild id to its stacks in the order they were added; take's index is a position in this
     * list.
     */
    private final Map<String, List<ItemStack>> byGuild = new HashMap<>();

    public static GuildRaidSalvageVault get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(GuildRaidSalvageVault::load, GuildRaidSalvageVault::new, NAME);
    }

    static GuildRaidSalvageVault load(CompoundTag tag) {
        GuildRaidSalvageVault d = new GuildRaidSalvageVault();
        for (String gid : tag.m_128431_()) {
            // Type 10 reads the compound entries that save writes, one per stack, keeping their
            // order.
            ListTag list = tag.m_128437_(gid, 10);
            List<ItemStack> stacks = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) stacks.add(ItemStack.m_41712_(list.m_128728_(i)));
            d.byGuild.put(gid, stacks);
        }
        return d;
    }

    /** m_7176_: save. */
    public CompoundTag m_7176_(CompoundTag tag) {
        for (Map.Entry<String, List<ItemStack>> e : byGuild.entrySet()) {
            ListTag list = new ListTag();
            for (ItemStack s : e.getValue()) list.add(s.m_41739_(new CompoundTag()));
            tag.m_128365_(e.getKey(), list);
        }
        return tag;
    }

    /** The guild's stacks in slot order; the list is a copy. */
    public List<ItemStack> view(String guildId) {
        return new ArrayList<>(byGuild.getOrDefault(guildId, List.of()));
    }

    public void add(String guildId, ItemStack stack) {
        // Empty stacks are dropped, so they never take a slot or mark the data dirty.
        if (stack.m_41619_()) return;
        byGuild.computeIfAbsent(guildId, k -> new ArrayList<>()).add(stack);
        m_77762_();
    }

    /** Removes and returns one slot; the empty stack when there is no such slot. */
    public ItemStack take(String guildId, int index) {
        List<ItemStack> stacks = byGuild.get(guildId);
        // An index outside the list returns the empty stack and changes nothing; taking a slot
        // shifts every later slot down by one.
        if (stacks == null || index < 0 || index >= stacks.size()) return ItemStack.f_41583_;
        m_77762_();
        return stacks.remove(index);
    }

    public List<ItemStack> takeAll(String guildId) {
        // The guild's whole entry is removed and its own list handed back; an unknown guild gets a
        // new empty list and nothing is marked.
        List<ItemStack> stacks = byGuild.remove(guildId);
        if (stacks == null) return new ArrayList<>();
        m_77762_();
        return stacks;
    }
}
