package net.bravotec.shuruisutilities.content;

import net.bravotec.shuruisutilities.god.AngelStaffItem;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import java.util.HashMap;
import java.util.Map;

/** The suite's own items, registered under {@code dmz_ragnarok:<name>} when this class is first used. */
public final class ContentItems {

    private static final Map<String, Item> ITEMS = new HashMap<>();

    public static final Item OCARINA_OF_WIND = register("ocarina_of_wind", new Item(new Item.Properties()));
    public static final Item ANGEL_STAFF = register("angel_staff", new AngelStaffItem(new Item.Properties()));
    /** Won in guild raids; /guild admin ticket give hands it out. */
    public static final Item SS_TICKET = register("ss_ticket", new Item(new Item.Properties()));

    private ContentItems() {
    }

    private static Item register(String name, Item item) {
        Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("dmz_ragnarok", name), item);
        ITEMS.put(name, item);
        return item;
    }

    /** The suite's item of that name; an unknown name is an error in the caller. */
    public static Item byName(String name) {
        Item item = ITEMS.get(name);
        if (item == null) throw new IllegalArgumentException("No content item " + name);
        return item;
    }
}
