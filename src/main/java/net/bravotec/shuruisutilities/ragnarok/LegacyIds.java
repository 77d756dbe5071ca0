package net.bravotec.shuruisutilities.ragnarok;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;

/**
 * Item ids written before the suite's halves were joined under one mod id: an id in the namespace
 * of one of the former halves is read as the same path under {@link ShuruisUtilities#MODID}, so
 * stored items, bans and carried inventories keep working.
 */
public final class LegacyIds {

    private LegacyIds() {}

    /** The namespaces of the halves, named after their packages. */
    private static final Set<String> LEGACY_NAMESPACES =
            Set.of("shuruisutilities", "sdu", "shuruis_dmz_dungeons", "shuruis_raid_bosses");

    /** The canonical form of an item id; an id that was never renamed comes back as it is. */
    public static String normalize(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        if (colon < 0 || !LEGACY_NAMESPACES.contains(id.substring(0, colon))) return id;
        return ShuruisUtilities.MODID + id.substring(colon);
    }

    /** An item's saved compound with its id made canonical, ready for {@code ItemStack.of}. */
    public static CompoundTag normalizeItemTag(CompoundTag tag) {
        if (tag == null || !tag.m_128441_("id")) return tag;
        String id = tag.m_128461_("id");
        String canonical = normalize(id);
        if (!canonical.equals(id)) tag.m_128359_("id", canonical);
        return tag;
    }
}
