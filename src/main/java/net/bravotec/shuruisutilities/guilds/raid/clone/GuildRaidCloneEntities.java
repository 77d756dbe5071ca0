package net.bravotec.shuruisutilities.guilds.raid.clone;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** The raid clone's entity type, {@code dmz_ragnarok:guild_raid_clone}. */
public final class GuildRaidCloneEntities {

    private static EntityType<GuildRaidCloneEntity> type;

    private GuildRaidCloneEntities() {}

    /** The type, registered the first time it is asked for: the mod asks as it is built. */
    public static synchronized EntityType<GuildRaidCloneEntity> type() {
        if (type == null) {
            type = Registry.m_122965_(BuiltInRegistries.f_256780_, new ResourceLocation("dmz_ragnarok", "guild_raid_clone"),
                    EntityType.Builder.m_20704_(GuildRaidCloneEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6F, 1.8F).m_20712_("guild_raid_clone"));
        }
        return type;
    }
}
