// Stand-in for the host's projectile: an entity with an owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Projectile extends Entity {
    @Nullable
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** m_19749_: getOwner. */
    @Nullable
    public Entity m_19749_() {
        return owner;
    }

    /** m_5602_: setOwner. */
    public void m_5602_(@Nullable Entity e) {
        owner = e;
    }
}
