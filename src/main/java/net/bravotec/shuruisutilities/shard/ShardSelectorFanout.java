package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.dev.sdu.modules.SuiteModules;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Lets a command run with a bare {@code @a} reach the players on the other servers: the command is
 * run again once per remote player, with their name in place of the selector, on the server they
 * are on. The copies travel through the forwarded-command queue ({@code cmd_forward}), so the
 * destination checks the sender's permissions and the output comes back to them.
 */
public final class ShardSelectorFanout {

    private ShardSelectorFanout() {}

    /** How far a command's selectors reach. */
    public enum Scope {
        /** No selector that means players elsewhere. */
        LOCAL,
        /** A bare {@code @a}: every player of the network. */
        NETWORK,
        /** A selector with arguments: its conditions can only be judged here. */
        LOCAL_PREDICATED
    }

    public static Scope classify(String fullInput) {
        if (fullInput == null || !ShardSync.active()) return Scope.LOCAL;
        Scope scope = Scope.LOCAL;
        for (String token : fullInput.trim().split("\\s+")) {
            if (token.equals("@a")) scope = Scope.NETWORK;
            else if (token.startsWith("@a[")) return Scope.LOCAL_PREDICATED;
        }
        return scope;
    }

    /** Queues {@code before + name + after} on the server of every remote player not in {@code handled}. */
    public static void fanOutByName(ServerPlayer sender, String before, String after, Set<UUID> handled) {
        if (!ShardSync.active()) return;
        if (!ShardConfig.get().forwardPlayerCommands || !SuiteModules.on("Shard.CommandForwarding")) {
            sender.m_213846_(Component.m_237113_("That command reached this server only: command forwarding is off.")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        UUID senderId = sender.m_20148_();
        String senderName = sender.m_36316_().getName();
        MinecraftServer server = sender.f_8924_;
        String self = ShardConfig.get().serverId;
        Set<UUID> skip = Set.copyOf(handled);
        ShardExecutor.submit(() -> {
            List<String> reached = new ArrayList<>();
            Connection c = null;
            try {
                c = ShardDatabase.borrow();
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + ShardConfig.table("cmd_forward")
                        + " (created_at, origin_server, sender_uuid, sender_name, target_server, target_name, command,"
                        + " state) VALUES (?, ?, ?, ?, ?, ?, ?, 'PENDING')")) {
                    for (ShardPresence.Located p : ShardPresence.all()) {
                        if (skip.contains(p.id()) || self.equalsIgnoreCase(p.serverId())) continue;
                        ForwardedCommandRequest request = ForwardedCommandRequest.parse(before + p.name() + after);
                        if (request == null) continue;
                        ps.setLong(1, System.currentTimeMillis());
                        ps.setString(2, self);
                        ps.setString(3, senderId.toString());
                        ps.setString(4, senderName);
                        ps.setString(5, p.serverId());
                        ps.setString(6, p.name());
                        ps.setString(7, request.encode());
                        ps.executeUpdate();
                        reached.add(p.name() + " on " + p.serverId());
                    }
                }
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[shard] Could not send {} to the other servers: {}", before.trim(), t.toString());
            } finally {
                ShardDatabase.release(c);
            }
            if (reached.isEmpty()) return;
            String line = "Also running it for " + String.join(", ", reached) + ".";
            server.execute(() -> {
                ServerPlayer p = server.m_6846_().m_11259_(senderId);
                if (p != null) p.m_213846_(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY));
            });
        });
    }
}
