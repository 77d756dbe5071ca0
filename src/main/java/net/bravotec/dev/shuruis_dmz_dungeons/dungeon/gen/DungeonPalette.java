package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;

/**
 * A per-theme block swap table: maps template block ids onto target block ids,
 * keeping listed ids as they are. Placements and shapes come from the template;
 * only the materials change.
 */
public final class DungeonPalette {

    /** Shown when a mapped target id is not a registered block. */
    public static final String FALLBACK_ID = "minecraft:magenta_wool";
    /**
     * One shared instance is returned for every unresolvable target.
     */
    public static final BlockState FALLBACK_STATE = Blocks.f_50096_.m_49966_();

    /** Unresolvable (theme, source id) combos already logged — one loud line each, not spam. */
    private static final Set<String> LOGGED_UNRESOLVED = ConcurrentHashMap.newKeySet();

    public final String theme;
    /** Template block ids kept verbatim. */
    private final Set<String> passthrough;
    /** templateId → target blockId. */
    private final Map<String, String> map;

    /** What a resolve decided. */
    public enum Kind { AIR, MAPPED, FALLBACK }
    public record Resolved(String id, Kind kind) {}

    public DungeonPalette(String theme, Set<String> passthrough, Map<String, String> map) {
        this.theme = theme;
        this.passthrough = passthrough;
        this.map = map;
    }

    /** The target id and kind for a template id, without building a blockstate. */
    public Resolved resolveId(String templateId) {
        String target = targetId(templateId);
        // An air, empty or null target clears the block without logging.
        if (target == null || target.equals("minecraft:air") || target.isEmpty()) {
            return new Resolved("minecraft:air", Kind.AIR);
        }
        Block block = resolveBlock(target);
        // The Forge block registry returns air for an unknown id, so air here means unregistered.
        // An explicit air target already returned above.
        if (block == null || block == Blocks.f_50016_) {
            logUnresolved(templateId, target);
            return new Resolved(FALLBACK_ID, Kind.FALLBACK);
        }
        return new Resolved(target, Kind.MAPPED);
    }

    /** The target block id for a template id: the mapped id, otherwise the template id itself. */
    public String targetId(String templateId) {
        // A map entry wins even when the same id is also listed as passthrough.
        String mapped = map.get(templateId);
        if (mapped != null) {
            return mapped;
        }
        // Listed and unlisted ids both come back unchanged from here.
        if (passthrough.contains(templateId)) {
            return templateId;
        }
        return templateId; // Unmapped → pass through so it's visibly unthemed, not silently air.
    }

    /**
     * Resolve a template block to a world blockstate, applying the given
     * properties where the target block has them. Unresolvable targets fall
     * back to {@link #FALLBACK_STATE} (magenta wool) with one loud log per combo;
     * air, empty and null targets resolve to air.
     */
    public BlockState resolve(String templateId, CompoundTag blockState) {
        String target = targetId(templateId);
        if (target == null || target.equals("minecraft:air") || target.isEmpty()) {
            return Blocks.f_50016_.m_49966_();
        }
        Block block = resolveBlock(target);
        if (block == null || block == Blocks.f_50016_) {
            logUnresolved(templateId, target);
            return FALLBACK_STATE;
        }
        BlockState state = block.m_49966_();
        // Keys the target block lacks are skipped. A value that fails to parse leaves that
        // property as it was.
        if (blockState != null && !blockState.m_128456_()) {
            for (String key : blockState.m_128431_()) {
                var property = block.m_49965_().m_61081_(key);
                if (property != null) {
                    state = applyProperty(state, property, blockState.m_128461_(key));
                }
            }
        }
        return state;
    }

    /** Registry lookup; null when the id cannot be parsed. */
    private static Block resolveBlock(String target) {
        try {
            return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(target));
        } catch (Throwable t) {
            return null;
        }
    }

    private void logUnresolved(String templateId, String target) {
        // Keyed on theme and template id, not target, so each missing source logs once per theme
        // while the set lives. The concurrent add lets only one thread log it.
        if (LOGGED_UNRESOLVED.add(theme + "|" + templateId)) {
            Shuruis_dmz_dungeons.LOGGER.error("[{}] Palette theme '{}' could not resolve source block '{}' (target '{}' is "
                    + "not a registered block). Add it to this theme's map or passthrough. Placing the magenta_wool fallback "
                    + "so the gap is visible in world.",
                    "dmz_ragnarok", theme, templateId, target);
        }
    }

    @SuppressWarnings({"unchecked","rawtypes"})
    private static <T extends Comparable<T>> BlockState applyProperty(
            BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.m_6215_(value);
        return parsed.map(t -> state.m_61124_(property, t)).orElse(state);
    }
}
