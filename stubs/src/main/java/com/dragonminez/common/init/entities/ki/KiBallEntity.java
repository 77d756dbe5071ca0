// Stand-in for DragonMineZ's ki ball: a sized, coloured ki sphere that can be held in place.
package com.dragonminez.common.init.entities.ki;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/** A ki sphere of a given diameter drawn in three colours (core, middle, rim). */
public class KiBallEntity extends AbstractKiProjectile {

    public static final EntityType<KiBallEntity> TYPE = BuiltInRegistries.f_256780_.register(
            new ResourceLocation("dragonminez", "ki_ball"),
            EntityType.Builder.m_20704_(KiBallEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F).m_20712_("ki_ball"));

    private float size = 1.0F;
    private final int[] colors = new int[3];

    public KiBallEntity(EntityType<? extends KiBallEntity> type, Level level) {
        super(type, level);
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setColors(int core, int middle, int rim) {
        colors[0] = core;
        colors[1] = middle;
        colors[2] = rim;
    }
}
