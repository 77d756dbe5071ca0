// Stand-in for DragonMineZ's ki attack projectiles.
package com.dragonminez.common.init.entities.ki;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A ki blast, wave or ball in flight, fired with one technique. */
public abstract class AbstractKiProjectile extends Projectile {

    private String techniqueId = "";

    protected AbstractKiProjectile(EntityType<? extends AbstractKiProjectile> type, Level level) {
        super(type, level);
    }

    /** The technique that fired it, empty when none was named. */
    public String getTechniqueId() {
        return techniqueId;
    }

    public void setTechniqueId(String techniqueId) {
        this.techniqueId = techniqueId;
    }
}
