package net.bravotec.shuruisutilities.space;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A planet defender posted as part of a planet's garrison. */
public class PlanetGarrisonDefenderEntity extends PlanetDefenderEntity {
    public PlanetGarrisonDefenderEntity(EntityType<? extends PlanetGarrisonDefenderEntity> type, Level level) {
        super(type, level);
    }
}
