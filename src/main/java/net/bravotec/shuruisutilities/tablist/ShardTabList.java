package net.bravotec.shuruisutilities.tablist;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.bravotec.shuruisutilities.commands.player.CommandVanish;
import net.bravotec.shuruisutilities.core.mixin.network.AccessorPlayerInfoUpdatePacket;
import net.bravotec.shuruisutilities.shard.ShardConfig;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.shard.ShardPresence;
import net.bravotec.shuruisutilities.shard.ShardSync;
import net.bravotec.shuruisutilities.shard.ShardTags;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Shard-wide tab list: shows players on the other shard servers in this server's tab list. Inert
 * unless the shard bridge is active ({@link ShardSync#active()}).
 *
 * <p>{@link #tick} reads the network presence off-thread, then diffs it against what this server
 * last broadcast, sending an add packet (with the player's skin, captured on their own server via
 * {@link ShardPresence#updateSkin}) for remote players and a remove packet for ones that left.
 * Players on THIS server are vanilla-managed and never touched here.
 */
public final class ShardTabList {

    private ShardTabList() {
    }

    /** What this server last added to the local tab list (the remote players it displays). */
    private static final Map<UUID, ShardPresence.Skinned> present = new HashMap<>();
    /** Vanish state each shard player showed at (re-)add. A flip means Remove+Add. */
    private static final Map<UUID, Boolean> presentVanished = new HashMap<>();

    /** Latest network-wide snapshot (the {@code {online}} tab count reads it; background-written). */
    private static volatile List<ShardPresence.Skinned> lastSnapshot = List.of();
    /** Network-wide online count at this server's last sync, or {@code -1} when sharding is off or
     *  not synced yet (so the tab-list placeholder falls back to the local count). */
    private static volatile int networkCount = -1;

    /** The additive actions that bring a player into a client's tab list. */
    private static final EnumSet<ClientboundPlayerInfoUpdatePacket.Action> ADD_ACTIONS = EnumSet.of(
            ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME);


    /** Re-sync the remote players in the tab list. When sharding is inactive, clears any remote
     *  players this server added and resets the network count. */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        // Sharding switched off: remote entries this server added are removed from every client,
        // and the counters reset so {online} falls back to the local count.
        if (!ShardSync.active()) {
            if (!present.isEmpty()) clearAll(server);
            lastSnapshot = List.of();
            networkCount = -1;
            return;
        }
        // Read off-thread (never block the server thread on the presence read), apply on it.
        net.bravotec.shuruisutilities.shard.ShardExecutor.submit(() -> {
            try {
                List<ShardPresence.Skinned> all = ShardPresence.allWithSkins();
                // apply is handed back to the server thread, so the diff and its maps change
                // there, as they do in onLocalJoin and clearAll.
                server.execute(() -> apply(server, all));
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[shard] Tab-list presence read failed: {}", t.toString());
            }
        });
    }

    /** Diff the fresh snapshot against what we displayed and broadcast the add/remove packets. */
    private static void apply(MinecraftServer server, List<ShardPresence.Skinned> all) {
        lastSnapshot = all;
        // Counts every presence entry, local and vanished players included; per-viewer counts come
        // from tallyOnline.
        networkCount = all.size();

        String self = ShardConfig.get().serverId;
        Set<UUID> localIds = new HashSet<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) localIds.add(p.m_20148_());

        // Desired set: every shard player whose presence is on another server and who is not
        // physically on this one. Players whose presence names this server are remembered in
        // claimedHere so they are never removed from the tab here.
        Map<UUID, ShardPresence.Skinned> desired = new LinkedHashMap<>();
        Set<UUID> claimedHere = new HashSet<>();
        for (ShardPresence.Skinned s : all) {
            // With no serverId set nothing is claimed here, and every entry not physically local
            // is treated as remote.
            if (self != null && self.equals(s.serverId())) {
                claimedHere.add(s.id());
                continue;
            }
            // A player physically here is skipped even if their presence still names another
            // server.
            if (localIds.contains(s.id())) continue;
            desired.put(s.id(), s);
        }

        // Adds: new players, players who moved server, and vanish flips (Remove first, then Add).
        for (ShardPresence.Skinned s : desired.values()) {
            ShardPresence.Skinned prev = present.get(s.id());
            // A player never added before counts as not vanished.
            boolean prevVanished = presentVanished.getOrDefault(s.id(), Boolean.FALSE);
            boolean nowVanished = net.bravotec.shuruisutilities.commands.player.CommandVanish.isVanished(s.id());
            boolean serverChanged = prev != null && !Objects.equals(prev.serverId(), s.serverId());
            // With the same server and vanish state there is nothing to send. A server move sends
            // only a fresh add; only a vanish flip removes first.
            if (prev != null && !serverChanged && prevVanished == nowVanished) continue;
            if (prev != null && prevVanished != nowVanished) {
                broadcast(server, new ClientboundPlayerInfoRemovePacket(List.of(s.id())));
            }
            broadcast(server, addPacket(s));
            present.put(s.id(), s);
            presentVanished.put(s.id(), nowVanished);
        }
        // Removes: shard players no longer in the desired set.
        List<UUID> gone = new ArrayList<>();
        // Ids are collected first and removed afterwards, so present is not modified while its key
        // set is being iterated.
        for (UUID id : present.keySet()) if (!desired.containsKey(id)) gone.add(id);
        for (UUID id : gone) {
            present.remove(id);
            presentVanished.remove(id);
            // Players on (or claimed by) this server keep their vanilla tab entry; only a
            // genuinely remote player that went away is removed.
            if (localIds.contains(id) || claimedHere.contains(id)) continue;
            broadcast(server, new ClientboundPlayerInfoRemovePacket(List.of(id)));
        }
    }

    /**
     * A shard player just joined THIS server. Capture their skin into the shared presence cache,
     * drop them from the set of remote players, and send the joiner the remote players currently
     * displayed.
     */
    public static void onLocalJoin(ServerPlayer player) {
        if (!ShardSync.active() || player == null) return;
        captureSkin(player);
        // They are dropped here without a remove packet. If they later show up on another server,
        // apply finds no earlier entry and sends a new add.
        present.remove(player.m_20148_());
        presentVanished.remove(player.m_20148_());
        // Earlier adds went only to players online at the time, so the joiner is sent each
        // displayed remote player directly.
        for (ShardPresence.Skinned s : present.values()) {
            player.f_8906_.m_9829_(addPacket(s));
        }
    }

    /**
     * Capture a local player's {@code textures} property into the shared presence cache against
     * their uuid, so other servers can build their add packet from it. Does nothing when the
     * profile has no texture.
     */
    private static void captureSkin(ServerPlayer player) {
        // Pull the skin off the local profile now, persist it off-thread.
        try {
            com.mojang.authlib.properties.Property tex =
                    player.m_36316_().getProperties().get("textures").stream().findFirst().orElse(null);
            if (tex == null) return;
            UUID id = player.m_20148_();
            // Values are copied out before submitting, so the background task never touches the
            // player.
            String value = tex.getValue(), signature = tex.getSignature();
            net.bravotec.shuruisutilities.shard.ShardExecutor.submit(() ->
                    net.bravotec.shuruisutilities.shard.ShardPresence.updateSkin(id, value, signature));
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not capture skin for the tab list: {}", t.toString());
        }
    }

    private static void clearAll(MinecraftServer server) {
        if (present.isEmpty()) return;
        // The ids are copied before clear empties the key set, and one remove packet carries all
        // of them.
        List<UUID> ids = new ArrayList<>(present.keySet());
        present.clear();
        presentVanished.clear();
        broadcast(server, new ClientboundPlayerInfoRemovePacket(ids));
    }

    /** Build the tab-list add packet for a remote shard player: a GameProfile carrying their
     *  {@code textures} property when known, and the shard tag as the display name when
     *  {@link ShardTags#enabled()}. */
    private static ClientboundPlayerInfoUpdatePacket addPacket(ShardPresence.Skinned s) {
        GameProfile profile = new GameProfile(s.id(), s.name());
        // With no texture value the profile goes out without a textures property.
        if (s.texValue() != null && !s.texValue().isEmpty()) {
            profile.getProperties().put("textures",
                    new com.mojang.authlib.properties.Property("textures", s.texValue(), s.texSignature()));
        }
        Component displayName = ShardTags.enabled()
                ? ShardTags.decorate(Component.m_237113_(s.name()), s.serverId()) : null;
        ClientboundPlayerInfoUpdatePacket.Entry entry =
                new ClientboundPlayerInfoUpdatePacket.Entry(s.id(), profile, true, 0, GameType.SURVIVAL, displayName, null);
        // The constructor builds entries from ServerPlayers, which remote players aren't, so
        // create it empty and set the entry through the accessor.
        ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(ADD_ACTIONS, List.of());
        ((AccessorPlayerInfoUpdatePacket) (Object) packet).su$setEntries(List.of(entry));
        return packet;
    }

    /** Broadcast to every player on THIS server. */
    private static void broadcast(MinecraftServer server, Packet<?> packet) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) p.f_8906_.m_9829_(packet);
    }

    /** Network-wide online count at this server's last sync, or {@code -1} (sharding off / no sync
     *  yet). */
    public static int networkOnlineCount() {
        return networkCount;
    }

    /**
     * Network-wide online count as seen by {@code viewer}: snapshot entries whose player that
     * viewer can see. Returns {@code -1} when no sync has happened yet.
     */
    public static int networkOnlineCountFor(UUID viewer) {
        // -1 is passed through so callers can fall back to the local count.
        if (networkCount < 0) return -1;
        int count = 0;
        for (ShardPresence.Skinned s : lastSnapshot) {
            if (net.bravotec.shuruisutilities.commands.player.CommandVanish.canSee(viewer, s.id())) count++;
        }
        return count;
    }

    /**
     * A per-viewer network-online count computed off one snapshot, so a tab refresh can reuse it
     * for every viewer.
     */
    public static final class OnlineTally {
        private final int base;
        private final List<UUID> vanished;

        private OnlineTally(int base, List<UUID> vanished) {
            this.base = base;
            this.vanished = vanished;
        }

        /** Count for {@code viewer}: non-vanished players plus the vanished ones they can see. */
        public int forViewer(UUID viewer) {
            // base was fixed when the tally was built; only the vanished ids are checked per
            // viewer. Example: 10 in the snapshot with 2 vanished gives base 8. A viewer who can
            // see one of those two gets 9.
            int count = base;
            for (UUID id : vanished) {
                if (net.bravotec.shuruisutilities.commands.player.CommandVanish.canSee(viewer, id)) count++;
            }
            return count;
        }
    }

    /** Build an {@link OnlineTally} off the current snapshot, or {@code null} when no sync has
     *  happened yet ({@code {online}} falls back to the local count). */
    public static OnlineTally tallyOnline() {
        if (networkCount < 0) return null;
        // The volatile field is read once so the loop walks a single snapshot even if it is
        // replaced meanwhile.
        List<ShardPresence.Skinned> snap = lastSnapshot;
        int base = 0;
        List<UUID> vanished = new ArrayList<>();
        for (ShardPresence.Skinned s : snap) {
            // Vanish state is read now, so a flip after this point shows only in the next tally.
            if (net.bravotec.shuruisutilities.commands.player.CommandVanish.isVanished(s.id())) {
                vanished.add(s.id());
            } else {
                base++;
            }
        }
        return new OnlineTally(base, vanished);
    }

    /** The last network presence snapshot; refreshed by {@link #tick}. */
    public static List<ShardPresence.Skinned> presenceSnapshot() {
        return lastSnapshot;
    }
}
