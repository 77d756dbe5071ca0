package net.bravotec.shuruisutilities.gravitychamber;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** The chamber spar dummy's entity type, {@code dmz_ragnarok:chamber_spar}. */
public final class ChamberSparEntities {

    private static EntityType<ChamberSparEntity> type;

    private ChamberSparEntities() {}

    /** The type, registered the first time it is asked for: the mod asks as it is built. */
    public static synchronized EntityType<ChamberSparEntity> type() {
        if (type == null) {
            type = Registry.m_122965_(BuiltInRegistries.f_256780_, new ResourceLocation("dmz_ragnarok", "chamber_spar"),
                    EntityType.Builder.m_20704_(ChamberSparEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F).m_20712_("chamber_spar"));
        }
        return type;
    }
}
