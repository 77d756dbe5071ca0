package net.bravotec.shuruisutilities.shard;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Routes a player to the server that owns the dimension of a home or warp.
 *
 * <p>A warp checks where its destination lives. If another server owns it, the
 * player is sent there over the proxy instead, and delivered to the place on
 * arrival.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardHomes {

    /** Player data holding a home to deliver once the player lands. */
    private static final String PENDING = "su_pending_home";

    /**
     * Static-only holder; never instantiated.
     */
    private ShardHomes() {}

    /** The server id that owns a dimension, read from the shared config. */
    private static String ownerOf(ResourceKey<Level> dimension) {
        if (dimension == null) return null;
        // Keyed by the dimension's string form; null when the config lists no owner.
        return ShardConfig.get().dimensionOwners.get(dimension.m_135782_().toString());
    }

    /**
     * True when a dimension is owned by the SMP server, or always while
     * sharding is inactive.
     */
    public static boolean isHomeDimension(ResourceKey<Level> dimension) {
        // With sharding off every dimension counts as home, so homes are not limited.
        if (!ShardSync.active()) return true;
        String owner = ownerOf(dimension);
        // While active, an unlisted dimension is not a home dimension. Server ids compare
        // case-insensitively.
        return owner != null && owner.equalsIgnoreCase(ShardConfig.get().smpServerId);
    }

    /** The server homes are limited to, or null when nothing is limited. */
    public static String restrictedTo() {
        return ShardSync.active() ? ShardConfig.get().smpServerId : null;
    }

    /**
     * Sends the player to a home. If its dimension is owned by another server,
     * they go to it over the proxy and land there; otherwise this returns false
     * and the ordinary teleport stands.
     */
    public static boolean teleportTo(ServerPlayer player,
                                     net.bravotec.shuruisutilities.commons.selections.WarpPoint point,
                                     String what) {
        return teleportTo(player, point, what, "home");
    }

    /**
     * @param kind passed on to the teleport once the player arrives; "home" when null
     */
    public static boolean teleportTo(ServerPlayer player,
                                     net.bravotec.shuruisutilities.commons.selections.WarpPoint point,
                                     String what, String kind) {
        // Returning false leaves the caller's ordinary teleport in place.
        if (player == null || point == null || !ShardSync.active()) return false;
        try {
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = keyOf(point.getDimension());
            if (dim == null) return false;

            // Hosted here, unowned, or owned by this server: the ordinary teleport applies.
            if (net.bravotec.shuruisutilities.shard.ShardDimensions.hosts(dim)) return false;
            String owner = ownerOf(dim);
            // An unowned dimension, or one owned here, stays on this server.
            if (owner == null || owner.equalsIgnoreCase(ShardConfig.get().serverId)) return false;

            net.minecraft.nbt.CompoundTag pending = new net.minecraft.nbt.CompoundTag();
            pending.m_128359_("dim", point.getDimension());
            pending.m_128347_("x", point.getX());
            pending.m_128347_("y", point.getY());
            pending.m_128347_("z", point.getZ());
            pending.m_128350_("yaw", point.getYaw());
            pending.m_128350_("pitch", point.getPitch());
            pending.m_128359_("kind", kind == null ? "home" : kind);
            // The pending tag must be stored before the transfer; without it the player arrives
            // with nothing to deliver.
            var data = net.bravotec.shuruisutilities.util.PlayerUtil.getPersistedTag(player, true);
            // No persisted data means no transfer, since the destination would have nothing to
            // deliver.
            if (data == null) return false;
            data.m_128365_(PENDING, pending);

            player.m_213846_(net.minecraft.network.chat.Component
                    .m_237113_("Taking you to your " + what + " on " + owner + "."));
            ShardTransfer.connect(player, owner);
            return true;
        } catch (Throwable t) {
            net.bravotec.shuruisutilities.util.output.logger.LoggingHandler.sulog.warn(
                    "[shard] Could not route {} to their {}: {}", player.m_36316_().getName(), what, t.toString());
            return false;
        }
    }

    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> keyOf(String id) {
        // A null or blank id gives no key, and teleportTo then falls back to the ordinary
        // teleport.
        if (id == null || id.isBlank()) return null;
        net.minecraft.resources.ResourceLocation loc = net.minecraft.resources.ResourceLocation.m_135820_(id);
        return loc == null ? null : net.minecraft.resources.ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_, loc);
    }

    public static boolean hasPending(ServerPlayer player) {
        var data = net.bravotec.shuruisutilities.util.PlayerUtil.getPersistedTag(player, false);
        return data != null && data.m_128441_(PENDING);
    }

    /**
     * Delivers a pending home when the player logs in, and tries once more on
     * the next tick.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onLoggedIn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Tried at once and again from the server's task queue; the second call does nothing if
        // the first already delivered.
        deliver(player);
        net.minecraft.server.MinecraftServer server = player.m_20194_();
        if (server != null) server.execute(() -> deliver(player));
    }

    private static void deliver(ServerPlayer player) {
        try {
            var data = net.bravotec.shuruisutilities.util.PlayerUtil.getPersistedTag(player, false);
            if (data == null || !data.m_128441_(PENDING)) return;
            net.minecraft.nbt.CompoundTag pending = data.m_128469_(PENDING).m_6426_();
            // Removed before teleporting, so a delivery runs at most once even with the queued
            // retry.
            data.m_128473_(PENDING);
            net.bravotec.shuruisutilities.commons.selections.WarpPoint point =
                    new net.bravotec.shuruisutilities.commons.selections.WarpPoint(
                            pending.m_128461_("dim"), pending.m_128459_("x"), pending.m_128459_("y"),
                            pending.m_128459_("z"), pending.m_128457_("pitch"), pending.m_128457_("yaw"));
            // A tag without kind falls back to home, the same default teleportTo writes.
            String kind = pending.m_128441_("kind") ? pending.m_128461_("kind") : "home";
            net.bravotec.shuruisutilities.core.misc.TeleportHelper.teleport(player, point, kind);
        } catch (Throwable t) {
            net.bravotec.shuruisutilities.util.output.logger.LoggingHandler.sulog.warn(
                    "[shard] Could not deliver a pending home for {}: {}",
                    player.m_36316_().getName(), t.toString());
        }
    }
}
