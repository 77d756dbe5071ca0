package net.bravotec.shuruisutilities.tablist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.commands.player.CommandVanish;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.config.ConfigData;
import net.bravotec.shuruisutilities.core.config.ConfigLoaderBase;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.shard.ShardConfig;
import net.bravotec.shuruisutilities.shard.ShardSync;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Bravotec's custom player-list (tab). Sends a {@code ClientboundTabListPacket}; only the
 * header/footer are replaced, so vanilla ping and sorting stay. Pushed to every player via
 * {@link #refreshAll()} and to each player on their own join.
 */
@SUModule(name = "TabList", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true,
        version = 1)
public class ModuleTabList extends ConfigLoaderBase {
    private static ForgeConfigSpec TABLIST_CONFIG;
    private static final ConfigData data = new ConfigData("TabList", TABLIST_CONFIG,
            new ForgeConfigSpec.Builder());

    /**
     * These defaults apply until bakeConfig first runs. The header default holds a real newline,
     * while the config default holds the two characters backslash and n. buildString turns the
     * latter into a newline, so both render the same.
     */
    private static boolean enabled = true;
    private static String header = "&6&l{server}\n&7Welcome, {player}!";
    private static String footer = "&7{online}/{max} online";
    private static String serverName = "";

    private static ForgeConfigSpec.ConfigValue<Boolean> cfgEnabled;
    private static ForgeConfigSpec.ConfigValue<String> cfgHeader;
    private static ForgeConfigSpec.ConfigValue<String> cfgFooter;
    private static ForgeConfigSpec.ConfigValue<String> cfgServerName;

    /** The {@code {max}} reported when the key is unlocked and {@code networkPlayerCap} is unset. */
    private static final int FULL_KEY_NETWORK_MAX = 150;
    /**
     * Sanity cap on a banner image the server will read and send, so a mistakenly dropped giant
     * file can't blow up memory or the packet.
     */
    private static final int MAX_BANNER_BYTES = 900_000;
    /**
     * The banner PNG read from {@code tablist/banner.png} (empty when no banner is present, or
     * the file exceeded {@link #MAX_BANNER_BYTES}). {@code null} until it is first loaded.
     */
    private static byte[] bannerPng = null;
    /** Last header/footer actually sent per player, so an unchanged tab isn't resent. */
    private static final Map<UUID, String> lastTab = new HashMap<>();

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Also returns when no server is running, so neither the tab refresh nor the shard sync
        // runs then.
        if (server == null || server.m_129921_() % 40 != 0) return;
        // Every 40 ticks: re-push the tab text while anyone is online, so {online} tracks changes.
        if (!server.m_6846_().m_11314_().isEmpty()) refreshAll();
        // Sync remote shard players into (and out of) the tab list.
        ShardTabList.tick(server);
    }

    /**
     * The {@code tablist} directory in the mod's data folder, created with a README on first use.
     *
     * @return the {@code tablist/} directory
     */
    private static File bannerDir() {
        File dir = new File(ShuruisUtilities.getSUDirectory(), "tablist");
        // mkdirs is true only when it created the folder, so the README is written once; deleting
        // just the README does not bring it back. A failed README write is ignored and the folder
        // is still returned.
        if (dir.mkdirs()) {
            try {
                Files.write(new File(dir, "README.txt").toPath(),
                        ("Drop a PNG named banner.png in this folder to show it across the top of the in-game tab list.\n"
                                + "It is sent to every player on join (and on /su reload). A wide image works best;\n"
                                + "it is scaled down to fit the tab list. Delete banner.png to remove it.\n")
                                .getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {}
        }
        return dir;
    }

    /** Read {@code banner.png} into {@link #bannerPng} (empty when missing or too large). */
    private static void loadBanner() {
        File file = new File(bannerDir(), "banner.png");
        try {
            if (file.isFile()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                // Every branch stores a non-null array, empty for a missing, oversized or
                // unreadable file. sendBanner's null check therefore triggers at most one read
                // until the next reload. Example: a 1,200,000-byte file is over the 900,000 limit
                // and is dropped.
                if (bytes.length > MAX_BANNER_BYTES) {
                    LoggingHandler.sulog.warn("Tab-list banner {} is {} bytes (> {} limit); ignoring it.",
                            file, bytes.length, MAX_BANNER_BYTES);
                    bannerPng = new byte[0];
                } else {
                    bannerPng = bytes;
                }
            } else {
                bannerPng = new byte[0];
            }
        } catch (IOException e) {
            LoggingHandler.sulog.warn("Failed to read tab-list banner " + file, e);
            bannerPng = new byte[0];
        }
    }

    /**
     * Send the banner to one player. No-op while the module is disabled; otherwise lazily loads
     * the file if it hasn't been read yet.
     */
    private static void sendBanner(ServerPlayer player) {
        if (!enabled) return;
        if (bannerPng == null) loadBanner();
        // When no banner is present an empty array is still sent.
        NetworkUtils.sendTo(new PacketTabListBanner(bannerPng), player);
    }

    /** Re-read the banner from disk and push it to every player. Called from {@link #bakeConfig(boolean)}. */
    public static void reloadBanner() {
        // Reads the file even when the module is disabled or no server is up; only the sending is
        // skipped.
        loadBanner();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) sendBanner(player);
    }

    /** Resolve {@code {server}}: the configured override, else the shard id (even when sharding
     *  is off), else empty. */
    private static String serverName() {
        // isBlank, so a whitespace-only override falls through to the shard id.
        if (!serverName.isBlank()) return serverName;
        String id = ShardConfig.get().serverId;
        return id != null && !id.isBlank() ? id : "";
    }

    private static int onlineCount(MinecraftServer server, ServerPlayer viewer, ShardTabList.OnlineTally tally) {
        // With a tally the count is network-wide. Without one it counts the local players that
        // canSee allows for this viewer.
        if (tally != null) return tally.forViewer(viewer.m_20148_());
        int count = 0;
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (CommandVanish.canSee(viewer, p.m_20148_())) count++;
        return count;
    }

    private static int maxCount(MinecraftServer server) {
        if (KeyGate.unlocked()) {
            int cap = ShardConfig.get().networkPlayerCap;
            // A cap of 0 or below counts as unset: cap 0 gives 150, cap 80 gives 80. Without the
            // key, m_7418_ on the server is used instead.
            return cap > 0 ? cap : FULL_KEY_NETWORK_MAX;
        }
        return server.m_7418_();
    }

    private static String buildString(String raw, ServerPlayer player, MinecraftServer server,
            ShardTabList.OnlineTally tally) {
        // Placeholders are filled in first, then the literal backslash-n pair becomes a line
        // break, and colour codes are converted last.
        String s = raw
                .replace("{player}", player.m_36316_().getName())
                .replace("{online}", Integer.toString(onlineCount(server, player, tally)))
                .replace("{max}", Integer.toString(maxCount(server)))
                .replace("{server}", serverName())
                .replace("\\n", "\n");
        return ChatOutputHandler.formatColors(s);
    }

    /** Send this player's header/footer (skipped when unchanged). {@code tally} is the
     *  network-online snapshot for the {@code {online}} count (null: the local count). */
    private static void send(ServerPlayer player, MinecraftServer server, ShardTabList.OnlineTally tally) {
        if (!enabled) return;
        String h = buildString(header, player, server, tally);
        String f = buildString(footer, player, server, tally);
        // The NUL separator keeps the header/footer boundary distinct: "ab"+"c" and "a"+"bc" would
        // otherwise cache as the same string.
        String combined = h + "\0" + f;
        // An identical combined string means nothing is resent, which keeps the 40-tick refresh
        // from resending unchanged text.
        if (combined.equals(lastTab.get(player.m_20148_()))) return;
        lastTab.put(player.m_20148_(), combined);
        player.f_8906_.m_9829_(new ClientboundTabListPacket(Component.m_237113_(h), Component.m_237113_(f)));
    }

    /**
     * Send this module's tab text to every player, and drop the cache for anyone who left so it
     * doesn't grow. Does nothing while the module is disabled or no server is running.
     */
    public static void refreshAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !enabled) return;
        // One tally serves every player in this pass. It is null when sharding is inactive or
        // before the first sync, which gives local counts.
        ShardTabList.OnlineTally tally = ShardSync.active() ? ShardTabList.tallyOnline() : null;
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            online.add(player.m_20148_());
            send(player, server, tally);
        }
        // Drops cache entries for players not seen in this pass, so the map never holds more than
        // the current online list.
        lastTab.keySet().retainAll(online);
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // A new connection has no tab text yet, so forget what was sent to an earlier session.
        lastTab.remove(player.m_20148_());
        // With sharding on, key the {online} count to the whole network, not just this server.
        if (server != null) send(player, server, ShardSync.active() ? ShardTabList.tallyOnline() : null);
        sendBanner(player);
        // Capture the joiner's skin and show them the remote shard players.
        ShardTabList.onLocalJoin(player);
    }

    @Override
    public void load(ForgeConfigSpec.Builder BUILDER, boolean isReload) {
        BUILDER.push("General");
        cfgEnabled = BUILDER
                .comment("Set a custom header/footer on the player-list (tab).")
                .define("enabled", true);
        cfgHeader = BUILDER
                .comment("Tab-list header (the server name shown above the list). &-colour codes, \\n for",
                         "extra lines, and {online}/{max}/{player}/{server} placeholders are supported.",
                         "{online} is the whole network when sharding is on (else this server). {max} is the network's",
                         "capacity on a server holding Bravotec's Key, and this server's own player cap on any other tier.",
                         "{server} is which server the player is connected to.")
                .define("header", "&6&l{server}\\n&7Welcome, {player}!");
        cfgFooter = BUILDER
                .comment("Tab-list footer (shown below the list). Same formatting as the header.")
                .define("footer", "&7{online}/{max} online");
        cfgServerName = BUILDER
                .comment("What {server} shows. Leave empty to use the shard id from shard.json,",
                         "which is what you want on a network: each server already reports its own name",
                         "(hub, smp, open-1, open-2). Set it to override that with a friendlier label, or on a",
                         "single server that never enabled sharding and so reports the default id 'smp'.")
                .define("serverName", "");
        BUILDER.pop();
    }

    @Override
    public void bakeConfig(boolean reload) {
        // The fields are set before refreshAll so the resend uses the new header, footer and
        // server name.
        enabled = cfgEnabled.get();
        header = cfgHeader.get();
        footer = cfgFooter.get();
        serverName = cfgServerName.get();
        // Re-send the tab text to every online player.
        refreshAll();
        // Re-read the banner from disk; it is only sent while the module is enabled.
        reloadBanner();
    }

    @Override
    public ConfigData returnData() {
        return data;
    }
}
