package net.bravotec.shuruisutilities.character;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's active character as it travels between servers: the DragonMineZ data ({@code dmz}),
 * the inventory ({@code inv}, the vanilla slot list) and the curio slots ({@code curios}, empty
 * while the Curios mod is absent, as it is here).
 */
public final class CharacterSlots {

    private CharacterSlots() {}

    public static CompoundTag captureActive(ServerPlayer player) {
        CompoundTag out = new CompoundTag();
        out.m_128365_("dmz", player.getPersistentData().m_128469_(StatsData.KEY).m_6426_());
        out.m_128365_("inv", player.m_150109_().m_36026_(new ListTag()));
        out.m_128365_("curios", new ListTag());
        return out;
    }

    /** Replaces the player's DragonMineZ data and inventory with the carried character. */
    public static void applyActive(ServerPlayer player, CompoundTag character) {
        if (character.m_128441_("dmz")) player.getPersistentData().m_128365_(StatsData.KEY, character.m_128469_("dmz").m_6426_());
        if (character.m_128441_("inv")) player.m_150109_().m_36035_(character.m_128437_("inv", 10));
    }
}
