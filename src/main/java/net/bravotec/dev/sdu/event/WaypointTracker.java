/*
 * Sends each online player their whole waypoint list, but only when it differs from what they were
 * last sent. SENT is shared by the three handlers: login clears the player's entry and sends at
 * once, the server tick rebuilds and compares every player's list, and logout drops the entry.
 */
package net.bravotec.dev.sdu.event;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.dev.sdu.network.DmzNet;
import net.bravotec.dev.sdu.waypoint.Waypoint;
import net.bravotec.dev.sdu.waypoint.WaypointMark;
import net.bravotec.dev.sdu.waypoint.WaypointProviders;

/**
 * Keeps each player's map, compass strip and on-screen markers current: at login, and whenever what
 * {@link WaypointProviders#forPlayer} gives them changes (looked at once a second), the whole set is
 * sent. Switching {@code Sdu.Waypoints} off unregisters this class.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class WaypointTracker {
    private WaypointTracker() {}

    /** What each player was last sent. */
    private static final Map<UUID, List<Waypoint>> SENT = new ConcurrentHashMap<>();

    /** Server to client: every waypoint the player's map shows now. */
    public record PacketWaypoints(List<Waypoint> waypoints) {

        /**
         * Fields go out in the record's order, and decode reads them back in the same order; the
         * mark travels as its enum constant name.
         */
        public static void encode(PacketWaypoints msg, FriendlyByteBuf buf) {
            buf.writeVarInt(msg.waypoints.size());
            for (Waypoint w : msg.waypoints) {
                buf.writeUtf(w.dim());
                buf.writeDouble(w.x());
                buf.writeDouble(w.y());
                buf.writeDouble(w.z());
                buf.writeUtf(w.label());
                buf.writeInt(w.argb());
                buf.writeUtf(w.mark().name());
                buf.writeBoolean(w.quest());
            }
        }

        public static PacketWaypoints decode(FriendlyByteBuf buf) {
            List<Waypoint> list = new java.util.ArrayList<>();
            // The var-int count comes first, so a count of 0 decodes to an empty list.
            for (int n = buf.readVarInt(); n > 0; n--) {
                list.add(new Waypoint(buf.readUtf(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readUtf(),
                        buf.readInt(), WaypointMark.valueOf(buf.readUtf()), buf.readBoolean()));
            }
            return new PacketWaypoints(list);
        }
    }

    private static void send(ServerPlayer player) {
        List<Waypoint> now = WaypointProviders.forPlayer(player);
        // put stores the new list and returns the previous one (null on a first send), so this
        // sends on the first call and on any change; equality compares element by element, so the
        // same points in another order also count as a change.
        if (now.equals(SENT.put(player.m_20148_(), now))) return;
        DmzNet.sendToPlayer(new PacketWaypoints(now), player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Dropping any stale entry first makes the login send go out even if the list matches one
        // sent earlier.
        SENT.remove(player.m_20148_());
        send(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase passes, so this runs once per tick; at tick counts 0, 20, 40 the
        // lists are rebuilt, and ticks 1 to 19 are skipped.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) send(player);
    }
}
