package net.bravotec.shuruisutilities.jail;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.dev.sdu.diagnostics.HitDiagnostics;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.commons.selections.WarpPoint;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.ConfigData;
import net.bravotec.shuruisutilities.core.config.ConfigLoaderBase;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.jail.commands.CommandJail;
import net.bravotec.shuruisutilities.jail.commands.CommandSetJail;
import net.bravotec.shuruisutilities.jail.commands.CommandUnjail;
import net.bravotec.shuruisutilities.shard.JailReleaseOrders;
import net.bravotec.shuruisutilities.shard.ShardConfig;
import net.bravotec.shuruisutilities.shard.ShardDimensions;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.shard.ShardSync;
import net.bravotec.shuruisutilities.shard.ShardTransfer;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.slf4j.Logger;

/**
 * Jail module. Holds per-module config (containment radius, default jail,
 * whether to block/restrict what a jailed player can do). The jail <em>data</em>
 * lives in {@link JailData} — this module supplies the commands, the containment
 * tick, and the interaction lockdown around it.
 *
 * <p>A jailed player may not move more than {@code containmentRadius} blocks from
 * the jail, may not leave its dimension, may not break/place/interact, may not
 * teleport or switch servers, and may not run any command outside the allow-list.
 * {@code restrictCommands} turns the allow-list off.
 */
@SUModule(name = "Jail", parentMod = ShuruisUtilities.class, version = 1)
public class JailModule extends ConfigLoaderBase
{
    private static final Logger LOGGER = LogUtils.getLogger();

    private static ForgeConfigSpec JAIL_CONFIG;
    private static final ConfigData data = new ConfigData("Jail", JAIL_CONFIG, new ForgeConfigSpec.Builder());

    public static final String PERM = "su.jail";
    public static final String PERM_UNJAIL = "su.jail.unjail";
    public static final String PERM_SET = "su.jail.set";
    /** Grant to a player to make them immune to being jailed. */
    public static final String PERM_EXEMPT = "su.jail.exempt";

    // ── Config ───────────────────────────────────────────────────────────────

    /** Blocks from the jail point before a jailed player is teleported back. */
    private static double radius = 12.0;
    private static String defaultJail = "";
    private static boolean blockInteractions = true;
    private static boolean restrictCommands = true;
    /**
     * This also serves as the default for the allowedCommands config entry. bakeConfig replaces it
     * with a copy of the configured list.
     */
    private static List<String> allowedCommands = Arrays.asList("jail", "help", "rules", "msg", "tell", "r", "w");

    private static ForgeConfigSpec.ConfigValue<Double> cfgRadius;
    private static ForgeConfigSpec.ConfigValue<String> cfgDefaultJail;
    private static ForgeConfigSpec.ConfigValue<Boolean> cfgBlockInteractions;
    private static ForgeConfigSpec.ConfigValue<Boolean> cfgRestrictCommands;
    private static ForgeConfigSpec.ConfigValue<List<? extends String>> cfgAllowedCommands;

    /**
     * Teleport and server-switching command roots. Always blocked for jailed players, with no
     * config off-switch.
     */
    private static final Set<String> TELEPORT_COMMANDS = new HashSet<>(Arrays.asList(
            "tp", "tpa", "teleport", "tppos", "back", "bed", "home", "jump", "top", "spawn",
            "warp", "pwarp", "pw", "personalwarp"
    ));
    private static final Set<String> SERVER_SWITCH_COMMANDS = new HashSet<>(Arrays.asList(
            "server", "servers"
    ));

    /**
     * Ticks between sweeps for forced-release orders of online jailed players. On a standalone
     * server the whole sweep is skipped.
     */
    private static final int RELEASE_SWEEP_TICKS = 100; // ~5s
    /**
     * This is a per-instance counter, reset to 0 on each sweep.
     */
    private int releaseSweepTimer;

    /** The configured jail points, cached for the hot containment path. */
    private static Map<String, JailPoint> jailCache = new TreeMap<>();

    public JailModule()
    {
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event)
    {
        if (!PublicContent.moduleEntitled("Jail"))
            return;
        SUCommandManager.registerCommand(new CommandJail(true), event.getDispatcher());
        SUCommandManager.registerCommand(new CommandUnjail(true), event.getDispatcher());
        SUCommandManager.registerCommand(new CommandSetJail(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event)
    {
        APIRegistry.perms.registerPermission(PERM, DefaultPermissionLevel.OP, "Allow jailing players");
        APIRegistry.perms.registerPermission(PERM_UNJAIL, DefaultPermissionLevel.OP, "Allow releasing players from jail");
        APIRegistry.perms.registerPermission(PERM_SET, DefaultPermissionLevel.OP, "Allow creating/deleting jails");
        APIRegistry.perms.registerPermission(PERM_EXEMPT, DefaultPermissionLevel.NONE, "Prevents a player from being jailed");
        reloadJails();
    }

    public static Map<String, JailPoint> getJails()
    {
        return jailCache;
    }

    public static void reloadJails()
    {
        // The map is replaced rather than cleared and refilled, so code holding an earlier
        // getJails() result keeps a complete view.
        jailCache = new TreeMap<>(DataManager.getInstance().loadAll(JailPoint.class));
    }

    /** The configured default jail, falling back to the first jail defined. Null if none exist. */
    public static String defaultJailName(Map<String, JailPoint> jails)
    {
        // A blank name, or one naming no defined jail, falls through to the fallback below.
        if (!defaultJail.isBlank() && jails.containsKey(defaultJail))
            return defaultJail;
        // The cache is a TreeMap, so the fallback is the alphabetically first name. With jails "b"
        // and "a", it returns "a".
        return jails.isEmpty() ? null : jails.keySet().iterator().next();
    }

    // ── Containment ──────────────────────────────────────────────────────────

    /**
     * Teleport a player to a point, preserving its facing. Does nothing if the point's level is not
     * loaded on this server.
     */
    public static void sendTo(ServerPlayer player, WarpPoint point)
    {
        ServerLevel level = point.getWorld();
        if (level != null)
            player.m_8999_(level, point.getX(), point.getY(), point.getZ(), point.getYaw(), point.getPitch());
    }

    /**
     * Take a player out of jail: clear them, then send them back to where they were recorded before
     * they were jailed — but only if that point is in a dimension this server hosts.
     */
    public static void release(ServerPlayer player)
    {
        WarpPoint back = JailData.returnPoint(player);
        // The return point is read before clear. Clear runs even when there turns out to be
        // nowhere to send the player back.
        JailData.clear(player);
        if (back == null || back.getWorld() == null)
            return;
        ResourceKey<Level> dim = parseDimension(back.getDimension());
        // An unparseable dimension does not stop the teleport. Only a parsed dimension that this
        // server does not host does.
        if (dim != null && !ShardDimensions.hosts(dim))
            return;
        sendTo(player, back);
    }

    // ── Cross-shard routing ──────────────────────────────────────────────────
    //
    // A jail point names a dimension, and that dimension may be hosted by another shard. Such a jail is
    // reached by handing the player off to the owning shard rather than by teleporting.

    /** Resolve a stored dimension name, or null if it is not a well-formed id (so we never throw). */
    static ResourceKey<Level> parseDimension(String id)
    {
        ResourceLocation loc = ResourceLocation.m_135820_(id);
        return loc == null ? null : ResourceKey.m_135785_(Registries.f_256858_, loc);
    }

    static ResourceKey<Level> jailDimension(JailPoint jp)
    {
        return parseDimension(jp.getDimension());
    }

    /** The shard recorded as owning a dimension, or null if none is recorded or it is this server. */
    static String jailHost(ResourceKey<Level> dim)
    {
        String target = ShardDimensions.owner(dim);
        if (target == null || target.isBlank())
            return null;
        // A recorded owner equal to this server's id, ignoring case ("Lobby" against "lobby"),
        // counts as no other host.
        return target.equalsIgnoreCase(ShardConfig.get().serverId) ? null : target;
    }

    /** How {@link #placeInJail} put a player in a jail. */
    public enum PlaceResult
    {
        /** They are in the jail now — this server hosts the point. */
        PLACED,
        /** Another shard hosts the point and they have been handed off to it. They must stay connected. */
        HANDED_OFF,
        /** No shard is on record as owning the point's dimension, so there is nowhere to send them. */
        NO_HOST
    }

    /** Whether a point can be placed from here at all — ours, or another shard's that we know about. */
    public static boolean canPlace(JailPoint jp)
    {
        ResourceKey<Level> dim = jailDimension(jp);
        // An unparseable dimension counts as local, matching placeInJail, which then teleports
        // directly.
        return dim == null || ShardDimensions.hosts(dim) || jailHost(dim) != null;
    }

    /**
     * Put an already-jailed player in {@code jp}, wherever it actually is: teleport them if this server
     * hosts the point, otherwise hand them off to the shard that owns it. The caller has established the
     * {@link JailData} state; this only moves the player to match it.
     */
    public static PlaceResult placeInJail(ServerPlayer player, String jailName, JailPoint jp)
    {
        ResourceKey<Level> dim = jailDimension(jp);
        // An unparseable dimension is teleported to directly, the same as a hosted one.
        if (dim == null || ShardDimensions.hosts(dim))
        {
            sendTo(player, jp);
            return PlaceResult.PLACED;
        }
        String target = jailHost(dim);
        if (target == null)
        {
            LOGGER.warn("[jail] Jail '{}' is in {}, which this server does not host and no other shard is recorded as owning; cannot jail {} there.",
                    jailName, dim.m_135782_(), player.m_36316_().getName());
            return PlaceResult.NO_HOST;
        }
        // Mark before connect. The receiving shard's onLogin only places the player if isPending
        // is already true when they arrive.
        JailHandoff.mark(player, jailName);
        LOGGER.info("[jail] Handing {} to '{}' to be jailed in '{}'.",
                player.m_36316_().getName(), target, jailName);
        ShardTransfer.connect(player, target);
        return PlaceResult.HANDED_OFF;
    }

    /**
     * LOW priority makes this run after normal-priority login handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        // A player handed off here to be jailed is placed from the carried intent.
        if (JailHandoff.isPending(player))
        {
            completeJailHandoff(player);
            return;
        }

        if (!JailData.isJailed(player))
            return;

        // Look in the background for a forced-release order raised while they were away.
        if (ShardSync.active())
        {
            MinecraftServer server = player.m_20194_();
            UUID id = player.m_20148_();
            ShardExecutor.submit(() ->
            {
                Set<UUID> orders = JailReleaseOrders.pending();
                if (orders.contains(id) && server != null)
                {
                    // The order is consumed before the player is looked up again, so it is spent
                    // even if they have logged off by then.
                    JailReleaseOrders.consume(id);
                    // Hand work back to the tick thread for anything that touches the live game.
                    server.execute(() ->
                    {
                        ServerPlayer live = server.m_6846_().m_11259_(id);
                        // The player is re-fetched by UUID and re-checked, since they may have
                        // left, or been released by the expiry check below, before this runs.
                        if (live != null && JailData.isJailed(live))
                        {
                            release(live);
                            ChatOutputHandler.chatConfirmation(live, "You have been released from jail.");
                        }
                    });
                }
            });
        }

        long until = JailData.releaseTime(player);
        // A release time of 0 or less means no expiry. Otherwise it is compared with wall-clock
        // milliseconds, so time spent offline counts toward the sentence.
        if (until > 0 && System.currentTimeMillis() >= until)
        {
            release(player);
            ChatOutputHandler.chatConfirmation(player, "Your jail sentence expired while you were away.");
            return;
        }

        // A jail name with no defined jail leaves the player jailed but unmoved.
        JailPoint jp = jailCache.get(JailData.jailName(player));
        if (jp == null)
            return;

        // A jail in another shard's dimension: send them back there.
        ResourceKey<Level> dim = jailDimension(jp);
        // Same rule as placeInJail: only a parsed dimension hosted elsewhere triggers a handoff.
        if (dim != null && !ShardDimensions.hosts(dim))
        {
            reissueJailHandoff(player, dim);
            return;
        }

        sendTo(player, jp);
        ChatOutputHandler.chatWarning(player, "You are still jailed.");
    }

    /**
     * Place a player who arrived carrying a jail intent. The intent is dropped (not forwarded again) if it
     * has expired, names an unknown jail, or names a jail this server does not host; it is always cleared.
     */
    private void completeJailHandoff(ServerPlayer player)
    {
        // The finally clears the intent on every path: expiry, unknown jail, wrong dimension and a
        // thrown error. Throwable is caught so a failure stays inside this login handler.
        try
        {
            if (JailHandoff.expired(player))
                return;
            String jailName = JailHandoff.jailName(player);
            JailPoint jp = jailCache.get(jailName);
            if (jp == null)
            {
                LOGGER.warn("[jail] {} arrived to be jailed in '{}', which is not defined on this server; "
                        + "dropping the intent.", player.m_36316_().getName(), jailName);
                return;
            }
            ResourceKey<Level> dim = jailDimension(jp);
            if (dim != null && !ShardDimensions.hosts(dim))
            {
                // Because the intent is never forwarded again, one intent leads to at most one
                // transfer.
                LOGGER.warn("[jail] {} arrived carrying a jail intent for '{}' in {}, which this server does not host; dropping the intent and leaving them where they loaded rather than forwarding again.",
                        player.m_36316_().getName(), jailName, dim.m_135782_());
                return;
            }
            sendTo(player, jp);
            ChatOutputHandler.chatWarning(player, "You are still jailed.");
            LOGGER.info("[jail] Placed {} in jail '{}' on arrival.", player.m_36316_().getName(), jailName);
        }
        catch (Throwable t)
        {
            LOGGER.error("[jail] Could not place {} on arrival: {}", player.m_36316_().getName(), t.toString());
        }
        finally
        {
            JailHandoff.clear(player);
        }
    }

    /**
     * Send a still-jailed player to the shard that owns their jail's dimension. If no other shard is
     * recorded as owning it, they are left where they are.
     */
    private void reissueJailHandoff(ServerPlayer player, ResourceKey<Level> dim)
    {
        String jailName = JailData.jailName(player);
        String target = jailHost(dim);
        if (target == null)
        {
            LOGGER.warn("[jail] {} is jailed in '{}' ({}), which this server does not host, but no other shard is recorded as owning it; leaving them put rather than starting a transfer loop.",
                    player.m_36316_().getName(), jailName, dim.m_135782_());
            return;
        }
        JailHandoff.mark(player, jailName);
        ChatOutputHandler.chatWarning(player, "You are still jailed. Returning you to your cell.");
        LOGGER.info("[jail] {} logged in on '{}' still jailed elsewhere; sending them to '{}' for jail '{}'.",
                player.m_36316_().getName(), ShardConfig.get().serverId, target, jailName);
        ShardTransfer.connect(player, target);
    }

    /**
     * Poll forced-release orders for online jailed players every {@link #RELEASE_SWEEP_TICKS} ticks.
     * Only runs while shard sync is active.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END || !ShardSync.active())
            return;

        // The counter only advances while shard sync is active. At 20 ticks per second, 100 ticks
        // gives a sweep about every 5 seconds.
        if (++releaseSweepTimer < RELEASE_SWEEP_TICKS)
            return;
        releaseSweepTimer = 0;

        MinecraftServer server = event.getServer();
        // With no one online no order can be acted on, so no background work is submitted.
        if (server == null || server.m_6846_().m_11314_().isEmpty())
            return;

        ShardExecutor.submit(() ->
        {
            // Orders for players not online here stay pending, and onLogin acts on them when that
            // player next joins.
            Set<UUID> orders = JailReleaseOrders.pending();
            if (orders.isEmpty())
                return;
            // Mutate live player state on the tick thread, then clear the orders we acted on.
            server.execute(() ->
            {
                for (UUID id : orders)
                {
                    ServerPlayer player = server.m_6846_().m_11259_(id);
                    if (player == null)
                        continue;
                    // Orders are consumed for each online player named, even one no longer jailed,
                    // so stale orders do not linger. The consume goes back to the shard executor,
                    // off the tick thread.
                    ShardExecutor.submit(() -> JailReleaseOrders.consume(id));
                    if (JailData.isJailed(player))
                    {
                        release(player);
                        ChatOutputHandler.chatConfirmation(player, "You have been released from jail.");
                    }
                }
            });
        });
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
            return;
        if (!JailData.isJailed(player))
            return;

        long until = JailData.releaseTime(player);
        // This uses the same expiry rule as onLogin, checked on every player tick.
        if (until > 0 && System.currentTimeMillis() >= until)
        {
            release(player);
            ChatOutputHandler.chatConfirmation(player, "You have been released from jail.");
            return;
        }

        JailPoint jp = jailCache.get(JailData.jailName(player));
        if (jp == null || jp.getWorld() == null)
            return;

        // Containment is only enforced where the jail lives; a jail in another shard's dimension is
        // not contained from here.
        ResourceKey<Level> dim = jailDimension(jp);
        if (dim != null && !ShardDimensions.hosts(dim))
            return;

        // Contain to the same dimension and within the radius.
        boolean wrongDim = !player.m_9236_().m_46472_().m_135782_().toString().equals(jp.getDimension());
        // The check is strictly greater. With radius 12, a distance of 12.0 is allowed and 12.1 is
        // sent back. It runs on every player tick.
        if (wrongDim || jp.distance(player) > radius)
            sendTo(player, jp);
    }

    // ── Interaction lockdown ─────────────────────────────────────────────────

    /**
     * Command lockdown for jailed players, keyed on the root command name. Teleport and server-switch
     * commands are always refused; any other command outside the allow-list is refused while
     * {@code restrictCommands} is on.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onCommand(CommandEvent event)
    {
        // Only player sources are checked. Console and other non-player sources pass through.
        if (!(event.getParseResults().getContext().getSource().m_81373_() instanceof ServerPlayer player))
            return;
        if (!JailData.isJailed(player))
            return;

        // Only the root node counts, and it is lower-cased below, so "/TP x" matches "tp". A parse
        // with no nodes yields "", which passes only if "" is in the allow-list or restriction is
        // off.
        String name = event.getParseResults().getContext().getNodes().isEmpty()
                ? ""
                : event.getParseResults().getContext().getNodes().get(0).getNode().getName();

        name = name.toLowerCase();

        // These checks come before the allow-list, so listing "tp" in allowedCommands does not
        // unblock it.
        if (TELEPORT_COMMANDS.contains(name))
        {
            event.setCanceled(true);
            ChatOutputHandler.chatError(player, "You cannot teleport while jailed.");
            return;
        }

        if (SERVER_SWITCH_COMMANDS.contains(name))
        {
            event.setCanceled(true);
            ChatOutputHandler.chatError(player, "You cannot switch servers while jailed.");
            return;
        }

        if (!restrictCommands || allowedCommands.contains(name))
            return;

        event.setCanceled(true);
        ChatOutputHandler.chatError(player, "You cannot use that command while jailed.");
    }

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event)
    {
        if (blockInteractions && event.getPlayer() instanceof ServerPlayer p && JailData.isJailed(p))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent event)
    {
        if (blockInteractions && event.getEntity() instanceof ServerPlayer p && JailData.isJailed(p))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public void onInteract(PlayerInteractEvent event)
    {
        // Some PlayerInteractEvent subtypes are not cancelable, and setCanceled throws on those,
        // so they are let through.
        if (blockInteractions && event.isCancelable() && event.getEntity() instanceof ServerPlayer p
                && JailData.isJailed(p))
            event.setCanceled(true);
    }

    /**
     * Cancels melee attacks ({@link AttackEntityEvent}) by a jailed attacker.
     * {@link #onLivingAttack} covers the non-melee damage sources.
     */
    @SubscribeEvent
    public void onAttack(AttackEntityEvent event)
    {
        if (blockInteractions && event.getEntity() instanceof ServerPlayer p && JailData.isJailed(p))
        {
            HitDiagnostics.denied(p, event.getTarget(), "JailModule", "onAttack", "jail",
                    "attacker is jailed and jail.blockInteractions is on");
            event.setCanceled(true);
        }
    }

    /** Whether the jail block-interactions lockdown is on. */
    public static boolean blocksInteractions()
    {
        return blockInteractions;
    }

    @SubscribeEvent
    public void onLivingAttack(LivingAttackEvent event)
    {
        if (blockInteractions && event.getSource().m_7639_() instanceof ServerPlayer p && JailData.isJailed(p))
        {
            HitDiagnostics.denied(p, event.getEntity(), "JailModule", "onLivingAttack", "jail",
                    "attacker is jailed and jail.blockInteractions is on (non-melee damage path)");
            event.setCanceled(true);
        }
    }

    // ── Config plumbing ──────────────────────────────────────────────────────

    @Override
    public void load(ForgeConfigSpec.Builder BUILDER, boolean isReload)
    {
        BUILDER.push("General");
        cfgRadius = BUILDER.comment("How far (in blocks) a jailed player may move from the jail before being teleported back.")
                .define("containmentRadius", 12.0);
        cfgDefaultJail = BUILDER.comment("Jail used by /jail when no jail name is given. Blank = first jail defined.")
                .define("defaultJail", "");
        cfgBlockInteractions = BUILDER.comment("Prevent jailed players from breaking/placing blocks, interacting, and dealing any damage (melee, arrows, potions, etc.).")
                .define("blockInteractions", true);
        cfgRestrictCommands = BUILDER.comment("Prevent jailed players from using commands outside the allow-list below.")
                .define("restrictCommands", true);
        cfgAllowedCommands = BUILDER.comment("Commands jailed players may still use (root command name, lower-case).")
                .defineList("allowedCommands", allowedCommands, o -> o instanceof String);
        BUILDER.pop();
    }

    @Override
    public void bakeConfig(boolean reload)
    {
        // Config values are copied into static fields, so the per-tick and per-event checks read
        // plain fields.
        radius = cfgRadius.get();
        defaultJail = cfgDefaultJail.get();
        blockInteractions = cfgBlockInteractions.get();
        restrictCommands = cfgRestrictCommands.get();
        // The configured list is copied into a new list rather than kept by reference.
        allowedCommands = new ArrayList<>(cfgAllowedCommands.get());
    }

    @Override
    public ConfigData returnData()
    {
        return data;
    }
}
