/*
 * Builds one registry entry per stat and grade pair plus the dormant base, which is 7 times 3 plus
 * 1, so 22 items, and keeps the pairs in nested enum maps; register() resolves every entry, and
 * of(...) looks one up.
 */
package net.bravotec.shuruisutilities.runes;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.RegistryObject;

/**
 * The rune items: {@code dmz_ragnarok:rune_base} (dormant) and {@code dmz_ragnarok:rune_<stat>_<grade>}
 * for every stat and grade.
 */
public final class RuneItems {

    /**
     * Declared above RUNE_BASE and the static block, since static initialisers run in textual
     * order and the loop writes into this map.
     */
    private static final Map<RuneStat, Map<RuneGrade, RegistryObject<Item>>> RUNES = new EnumMap<>(RuneStat.class);

    public static final RegistryObject<Item> RUNE_BASE = register("rune_base", null, null);

    static {
        for (RuneStat s : RuneStat.values()) {
            for (RuneGrade g : RuneGrade.values()) {
                // STR with PERFECT gives rune_str_perfect.
                String id = "rune_" + s.name().toLowerCase(Locale.ROOT) + "_" + g.name().toLowerCase(Locale.ROOT);
                RUNES.computeIfAbsent(s, k -> new EnumMap<>(RuneGrade.class)).put(g, register(id, s, g));
            }
        }
    }

    private RuneItems() {}

    /** Puts every rune item in the item registry; the mod calls it once as it starts. */
    public static void register() {
        RUNE_BASE.get();
        RUNES.values().forEach(m -> m.values().forEach(RegistryObject::get));
    }

    public static RegistryObject<Item> of(RuneStat stat, RuneGrade grade) {
        // Every pair is present, because the static block fills all stats against all grades.
        return RUNES.get(stat).get(grade);
    }

    private static RegistryObject<Item> register(String id, RuneStat stat, RuneGrade grade) {
        return RegistryObject.of(() -> Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("dmz_ragnarok", id), new RuneItem(stat, grade)));
    }
}
