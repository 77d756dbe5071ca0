/*
 * Turns /tp or /teleport with a single player name into a cross-server move when that player is
 * not on this server. onCommand runs on the server thread and cancels the command only if three
 * things hold: the name is absent locally, it appears on another server in the tab list presence
 * snapshot, and the requester holds the cross-server permission. A fresh ShardPresence lookup then
 * runs on the shard executor. Results return to the server thread through server.execute, where
 * ShardTransfer.connect follows the ShardTransfer.expect call.
 */
package net.bravotec.shuruisutilities.shard;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.tablist.ShardTabList;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardTp {

    /** Operators hold it by default, as they hold the vanilla /tp it stands in for. */
    private static final String PERM_CROSS_SERVER = "su.teleport.tp.crossserver";

    private ShardTp() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // When no permission provider exists, nothing is registered, and onCommand also declines
        // to intercept.
        if (APIRegistry.perms != null) APIRegistry.perms.registerPermission(PERM_CROSS_SERVER,
                DefaultPermissionLevel.OP, "Teleport with /tp to a player on another server");
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCommand(CommandEvent event) {
        // LOW priority lets higher-priority handlers act first, and an event they canceled is left
        // alone.
        if (!ShardSync.active() || event.isCanceled()) return;
        try {
            CommandSourceStack source = event.getParseResults().getContext().getSource();
            if (!(source.m_81373_() instanceof ServerPlayer requester)) return;
            String line = event.getParseResults().getReader().getString().trim();
            if (line.startsWith("/")) line = line.substring(1);
            // Exactly two tokens pass, so /tp Steve is considered while /tp Steve Alex or /tp 10
            // 64 10 stays with the vanilla command.
            String[] parts = line.split("\\s+");
            if (parts.length != 2) return;
            if (!parts[0].equalsIgnoreCase("tp") && !parts[0].equalsIgnoreCase("teleport")) return;

            String wanted = parts[1];
            if (wanted.startsWith("@")) return;
            MinecraftServer server = requester.m_20194_();
            if (server == null) return;
            // A local player with that name is left to the ordinary /tp.
            if (server.m_6846_().m_11255_(wanted) != null) return;
            // The snapshot check runs before the permission check, so only names last seen on
            // another server are intercepted.
            if (!knownRemote(wanted, requester.m_20148_())) return;
            if (APIRegistry.perms == null
                    || !APIRegistry.perms.checkPermission(requester, PERM_CROSS_SERVER)) return;

            // Canceled before the async lookup; from here the requester hears back only through
            // say.
            event.setCanceled(true);
            UUID requesterId = requester.m_20148_();
            ShardExecutor.submit(() -> {
                // The snapshot may be stale, so this fresh lookup can still return null even
                // though knownRemote matched.
                ShardPresence.Located found = ShardPresence.find(wanted);
                MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
                if (s == null) return;
                if (found == null || found.id().equals(requesterId)) {
                    if (found == null) say(s, requesterId,
                            Component.m_237113_("No player called '" + wanted + "' is online anywhere.")
                                    .m_130940_(ChatFormatting.RED));
                    return;
                }
                ShardTransfer.expect(requesterId, found.serverId(), found.id());
                String targetName = found.name();
                String dest = found.serverId();
                say(s, requesterId,
                        Component.m_237113_("Teleporting you to " + targetName + " on "
                                + dest + "...").m_130940_(ChatFormatting.GREEN));
                s.execute(() -> {
                    // Looked up again by id on the server thread, since the player may have left
                    // during the lookup.
                    ServerPlayer p = s.m_6846_().m_11259_(requesterId);
                    if (p != null) ShardTransfer.connect(p, dest);
                });
            });
        } catch (Throwable t) {
            LoggingHandler.sulog.debug("[shard] tp interception failed: {}", t.toString());
        }
    }

    /**
     * Case-insensitive name match over the snapshot, skipping the requester and entries on this
     * server; with a null serverId, no entry is skipped by server.
     */
    private static boolean knownRemote(String name, UUID requesterId) {
        String self = ShardConfig.get().serverId;
        for (var s : ShardTabList.presenceSnapshot()) {
            if (s.id().equals(requesterId)) continue;
            if (self != null && self.equals(s.serverId())) continue;
            if (s.name().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private static void say(MinecraftServer server, UUID id, Component message) {
        // Queued on the server thread; the message is dropped if no player with that id is found.
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) p.m_213846_(message);
        });
    }
}
