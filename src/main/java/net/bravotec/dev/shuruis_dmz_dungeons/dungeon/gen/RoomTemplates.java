/*
 * Reads Ragnarok dungeon data from the server's resources and turns it into forms the generator
 * can use. loadPool reads a pool JSON into a Pool, whose pick chooses a room path by weight.
 * loadTemplate reads that room's structure NBT and hands it to parse, which builds a
 * ParsedTemplate holding the size, the palette and the raw block list. sourceBlock then maps each
 * palette entry plus its block NBT to the block to place, swapping jigsaws for their final state
 * and flagging structure voids to be skipped. Missing or unreadable resources are logged and yield
 * null or an empty pool rather than throwing.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;

/**
 * Loads and parses the Ragnarok dungeon resource data under {@code data/dmz_ragnarok/}:
 * - {@code dungeon_pools/*.json} (weighted room-template paths, namespace stripped).
 * - {@code structures/*.nbt} (vanilla structure NBT: a {@code size}, a {@code palette} array, and a
 *   {@code blocks} array of {@code {pos, state, nbt?}} entries referencing palette states).
 */
public final class RoomTemplates {

    /**
     * sourceBlock compares palette names against this constant and replaces a matching block with
     * the state stored in its final_state NBT.
     */
    public static final String JIGSAW_NAME = "minecraft:jigsaw";
    public static final String STRUCTURE_VOID_NAME = "minecraft:structure_void";

    private RoomTemplates() {
    }

    /** One weighted entry from a dungeon pool. */
    public record PoolEntry(String path, int weight) {
    }

    /** A weighted pool of room-template paths. */
    public static final class Pool {
        private final List<PoolEntry> entries;
        /**
         * Sum of the weights with negatives clamped to zero, fixed at construction; pick rolls
         * against it.
         */
        private final int totalWeight;

        /**
         * The list is kept as passed, not copied, so later changes to it show through entries()
         * while totalWeight stays as first computed.
         */
        Pool(List<PoolEntry> entries) {
            this.entries = entries;
            int sum = 0;
            for (PoolEntry e : entries) {
                sum += Math.max(0, e.weight());
            }
            this.totalWeight = sum;
        }

        /**
         * Also true when every weight is zero or negative, even though pick still returns the
         * first path in that case.
         */
        public boolean isEmpty() {
            return entries.isEmpty() || totalWeight <= 0;
        }

        public List<PoolEntry> entries() {
            return entries;
        }

        /** Weighted random pick; returns null on an empty pool. */
        public String pick(RandomSource random) {
            if (entries.isEmpty()) {
                return null;
            }
            // With no positive weight the roll would have no range, so the first entry is returned
            // instead.
            if (totalWeight <= 0) {
                return entries.get(0).path();
            }
            // The roll is walked down by each clamped weight until it drops below zero. For
            // weights 3 and 1 (total 4), a roll of 2 gives 2-3=-1 and picks the first entry, while
            // a roll of 3 gives 0 and then -1 and picks the second.
            int roll = random.m_188503_(totalWeight);
            for (PoolEntry e : entries) {
                roll -= Math.max(0, e.weight());
                if (roll < 0) {
                    return e.path();
                }
            }
            // Fallback in case the subtraction loop never drives the roll below zero.
            return entries.get(entries.size() - 1).path();
        }
    }

    /** A palette entry: block identifier plus optional state properties. */
    public record PaletteEntry(String name, CompoundTag properties) {
    }

    /** A raw block: palette index, position within the template, and optional block NBT. */
    public record RawBlock(int state, int x, int y, int z, CompoundTag nbt) {
    }

    /** A block resolved to a real block name plus its state properties. */
    public record SourceBlock(String name, CompoundTag properties, boolean skip, boolean forceAir) {
    }

    /**
     * Resolves a palette entry + its block NBT into a concrete block. For normal blocks this is the
     * palette entry itself. {@code structure_void} is marked as skipped, and a {@code jigsaw} is replaced
     * by its {@code final_state} (air if that is missing or unparsable).
     */
    public static SourceBlock sourceBlock(PaletteEntry entry, CompoundTag blockNbt) {
        String name = entry.name();
        // A palette entry without a name becomes forced air instead of raising an error.
        if (name == null) {
            return new SourceBlock("minecraft:air", null, false, true);
        }
        if (STRUCTURE_VOID_NAME.equals(name)) {
            // Structure void is flagged as skip, so the target block is left untouched rather than
            // overwritten.
            return new SourceBlock(name, null, true, false);
        }
        if (!JIGSAW_NAME.equals(name)) {
            return new SourceBlock(name, entry.properties(), false, false);
        }
        // Without block NBT the final state is an empty string, which parseBlockState rejects, so
        // the jigsaw turns into forced air.
        String finalState = blockNbt != null ? blockNbt.m_128461_("final_state") : "";
        ParsedState parsed = parseBlockState(finalState);
        if (parsed == null) {
            return new SourceBlock("minecraft:air", null, false, true);
        }
        // A jigsaw whose final state is itself structure void is skipped just like a plain void.
        if (STRUCTURE_VOID_NAME.equals(parsed.name())) {
            return new SourceBlock(parsed.name(), null, true, false);
        }
        return new SourceBlock(parsed.name(), parsed.properties(), false, false);
    }

    private record ParsedState(String name, CompoundTag properties) {
    }

    /** Parses a jigsaw {@code final_state} like {@code minecraft:pointed_dripstone[thickness=tip_merge]}. */
    private static ParsedState parseBlockState(String s) {
        // Example: "minecraft:pointed_dripstone[thickness=tip_merge]" yields name
        // "minecraft:pointed_dripstone" with properties {thickness: "tip_merge"}.
        if (s == null) {
            return null;
        }
        String str = s.trim();
        if (str.isEmpty()) {
            return null;
        }
        int bracket = str.indexOf('[');
        // With no bracket, the whole trimmed string is the block name and there are no properties.
        if (bracket < 0) {
            return new ParsedState(str, null);
        }
        String name = str.substring(0, bracket).trim();
        if (name.isEmpty()) {
            return null;
        }
        int end = str.indexOf(']', bracket);
        // A missing closing bracket is tolerated, and properties are read to the end of the
        // string.
        if (end < 0) {
            end = str.length();
        }
        CompoundTag props = new CompoundTag();
        for (String pair : str.substring(bracket + 1, end).split(",")) {
            int eq = pair.indexOf('=');
            // Pairs without '=', with '=' first, or with an empty key or value after trimming are
            // dropped silently.
            if (eq > 0) {
                String key = pair.substring(0, eq).trim();
                String value = pair.substring(eq + 1).trim();
                if (!key.isEmpty() && !value.isEmpty()) {
                    props.m_128359_(key, value);
                }
            }
        }
        // An empty property set becomes null, matching how palette entries with no Properties are
        // stored.
        return new ParsedState(name, props.m_128456_() ? null : props);
    }

    /** A parsed structure template. */
    public static final class ParsedTemplate {
        public final int sizeX;
        public final int sizeY;
        public final int sizeZ;
        public final List<PaletteEntry> palette;
        public final List<RawBlock> blocks;

        ParsedTemplate(int sizeX, int sizeY, int sizeZ, List<PaletteEntry> palette, List<RawBlock> blocks) {
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.palette = palette;
            this.blocks = blocks;
        }
    }

    /** Loads a dungeon pool from {@code data/dmz_ragnarok/dungeon_pools/<poolPath>.json}. */
    public static Pool loadPool(MinecraftServer server, String poolPath) {
        // For poolPath "rooms/main" this resolves to dmz_ragnarok:dungeon_pools/rooms/main.json.
        ResourceLocation id = new ResourceLocation("dmz_ragnarok", "dungeon_pools/" + poolPath + ".json");
        Optional<Resource> resource = server.m_177941_().m_213713_(id);
        if (resource.isEmpty()) {
            // A missing pool gives an empty pool and, unlike a missing structure, logs nothing.
            return new Pool(new ArrayList<>());
        }
        List<PoolEntry> entries = new ArrayList<>();
        // Any exception, from bad JSON to a wrong element type, is caught and logged. Entries read
        // before the failure are kept.
        try (InputStream stream = resource.get().m_215507_();
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject root = GsonHelper.m_13859_(reader);
            if (root.has("elements")) {
                JsonArray array = GsonHelper.m_13933_(root, "elements");
                for (JsonElement el : array) {
                    JsonObject entry = el.getAsJsonObject();
                    // Entries without a weight count as 1.
                    int weight = GsonHelper.m_13824_(entry, "weight", 1);
                    JsonObject element = GsonHelper.m_13930_(entry, "element");
                    // Elements without a location are skipped, so a pool can end up with fewer
                    // entries than the JSON lists.
                    if (element.has("location")) {
                        String location = element.get("location").getAsString();
                        // The namespace is dropped so the path fits the structures/<path>.nbt
                        // lookup in loadTemplate, which always uses the dmz_ragnarok namespace.
                        entries.add(new PoolEntry(stripNamespace(location), weight));
                    }
                }
            }
        } catch (Exception e) {
            Shuruis_dmz_dungeons.LOGGER.warn("[{}] Failed to read pool {} ({}).", "dmz_ragnarok", id, e.toString());
        }
        return new Pool(entries);
    }

    /** Reads a structure file as raw, unparsed NBT; returns null if missing or unreadable. */
    public static CompoundTag loadRawNbt(MinecraftServer server, String path) {
        ResourceLocation id = new ResourceLocation("dmz_ragnarok", "structures/" + path + ".nbt");
        Optional<Resource> resource = server.m_177941_().m_213713_(id);
        if (resource.isEmpty()) {
            Shuruis_dmz_dungeons.LOGGER.warn("[{}] Structure {} not found; skipping.", "dmz_ragnarok", id);
            return null;
        }
        try (InputStream stream = resource.get().m_215507_()) {
            return NbtIo.m_128939_(stream);
        } catch (Exception e) {
            Shuruis_dmz_dungeons.LOGGER.warn("[{}] Failed to read structure {} ({}).", "dmz_ragnarok", id, e.toString());
            return null;
        }
    }

    /** Loads and parses a room template by its resource path. */
    public static ParsedTemplate loadTemplate(MinecraftServer server, String path) {
        ResourceLocation id = new ResourceLocation("dmz_ragnarok", "structures/" + path + ".nbt");
        Optional<Resource> resource = server.m_177941_().m_213713_(id);
        if (resource.isEmpty()) {
            Shuruis_dmz_dungeons.LOGGER.warn("[{}] Structure {} not found; skipping.", "dmz_ragnarok", id);
            return null;
        }
        try (InputStream stream = resource.get().m_215507_()) {
            CompoundTag root = NbtIo.m_128939_(stream);
            return parse(root);
        } catch (Exception e) {
            Shuruis_dmz_dungeons.LOGGER.warn("[{}] Failed to read structure {} ({}).", "dmz_ragnarok", id, e.toString());
            return null;
        }
    }

    /**
     * Each size axis defaults to 1 when the size list is shorter than three values.
     */
    private static ParsedTemplate parse(CompoundTag root) {
        ListTag sizeList = root.m_128437_("size", 3);
        int sizeX = sizeList.size() > 0 ? sizeList.m_128763_(0) : 1;
        int sizeY = sizeList.size() > 1 ? sizeList.m_128763_(1) : 1;
        int sizeZ = sizeList.size() > 2 ? sizeList.m_128763_(2) : 1;

        List<PaletteEntry> palette = new ArrayList<>();
        // A top-level palette list is preferred. Otherwise the first of the palettes variants is
        // used, and if neither exists the palette is empty.
        ListTag paletteList = root.m_128425_("palette", 9) ? root.m_128437_("palette", 10) : firstPalette(root);
        for (int i = 0; i < paletteList.size(); i++) {
            CompoundTag entry = paletteList.m_128728_(i);
            String name = entry.m_128461_("Name");
            // Properties is null when absent, so callers must treat null as "no state properties".
            CompoundTag properties = entry.m_128425_("Properties", 10) ? entry.m_128469_("Properties") : null;
            palette.add(new PaletteEntry(name, properties));
        }

        List<RawBlock> blocks = new ArrayList<>();
        ListTag blockList = root.m_128437_("blocks", 10);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.m_128728_(i);
            // The state is an index into the palette list built above. Any missing position
            // component defaults to 0.
            int state = b.m_128451_("state");
            ListTag pos = b.m_128437_("pos", 3);
            int x = pos.size() > 0 ? pos.m_128763_(0) : 0;
            int y = pos.size() > 1 ? pos.m_128763_(1) : 0;
            int z = pos.size() > 2 ? pos.m_128763_(2) : 0;
            // Block NBT is kept only when present. sourceBlock reads final_state from it for
            // jigsaws.
            CompoundTag nbt = b.m_128425_("nbt", 10) ? b.m_128469_("nbt") : null;
            blocks.add(new RawBlock(state, x, y, z, nbt));
        }
        return new ParsedTemplate(sizeX, sizeY, sizeZ, palette, blocks);
    }

    /**
     * Returns the first inner list of palettes, or a fresh empty list when palettes is empty or
     * its first element is not a list.
     */
    private static ListTag firstPalette(CompoundTag root) {
        ListTag palettes = root.m_128437_("palettes", 9);
        if (!palettes.isEmpty()) {
            Tag first = palettes.get(0);
            if (first instanceof ListTag list) {
                return list;
            }
        }
        return new ListTag();
    }

    /**
     * Only the first colon counts: "dmz_ragnarok:rooms/a" becomes "rooms/a", and a location with
     * no colon is returned unchanged.
     */
    private static String stripNamespace(String location) {
        int colon = location.indexOf(':');
        return colon >= 0 ? location.substring(colon + 1) : location;
    }
}
