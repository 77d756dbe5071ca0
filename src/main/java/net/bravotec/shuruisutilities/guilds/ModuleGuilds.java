/*
 * Forge event listener for the guilds module. On command registration it adds the guild,
 * guild-chat and ally-chat commands, but only when the module is both entitled and active. On
 * server start it registers permissions, loads guild data, installs a fresh protection handler and
 * starts the raid manager; on stop it saves, clears raids and removes the handler. Player login,
 * death, logout and entity-tracking events are passed to the raid manager when one exists. The
 * server tick drives the raid tick every tick and a power refresh every 200 ticks. Chat from
 * players on the guild or ally channel is rerouted, and the vanilla broadcast is cancelled.
 */
package net.bravotec.shuruisutilities.guilds;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.chat.ChatChannels;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.guilds.commands.CommandAllyChat;
import net.bravotec.shuruisutilities.guilds.commands.CommandGuild;
import net.bravotec.shuruisutilities.guilds.commands.CommandGuildChat;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.guilds.network.GuildClaimSync;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaidManager;
import net.bravotec.shuruisutilities.guilds.raid.clone.GuildRaidCloneEntity;
import net.bravotec.shuruisutilities.guilds.raid.clone.GuildRaidClones;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Guilds module — wires the protection, chat, command, raid and power hooks.
 *
 * Guild chat is optional and toggled per command ("toggle"), message, or "send"
 * (plain chat is untouched until the player opts in).
 */
@SUModule(name = "Guilds", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleGuilds {

    /**
     * Permission nodes registered in serverStarting: PERM is the parent and gets only a
     * description, while the other three carry default levels (ALL for use, OP for admin and
     * bypass).
     */
    public static final String PERM = "su.guilds";
    public static final String PERM_USE = "su.guilds.use";
    public static final String PERM_ADMIN = "su.guilds.admin";
    public static final String PERM_BYPASS = "su.guilds.admin.bypass";

    /** Throttle for the in-memory power recompute (server ticks). */
    private int powerTick = 0;

    /** Protection handler registered for the running server, if any. */
    private GuildProtectionHandler protectionHandler;

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // Both gates must pass, or none of the three commands is registered; no other handler in
        // this class checks these gates.
        if (!PublicContent.moduleEntitled("Guilds")) return;
        if (!PoposLimits.moduleActive("Guilds")) return;
        SUCommandManager.registerCommand(new CommandGuild(true), event.getDispatcher());
        SUCommandManager.registerCommand(new CommandGuildChat(true), event.getDispatcher());
        SUCommandManager.registerCommand(new CommandAllyChat(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        APIRegistry.perms.registerPermissionDescription(PERM, "Guilds module");
        APIRegistry.perms.registerPermission(PERM_USE, DefaultPermissionLevel.ALL, "Create and use guilds");
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP, "Administer any guild");
        APIRegistry.perms.registerPermission(PERM_BYPASS, DefaultPermissionLevel.OP, "Bypass guild territory protection");

        // Guild data is loaded before the protection handler and raid manager are set up.
        GuildManager.load();
        // Unregistering any handler left from an earlier start keeps exactly one instance on the
        // bus; without it, a second start in the same process would leave two handlers receiving
        // every protection event.
        if (protectionHandler != null) MinecraftForge.EVENT_BUS.unregister(protectionHandler);
        protectionHandler = new GuildProtectionHandler();
        MinecraftForge.EVENT_BUS.register(protectionHandler);
        // Every handler below checks GuildRaidManager.get() for null before using it.
        GuildRaidManager.init(event.getServerLifecycleEvent().getServer());
    }

    @SubscribeEvent
    public void serverStopping(SUModuleEvent.SUModuleServerStoppingEvent event) {
        // Guilds are saved first, then raids are cleared and the protection handler is dropped;
        // the null check lets a stop arrive without a matching start.
        GuildManager.saveAll();
        GuildRaidManager.clear();
        if (protectionHandler != null) {
            MinecraftForge.EVENT_BUS.unregister(protectionHandler);
            protectionHandler = null;
        }
    }

    /** Refresh power, push the guild claims and restore raid-stranded players on login. */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Each login refreshes power and pushes claims; stranded players are restored only
            // when a raid manager exists.
            GuildManager.refreshMemberPower(sp);
            GuildClaimSync.sendTo(sp);
            var mgr = GuildRaidManager.get();
            if (mgr != null) mgr.restoreStrandedOnLogin(sp);
        }
    }

    /** Report player deaths to the raid manager. */
    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            var mgr = GuildRaidManager.get();
            if (mgr != null) mgr.notePlayerDeath(sp);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            var mgr = GuildRaidManager.get();
            // The value from m_20148_ is the same key used for guild and chat-channel lookups
            // elsewhere in this class.
            if (mgr != null) mgr.notePlayerDisconnect(sp.m_20148_());
        }
    }

    @SubscribeEvent
    public void onStartTrackingClone(PlayerEvent.StartTracking event) {
        // Fires only when a player starts tracking a raid clone, and the clone's appearance is
        // sent to that single watcher.
        if (event.getEntity() instanceof ServerPlayer watcher
                && event.getTarget() instanceof GuildRaidCloneEntity clone) {
            GuildRaidClones.sendAppearanceOnTrack(clone, watcher);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase on the server side passes, so each of the steps below runs once per
        // server tick.
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END) return;
        var mgr = GuildRaidManager.get();
        // The raid tick is not throttled and runs before the counter check below, so raids advance
        // every tick.
        if (mgr != null) mgr.tick();
        // The counter reaches 200 on the 200th call and is then reset to 0. At 20 ticks per second
        // this is about ten seconds between power refreshes.
        if (++powerTick < 200) return; // ~10 seconds
        powerTick = 0;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // If no server is available, this round is skipped, but the counter has already been
        // reset, so the next attempt comes 200 ticks later.
        if (server == null) return;
        // Refresh power for every online player, then flush it.
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            GuildManager.refreshMemberPower(sp);
        }
        // A single flush follows the whole loop rather than one per player.
        GuildManager.flushMemberPower();
    }

    /**
     * Auto-claim handling for each player.
     * Runs only on the logical server, at the end of the player's tick.
     */
    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Same gate as the server tick; this runs for every online player on every tick, so
        // handleAutoClaim decides for itself whether to act.
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        CommandGuild.handleAutoClaim(sp);
    }

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        ServerPlayer sp = event.getPlayer();
        if (sp == null) return;
        GuildChat.Channel channel = GuildChat.channelOf(sp.m_20148_());
        // A PUBLIC message leaves the event uncancelled, so vanilla delivers it normally.
        if (channel == GuildChat.Channel.PUBLIC) return; // pass through to vanilla
        Guild guild = GuildManager.guildOf(sp.m_20148_());
        if (guild == null) {
            // Not in a guild anymore — quietly reset to public.
            GuildChat.setChannel(sp.m_20148_(), GuildChat.Channel.PUBLIC);
            // The event is not cancelled here, so this one message still goes out publicly.
            return;
        }
        String raw = event.getRawText();
        String name = sp.m_36316_().getName();
        // Any channel other than GUILD reaching this point goes to allies; PUBLIC has already
        // returned above.
        if (channel == GuildChat.Channel.GUILD)
            GuildChat.sendToGuild(guild, GuildChat.formatGuild(name, raw));
        else
            GuildChat.sendToAllies(guild, GuildChat.formatAlly(name, raw));
        // Social spy sees all guild chat — mirror it into the spy channel.
        try {
            // The mirror is wrapped so that a failure only logs at debug level; the guild or ally
            // message has already been sent by then.
            ChatChannels.send("spy",
                    ChatChannels.formatSpyGuild(guild.name, name, raw));
        } catch (Throwable t) {
            LoggingHandler.sulog.debug("[guilds] Could not mirror guild chat to social spy: {}", t.toString());
        }
        // Cancelling last stops the vanilla broadcast, and it happens even when the spy mirror
        // failed.
        event.setCanceled(true);
    }
}
