package net.bravotec.shuruisutilities.shard;

import java.util.StringJoiner;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * How a ghost (a player of a twin server) looks, packed into short strings that fit the ghost
 * table's columns (255 characters) and that the client unpacks to draw the ghost.
 */
public final class GhostAppearance {

    private static final int MAX = 255;

    private GhostAppearance() {}

    /** The character's look: race, gender and body, as "race|gender|body". */
    public static String encode(com.dragonminez.common.stats.character.Character ch) {
        return clip(ch.getRace() + "|" + ch.getGender() + "|" + ch.getBodyType());
    }

    /** The worn armour, feet to head, as item ids separated by ","; an empty slot is blank. */
    public static String encodeArmor(ServerPlayer player) {
        StringJoiner out = new StringJoiner(",");
        for (ItemStack stack : player.m_150109_().f_35975_) {
            ResourceLocation id = stack.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            out.add(id == null ? "" : id.toString());
        }
        return clip(out.toString());
    }

    private static String clip(String s) {
        return s.length() <= MAX ? s : s.substring(0, MAX);
    }
}
