// Stand-in for the host's vanilla items that the suite names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {
    }

    /** f_41852_: AIR, the item of an empty stack. */
    public static final Item f_41852_ = blockItem("air", Blocks.f_50016_);
    /** f_42405_: WHEAT. */
    public static final Item f_42405_ = item("wheat", new Item.Properties());
    /** f_42109_: TRIPWIRE_HOOK. */
    public static final Item f_42109_ = item("tripwire_hook", new Item.Properties());
    /** f_42686_: CHEST. */
    public static final Item f_42686_ = blockItem("chest", Blocks.f_50087_);
    /** f_42469_: IRON_CHESTPLATE, an armour piece a player can hold and wear. */
    public static final Item f_42469_ = BuiltInRegistries.f_257033_.register(new ResourceLocation("iron_chestplate"),
            new ArmorItem(new Item.Properties()));

    static {
        // Every vanilla block the stand-in knows has its block item.
        for (var e : BuiltInRegistries.f_256975_.entries()) {
            if (!BuiltInRegistries.f_257033_.m_7804_(e.getKey())) blockItem(e.getKey().m_135815_(), e.getValue());
        }
    }

    private static Item item(String name, Item.Properties p) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation(name), new Item(p));
    }

    private static Item blockItem(String name, Block block) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation(name), new BlockItem(block, new Item.Properties()));
    }
}
