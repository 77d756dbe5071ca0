/*
 * Screens and routes chat for the Chat module and registers its five commands on each command
 * registration. A typed line goes through onChat at high priority, which drops it for a muted
 * player or moves it into the admin or staff channel. A command goes first through onCommandMuted,
 * also at high priority, which cancels a muted player's /msg or /r. Then it reaches
 * onPrivateMessage at lowest priority, which skips cancelled events, so a refused message is never
 * recorded for /r or shown to spies. Channel, spy and reply state lives in ChatChannels and
 * CommandReply, not here.
 */
package net.bravotec.shuruisutilities.chat;

import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.chat.command.CommandAdminChat;
import net.bravotec.shuruisutilities.chat.command.CommandReply;
import net.bravotec.shuruisutilities.chat.command.CommandSocialSpy;
import net.bravotec.shuruisutilities.chat.command.CommandStaffChat;
import net.bravotec.shuruisutilities.chat.command.CommandTempMute;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

/** Chat: the admin and staff channels, social spy, private-message replies and temporary mutes. */
@SUModule(name = "Chat", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleChat {

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // Each command is built anew with its enabled flag set to true and handed to the manager
        // with the same dispatcher.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        SUCommandManager.registerCommand(new CommandAdminChat(true), d);
        SUCommandManager.registerCommand(new CommandStaffChat(true), d);
        SUCommandManager.registerCommand(new CommandSocialSpy(true), d);
        SUCommandManager.registerCommand(new CommandTempMute(true), d);
        SUCommandManager.registerCommand(new CommandReply(true), d);
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        // Three nodes, OP by default, that ChatChannels.canRead checks, so admin, staff and spy
        // access can be granted apart from operator status.
        APIRegistry.perms.registerPermission(ChatChannels.PERM_ADMIN, DefaultPermissionLevel.OP, "Read and write admin chat");
        APIRegistry.perms.registerPermission(ChatChannels.PERM_STAFF, DefaultPermissionLevel.OP, "Read and write staff chat");
        APIRegistry.perms.registerPermission(ChatChannels.PERM_SPY, DefaultPermissionLevel.OP, "See private messages and guild chat");
    }

    /**
     * Ahead of guild chat and the public broadcast: a muted player's line goes nowhere, and a
     * player in the admin or staff channel talks there instead of in public.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // refuseMuted tells the player how long is left and clears a mute that has expired;
        // cancelling keeps the line out of every lower-priority listener.
        if (ChatChannels.refuseMuted(player)) {
            event.setCanceled(true);
            return;
        }
        ChatChannels.Channel channel = ChatChannels.channelOf(player.m_20148_());
        // Public talkers are left to the normal chat path untouched.
        if (channel == ChatChannels.Channel.PUBLIC) return;
        String name = player.m_36316_().getName();
        // These strings are the channel names that ChatChannels.canRead and ChatChannels.send
        // switch on.
        String key = channel == ChatChannels.Channel.ADMIN ? "admin" : "staff";
        // A player who lost access since switching falls back to public chat.
        if (!ChatChannels.canRead(player, key)) {
            // The event is not cancelled here, so this one line goes out in public chat.
            ChatChannels.setChannel(player.m_20148_(), ChatChannels.Channel.PUBLIC);
            return;
        }
        // The sender can read this channel, so they also see their own line; send also writes it
        // to the log.
        ChatChannels.send(key, channel == ChatChannels.Channel.ADMIN
                ? ChatChannels.formatAdmin(name, event.getRawText()) : ChatChannels.formatStaff(name, event.getRawText()));
        event.setCanceled(true);
    }

    /** A muted player's private messages are refused before anything delivers them. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onCommandMuted(CommandEvent event) {
        // The console and command blocks have no ServerPlayer entity, so they pass through.
        if (!(event.getParseResults().getContext().getSource().m_81373_() instanceof ServerPlayer player)) return;
        // A limit of three keeps the message's spaces intact: "/msg Bob hi there" gives "msg",
        // "Bob" and "hi there".
        String[] parts = commandLine(event).split("\\s+", 3);
        if (isPrivateMessage(parts[0]) || parts[0].equals("r") || parts[0].equals("reply")) {
            if (ChatChannels.refuseMuted(player)) event.setCanceled(true);
        }
    }

    /**
     * A private message to a player on this server: both sides can /r the other, and social spies
     * see it. Messages to other servers are recorded where they are sent and delivered.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPrivateMessage(CommandEvent event) {
        // A message refused by onCommandMuted or cancelled elsewhere records no correspondent and
        // reaches no spy.
        if (event.isCanceled()) return;
        if (!(event.getParseResults().getContext().getSource().m_81373_() instanceof ServerPlayer sender)) return;
        String[] parts = commandLine(event).split("\\s+", 3);
        // Two parts, as in "/msg Bob", means there is no message text.
        if (parts.length < 3 || !isPrivateMessage(parts[0])) return;
        // Only players online on this server are found; for any other name this returns null and
        // nothing is recorded.
        ServerPlayer target = sender.m_20194_().m_6846_().m_11255_(parts[1]);
        // A message to oneself leaves the /r target unchanged.
        if (target == null || target == sender) return;
        // Recording both directions lets either side /r the other.
        CommandReply.recordCorrespondent(sender, target.m_20148_(), target.m_36316_().getName());
        CommandReply.recordCorrespondent(target, sender.m_20148_(), sender.m_36316_().getName());
        ChatChannels.send("spy", ChatChannels.formatSpyMessage(sender.m_36316_().getName(),
                target.m_36316_().getName(), Component.m_237113_(parts[2])));
    }

    private static String commandLine(CommandEvent event) {
        // The slash is stripped so "/msg" and "msg" give the same first token.
        String line = event.getParseResults().getReader().getString().trim();
        return line.startsWith("/") ? line.substring(1) : line;
    }

    private static boolean isPrivateMessage(String token) {
        String t = token.toLowerCase(Locale.ROOT);
        return t.equals("msg") || t.equals("tell") || t.equals("w") || t.equals("whisper");
    }
}
