package net.bravotec.dev.shuruis_dmz_dungeons.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

/**
 * A ticket to one dungeon floor: the floor number rides on the stack's tag. Using it takes the
 * holder to that floor (see {@link net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloorManager#useTicket}).
 */
public class FloorTicketItem extends Item {

    /** Stack tag holding the floor number. */
    public static final String TAG_FLOOR = "sdd_floor";

    public static final RegistryObject<Item> TICKET = RegistryObject.of(() -> Registry.m_122965_(BuiltInRegistries.f_257033_,
            new ResourceLocation("dmz_ragnarok", "floor_ticket"), new FloorTicketItem(new Item.Properties())));

    public FloorTicketItem(Properties properties) {
        super(properties);
    }

    /** {@code count} tickets of {@code item} for the floor, named "Floor N Ticket". */
    public static ItemStack forFloor(Item item, int floor, int count) {
        ItemStack stack = new ItemStack(item, count);
        stack.m_41784_().m_128405_(TAG_FLOOR, floor);
        stack.m_41714_(Component.m_237110_("item.dmz_ragnarok.floor_ticket.floor", floor));
        return stack;
    }

    /** The floor a ticket stack is for, 0 when it is not a floor ticket. */
    public static int floorOf(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128451_(TAG_FLOOR) : 0;
    }
}
