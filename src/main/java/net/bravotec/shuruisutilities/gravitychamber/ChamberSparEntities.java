package net.bravotec.shuruisutilities.gravitychamber;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** The chamber spar dummy's entity type, {@code dmz_ragnarok:chamber_spar}. */
public final class ChamberSparEntities {

    private static EntityType<ChamberSparEntity> type;

    private ChamberSparEntities() {}

    /** The type, registered the first time it is asked for: the mod asks as it is built. */
    public static synchronized EntityType<ChamberSparEntity> type() {
        if (type == null) {
            type = Registry.m_122965_(BuiltInRegistries.f_256780_, new ResourceLocation("dmz_ragnarok", "chamber_spar"),
                    new EntityType<>(ChamberSparEntity::new, 0.6F, 1.8F));
        }
        return type;
    }
}
