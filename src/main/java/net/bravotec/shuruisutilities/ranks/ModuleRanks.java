package net.bravotec.shuruisutilities.ranks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.ranks.commands.CommandRank;
import net.bravotec.shuruisutilities.shard.ShardConfig;
import net.bravotec.shuruisutilities.shard.ShardPresence;
import net.bravotec.shuruisutilities.shard.ShardSync;
import net.bravotec.shuruisutilities.tablist.ShardTabList;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

/**
 * Optional module that is on by default; everything below runs only while Ranks is loaded.
 */
@SUModule(name = "Ranks", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleRanks {
    public static final String PERM = "su.ranks";
    public static final String PERM_USE = "su.ranks.use";
    public static final String PERM_ADMIN = "su.ranks.admin";

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // Without entitlement /rank is never registered, and this handler is the only place in
        // this module that registers it.
        if (!PublicContent.moduleEntitled("Ranks")) return;
        SUCommandManager.registerCommand(new CommandRank(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        APIRegistry.perms.registerPermissionDescription(PERM, "Ranks module");
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP, "Assign ranks to groups");
        // "su.rank" is the group property holding a rank name. CommandRank writes it, and
        // cleargroup stores the empty string registered here as the default.
        APIRegistry.perms.registerPermissionProperty("su.rank", "",
                "Rank badge for this group (a rank name; shows in chat/tab/nameplate)");
        // The rank index is loaded at server start so that ranks can be resolved once players
        // join.
        RankManager.loadIndex();
    }

    /** Last map sent to clients, so the periodic broadcast only fires when the resolved ranks change. */
    private static Map<UUID, String> lastSentMap = Collections.emptyMap();

    /** UUID -> rank name for local players and remote shard players. Shared by both full broadcasts
     *  and per-login snapshots. */
    private static Map<UUID, String> buildMap(MinecraftServer server) {
        // A new map is built on every call. lastSentMap keeps a reference to a sent map, so a map
        // must not be mutated after it goes out.
        Map<UUID, String> map = new HashMap<>();
        // Ranks only show once approvedUnlocked(); until then the map stays empty, and sending the
        // empty map still clears stale client state.
        if (PoposLimits.approvedUnlocked()) {
            // Local (this server's) players first.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                // A null rank leaves the player out of the map entirely, rather than mapping them
                // to an empty name.
                RankManager.Rank r = RankManager.rankForPlayer(p);
                if (r != null) map.put(p.m_20148_(), r.name());
            }
            // Remote shard players. Local wins an overlap.
            addRemoteRanks(map);
        }
        return map;
    }

    /** Broadcast the full rank map to every client and remember it. */
    public static void broadcast() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Map<UUID, String> map = buildMap(server);
        NetworkUtils.INSTANCE.send(
                PacketDistributor.ALL.noArg(), new PacketRankSync(map));
        // Both full-broadcast paths update this. If one skipped it, the periodic check would
        // resend an unchanged map or compare against a stale one.
        lastSentMap = map;
    }

    /** Send the CURRENT full map to one newly-joined player so they see existing players' badges
     *  without waiting for the next change. */
    private static void sendFullTo(ServerPlayer player) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // This does not update lastSentMap, because only this one player received the map.
        NetworkUtils.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketRankSync(buildMap(server)));
    }

    /** Rebuild ranks (so a just-set/cleared group property is reflected) and broadcast ONLY if the
     *  resolved ranks differ from what clients last got. */
    private static void broadcastIfChanged() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With nobody online there is no one to update. Joiners still get a fresh map through
        // sendFullTo.
        if (server == null || server.m_6846_().m_11314_().isEmpty()) return;
        Map<UUID, String> map = buildMap(server);
        // HashMap equality compares entries, not order, so only an added, removed or renamed rank
        // triggers a send.
        if (map.equals(lastSentMap)) return;               // nothing changed for anyone online
        NetworkUtils.INSTANCE.send(
                PacketDistributor.ALL.noArg(), new PacketRankSync(map));
        lastSentMap = map;
    }

    /** Add the rank of every player on ANOTHER shard server. Skips entries of this server (local
     *  already added); only runs when sync is active. */
    private static void addRemoteRanks(Map<UUID, String> map) {
        if (!ShardSync.active()) return;
        String self = ShardConfig.get().serverId;
        for (ShardPresence.Skinned s : ShardTabList.presenceSnapshot()) {
            // When serverId is null, no entry counts as local, and overlaps are caught only by the
            // containsKey check below.
            if (self != null && self.equals(s.serverId())) continue;   // local already resolved
            if (map.containsKey(s.id())) continue;                     // local rank wins the overlap
            // Remote players have no ServerPlayer here, so the rank is resolved from the UUID and
            // name alone.
            RankManager.Rank r = RankManager.rankForUuid(s.id(), s.name());
            if (r != null) map.put(s.id(), r.name());
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login events for anything other than a ServerPlayer are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Send the joiner the current rank map and the rank badge assets.
        KeyGate.logStatusOnce();
        sendFullTo(player);
        RankAssetServer.sendTo(player);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the check runs once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Every 200 ticks: rebroadcast only if the resolved ranks changed.
        if (server != null && !server.m_6846_().m_11314_().isEmpty()
                && server.m_129921_() % 200 == 0) {
            broadcastIfChanged();
        }
    }
}
