// Stand-in for DragonMineZ's master NPCs, the teachers players train under.
package com.dragonminez.common.init.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A master: a peaceful NPC that teaches players. */
public class MastersEntity extends Mob {

    public MastersEntity(EntityType<? extends MastersEntity> type, Level level) {
        super(type, level);
    }
}
