/*
 * Keeps, for each crate position key and each player UUID, that player's tier roll, its window,
 * the reward stack and whether it was claimed. The get(server) method returns the one instance
 * stored under NAME, loading or creating it; load and m_7176_ turn the map into nested tags keyed
 * by the position's decimal string and then the UUID string. Only put marks the data dirty, so
 * changing a PlayerCrate returned by the lookup does not on its own cause a save.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/** Each player's roll at each crate (by packed position): tier, window, reward and whether it was taken. */
public final class DungeonCrateData extends SavedData {

    private static final String NAME = "dmz_ragnarok_dungeon_crates";

    /** One player's roll at one crate. */
    public static final class PlayerCrate {
        public int tier;
        public long rolledEpoch;
        public ItemStack reward = ItemStack.f_41583_;
        public boolean claimed;
    }

    /**
     * The outer key is the packed position and the inner key the player; an inner map exists only
     * after put has stored a roll for that position.
     */
    private final Map<Long, Map<UUID, PlayerCrate>> crates = new HashMap<>();

    public static DungeonCrateData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(DungeonCrateData::load, DungeonCrateData::new, NAME);
    }

    static DungeonCrateData load(CompoundTag tag) {
        DungeonCrateData d = new DungeonCrateData();
        // Each top-level key must parse as a long and each nested key as a UUID; any other key
        // makes Long.parseLong or UUID.fromString throw.
        for (String pos : tag.m_128431_()) {
            CompoundTag byPlayer = tag.m_128469_(pos);
            for (String player : byPlayer.m_128431_()) {
                CompoundTag t = byPlayer.m_128469_(player);
                PlayerCrate c = new PlayerCrate();
                c.tier = t.m_128451_("tier");
                c.rolledEpoch = t.m_128454_("rolledEpoch");
                c.reward = ItemStack.m_41712_(t.m_128469_("reward"));
                c.claimed = t.m_128471_("claimed");
                d.crates.computeIfAbsent(Long.parseLong(pos), k -> new HashMap<>()).put(UUID.fromString(player), c);
            }
        }
        return d;
    }

    /** m_7176_: save. */
    public CompoundTag m_7176_(CompoundTag tag) {
        crates.forEach((pos, byPlayer) -> {
            CompoundTag players = new CompoundTag();
            byPlayer.forEach((player, c) -> {
                CompoundTag t = new CompoundTag();
                t.m_128405_("tier", c.tier);
                t.m_128356_("rolledEpoch", c.rolledEpoch);
                t.m_128365_("reward", c.reward.m_41739_(new CompoundTag()));
                t.m_128379_("claimed", c.claimed);
                players.m_128365_(player.toString(), t);
            });
            tag.m_128365_(pos.toString(), players);
        });
        return tag;
    }

    /**
     * Null both when the crate has no rolls at all and when only this player has none.
     */
    public PlayerCrate get(long posKey, UUID player) {
        Map<UUID, PlayerCrate> byPlayer = crates.get(posKey);
        return byPlayer == null ? null : byPlayer.get(player);
    }

    public void put(long posKey, UUID player, PlayerCrate crate) {
        crates.computeIfAbsent(posKey, k -> new HashMap<>()).put(player, crate);
        // m_77762_ marks the data dirty; without it the new entry would not be written out.
        m_77762_();
    }
}
