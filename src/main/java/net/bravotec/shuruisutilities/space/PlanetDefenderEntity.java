package net.bravotec.shuruisutilities.space;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A fighter guarding a planet (god moves recognise it as such). */
public class PlanetDefenderEntity extends DBSagasEntity {
    public PlanetDefenderEntity(EntityType<? extends PlanetDefenderEntity> type, Level level) {
        super(type, level);
    }
}
