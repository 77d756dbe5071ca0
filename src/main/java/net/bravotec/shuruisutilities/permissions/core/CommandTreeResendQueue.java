package net.bravotec.shuruisutilities.permissions.core;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.api.permissions.PermissionEvent;

/**
 * Re-sends players their command tree after their permissions changed, so each command's
 * {@code requires} is asked again and the client offers exactly the commands the player may run.
 * Requests are gathered and sent once at the end of the tick, so a burst of edits costs one resend.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class CommandTreeResendQueue {

    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();
    private static volatile boolean everyone;

    private CommandTreeResendQueue() {
    }

    public static void enqueue(ServerPlayer player) {
        PENDING.add(player.m_20148_());
    }

    public static void enqueue(UUID id) {
        PENDING.add(id);
    }

    /** A change that can touch anybody, such as a group edit. */
    public static void enqueueAll() {
        synchronized (CommandTreeResendQueue.class) {
            everyone = true;
        }
    }

    /** A player's own change reaches that player; a group or zone change reaches everybody. */
    @SubscribeEvent
    public static void onPermissionChanged(PermissionEvent event) {
        if (event instanceof PermissionEvent.User user) {
            if (user.ident != null && user.ident.hasUuid()) {
                enqueue(user.ident.getUuid());
            }
        } else {
            enqueueAll();
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || (!everyone && PENDING.isEmpty())) {
            return;
        }
        boolean all;
        synchronized (CommandTreeResendQueue.class) {
            all = everyone;
            everyone = false;
        }
        Set<UUID> ids = new HashSet<>(PENDING);
        MinecraftServer server = event.getServer();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (all || ids.contains(player.m_20148_())) {
                // Commands.sendCommands: the tree is rebuilt through each node's requires.
                server.m_129892_().m_82095_(player);
            }
        }
        // Players who are offline get a fresh tree when they log in again.
        PENDING.removeAll(ids);
    }
}
