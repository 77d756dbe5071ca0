// Stand-in for Forge's event posted before a dead entity drops its items.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** A dead living entity is about to drop its items; cancelling drops nothing. */
@Cancelable
public class LivingDropsEvent extends LivingEvent {

    public LivingDropsEvent(LivingEntity entity) {
        super(entity);
    }
}
