package net.bravotec.shuruisutilities.guilds.raid.clone;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.core.misc.SafeSpotResolver;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.space.GeneratedPlanetClaims;
import net.bravotec.shuruisutilities.space.SurfaceDimension;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Server-side factory / manager for one raid's AI clones.
 * <p>
 * Spawning: {@code cloneCount} clones cycling through the defenders, strongest first.
 * <ul>
 *   <li>Entity created via {@link GuildRaidCloneEntities}; stats override applied via {@link CloneStats#apply}.</li>
 *   <li>Spawned around the landing point, slightly offset per clone, and kept inside the defender's planet.</li>
 *   <li>Its own appearance capsule synced to trackers.</li>
 *   <li>Transformation override (stats re-applied + Ki-skill grant) applied on the first ≤ 50 % HP crossing.</li>
 * </ul>
 * ≤ 50 % HP gate opens a 4-s (80-tick) invulnerable wind-up, then swaps stats and refills health.
 */
public final class GuildRaidClones {

    /** Per-clone power multiplier ladder (passed to {@link CloneStats#apply}). */
    private static final double SCALE_TOP = 1.0;
    private static final double DECAY = 0.85;
    private static final double SCALE_FLOOR = 0.25;

    /** ≤ fraction of max health that opens the transformation wind-up window. */
    private static final float TRANSFORM_HEALTH_FRACTION = 0.5f;

    /** Invulnerability ticks while "transforming" (4 seconds). */
    private static final int TRANSFORM_IFRAME_TICKS = 80;

    /** Member profile and scale kept so the transform can re-apply stats without re-fetching the source. */
    private record MemberBinding(CloneStats.MemberProfile profile, double scale) {}

    private final MinecraftServer server;
    private final String defenderGuildId;
    private final String planetId; // confinement

    private final Map<UUID, DBSagasEntity> clones = new LinkedHashMap<>(); // clone live UUID -> entity
    private final Map<UUID, MemberBinding> bindings = new LinkedHashMap<>(); // clone live UUID -> its member's stats+scale binding
    private final Map<UUID, Integer> transforming = new LinkedHashMap<>(); // clone UUID -> ticks remaining in wind-up
    private final Set<UUID> transformed = new HashSet<>(); // clones that already triggered the ≤ 50% swap
    private boolean spawnedAny;

    public GuildRaidClones(MinecraftServer server, String defenderGuildId, String planetId) {
        this.server = server;
        this.defenderGuildId = defenderGuildId;
        this.planetId = planetId;
    }

    /**
     * Spawn up to {@code cloneCount} clones around {@code landing}. Clones cycle through the defenders,
     * strongest first, each with a decaying power scale. Returns the number of clones successfully spawned.
     */
    public int spawn(ServerLevel surface, Vec3 landing, int cloneCount) {
        List<MemberSource> defenders = defenderSources();
        // Returns before touching spawnedAny, so tick() keeps returning false and the raid is
        // never counted as won by the attackers.
        if (defenders.isEmpty() || cloneCount <= 0) return 0;
        for (int k = 0; k < cloneCount; k++) {
            // Defenders repeat round-robin, so 3 defenders and 5 clones give defenders 0,1,2,0,1;
            // the strongest defender's second clone gets k=3, scale 0.85^3 ≈ 0.614.
            MemberSource src = defenders.get(k % defenders.size());
            // Scale depends on the clone index k, not the defender: k=0 gives 1.0, k=1 gives 0.85,
            // k=2 gives 0.7225, k=8 gives about 0.272, and from k=9 (0.85^9 ≈ 0.232) onward every
            // clone is clamped to 0.25.
            double scale = Math.max(SCALE_FLOOR, SCALE_TOP * Math.pow(DECAY, k));
            spawnOne(surface, landing, src, scale);
        }
        // Both spawnedAny and the return value read the whole map, so a second spawn call returns
        // the total held, including earlier clones.
        spawnedAny = !clones.isEmpty();
        return clones.size();
    }

    private void spawnOne(ServerLevel surface, Vec3 landing, MemberSource src, double scale) {
        // Everything is best-effort: any hiccup must skip ONLY this one clone, never the whole raid.
        try {
            // A null entity is skipped without a log line and is not counted.
            GuildRaidCloneEntity clone = GuildRaidCloneEntities.type().m_20615_(surface);
            if (clone == null) return;

            // Scatter around the landing point, each at its own safe spot.
            double jitterX = (surface.m_213780_().m_188500_() - 0.5) * 6.0;
            double jitterZ = (surface.m_213780_().m_188500_() - 0.5) * 6.0;
            var spot = SafeSpotResolver.resolve(
                    surface, landing.f_82479_ + jitterX, landing.f_82480_, landing.f_82481_ + jitterZ);
            clone.m_7678_(spot.x, spot.y, spot.z, surface.m_213780_().m_188501_() * 360f, 0f);

            CloneStats.apply(clone, src.profile, scale, false);
            CloneStats.grantDefaultKiSkills(clone);
            clone.m_21530_();

            clone.getPersistentData().m_128362_("su_guild_raid_source", src.memberId);
            clone.getPersistentData().m_128359_("su_guild_raid_id", defenderGuildId);
            // Name tag shows the member's player name.
            clone.m_6593_(Component.m_237113_(src.name));
            clone.m_20340_(true);

            // A clone that failed to join the level or is already gone is skipped, not counted as a clone.
            if (!surface.m_7967_(clone) || clone.m_213877_() || !clone.m_6084_()) {
                LoggingHandler.sulog
                        .warn("[GuildRaid] Clone for {} failed to spawn.", src.name);
                return;
            }

            UUID id = clone.m_20148_();
            // Entries are stored only after the level accepted the entity, so a failed spawn
            // leaves nothing in clones or bindings.
            clones.put(id, clone);
            bindings.put(id, new MemberBinding(src.profile, scale));
            // Store the defender's stats as THIS clone's appearance and sync it to current trackers.
            clone.storeAppearance(src.statsNbt);
            sendAppearance(clone, (byte) 0,
                    PacketDistributor.TRACKING_ENTITY.with(() -> clone));
        } catch (Throwable t) {
            // Skip ONLY this clone; the other clones and the raid proceed.
            LoggingHandler.sulog
                    .error("[GuildRaid] Error spawning clone for {}; skipped.", src.name, t);
        }
    }

    /** Send a clone's appearance spawn (action 0) or remove packet to {@code target}, guarding the packet
     *  build so the clone still spawns (just without synced appearance) rather than aborting the whole spawn. */
    private void sendAppearance(GuildRaidCloneEntity clone, byte action,
                                PacketDistributor.PacketTarget target) {
        try {
            // Action 0 builds the spawn capsule; any other value builds a remove for the entity
            // id.
            PacketCloneAppearance pkt = action == 0
                    ? clone.buildAppearanceSpawnPacket()
                    : PacketCloneAppearance.remove(clone.m_19879_());
            NetworkUtils.INSTANCE.send(target, pkt);
        } catch (Throwable t) {
            LoggingHandler.sulog
                    .warn("[GuildRaid] Failed to send clone appearance capsule; driver stays visible.", t);
        }
    }

    /**
     * Send a clone's own appearance capsule to one newly-tracking player, since the initial spawn packet
     * only reaches players tracking at spawn time. Guarded so the clone still appears if the build faults.
     */
    public static void sendAppearanceOnTrack(GuildRaidCloneEntity clone, ServerPlayer player) {
        try {
            NetworkUtils.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    clone.buildAppearanceSpawnPacket());
        } catch (Throwable t) {
            LoggingHandler.sulog
                    .warn("[GuildRaid] Failed to re-send clone appearance on track; driver stays visible.", t);
        }
    }

    /**
     * Per server tick: advances clone transformations, evicts dead/missing handles, opens the ≤ 50 % HP
     * wind-up (once per clone), and tethers clones to the planet. Returns {@code true} once every clone
     * is gone; {@code false} if none were ever spawned.
     */
    public boolean tick() {
        if (!spawnedAny) return false;
        // Runs before eviction, so its own liveness check drops a wind-up for a dead clone, and a
        // clone evicted later this tick is dropped next tick when clones.get returns null.
        advanceTransforms();
        Iterator<Map.Entry<UUID, DBSagasEntity>> it = clones.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, DBSagasEntity> e = it.next();
            DBSagasEntity clone = e.getValue();
            if (clone == null || clone.m_213877_() || !clone.m_6084_()) {
                it.remove();
                bindings.remove(e.getKey());
                continue;
            }
            maybeTransform(e.getKey(), clone);
            confine(clone);
        }
        return clones.isEmpty();
    }

    /** Tick down active invulnerability wind-ups; apply the stat/skill swap when one elapses. */
    private void advanceTransforms() {
        if (transforming.isEmpty()) return;
        Iterator<Map.Entry<UUID, Integer>> it = transforming.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            DBSagasEntity clone = clones.get(e.getKey());
            if (clone == null || !clone.m_6084_()) {
                it.remove();
                continue;
            }
            int remaining = e.getValue() - 1;
            // The window opens after this method has run for the tick, so the first decrement
            // comes on the next tick and the swap lands exactly 80 ticks later.
            if (remaining <= 0) {
                completeTransform(e.getKey(), clone);
                it.remove();
            } else {
                e.setValue(remaining);
            }
        }
    }

    private void maybeTransform(UUID id, DBSagasEntity clone) {
        // transformed is never cleared per clone, so a clone that heals back above half and drops
        // again does not get a second window.
        if (transformed.contains(id) || transforming.containsKey(id)) return;
        // A max health of zero or less counts as full health, which avoids dividing by zero and
        // never opens the window.
        float frac = clone.m_21233_() <= 0f ? 1f : clone.m_21223_() / clone.m_21233_();
        if (frac > TRANSFORM_HEALTH_FRACTION) return;

        // First crossing of the ≤ 50 % gate: become invulnerable for the wind-up window.
        transformed.add(id);
        transforming.put(id, TRANSFORM_IFRAME_TICKS);
        try {
            clone.m_20331_(true);
            clone.setTransforming(true);
        } catch (Throwable t) {
            LoggingHandler.sulog
                    .warn("[GuildRaid] Failed to open clone transform window; completing immediately.", t);
            // If the window cannot open, the swap happens at once rather than leaving the clone
            // half-transformed.
            completeTransform(id, clone);
            transforming.remove(id);
        }
    }

    /** The transformation swap: re-apply the member's stats in transformed form, grant Ki skills and fully
     *  refill health; always closes the invulnerable window. */
    private void completeTransform(UUID id, DBSagasEntity clone) {
        MemberBinding binding = bindings.get(id);
        try {
            // Stats and skills are re-applied only when a binding still exists and the entity is
            // the typed clone; health is refilled in either case.
            if (binding != null && clone instanceof GuildRaidCloneEntity typed) {
                CloneStats.apply(typed, binding.profile(), binding.scale(), true);
                CloneStats.grantDefaultKiSkills(typed);
            }
            clone.m_21153_(clone.m_21233_());
        } catch (Throwable t) {
            LoggingHandler.sulog
                    .warn("[GuildRaid] Failed to complete clone transform; clone keeps base stats.", t);
        } finally {
            // Closing the window is separately guarded so a fault here can never escape into
            // tick().
            try { clone.setTransforming(false); clone.m_20331_(false); } catch (Throwable ignored) {}
        }
    }

    /** Confine clone inside the defender's planet's stamped square; rubber-band back if past the edge. */
    private void confine(DBSagasEntity clone) {
        // With no planet id there is no confinement at all.
        if (planetId == null || planetId.isEmpty()) return;
        Vec3 centre = SurfaceDimension.cellCentre(planetId);
        // Example: a stamped size of 200 gives half = 100; a clone at dx = 130 is put back at dx =
        // 99, one block inside, so it is not flagged again on the next tick.
        double half = GeneratedPlanetClaims.stampedSizeForId(server, planetId) / 2.0;
        double dx = clone.m_20185_() - centre.f_82479_;
        double dz = clone.m_20189_() - centre.f_82481_;
        boolean outX = Math.abs(dx) > half;
        boolean outZ = Math.abs(dz) > half;
        if (!outX && !outZ) return;
        // copySign keeps the clone on the side it overshot, and only the axis that is out is
        // moved.
        double nx = outX ? centre.f_82479_ + Math.copySign(half - 1.0, dx) : clone.m_20185_();
        double nz = outZ ? centre.f_82481_ + Math.copySign(half - 1.0, dz) : clone.m_20189_();
        clone.m_6021_(nx, clone.m_20186_(), nz);
        Vec3 v = clone.m_20184_();
        clone.m_20334_(0, v.f_82480_, 0); // drop horizontal motion so it doesn't re-slam the edge
    }

    /** Despawn every clone (raid ended / shutdown). Discards them without dropping loot. */
    public void despawnAll() {
        // Iterates a snapshot, and the four maps are cleared only after every clone has had its
        // discard attempt.
        for (Map.Entry<UUID, DBSagasEntity> e : new ArrayList<>(clones.entrySet())) {
            DBSagasEntity clone = e.getValue();
            // Guard so one bad clone can't abort the whole despawn (which would strand the remaining clones).
            try {
                if (clone != null) {
                    // The remove packet is built before discarding, and it is sent only if the
                    // clone was not already removed.
                    var removePkt = PacketCloneAppearance.remove(clone.m_19879_());
                    if (!clone.m_213877_()) {
                        NetworkUtils.INSTANCE.send(
                                PacketDistributor.TRACKING_ENTITY.with(() -> clone), removePkt);
                    }
                    clone.m_146870_();
                }
            } catch (Throwable t) {
                LoggingHandler.sulog
                        .warn("[GuildRaid] Failed to despawn a clone cleanly; forcing discard.", t);
                try { if (clone != null) clone.m_146870_(); } catch (Throwable ignored) {}
            }
        }
        // spawnedAny is not reset, so after this allDefeated() and tick() both report true for the
        // emptied map.
        clones.clear();
        bindings.clear();
        transforming.clear();
        transformed.clear();
    }

    // ------------------------------------------------- defender sourcing ----

    private record MemberSource(UUID memberId, String name, CloneStats.MemberProfile profile, CompoundTag statsNbt) {}

    private List<MemberSource> defenderSources() {
        List<MemberSource> out = new ArrayList<>();
        Guild guild = GuildManager.byId(defenderGuildId);
        if (guild == null) return out;
        for (String uuidStr : guild.members.keySet()) {
            UUID memberId;
            // Member keys that are not valid UUIDs are skipped rather than failing the whole list.
            try { memberId = UUID.fromString(uuidStr); } catch (IllegalArgumentException ex) { continue; }
            // Members without a cached power count as 0.
            double cachedBp = guild.memberPower.getOrDefault(uuidStr, 0.0);
            ServerPlayer online = server.m_6846_().m_11259_(memberId);
            // Offline members keep this empty tag, so their clone stores an empty appearance.
            CompoundTag statsNbt = new CompoundTag();
            CloneStats.MemberProfile profile;
            String name;
            if (online != null) {
                StatsData stats = online.getCapability(StatsCapability.INSTANCE).resolve().orElse(null);
                profile = CloneStats.readProfile(stats, cachedBp);
                statsNbt = saveStats(stats);
                name = online.m_36316_().getName();
            } else {
                profile = CloneStats.readProfile(null, cachedBp);
                name = server.m_129927_() != null
                        ? server.m_129927_().m_11002_(memberId).map(p -> p.getName()).orElse("Defender")
                        : "Defender";
            }
            out.add(new MemberSource(memberId, name, profile, statsNbt));
        }
        // Strongest defenders first, so they get the largest scales.
        out.sort(Comparator.comparingDouble((MemberSource m) -> m.profile.battlePower).reversed());
        return out;
    }

    private static CompoundTag saveStats(StatsData stats) {
        // Never returns null; a missing capability, a null save or a throwing save all yield an
        // empty tag.
        if (stats == null) return new CompoundTag();
        try {
            CompoundTag nbt = stats.save();
            return nbt == null ? new CompoundTag() : nbt;
        } catch (Throwable t) {
            return new CompoundTag();
        }
    }

    // ------------------------------------------------------ predicates ----

    /** {@code true} once clones existed and the last one is gone — the defenders lost. */
    public boolean allDefeated() { return spawnedAny && clones.isEmpty(); }

    /** {@code true} while at least one clone is still alive. */
    public boolean anyAlive() { return !clones.isEmpty(); }

    /**
     * Despawn every leftover guild-raid clone on all server levels, e.g. clones a previous session left
     * in the save because {@link #despawnAll} never ran.
     */
    public static void sweepOrphans(MinecraftServer server) {
        if (server == null) return;
        try {
            int removed = 0;
            // Every GuildRaidCloneEntity the level lists is discarded, whichever raid it belongs
            // to.
            for (ServerLevel level : server.m_129785_()) {
                List<Entity> snapshot = new ArrayList<>();
                level.m_8583_().forEach(snapshot::add);
                for (Entity entity : snapshot) {
                    if (entity instanceof GuildRaidCloneEntity) {
                        entity.m_146870_();
                        removed++;
                    }
                }
            }
            if (removed > 0) {
                LoggingHandler.sulog
                        .info("[GuildRaid] Swept {} orphaned clone(s) left by a previous session.", removed);
            }
        } catch (Throwable t) {
            LoggingHandler.sulog
                    .warn("[GuildRaid] Orphan clone sweep failed; continuing.", t);
        }
    }
}
