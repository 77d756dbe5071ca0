package net.bravotec.dev.shuruis_dmz_dungeons.compat;

import net.minecraft.world.item.Item;
import net.bravotec.dev.shuruis_dmz_dungeons.item.FloorTicketItem;

/** Chooses the item that floor tickets are made of. */
public final class UtilitiesTicketCompat {

    private UtilitiesTicketCompat() {}

    public static Item floorTicketItem() {
        return FloorTicketItem.TICKET.get();
    }
}
