// Stand-in for Forge's event posted when a mob picks a new attack target.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** A mob is about to target the given entity; cancelling keeps its old target. */
@Cancelable
public class LivingChangeTargetEvent extends LivingEvent {

    private final LivingEntity originalTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget) {
        super(entity);
        this.originalTarget = originalTarget;
    }

    /** The target the mob takes: the one it picked, since no listener here swaps it for another. */
    public LivingEntity getNewTarget() {
        return originalTarget;
    }

    public LivingEntity getOriginalTarget() {
        return originalTarget;
    }
}
