/*
 * Runs a per-player Potara pose countdown on the server. open starts the pose and records its tick
 * count under the player's UUID in a concurrent map. onServerTick, registered on the event bus as
 * an instance, lowers each count once per server tick and ends the pose when the count runs out.
 */
package net.bravotec.shuruisutilities.ritual;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.compat.dmz.RitualFormsCompat;

/** Server timer that ends each player's Potara pose once its ticks run out or the player is gone. */
public final class PotaraPoseManager {

    private final static Map<UUID, Integer> remaining = new ConcurrentHashMap<>();

    public static void open(ServerPlayer player, int ticks) {
        if (player == null || ticks <= 0) return;
        RitualFormsCompat.playPotaraPose(player, ticks);
        // Opening again for the same player replaces the remaining count rather than adding to it.
        remaining.put(player.m_20148_(), ticks);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END || remaining.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no server, every entry is dropped without ending any pose.
        if (server == null) { remaining.clear(); return; }
        var it = remaining.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            int left = e.getValue() - 1;
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            // A count of 1 drops to 0 here and is removed, so open(p, 1) ends on the first tick
            // after it. A player who cannot be found is removed with no end call.
            if (left <= 0 || p == null) {
                if (p != null) RitualFormsCompat.endPotaraPose(p);
                it.remove();
            } else {
                e.setValue(left);
            }
        }
    }
}
