/*
 * Sends and reads mail between players through the network's shared ShardMail store. Both paths
 * resolve ids on the server thread and do the store work on ShardExecutor. They then use
 * server.execute to report back on the server thread, after finding the player again by UUID
 * because they may have left in the meantime. When ShardMail is not active, every sub-command
 * stops with an error before any store work.
 */
package net.bravotec.shuruisutilities.commands.player;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.shard.ShardMail;
import net.bravotec.shuruisutilities.shard.ShardPresence;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /mail} reads (claims) the player's mail; {@code /mail send <player> <message>} leaves a
 * message for a player on any server of the network. The mailbox is the network's shared
 * {@link ShardMail}, so mail works only on a server that is part of a network.
 */
public class CommandMail extends ShuruisUtilitiesCommandBuilder {

    public CommandMail(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "mail";
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Both a bare /mail and /mail read lead to read. The message is a greedy string, so it
        // takes the rest of the line, spaces included.
        return baseBuilder
                .then(Commands.m_82127_("read").executes(ctx -> execute(ctx, "read")))
                .then(Commands.m_82127_("send")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                                        .executes(ctx -> execute(ctx, "send")))))
                .executes(ctx -> execute(ctx, "read"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        // Checked before either branch, so neither send nor read reaches the store on a server
        // outside a network.
        if (!ShardMail.active()) {
            ChatOutputHandler.chatError(player, "Mail travels across the server network, and this server is not part of one.");
            return 1;
        }
        if (params.equals("send")) send(player, StringArgumentType.getString(ctx, "player"),
                StringArgumentType.getString(ctx, "message"));
        else read(player);
        return 1;
    }

    /** The recipient is found among this server's players, then the network's, then those who ever joined here. */
    private static void send(ServerPlayer sender, String name, String message) {
        // Sender details are captured here because the lambdas below run after the sender may have
        // gone offline.
        MinecraftServer server = sender.m_20194_();
        UUID senderId = sender.m_20148_();
        String senderName = sender.m_36316_().getName();
        // The local id comes from an online player with that exact name, or else from the
        // m_129927_ lookup. It stays null when neither knows the name.
        ServerPlayer local = server.m_6846_().m_11255_(name);
        UUID localId = local != null ? local.m_20148_()
                : server.m_129927_().m_10996_(name).map(p -> p.getId()).orElse(null);
        ShardExecutor.submit(() -> {
            // The network lookup runs on ShardExecutor, and a player found there wins over the
            // local id.
            ShardPresence.Located remote = ShardPresence.find(name);
            UUID to = remote != null ? remote.id() : localId;
            // Nothing is stored when no id was found; the sender is told so below.
            if (to != null) ShardMail.send(to.toString(), senderId.toString(), senderName, message, System.currentTimeMillis());
            server.execute(() -> {
                // The sender is looked up again by UUID, and nobody is told anything if they have
                // logged out.
                ServerPlayer p = server.m_6846_().m_11259_(senderId);
                if (p == null) return;
                if (to == null) ChatOutputHandler.chatError(p, "No player named %s is known on the network.", name);
                else ChatOutputHandler.chatConfirmation(p, "Mail sent to %s.", name);
            });
        });
    }

    /** Claims every unread message; they are marked delivered once shown, or put back for the next read. */
    private static void read(ServerPlayer player) {
        // Mail is claimed off-thread, shown on the server thread, and then marked delivered, or
        // put back if the player is gone.
        MinecraftServer server = player.m_20194_();
        UUID id = player.m_20148_();
        ShardExecutor.submit(() -> {
            // Claiming keeps the same rows from being returned to a second read while this one is
            // in flight.
            List<ShardMail.MailRow> mail = ShardMail.claimAll(id.toString());
            server.execute(() -> {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                List<Long> ids = new ArrayList<>();
                for (ShardMail.MailRow row : mail) ids.add(row.id());
                if (p == null) {
                    // A player who left between claim and display gets the claimed rows put back,
                    // so they appear on the next read.
                    if (!ids.isEmpty()) ShardExecutor.submit(() -> ShardMail.rollbackClaim(ids));
                    return;
                }
                if (mail.isEmpty()) {
                    ChatOutputHandler.chatNotification(p, "You have no new mail.");
                    return;
                }
                ChatOutputHandler.chatNotification(p, "You have %d new message(s):", mail.size());
                for (ShardMail.MailRow row : mail) ChatOutputHandler.chatNotification(p, "[%s] %s", row.senderName(), row.message());
                // Rows are marked delivered only after every message has been sent to chat; for
                // example, 2 rows mean both of their ids are marked.
                ShardExecutor.submit(() -> ShardMail.markDelivered(ids));
            });
        });
    }
}
