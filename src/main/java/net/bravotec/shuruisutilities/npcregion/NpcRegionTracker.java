package net.bravotec.shuruisutilities.npcregion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;

/**
 * Tracks which spawned mobs belong to which region so a region's mobs can be found without a
 * world scan. Entry is any {@link EntityJoinLevelEvent} for a tethered region mob; the region a mob
 * belongs to is read from its {@code su_npcregion} tag. Mobs are removed from a region's set when
 * they leave the level or die. All state is transient server memory, cleared on
 * {@link ServerStoppedEvent}.
 */
public class NpcRegionTracker extends ServerEventHandler {
    /**
     * BY_REGION and OWNER mirror each other. Every id in OWNER maps to a key whose set holds that
     * id, and region sets are dropped once empty.
     */
    private static final Map<String, Set<UUID>> BY_REGION = new HashMap<>();
    private static final Map<UUID, String> OWNER = new HashMap<>();

    static void track(String regionKey, UUID id) {
        if (regionKey == null || regionKey.isEmpty() || id == null) return;
        BY_REGION.computeIfAbsent(regionKey, k -> new HashSet<>()).add(id);
        OWNER.put(id, regionKey);
    }

    static void untrack(UUID id) {
        if (id == null) return;
        String rk = OWNER.remove(id);
        if (rk == null) return;
        Set<UUID> s = BY_REGION.get(rk);
        // Removing the emptied set keeps BY_REGION limited to regions that still have mobs.
        if (s != null) { s.remove(id); if (s.isEmpty()) BY_REGION.remove(rk); }
    }
    /** Re-keys a region's tracked mobs after its key changes, so they stay owned. */
    static void rekey(String oldKey, String newKey) {
        Set<UUID> s = BY_REGION.remove(oldKey);
        if (s == null || s.isEmpty()) return;
        // If newKey already has mobs, the old set is merged into it rather than replacing it.
        BY_REGION.computeIfAbsent(newKey, k -> new HashSet<>()).addAll(s);
        for (UUID id : s) OWNER.put(id, newKey);
    }

    /** Forgets a region's tracked mobs when its definition is removed, so nothing leaks until restart. */
    static void forget(String regionKey) {
        Set<UUID> s = BY_REGION.remove(regionKey);
        if (s != null) for (UUID id : s) OWNER.remove(id);
    }

    /** Currently-live mobs this tracker knows belong to {@code regionKey} (prunes dead/missing). */
    static List<LivingEntity> liveMobs(ServerLevel level, String regionKey) {
        Set<UUID> ids = BY_REGION.get(regionKey);
        if (ids == null || ids.isEmpty()) return List.of();
        List<LivingEntity> out = new ArrayList<>(ids.size());
        // The explicit iterator lets dead or unloaded ids be pruned during the scan, and each
        // pruned id is removed from OWNER too so both maps stay in step.
        for (Iterator<UUID> it = ids.iterator(); it.hasNext(); ) {
            UUID id = it.next();
            Entity e = level.m_8791_(id);
            if (e instanceof LivingEntity le && le.m_6084_()) out.add(le);
            else { it.remove(); OWNER.remove(id); }
        }
        // The set may have been emptied by pruning, so it is dropped here as well.
        if (ids.isEmpty()) BY_REGION.remove(regionKey);
        return out;
    }

    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        CompoundTag pd = living.getPersistentData();
        // Only tethered mobs with a non-empty region key are tracked; all other entities are
        // ignored.
        if (!pd.m_128441_("su_npcr_tether")) return;
        String regionKey = pd.m_128461_("su_npcregion");
        if (regionKey.isEmpty()) return;
        // A region mob reloaded from disk is dropped on load when the manager says it should be culled.
        if (event.loadedFromDisk() && NpcRegionManager.shouldCullOnLoad(level, regionKey, living)) {
            // A cancelled join returns before track, so a culled mob never gets an entry.
            event.setCanceled(true);
            return;
        }
        track(regionKey, living.m_20148_());
    }

    @SubscribeEvent
    public void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        // Leave and death both untrack. Untracking an unknown id is a no-op, so a mob that dies
        // and then leaves is handled cleanly.
        untrack(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        untrack(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Both maps are static and outlive a single server run, so they are emptied when the
        // server stops.
        BY_REGION.clear();
        OWNER.clear();
    }
}
