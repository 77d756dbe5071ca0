/*
 * Carries /tpa requests across servers through one shared database table that each server reads
 * and writes. onCommand cancels a two-token /tpa aimed at a name not on this server, finds the
 * target through ShardPresence on the shard executor and inserts a PENDING row. poll works from
 * the polling server's serverId. On the target's side it moves PENDING to ASKED and prompts the
 * target, and respond writes the answer back as ACCEPTED, DECLINED or TIMEDOUT. On the requester's
 * side it deletes ACCEPTED rows and transfers the player, or deletes refused rows and tells them.
 * The claiming UPDATE and DELETEs in poll check their affected row count, so a row is acted on
 * only by the poll whose statement changed it.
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;
import net.bravotec.shuruisutilities.util.questioner.Questioner;

@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardTpa {

    /**
     * Every poll query takes only rows newer than this, and each poll deletes older ones, so a
     * request is dropped a minute after it was made. created_at comes from the requesting server's
     * clock and is compared against the polling server's.
     */
    private static final long REQUEST_TTL_MILLIS = 60_000L;

    /**
     * Set on the first command seen, so the live-interception line is logged once.
     */
    private static boolean probeAnnounced;
    private static volatile boolean ready = false;

    private ShardTpa() {}

    private static String table() { return ShardConfig.table("tp_request"); }

    /**
     * Loose match used only to choose whether to log probe lines: tpa, tpa Alex and tpa followed
     * by a tab count, while tpaccept does not.
     */
    private static boolean looksLikeTpa(String line) {
        String lower = line.toLowerCase(Locale.ROOT);
        return lower.equals("tpa") || lower.startsWith("tpa ") || lower.startsWith("tpa\t");
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCommand(CommandEvent event) {
        try {
            if (!probeAnnounced) {
                probeAnnounced = true;
                LoggingHandler.sulog.info("[shard][tpa-probe] interception is live on the command bus.");
            }
            String line = event.getParseResults().getReader().getString().trim();
            if (line.startsWith("/")) line = line.substring(1);
            // probe keeps the diagnostic lines to tpa-looking commands, so other commands that
            // leave early add nothing to the log.
            boolean probe = looksLikeTpa(line);
            if (!ShardSync.active() || event.isCanceled()) {
                if (probe) LoggingHandler.sulog.info(
                        "[shard][tpa-probe] '{}' NOT intercepted: shardActive={} canceled={}",
                        line, ShardSync.active(), event.isCanceled());
                return;
            }
            CommandSourceStack source = event.getParseResults().getContext().getSource();
            if (!(source.m_81373_() instanceof ServerPlayer requester)) {
                if (probe) LoggingHandler.sulog.info(
                        "[shard][tpa-probe] '{}' NOT intercepted: source entity is {}",
                        line, source.m_81373_());
                return;
            }
            String[] parts = line.split("\\s+");
            // /tpa Alex passes, while /tpa alone or /tpa Alex now is left to the local command.
            if (parts.length != 2 || !parts[0].equalsIgnoreCase("tpa")) {
                if (probe) LoggingHandler.sulog.info(
                        "[shard][tpa-probe] '{}' NOT intercepted: {} token(s), first token '{}'",
                        line, parts.length, parts.length > 0 ? parts[0] : "");
                return;
            }
            String wanted = parts[1];

            MinecraftServer server = requester.m_20194_();
            // Lines from here are logged without checking probe, as only a two-token tpa command
            // gets this far.
            if (server == null) {
                LoggingHandler.sulog.info(
                        "[shard][tpa-probe] '{}' NOT intercepted: no server on the requester.", line);
                return;
            }
            if (server.m_6846_().m_11255_(wanted) != null) {
                LoggingHandler.sulog.info(
                        "[shard][tpa-probe] '{}' left to the local command: '{}' is on this server.",
                        line, wanted);
                return;
            }

            // Canceled before the network lookup, so the local command does not also run; the
            // requester learns the outcome only through say.
            event.setCanceled(true);
            LoggingHandler.sulog.info(
                    "[shard][tpa-probe] intercepted '{}': '{}' is not local, asking the network.",
                    line, wanted);
            // Name and id are read on the calling thread, so the executor task needs only these
            // values, not the player object.
            String name = requester.m_36316_().getName();
            UUID requesterId = requester.m_20148_();
            ShardExecutor.submit(() -> {
                ShardPresence.Located found = ShardPresence.find(wanted);
                MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
                if (s == null) return;
                if (found == null) {
                    LoggingHandler.sulog.info(
                            "[shard][tpa-probe] presence lookup for '{}' found nothing fresh.", wanted);
                    say(s, requesterId, Component.m_237113_("No player called '" + wanted
                            + "' is online anywhere.").m_130940_(ChatFormatting.RED));
                    return;
                }
                LoggingHandler.sulog.info(
                        "[shard][tpa-probe] presence lookup for '{}' found them on '{}'.", wanted,
                        found.serverId());
                // A lookup that resolves to the requester ends without any message.
                if (found.id().equals(requesterId)) return;
                // insert logs and rethrows its errors, so the confirmation below is sent only when
                // a row was written.
                try {
                    insert(requesterId, name, found);
                } catch (RuntimeException e) {
                    say(s, requesterId, Component.m_237113_("Could not send your teleport request.")
                            .m_130940_(ChatFormatting.RED));
                    return;
                }
                say(s, requesterId, Component.m_237113_("Asked " + found.name() + " on "
                        + found.serverId() + ". You will be moved there if they accept.")
                        .m_130940_(ChatFormatting.GRAY));
            });
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] tpa interception failed: {}", t.toString(), t);
        }
    }

    private static void say(MinecraftServer server, UUID id, Component message) {
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) p.m_213846_(message);
        });
    }

    /**
     * Writes one PENDING row with this server as requester_server and the current time in
     * milliseconds as created_at, which is where poll's state handling starts; the target's server
     * later finds it by target_server.
     */
    private static void insert(UUID requesterId, String requesterName, ShardPresence.Located target) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + table() + " (requester_uuid, requester_name,"
                            + " requester_server, target_uuid, target_server, state, created_at)"
                            + " VALUES (?, ?, ?, ?, ?, 'PENDING', ?)")) {
                ps.setString(1, requesterId.toString());
                ps.setString(2, requesterName);
                ps.setString(3, ShardConfig.get().serverId);
                ps.setString(4, target.id().toString());
                ps.setString(5, target.serverId());
                ps.setLong(6, System.currentTimeMillis());
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not send a teleport request: {}", t.toString());
            throw new RuntimeException(t);
        } finally { ShardDatabase.release(c); }
    }

    // Prompts local targets of pending requests, moves local requesters whose request was accepted,
    // tells local requesters about refusals, then drops expired rows.
    static void poll() {
        // Each server queries with its own serverId, so the target's server handles the PENDING
        // side of a request and the requester's server the ACCEPTED and refused sides.
        if (!ShardSync.active()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            // Cutoff for every step: at now = 1,000,000 ms, fresh is 940,000. A row from 939,999
            // is skipped and purged, while one from exactly 940,000 is neither selected nor purged
            // until a later poll.
            long fresh = System.currentTimeMillis() - REQUEST_TTL_MILLIS;
            String self = ShardConfig.get().serverId;

            // Rows are collected into lists first, so each ResultSet is closed before the updates
            // and deletes run on the same connection.
            List<Object[]> asks = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, requester_name, target_uuid FROM " + table()
                            + " WHERE state = 'PENDING' AND target_server = ? AND created_at > ?")) {
                ps.setString(1, self);
                ps.setLong(2, fresh);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        asks.add(new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3) });
                    }
                }
            }
            for (Object[] ask : asks) {
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE " + table() + " SET state = 'ASKED' WHERE id = ? AND state = 'PENDING'")) {
                    ps.setLong(1, (Long) ask[0]);
                    // The update changes the row only while it is still PENDING, so when polls
                    // overlap only the one that got a count of 1 prompts the target.
                    if (ps.executeUpdate() == 0) continue;
                }
                // If the target has gone offline, prompt does nothing and the row stays ASKED
                // until it ages out, without a message to the requester.
                prompt(server, (Long) ask[0], (String) ask[1], UUID.fromString((String) ask[2]));
            }

            List<Object[]> moves = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, requester_uuid, target_uuid, target_server FROM " + table()
                            + " WHERE state = 'ACCEPTED' AND requester_server = ? AND created_at > ?")) {
                ps.setString(1, self);
                ps.setLong(2, fresh);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        moves.add(new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4) });
                    }
                }
            }
            for (Object[] move : moves) {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE id = ?")) {
                    ps.setLong(1, (Long) move[0]);
                    // Deleting the row claims it: a count of 0 means another poll already took
                    // this acceptance, so the player is moved at most once.
                    if (ps.executeUpdate() == 0) continue;
                }
                UUID who = UUID.fromString((String) move[1]);
                UUID target = UUID.fromString((String) move[2]);
                String dest = (String) move[3];
                // expect is called here, before connect is queued on the server thread.
                ShardTransfer.expect(who, dest, target);
                server.execute(() -> {
                    ServerPlayer p = server.m_6846_().m_11259_(who);
                    // If the requester has left, the row is already gone and no move happens.
                    if (p == null) return;
                    p.m_213846_(Component.m_237113_("Request accepted. Moving you to " + dest + "...")
                            .m_130940_(ChatFormatting.GREEN));
                    ShardTransfer.connect(p, dest);
                });
            }

            List<Object[]> refused = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, requester_uuid, state FROM " + table()
                            + " WHERE state IN ('DECLINED', 'TIMEDOUT') AND requester_server = ? AND created_at > ?")) {
                ps.setString(1, self);
                ps.setLong(2, fresh);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        refused.add(new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3) });
                    }
                }
            }
            for (Object[] row : refused) {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE id = ?")) {
                    ps.setLong(1, (Long) row[0]);
                    // The same delete-to-claim step keeps a refusal message from being sent twice.
                    if (ps.executeUpdate() == 0) continue;
                }
                UUID who = UUID.fromString((String) row[1]);
                // TIMEDOUT gets the no-answer text; DECLINED, the only other state selected, gets
                // the declined text.
                String text = "TIMEDOUT".equals(row[2])
                        ? "They did not answer your teleport request."
                        : "Your teleport request was declined.";
                server.execute(() -> {
                    ServerPlayer p = server.m_6846_().m_11259_(who);
                    if (p != null) p.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.RED));
                });
            }

            // Purges rows of any state and any server older than the cutoff, so whichever server
            // polls first does the cleanup.
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table() + " WHERE created_at < ?")) {
                ps.setLong(1, fresh);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            // A failure at any step ends this poll; rows already claimed stay deleted or ASKED,
            // and unclaimed ones are tried again on a later poll.
            LoggingHandler.sulog.warn("[shard] Teleport request poll failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Runs the prompt on the server thread and skips it when the target is not online; the answer
     * is recorded from the Questioner callback.
     */
    private static void prompt(MinecraftServer server, long id, String requesterName, UUID targetId) {
        server.execute(() -> {
            ServerPlayer target = server.m_6846_().m_11259_(targetId);
            if (target == null) return;
            try {
                Questioner.addChecked(target,
                        "Allow " + requesterName + " to teleport to you? They are on another server.",
                        response -> {
                    // null maps to TIMEDOUT, true to ACCEPTED and false to DECLINED; respond is
                    // submitted to the executor so the database write stays off the thread that
                    // delivers the answer.
                    String state = response == null ? "TIMEDOUT"
                            : (response ? "ACCEPTED" : "DECLINED");
                    ShardExecutor.submit(() -> respond(id, state));
                });
            } catch (Throwable t) {
                LoggingHandler.sulog.debug("[shard] Could not prompt {}: {}", targetId, t.toString());
            }
        });
    }

    /**
     * The update applies only while the row is ASKED, so an answer for a row already answered or
     * purged changes nothing. No ensureSchema call is made, as the row being answered was read
     * from the table by poll.
     */
    private static void respond(long id, String state) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + table() + " SET state = ? WHERE id = ? AND state = 'ASKED'")) {
                ps.setString(1, state);
                ps.setLong(2, id);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not record a teleport answer: {}", t.toString());
        } finally { ShardDatabase.release(c); }
    }

    private static void ensureSchema() throws Exception {
        // ready is set only after the CREATE succeeds, so a failed attempt is retried on the next
        // insert or poll.
        if (ready) return;
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            // created_at is a BIGINT of milliseconds rather than a date column, matching the
            // currentTimeMillis values written and compared; the two indexes follow poll's lookups
            // by server and state.
            s.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS " + table() + " ("
                            + "  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                            + "  requester_uuid CHAR(36) NOT NULL,"
                            + "  requester_name VARCHAR(32) NOT NULL,"
                            + "  requester_server VARCHAR(64) NOT NULL,"
                            + "  target_uuid CHAR(36) NOT NULL,"
                            + "  target_server VARCHAR(64) NOT NULL,"
                            + "  state VARCHAR(16) NOT NULL,"
                            + "  created_at BIGINT NOT NULL,"
                            + "  INDEX idx_target (target_server, state),"
                            + "  INDEX idx_requester (requester_server, state)"
                            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            ready = true;
        } finally { ShardDatabase.release(c); }
    }
}
