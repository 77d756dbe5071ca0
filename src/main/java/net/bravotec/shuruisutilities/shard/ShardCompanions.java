package net.bravotec.shuruisutilities.shard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.clone.MiniClone;
import net.bravotec.shuruisutilities.clone.MiniCloneEntity;
import net.bravotec.shuruisutilities.saibaman.SaibamanPetEntity;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Carries a player's travelling companions across a shard transfer.
 *
 * <p>On departure the player's clone ({@link MiniCloneEntity}) and owned
 * Saibamen are serialised and removed from the origin. On arrival they are
 * respawned beside the player.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardCompanions {

    private ShardCompanions() {}

    private static final String KEY_LIST = "list";
    private static final String KEY_AT = "at";

    private static final String KEY_NBT = "nbt";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_REMAINING = "remaining";

    /** A traveller's companions, held until they log in on their destination shard. */
    private static final Map<UUID, CompoundTag> PENDING = new ConcurrentHashMap<>();

    /** How long a departure is held. Guards against a package that rides out but never lands. */
    private static final long TTL_MILLIS = 60_000L;

    /** Whether a Saibaman travels with its owner: one ordered to stay does not. */
    private static boolean petTravels(SaibamanPetEntity pet) {
        return !pet.m_21827_();
    }

    /**
     * Removes every carried companion belonging to {@code player} from all
     * levels and returns them serialised, or {@code null} if there are none.
     */
    public static CompoundTag capture(ServerPlayer player) {
        if (player == null) return null;
        MinecraftServer server = player.m_20194_();
        if (server == null) return null;
        UUID owner = player.m_20148_();

        /*
         * Discover before removing. A failure during discovery leaves every
         * companion at the origin, which is safe.
         */
        List<Entity> travellers = new ArrayList<>();
        try {
            for (ServerLevel level : server.m_129785_()) {
                for (Entity e : level.m_8583_()) {
                    if (!e.m_6084_()) continue;
                    // The continue keeps a matched clone from also being tested as a pet.
                    if (e instanceof MiniCloneEntity clone && owner.equals(clone.m_21805_())) {
                        travellers.add(clone);
                        continue;
                    }
                    if (e instanceof SaibamanPetEntity pet && owner.equals(pet.m_21805_()) && petTravels(pet)) {
                        travellers.add(pet);
                    }
                }
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.error(
                    "[shard] Could not scan companions for {}; leaving them at the origin: {}",
                    player.m_36316_().getName(), t.toString());
            return null;
        }

        ListTag list = new ListTag();
        for (Entity e : travellers) {
            try {
                // -1 means no lifetime is carried. Only clones replace it, and KEY_REMAINING is
                // written only for a non-negative value.
                long remaining = -1L;
                if (e instanceof MiniCloneEntity clone) {
                    remaining = clone.getRemainingLifetimeTicks();
                    // An expired clone must disappear, not be revived by the
                    // destination shard.
                    if (remaining <= 0L) continue;
                }

                CompoundTag nbt = new CompoundTag();
                // A false result skips this entity, which stays at the origin untouched.
                if (!e.m_20223_(nbt)) continue;

                UUID id = e.m_20148_();
                // Removal happens only after a carried copy exists, so nothing leaves the origin
                // without being serialised first.
                e.m_146870_();
                if (!e.m_213877_()) {
                    LoggingHandler.sulog.warn(
                            "[shard] Companion {} of {} would not remove; leaving it at the origin rather than carrying a live copy.",
                            id, player.m_36316_().getName());
                    continue;
                }

                CompoundTag entry = new CompoundTag();
                entry.m_128365_(KEY_NBT, nbt);
                entry.m_128362_(KEY_UUID, id);
                if (remaining >= 0L) entry.m_128356_(KEY_REMAINING, remaining);
                list.add(entry);
            } catch (Throwable t) {
                // Per entity: one is not allowed to abort the rest of the party.
                LoggingHandler.sulog.error(
                        "[shard] Could not carry a companion of {}; leaving it at the origin: {}",
                        player.m_36316_().getName(), t.toString());
            }
        }
        // Returns null, not an empty tag, when nothing was carried. stash ignores both.
        if (list.isEmpty()) return null;

        CompoundTag carry = new CompoundTag();
        carry.m_128365_(KEY_LIST, list);
        // The package carries a capture time so a companion abandoned to the
        // pending map cannot wait for the destination shard indefinitely.
        carry.m_128356_(KEY_AT, System.currentTimeMillis());
        return carry;
    }

    /** Holds a capture until the player logs in here. */
    public static void stash(ServerPlayer player, CompoundTag companions) {
        // A second stash for the same player replaces the first.
        if (player == null || companions == null || companions.m_128456_()) return;
        PENDING.put(player.m_20148_(), companions.m_6426_());
    }

    /** Respawns a traveller's companions beside them on arrival. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // LOW priority lets login handlers of normal and higher priority run first.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Removed before any other check, so a carry is used at most once. An expired package, or
        // one whose player is not in a server level, is discarded rather than kept for a later
        // login.
        CompoundTag carry = PENDING.remove(player.m_20148_());
        if (carry == null) return;

        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // An abandoned carry must expire rather than materialise much later.
        long at = carry.m_128454_(KEY_AT);
        // Worked example: a carry captured at 1,000,000 ms and claimed at 1,061,000 ms is 61,000
        // ms old, which is past TTL_MILLIS, so every companion in it is dropped. A missing or
        // non-positive capture time drops it too.
        if (at <= 0L || System.currentTimeMillis() - at > TTL_MILLIS) return;

        ListTag list = carry.m_128437_(KEY_LIST, 10);
        int spawned = 0;
        for (int i = 0; i < list.size(); i++) {
            if (respawnOne(player, level, list.m_128728_(i), i)) spawned++;
        }
        if (spawned > 0) {
            LoggingHandler.sulog.info("[shard] Respawned {} companion(s) beside {} on arrival.",
                    spawned, player.m_36316_().getName());
        }
    }

    private static boolean respawnOne(ServerPlayer player, ServerLevel level,
                                      CompoundTag entry, int index) {
        try {
            // A companion already present under the same identity must not be
            // materialised twice.
            if (entry.m_128403_(KEY_UUID)
                    && isLoaded(level.m_7654_(), entry.m_128342_(KEY_UUID))) {
                return false;
            }

            CompoundTag nbt = entry.m_128469_(KEY_NBT);
            // Place each companion on a small circle around the player while
            // creating it, with zero velocity.
            Entity created = EntityType.m_20645_(nbt, level, e -> {
                // Index i sits at i × 45° on a circle of radius 1.5 around the player. Index 0
                // lands at +1.5 x, index 2 at +1.5 z, and index 8 falls back onto index 0's spot.
                double angle = (2.0 * Math.PI * index) / Math.max(1, 8);
                double ox = Math.cos(angle) * 1.5;
                double oz = Math.sin(angle) * 1.5;
                e.m_7678_(player.m_20185_() + ox, player.m_20186_(),
                        player.m_20189_() + oz, e.m_146908_(), e.m_146909_());
                e.m_20334_(0.0, 0.0, 0.0);
                return e;
            });
            if (created == null) return false;

            // Restore the clone's remaining lifetime; a missing value gets a default.
            if (created instanceof MiniCloneEntity clone) {
                // Capture never stores a non-positive lifetime, so the 1800-tick default covers
                // entries without KEY_REMAINING. A non-positive stored value discards the entity
                // before it is added to the level.
                long remaining = entry.m_128441_(KEY_REMAINING)
                        ? entry.m_128454_(KEY_REMAINING)
                        : MiniCloneEntity.DEFAULT_LIFETIME_TICKS;
                if (remaining <= 0L) {
                    created.m_146870_();
                    return false;
                }
                clone.setRemainingLifetimeTicks(remaining);
            }

            // A refused spawn counts as not respawned, and the entry is not retried.
            if (!level.m_7967_(created)) return false;
            // The outline is reapplied once the clone is live.
            if (created instanceof MiniCloneEntity clone) {
                MiniClone.reapplyGreenOutline(clone);
            }
            return true;
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[shard] Could not respawn a companion of {} on arrival: {}",
                    player.m_36316_().getName(), t.toString());
            return false;
        }
    }

    /** Whether an entity with this identity is already materialised in any world. */
    private static boolean isLoaded(MinecraftServer server, UUID id) {
        if (server == null || id == null) return false;
        // Every level is searched, so a companion with this UUID anywhere on the server blocks the
        // respawn.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(id) != null) return true;
        }
        return false;
    }

    /** Drops a pending carry for a player who logs out. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Anything still pending is discarded here. capture already removed those companions from
        // the origin, so they are not restored anywhere.
        if (event.getEntity() != null) PENDING.remove(event.getEntity().m_20148_());
    }
}
