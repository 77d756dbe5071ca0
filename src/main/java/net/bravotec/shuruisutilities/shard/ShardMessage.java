/*
 * Routes private messages to players on other shards through a shared database table. onCommand
 * catches the msg/tell/w/whisper commands whose named target is not on this server, cancels them,
 * and looks the target up on the shard executor; if the target is found, sendRemote runs back on
 * the server thread, shows the sender's line and queues a row through insert. On the receiving
 * shard, poll reads the rows addressed to its own server id, claims each one by deleting it, and
 * schedules deliver on the server thread. Both insert and poll first call ensureSchema, which
 * creates the table once and records success in the ready flag.
 */
package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.chat.ChatChannels;
import net.bravotec.shuruisutilities.chat.command.CommandReply;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Private messages that cross server boundaries.
 *
 * <p>Vanilla /msg and /tell only see players on the local server. A message
 * to a player on another shard is queued in the shared database and picked up
 * by the server that player is on.
 *
 * <ul>
 *   <li><b>Chat module off -> nothing.</b> Vanilla handles the command.</li>
 *   <li><b>A target on this server -> left to Minecraft.</b></li>
 *   <li><b>A target online nowhere -> the sender is told so.</b></li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardMessage {

    /** A message nobody picks up within a minute has expired. */
    private static final long TTL_MILLIS = 60_000L;

    /**
     * Becomes true only after the CREATE statement succeeds, so a failed attempt is retried on the
     * next ensureSchema call; volatile because ensureSchema may run on executor threads as well as
     * the server thread.
     */
    private static volatile boolean ready;

    private ShardMessage() {
    }

    private static String table() {
        // insert and poll both go through this name, so the writing and reading shards must
        // resolve the same configured table.
        return ShardConfig.table("private_message");
    }

    /** Is this the tell/msg family? */
    private static boolean isMsgAlias(String token) {
        // Locale.ROOT keeps the lowercasing independent of the JVM's default locale, so matching
        // "tell" or "whisper" does not change with regional case rules.
        String t = token.toLowerCase(Locale.ROOT);
        return t.equals("msg") || t.equals("tell") || t.equals("w") || t.equals("whisper");
    }

    /**
     * LOW priority lets handlers with higher priority run first; if one of them cancels the
     * command, the isCanceled check below leaves it alone.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCommand(CommandEvent event) {
        try {
            if (!ShardSync.active()) {
                return;                   // single-server: Minecraft's own /msg
            }
            if (event.isCanceled() || !PoposLimits.moduleActive("Chat")) {
                return;
            }

            String line = event.getParseResults().getReader().getString().trim();
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            // The limit of 3 keeps the message body whole: "/msg Steve hello there" gives ["msg",
            // "Steve", "hello there"]. Fewer than three parts means no body, so vanilla handles
            // the command and its usage error.
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 3 || !isMsgAlias(parts[0])) {
                return;
            }

            CommandSourceStack source = event.getParseResults().getContext().getSource();
            // Only player senders are rerouted; console and command-block sources fall through to
            // vanilla.
            if (!(source.m_81373_() instanceof ServerPlayer sender)) {
                return;
            }
            String wanted = parts[1];
            // Target selectors such as @p are resolved by vanilla.
            if (wanted.startsWith("@")) {
                return;
            }

            // Somebody on this very server: vanilla delivers it.
            MinecraftServer server = sender.m_20194_();
            // A non-null lookup of the name on this server's player list means the target is local
            // and vanilla can deliver the message itself.
            if (server == null || server.m_6846_().m_11255_(wanted) != null) {
                return;
            }

            // Cancelling stops vanilla from reporting an unknown player, so from here on this
            // method is responsible for every reply to the sender.
            event.setCanceled(true);
            String text = parts[2];
            // Only the UUID crosses into the async task; the player object is fetched again by id
            // on the server thread, where it may have logged out in the meantime.
            UUID senderId = sender.m_20148_();

            // Look the target up off the server thread.
            ShardExecutor.submit(() -> {
                ShardPresence.Located found = ShardPresence.find(wanted);
                // The server is looked up again because the task runs later; a null result means
                // the server is gone and nothing is sent.
                MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
                if (s == null) {
                    return;
                }
                if (found == null) {
                    say(s, senderId, Component.m_237113_(
                            "No player called '" + wanted
                            + "' is online anywhere.").m_130940_(ChatFormatting.RED));
                    return;
                }
                // sendRemote works with a live ServerPlayer, so it is handed back to the server
                // thread. If the sender has logged out by then, the message is dropped without a
                // row being queued.
                s.execute(() -> {
                    ServerPlayer live = s.m_6846_().m_11259_(senderId);
                    if (live != null) {
                        sendRemote(live, found, text);
                    }
                });
            });
        } catch (Throwable t) {
            // Any failure is logged rather than rethrown, so command dispatch continues for
            // everyone else.
            LoggingHandler.sulog.warn(
                    "[shard] Message interception failed: {}", t.toString(), t);
        }
    }

    /**
     * Looks the recipient up by UUID on the server thread at the time of sending; a player who is
     * offline by then gets nothing.
     */
    private static void say(MinecraftServer server, UUID id, Component message) {
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                p.m_213846_(message);
            }
        });
    }

    /**
     * Show our half immediately, queue theirs.
     *
     * <p>Same feel as vanilla's /msg: the sender sees the outgoing line, the
     * recipient gets the incoming line once its server picks the row up.
     */
    public static void sendRemote(ServerPlayer sender, ShardPresence.Located target,
                                  String text) {
        if (sender == null || target == null || text == null) {
            return;
        }
        // The UUIDs are compared, and the message is refused before any line is shown or any row
        // is queued.
        if (target.id().equals(sender.m_20148_())) {
            sender.m_213846_(Component.m_237113_("You can't message yourself.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }

        // The vanilla translation key makes the sender's line render like a local outgoing
        // whisper, in the client's own language.
        MutableComponent outgoing = Component.m_237110_(
                "commands.message.display.outgoing",
                target.name(), Component.m_237113_(text))
                .m_130940_(ChatFormatting.GRAY).m_130940_(ChatFormatting.ITALIC);
        sender.m_213846_(outgoing);
        // deliver makes the same call for the recipient, so each side records the other as its
        // correspondent.
        net.bravotec.shuruisutilities.chat.command.CommandReply.recordCorrespondent(
                sender, target.id(), target.name());

        // Mirror a copy to social spy.
        try {
            // Kept in its own try block so a social-spy failure still lets the message be queued
            // below.
            net.bravotec.shuruisutilities.chat.ChatChannels.send("spy",
                    net.bravotec.shuruisutilities.chat.ChatChannels
                            .formatSpyMessage(
                                    sender.m_36316_().getName(), target.name(),
                                    Component.m_237113_(text)));
        } catch (Throwable t) {
            LoggingHandler.sulog.debug(
                    "[chat] Could not mirror a cross-server message to social spy: {}",
                    t.toString());
        }

        // The sender's display name is captured here; the receiving server
        // delivers it unchanged.
        String senderDisplay = sender.m_5446_().getString();
        UUID senderId = sender.m_20148_();
        // The task captures only plain values (UUID, strings and the target record), so the
        // executor thread never touches the player object.
        ShardExecutor.submit(() -> insert(senderId, senderDisplay, target, text));
    }

    private static void insert(UUID senderId, String senderDisplay,
                               ShardPresence.Located target, String text) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + table() + " (sender_uuid, sender_display,"
                            + " target_uuid, target_server, body, created_at)"
                            + " VALUES (?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, senderId.toString());
                ps.setString(2, senderDisplay);
                ps.setString(3, target.id().toString());
                // The target's server id routes the row; only the shard whose configured serverId
                // matches this value selects it in poll.
                ps.setString(4, target.serverId());
                ps.setString(5, text);
                // The timestamp comes from the sending server's clock in epoch milliseconds, and
                // poll compares it against the receiving server's clock.
                ps.setLong(6, System.currentTimeMillis());
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            // A failed insert is only logged; the sender has already seen the outgoing line.
            LoggingHandler.sulog.warn(
                    "[shard] Could not queue a private message: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /* -- delivery -------------------------------------------------- */

    /** Delivers queued messages addressed to this server and prunes expired ones. */
    static void poll() {
        if (!ShardSync.active()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();

            // Worked example: a row created at 1,000,000 ms that is polled at 1,060,001 ms gives
            // fresh = 1,000,001, so the row is neither selected nor kept; the last DELETE removes
            // it.
            long fresh = System.currentTimeMillis() - TTL_MILLIS;
            String self = ShardConfig.get().serverId;
            List<Object[]> mine = new ArrayList<>();

            // Ascending id follows insertion order, because id auto-increments, so several
            // messages to one player arrive in the order they were queued.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, sender_uuid, sender_display, target_uuid, body FROM "
                            + table()
                            + " WHERE target_server = ? AND created_at > ? ORDER BY id ASC")) {
                ps.setString(1, self);
                ps.setLong(2, fresh);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The rows are copied out first so the result set is closed before the
                        // DELETE statements run on the same connection.
                        mine.add(new Object[]{rs.getLong(1),
                                rs.getString(2), rs.getString(3),
                                rs.getString(4), rs.getString(5)});
                    }
                }
            }

            // Claim each row by deleting it first: only the poll whose delete
            // succeeds gets to deliver it.
            for (Object[] m : mine) {
                try (PreparedStatement ps = c.prepareStatement(
                        "DELETE FROM " + table() + " WHERE id = ?")) {
                    ps.setLong(1, (Long) m[0]);
                    // An update count of 0 means another poll deleted the row first, so this poll
                    // skips it and the message is not delivered twice.
                    if (ps.executeUpdate() == 0) {
                        continue;
                    }
                }
                UUID senderId = UUID.fromString((String) m[1]);
                String senderDisplay = (String) m[2];
                UUID targetId = UUID.fromString((String) m[3]);
                String body = (String) m[4];

                // deliver touches player objects, so it is scheduled on the server thread; the row
                // is already deleted whether or not delivery succeeds.
                server.execute(() -> deliver(server, senderId, senderDisplay,
                        targetId, body));
            }

            // Expired rows are removed regardless of whether anyone picked
            // them up.
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table() + " WHERE created_at < ?")) {
                ps.setLong(1, fresh);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn(
                    "[shard] Private message poll failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static void deliver(MinecraftServer server, UUID senderId,
                                String senderDisplay, UUID targetId, String body) {
        ServerPlayer target = server.m_6846_().m_11259_(targetId);
        if (target == null) {
            return;                      // raced a logout; the row is gone already
        }

        // Styled like a vanilla whisper so it reads as one to the recipient.
        MutableComponent incoming = Component.m_237110_(
                "commands.message.display.incoming",
                senderDisplay, Component.m_237113_(body))
                .m_130940_(ChatFormatting.GRAY).m_130940_(ChatFormatting.ITALIC);
        target.m_213846_(incoming);
        net.bravotec.shuruisutilities.chat.command.CommandReply.recordCorrespondent(
                target, senderId, senderDisplay);
    }

    /* -- schema ---------------------------------------------------- */

    private static void ensureSchema() throws Exception {
        // After a successful first run this returns at once; until then, concurrent callers may
        // each issue the CREATE, which IF NOT EXISTS makes harmless.
        if (ready) {
            return;
        }
        // The shared database setup runs before this table's CREATE statement.
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS " + table() + " ("
                            + "  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                            + "  sender_uuid CHAR(36) NOT NULL,"
                            + "  sender_display VARCHAR(64) NOT NULL,"
                            + "  target_uuid CHAR(36) NOT NULL,"
                            + "  target_server VARCHAR(64) NOT NULL,"
                            + "  body TEXT NOT NULL,"
                            + "  created_at BIGINT NOT NULL,"
                            + "  INDEX idx_target (target_server, created_at)"
                            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Reached only if executeUpdate did not throw; an exception leaves ready false and
            // still releases the connection in the finally block.
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }
}
