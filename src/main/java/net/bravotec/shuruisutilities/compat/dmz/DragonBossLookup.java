package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.world.entity.LivingEntity;

/** Whether an entity is one of DragonMineZ's saga bosses, which god techniques may not erase. */
public final class DragonBossLookup {

    private DragonBossLookup() {
    }

    public static boolean isBoss(LivingEntity entity) {
        return entity instanceof DBSagasEntity;
    }
}
