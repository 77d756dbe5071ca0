package net.bravotec.dev.shuruis_dmz_dungeons.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A floor's crate settings: how often crates refresh, how many containers become crates, the
 * rarity and metal weights, and the item pool and zeni of each tier. The metal adds to the count.
 */
public final class DungeonCrateLoot {

    public int refreshHours = 24;
    public int chestChancePercent = 60;
    public int barrelChancePercent = 40;
    /** Weights of COMMON..LEGENDARY. */
    public int[] tierWeights = {50, 28, 14, 6, 2};
    /** Weights of IRON, GOLD, DIAMOND. */
    public int[] metalWeights = {70, 25, 5};
    /** Item ids per tier, COMMON first. */
    public List<List<String>> tierItems = List.of(
            List.of("minecraft:wheat", "minecraft:tripwire_hook"),
            List.of("minecraft:wheat", "minecraft:chest"),
            List.of("minecraft:chest"),
            List.of("minecraft:chest"),
            List.of("minecraft:chest"));
    /** Zeni of a COMMON crate; each tier above adds as much again. */
    public long zeniBase = 100;

    public int[] weights() {
        return tierWeights;
    }

    public int[] metalWeights() {
        return metalWeights;
    }

    /** One item from the tier's pool, one more of it per metal step; empty when the pool is. */
    public ItemStack rollReward(RandomSource random, CrateTier tier, CrateMetal metal, String theme) {
        List<String> pool = tier.ordinal() < tierItems.size() ? tierItems.get(tier.ordinal()) : List.of();
        if (pool.isEmpty()) return ItemStack.f_41583_;
        ResourceLocation id = ResourceLocation.m_135820_(pool.get(random.m_188503_(pool.size())));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item, 1 + metal.ordinal());
    }

    /** The zeni a fresh window pays: base times tier rank, with up to half again at random. */
    public long rollZeni(RandomSource random, CrateTier tier, CrateMetal metal, String theme) {
        long base = zeniBase * (tier.ordinal() + 1) * (metal.ordinal() + 1);
        return base <= 0 ? 0 : base + random.m_188503_((int) Math.min(Integer.MAX_VALUE, base / 2 + 1));
    }

    /** {@code n} rolls from the pool, for the client's reel to flash before the winner. */
    public List<ItemStack> sampleCandidates(RandomSource random, CrateTier tier, CrateMetal metal, String theme, int n) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ItemStack s = rollReward(random, tier, metal, theme);
            if (!s.m_41619_()) out.add(s);
        }
        return out;
    }
}
