package net.bravotec.shuruisutilities.npcregion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.shard.ShardNpcRegions;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The NPC regions, keyed by lowercased name, kept in the typed JSON store and published to the
 * other shards on each change. Every five seconds it tops each region's NPC kinds up to their cap
 * while a player is near, spawning them on the region's surface with the tags the behaviour and
 * reward handlers read.
 */
public class NpcRegionManager {

    /** Ticks between spawn passes. */
    private static final int SPAWN_INTERVAL = 100;
    /** A region spawns only while a player is within this many blocks of one of its boxes. */
    private static final int ACTIVATION_RANGE = 64;
    /** Which of its region's NPC kinds a mob is (its index in {@link NpcRegion#npcs}). */
    public static final String SLOT_TAG = "su_npcr_slot";

    private final Map<String, NpcRegion> regions = new LinkedHashMap<>();
    /** Knows each region's live mobs; built here because nothing else starts it. */
    private final NpcRegionTracker tracker = new NpcRegionTracker();

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public void load() {
        regions.clear();
        for (NpcRegion r : DataManager.getInstance().loadAll(NpcRegion.class).values()) {
            if (r == null || r.name == null) continue;
            r.sanitize();
            regions.put(key(r.name), r);
        }
        LoggingHandler.sulog.info("[NpcRegions] Loaded {} NPC region(s).", regions.size());
    }

    /** Writes every region, publishes the change and sends the new set to the players. */
    public void save() {
        for (Map.Entry<String, NpcRegion> e : regions.entrySet()) DataManager.getInstance().save(e.getValue(), e.getKey());
        ShardNpcRegions.onLocalSave();
        NpcRegionSync.syncAll();
    }

    public Collection<NpcRegion> all() {
        return new ArrayList<>(regions.values());
    }

    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (NpcRegion r : regions.values()) names.add(r.name);
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public NpcRegion get(String name) {
        return name == null ? null : regions.get(key(name));
    }

    public boolean exists(String name) {
        return get(name) != null;
    }

    public void put(NpcRegion r) {
        regions.put(key(r.name), r);
        save();
    }

    /** Removes a region; its live NPCs leave with it. */
    public void delete(String name) {
        String k = key(name);
        if (regions.remove(k) == null) return;
        DataManager.getInstance().delete(NpcRegion.class, k);
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) for (ServerLevel level : server.m_129785_())
            for (LivingEntity e : NpcRegionTracker.liveMobs(level, k)) e.m_146870_();
        NpcRegionTracker.forget(k);
        save();
    }

    /** Renames a region; its live NPCs are re-tagged so they stay its own. */
    public boolean rename(String oldName, String newName) {
        String ok = key(oldName), nk = key(newName);
        NpcRegion r = regions.remove(ok);
        if (r == null) return false;
        DataManager.getInstance().delete(NpcRegion.class, ok);
        r.name = newName;
        regions.put(nk, r);
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) for (ServerLevel level : server.m_129785_())
            for (LivingEntity e : NpcRegionTracker.liveMobs(level, ok)) e.getPersistentData().m_128359_("su_npcregion", nk);
        NpcRegionTracker.rekey(ok, nk);
        save();
        return true;
    }

    public void tick(MinecraftServer server) {
        if (regions.isEmpty() || server.m_129921_() % SPAWN_INTERVAL != 0) return;
        for (NpcRegion r : all()) {
            ServerLevel level = levelFor(server, r.dim);
            if (level == null || r.boxes.isEmpty() || !playerNear(level, r)) continue;
            String k = key(r.name);
            List<LivingEntity> live = NpcRegionTracker.liveMobs(level, k);
            for (int slot = 0; slot < r.npcs.size(); slot++) {
                NpcSpawnConfig cfg = r.npcs.get(slot);
                for (int n = countSlot(live, slot); n < cfg.maxSpawns; n++) {
                    BlockPos pos = RegionSurfacePicker.search(level, r, false).pos();
                    if (pos == null || spawnConfigured(level, cfg, pos, k, slot, true) == null) break;
                }
            }
        }
    }

    /** Drops a reloaded region mob whose region or kind is gone, or whose kind is already at its cap. */
    public static boolean shouldCullOnLoad(ServerLevel level, String regionKey, LivingEntity living) {
        NpcRegion r = ModuleNpcRegion.getManager().get(regionKey);
        if (r == null) return true;
        int slot = living.getPersistentData().m_128451_(SLOT_TAG);
        if (slot < 0 || slot >= r.npcs.size()) return true;
        return countSlot(NpcRegionTracker.liveMobs(level, regionKey), slot) >= r.npcs.get(slot).maxSpawns;
    }

    /**
     * Spawns one NPC of a config at a position and tags it as belonging to region {@code key}:
     * behaviour, reward ranges, drops and kill commands. {@code tether} makes it one of the region's
     * tracked NPCs. Null when the entity type is unknown or the level refuses it.
     */
    public static Entity spawnConfigured(ServerLevel level, NpcSpawnConfig cfg, BlockPos pos, String key, int slot, boolean tether) {
        Optional<EntityType<?>> type = EntityType.m_20632_(cfg.entityTypeId);
        Entity e = type.isPresent() ? type.get().m_20615_(level) : null;
        if (e == null) return null;
        e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.m_213780_().m_188501_() * 360f, 0f);
        CompoundTag pd = e.getPersistentData();
        pd.m_128359_("su_npcregion", key);
        if (tether) pd.m_128379_("su_npcr_tether", true);
        pd.m_128405_(SLOT_TAG, slot);
        pd.m_128405_("SuNpcBehavior", cfg.behavior);
        pd.m_128405_(NpcRegionRewards.TP_MIN_TAG, cfg.tpMin);
        pd.m_128405_(NpcRegionRewards.TP_MAX_TAG, cfg.tpMax);
        pd.m_128405_(NpcRegionRewards.BAL_MIN_TAG, cfg.balMin);
        pd.m_128405_(NpcRegionRewards.BAL_MAX_TAG, cfg.balMax);
        if (cfg.drops != null && !cfg.drops.isEmpty()) {
            ListTag drops = new ListTag();
            for (CustomDrop d : cfg.drops) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("Item", d.item);
                t.m_128405_("Min", d.minCount);
                t.m_128405_("Max", d.maxCount);
                t.m_128350_("Chance", d.chance);
                if (d.nbt != null && !d.nbt.isBlank()) t.m_128359_("Nbt", d.nbt);
                drops.add(t);
            }
            pd.m_128365_(NpcRegionRewards.DROPS_TAG, drops);
        }
        if (cfg.killCommands != null && !cfg.killCommands.isBlank()) pd.m_128359_(NpcRegionRewards.KILL_COMMANDS_TAG, cfg.killCommands);
        if (cfg.noVanillaDrops) pd.m_128379_(NpcRegionRewards.NO_VANILLA_DROPS_TAG, true);
        // Region NPCs are kept by the region, not despawned by distance.
        if (e instanceof Mob mob) mob.m_21530_();
        return level.m_7967_(e) ? e : null;
    }

    private static int countSlot(List<LivingEntity> live, int slot) {
        int n = 0;
        for (LivingEntity e : live) if (e.getPersistentData().m_128451_(SLOT_TAG) == slot) n++;
        return n;
    }

    private static boolean playerNear(ServerLevel level, NpcRegion r) {
        for (ServerPlayer p : level.m_6907_()) {
            for (NpcRegion.Box b : r.boxes) {
                if (p.m_20185_() >= b.minX - ACTIVATION_RANGE && p.m_20185_() <= b.maxX + 1 + ACTIVATION_RANGE
                        && p.m_20189_() >= b.minZ - ACTIVATION_RANGE && p.m_20189_() <= b.maxZ + 1 + ACTIVATION_RANGE) return true;
            }
        }
        return false;
    }

    private static ServerLevel levelFor(MinecraftServer server, String dim) {
        ResourceLocation id = dim == null ? null : ResourceLocation.m_135820_(dim);
        return id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }
}
