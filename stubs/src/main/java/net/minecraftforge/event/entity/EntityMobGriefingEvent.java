// Stand-in for Forge's question whether a mob may change blocks (trample, pick up, break): DENY keeps it from it. Posted only by the host; the stand-in's mobs have no AI.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

/** Asked before the mob changes a block; DEFAULT leaves it to the host's mobGriefing rule. */
public class EntityMobGriefingEvent extends EntityEvent {

    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
