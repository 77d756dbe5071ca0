package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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

    private final Map<Long, Map<UUID, PlayerCrate>> crates = new HashMap<>();

    public static DungeonCrateData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(t -> new DungeonCrateData(), DungeonCrateData::new, NAME);
    }

    public PlayerCrate get(long posKey, UUID player) {
        Map<UUID, PlayerCrate> byPlayer = crates.get(posKey);
        return byPlayer == null ? null : byPlayer.get(player);
    }

    public void put(long posKey, UUID player, PlayerCrate crate) {
        crates.computeIfAbsent(posKey, k -> new HashMap<>()).put(player, crate);
        m_77762_();
    }
}
