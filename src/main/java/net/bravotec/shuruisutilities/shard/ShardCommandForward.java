/*
 * Moves a player's command to the single other shard where every player it names is online, using
 * a shared database table as the queue. On this node, onCommand inspects the parse tree via scan,
 * cancels local execution, and hands off to resolveAndSend on the shard executor, which locates
 * the players and inserts a PENDING row. Each call to the package-private poll does the rest: as
 * destination it claims rows addressed here and runs them on the server thread as a synthetic
 * sender, writing DONE or FAILED with a JSON result; as origin it delivers those results or
 * reports timeouts, deleting each row it handles. Conditional UPDATE and DELETE row counts keep
 * every row to one handler, and each poll prunes rows older than the retention window.
 */
package net.bravotec.shuruisutilities.shard;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.dev.sdu.modules.SuiteModules;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.audit.AuditLog;
import net.bravotec.shuruisutilities.commands.util.CommandExecutionGuard;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Runs a player's command on the shard server where its target player is
 * actually online, so a player on one node can use commands against players on
 * another.
 *
 * Whether to forward is decided from the parsed command itself: every
 * entity/player argument in the parse tree is read, and if all of the named
 * players are absent here but online together on one other shard, the command
 * is queued in the database and run there. Selectors ({@code @a}, {@code @e},
 * ...) are never forwarded, and a command naming a player who is online here
 * runs locally.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardCommandForward {

    /** How long forwarded-command rows are kept before being pruned. */
    private static final long RETAIN_MILLIS = 60_000L;
    /** How long the origin waits before telling the player that a forward
     *  went unanswered. */
    private static final long NOTIFY_TIMEOUT_MILLIS = 15_000L;

    private ShardCommandForward() {}

    /** Re-entrancy guard: the forwarded command runs in-process, and without
     *  this its own CommandEvent would be forwarded again. */
    private static final ThreadLocal<Boolean> FORWARDING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Set only after the CREATE TABLE succeeds, so ensureSchema keeps retrying its DDL until then;
     * volatile so the write made on one thread (executor or poll caller) is seen by the other. Two
     * threads may both issue the DDL before it flips, which IF NOT EXISTS tolerates.
     */
    private static volatile boolean ready;

    /**
     * Looked up through ShardConfig on every call, so every statement in this class addresses the
     * same configured table name.
     */
    private static String table() { return ShardConfig.table("cmd_forward"); }

    /**
     * All three switches must be on; with any one off, onCommand lets commands run locally and
     * poll returns without touching queued rows.
     */
    private static boolean active() {
        return ShardSync.active()
                && ShardConfig.get().forwardPlayerCommands
                && SuiteModules.on("Shard.CommandForwarding");
    }

    /**
     * LOW priority lets higher-priority handlers run first, so a cancellation by them is visible
     * through isCanceled below.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCommand(CommandEvent event) {
        try {
            // The FORWARDING flag is true only on the thread that is currently replaying a
            // forwarded command in executeForwarded.
            if (!active() || event.isCanceled() || FORWARDING.get()) return;

            ParseResults<CommandSourceStack> parse = event.getParseResults();
            CommandSourceStack src = parse.getContext().getSource();
            Entity entity = src.m_81373_();
            if (!(entity instanceof ServerPlayer sender)) return;
            // FakePlayer extends ServerPlayer, so it passes the check above and must be excluded
            // separately.
            if (entity instanceof FakePlayer) return;
            MinecraftServer server = sender.m_20194_();
            if (server == null) return;

            // Cheap string checks first. The denylist check is on the first
            // token of the raw input, not the parsed node.
            String raw = parse.getReader().getString().trim();
            // Only one leading slash is stripped: "/tp Alex" becomes "tp Alex", whose root token
            // is "tp". Input that is only "/" becomes empty and rootToken returns null.
            String command = raw.startsWith("/") ? raw.substring(1) : raw;
            String root = rootToken(command);
            if (root == null || isDenied(root)) return;

            Scan scan = scan(parse, command, server);
            // Selectors and names that are online here both stop here, leaving the event
            // uncancelled so the command runs locally.
            if (scan.status != Scan.Status.REMOTE) return;

            ForwardedCommandRequest request = ForwardedCommandRequest.parse(command);
            if (request == null) {
                // A command that cannot be serialised falls through and runs
                // locally.
                return;
            }

            // Without a permission provider the check below cannot run, so the command is left to
            // run locally instead of being forwarded.
            if (APIRegistry.perms == null) return;

            // Fail fast here so an unprivileged command never becomes a round
            // trip to another shard. The destination re-checks regardless.
            if (!CommandExecutionGuard.isOperator(sender.m_36316_(), server)) {
                UserIdent ident = UserIdent.get(sender);
                if (CommandExecutionGuard.firstDeniedNode(parse, ident, server) != null) return;
            }

            // Every return above leaves the command to run locally; from here on, any failure is
            // reported to the player by resolveAndSend and the command does not run here.
            event.setCanceled(true);

            // The values are copied out now because the lambda runs on the executor thread and
            // must not touch the live player object.
            final UUID senderId = sender.m_20148_();
            final String senderName = sender.m_36316_().getName();
            final List<String> names = new ArrayList<>(scan.names);
            final String encoded = request.encode();
            final String rootName = root;
            // The presence lookups and the INSERT are database work, so they run off the server
            // thread.
            ShardExecutor.submit(() -> resolveAndSend(senderId, senderName, names, encoded, rootName));
        } catch (Throwable t) {
            // A failure here must not break command dispatch.
            LoggingHandler.sulog.warn("[shard] Command forward interception failed: {}", t.toString(), t);
        }
    }

    // ── scanning ───────────────────────────────────────────────────────────

    /** What the parse tree says about the names a command refers to. */
    private record Scan(Status status, Set<String> names) {
        /**
         * Only REMOTE makes onCommand forward; SELECTOR and NOT_FORWARDABLE both carry an empty
         * name set and let the command run locally.
         */
        enum Status {
            /** No remote player names, or a named player is online here. */
            NOT_FORWARDABLE,
            /** Targets somebody by an @-selector. Never forwarded. */
            SELECTOR,
            /** One or more named players not online here. Resolve remotely. */
            REMOTE
        }
    }

    /**
     * Walks every (possibly nested) context and reads the text of each
     * entity/player argument straight out of the raw command string.
     */
    private static Scan scan(ParseResults<CommandSourceStack> parse, String fullInput, MinecraftServer server) {
        // Insertion order is kept and exact duplicates collapse, so "msg Alex Alex" yields one
        // name, while "Alex" and "alex" stay as two entries.
        Set<String> names = new LinkedHashSet<>();
        // Following getChild also reaches contexts nested under the root one, so arguments after a
        // redirect are scanned too.
        for (CommandContextBuilder<CommandSourceStack> ctx = parse.getContext(); ctx != null; ctx = ctx.getChild()) {
            for (ParsedCommandNode<CommandSourceStack> parsed : ctx.getNodes()) {
                CommandNode<CommandSourceStack> node = parsed.getNode();
                if (!(node instanceof ArgumentCommandNode<?, ?> arg)) continue;
                // Only entity/player arguments count; a player name typed into any other argument
                // type is never looked at.
                if (!(arg.getType() instanceof EntityArgument)) continue;

                // The node's range cuts the argument out exactly as typed, e.g. "Alex" from "tp
                // Alex ~ ~ ~".
                String text = parsed.getRange().get(fullInput).trim();
                if (text.isEmpty()) continue;
                // Selectors always mean this node.
                if (text.startsWith("@")) return new Scan(Scan.Status.SELECTOR, Set.of());

                // A non-null player-list lookup by name means the player is online here; one such
                // name keeps the whole command local even if other named players are elsewhere.
                if (server.m_6846_().m_11255_(text) != null) {
                    // Already local: run it here.
                    return new Scan(Scan.Status.NOT_FORWARDABLE, Set.of());
                }
                names.add(text);
            }
        }
        return new Scan(names.isEmpty() ? Scan.Status.NOT_FORWARDABLE : Scan.Status.REMOTE, names);
    }

    // ── origin side ────────────────────────────────────────────────────────

    private static void resolveAndSend(UUID senderId, String senderName, List<String> names,
                                       String rawCommand, String root) {
        // Runs on the executor, so the server is fetched again here rather than captured; with no
        // running server nothing is sent or said.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        String self = ShardConfig.get().serverId;

        Set<String> servers = new LinkedHashSet<>();
        String firstMissing = null;
        for (String name : names) {
            ShardPresence.Located located = ShardPresence.find(name);
            // A name with no presence record, or one recorded on this shard even though scan found
            // no such player online, counts as missing; only the first missing name is reported.
            if (located == null || self.equalsIgnoreCase(located.serverId())) {
                if (firstMissing == null) firstMissing = name;
                continue;
            }
            servers.add(located.serverId());
        }

        if (firstMissing != null) {
            say(server, senderId, Component.m_237113_("No player called '" + firstMissing + "' is online anywhere.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        // Example: Alex on shard-b and Sam on shard-c give two entries here. Zero entries cannot
        // occur, since names is non-empty and every name either added a server or set
        // firstMissing.
        if (servers.size() != 1) {
            // Named players on different remote shards have no single place
            // to run the command.
            say(server, senderId, Component.m_237113_(
                    "Those players are on different servers, so that command cannot be run in one place. Run it on each server.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        // The set holds exactly one entry at this point.
        String target = servers.iterator().next();

        // target_name stores every named player, e.g. "Alex, Sam"; only the destination shard id
        // is used for routing.
        if (!insert(senderId, senderName, target, String.join(", ", names), rawCommand)) {
            say(server, senderId, Component.m_237113_("Could not send /" + root + " to " + target + ".")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        // Decoded only to describe the command in the audit line; a null decode logs "?" and still
        // reports success, since the row is already queued.
        ForwardedCommandRequest audit = ForwardedCommandRequest.decode(rawCommand);
        AuditLog.log("cross-shard command: {} on '{}' sent /{} to '{}' against {}",
                senderName, self, audit == null ? "?" : audit.describe(), target, String.join(", ", names));
        say(server, senderId, Component.m_237113_("Running /" + root + " on " + target + "...")
                .m_130940_(ChatFormatting.GRAY));
    }

    // ── poll ───────────────────────────────────────────────────────────────

    static void poll() {
        // Also returns when no server is running, before any connection is borrowed.
        if (!active()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        Connection c = null;
        try {
            // Runs before borrowing because ensureSchema borrows and releases its own connection.
            ensureSchema();
            c = ShardDatabase.borrow();
            // Example: at now = 100000 the cutoff is 40000, so rows created at 40000 or earlier
            // are ignored by both selects and deleted below.
            long fresh = System.currentTimeMillis() - RETAIN_MILLIS;
            String self = ShardConfig.get().serverId;

            // Destination work runs first, then delivery of finished rows that originated here,
            // then timeouts for unfinished ones; results that executeForwarded posts for later are
            // picked up by a later poll.
            runDestination(server, c, self, fresh);
            deliverResults(server, c, self, fresh);
            notifyTimeouts(server, c, self);

            // Pruning ignores state, so a row nobody ever claimed or collected disappears once it
            // is older than the retention window.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE created_at < ?")) {
                ps.setLong(1, fresh); ps.executeUpdate();
            }
        } catch (Throwable t) {
            // Nothing is rethrown; rows left untouched stay for later polls until pruned.
            LoggingHandler.sulog.warn("[shard] Command forward poll failed: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static void runDestination(MinecraftServer server, Connection c, String self, long fresh) throws Exception {
        List<long[]> ids = new ArrayList<>();
        // All rows are read into memory first so the query's ResultSet is closed before the
        // per-row UPDATEs reuse the same connection.
        List<Object[]> jobs = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, origin_server, sender_uuid, sender_name, target_name, command FROM " + table() +
                        " WHERE state = 'PENDING' AND target_server = ? AND created_at > ?")) {
            ps.setString(1, self);
            ps.setLong(2, fresh);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Array layout: 0 id, 1 origin_server, 2 sender_uuid, 3 sender_name, 4
                    // target_name, 5 command.
                    jobs.add(new Object[] {
                            rs.getLong(1), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getString(5), rs.getString(6)
                    });
                }
            }
        }
        for (Object[] job : jobs) {
            long id = (long) job[0];
            // Claim the row before running so it runs only once.
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + table() + " SET state = 'RUNNING' WHERE id = ? AND state = 'PENDING'")) {
                ps.setLong(1, id);
                // Zero rows updated means the row was no longer PENDING, claimed or removed by
                // someone else since the SELECT.
                if (ps.executeUpdate() == 0) continue;
            }

            String origin = (String) job[1];
            UUID senderId = parseUuid((String) job[2]);
            String senderName = (String) job[3];
            String targetName = (String) job[4];
            String command = (String) job[5];
            // The row is already RUNNING, so writing FAILED here lets the origin show an error
            // instead of waiting for the timeout.
            if (senderId == null) {
                writeResult(id, "FAILED", Component.m_237113_("The command's sender could not be identified.")
                        .m_130940_(ChatFormatting.RED));
                continue;
            }

            // Commands run on the server thread.
            server.execute(() -> executeForwarded(server, id, origin, senderId, senderName, targetName, command));
        }
    }

    /**
     * Every exit writes DONE or FAILED for the claimed row, including the catch below, so the
     * origin gets either a result or its timeout message.
     */
    private static void executeForwarded(MinecraftServer server, long id, String origin, UUID senderId,
                                         String senderName, String targetName, String stored) {
        try {
            ForwardedCommandRequest request = ForwardedCommandRequest.decode(stored);
            if (request == null) {
                writeResult(id, "FAILED", Component.m_237113_(
                        "That command cannot be forwarded to " + ShardConfig.get().serverId + ".").m_130940_(ChatFormatting.RED));
                return;
            }
            String root = request.root();
            // The destination enforces its own denylist independently of the
            // origin's filtering.
            if (isDenied(root)) {
                writeResult(id, "FAILED", Component.m_237113_(
                        "That command cannot be forwarded to " + ShardConfig.get().serverId + ".").m_130940_(ChatFormatting.RED));
                return;
            }
            // A null result is treated as the command not existing on this shard.
            String command = request.resolve(server);
            if (command == null) {
                writeResult(id, "FAILED", Component.m_237113_(
                        ShardConfig.get().serverId + " does not have that command.").m_130940_(ChatFormatting.RED));
                return;
            }

            // Resolve the real game profile so the player's actual UUID
            // carries into the permission check.
            GameProfile profile = resolveProfile(server, senderId, senderName);
            UserIdent ident = UserIdent.get(senderId, senderName);
            ServerLevel level = server.m_129783_();
            ForwardedCommandSender fcs = new ForwardedCommandSender(level, profile, ident);
            BlockPos spawn = level.m_220360_();
            // Centres the sender on the level's spawn block: spawn (10, 64, -3) becomes (10.5, 64,
            // -2.5).
            fcs.m_6027_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);

            // The stack carries permission level 4, so the node walk below is what limits a
            // non-operator; the display name falls back to the ident's username or UUID when no
            // name was stored.
            CommandSourceStack stack = new CommandSourceStack(fcs, fcs.m_20182_(), Vec2.f_82462_,
                    level, 4, senderName == null ? ident.getUsernameOrUuid() : senderName,
                    Component.m_237113_(ident.getUsernameOrUuid()), server, fcs);

            // Re-check permissions on this shard, against the nodes that exist
            // here.
            if (APIRegistry.perms == null) {
                writeResult(id, "FAILED", Component.m_237113_(
                        "The destination server could not check your permissions.").m_130940_(ChatFormatting.RED));
                return;
            }
            // Only an operator skips the permission walk.
            if (!CommandExecutionGuard.isOperator(profile, server)) {
                // Parsed against this shard's dispatcher with the synthetic stack, so the node
                // check sees the command tree as it exists here.
                var parse = server.m_129892_().m_82094_().parse(command, stack);
                String denied = CommandExecutionGuard.firstDeniedNode(parse, ident, server);
                if (denied != null) {
                    AuditLog.log("cross-shard command: DENIED {} (from '{}') /{} on '{}': lacks command.{}",
                            senderName, origin, command, ShardConfig.get().serverId, denied);
                    writeResult(id, "FAILED", Component.m_237113_(
                            "You do not have permission to use that command on " + ShardConfig.get().serverId + ".")
                            .m_130940_(ChatFormatting.RED));
                    return;
                }
            }

            // Cleared in finally so a command that throws cannot leave this thread skipping every
            // later CommandEvent.
            FORWARDING.set(Boolean.TRUE);
            try {
                // Output the command sends to its source goes to the ForwardedCommandSender, which
                // is read back through captured() below.
                server.m_129892_().m_230957_(stack, command);
            } finally {
                FORWARDING.set(Boolean.FALSE);
            }

            AuditLog.log("cross-shard command: {} (from '{}') ran /{} on '{}' against {}",
                    senderName, origin, command, ShardConfig.get().serverId, targetName);

            // Captured lines are joined with newline components: two lines become line1, "\n",
            // line2; no output gives a plain completion message.
            MutableComponent result = Component.m_237119_();
            List<Component> lines = fcs.captured();
            if (lines.isEmpty()) {
                result.m_7220_(Component.m_237113_("Command completed on " + ShardConfig.get().serverId + "."));
            } else {
                for (int i = 0; i < lines.size(); i++) {
                    if (i > 0) result.m_7220_(Component.m_237113_("\n"));
                    result.m_7220_(lines.get(i));
                }
            }
            writeResult(id, "DONE", result);
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not run forwarded command '{}': {}",
                    stored == null ? "" : stored.replace('\u001F', ' '), t.toString());
            writeResult(id, "FAILED", Component.m_237113_(
                    "That command could not be run on " + ShardConfig.get().serverId + ".").m_130940_(ChatFormatting.RED));
        }
    }

    private static void deliverResults(MinecraftServer server, Connection c, String self, long fresh) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, sender_uuid, target_server, command, result FROM " + table() +
                        " WHERE state IN ('DONE', 'FAILED') AND origin_server = ? AND created_at > ?")) {
            ps.setString(1, self);
            ps.setLong(2, fresh);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new Object[] {
                            rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)
                    });
                }
            }
        }
        for (Object[] row : rows) {
            long id = (long) row[0];
            // Delete the row first so a result is delivered only once.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE id = ?")) {
                ps.setLong(1, id);
                // Zero rows deleted means something else already removed it, so the result is not
                // delivered twice.
                if (ps.executeUpdate() == 0) continue;
            }
            UUID senderId = parseUuid((String) row[1]);
            String targetServer = (String) row[2];
            String resultJson = (String) row[4];
            // The row is already deleted, so a result with an unreadable sender UUID is dropped
            // without notice.
            if (senderId == null) continue;

            server.execute(() -> {
                ServerPlayer player = server.m_6846_().m_11259_(senderId);
                // The row is gone by now, so a result for a player who has logged off is lost.
                if (player == null) return; // Logged off.

                // A missing or unparseable result falls back to a plain "Command completed." after
                // the shard prefix.
                Component body = resultJson == null ? null : safeParse(resultJson);
                player.m_213846_(Component.m_237113_("[" + targetServer + "] ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(body == null ? Component.m_237113_("Command completed.") : body));
            });
        }
    }

    /**
     * Tells the origin player when one of their forwards went unanswered
     * within {@link #NOTIFY_TIMEOUT_MILLIS}. The row is deleted rather than
     * marked, so a result that arrives late finds no row and is dropped.
     */
    private static void notifyTimeouts(MinecraftServer server, Connection c, String self) throws Exception {
        // Example: at now = 100000 the cutoff is 85000, so unfinished rows created before then are
        // reported as unanswered.
        long cutoff = System.currentTimeMillis() - NOTIFY_TIMEOUT_MILLIS;

        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, sender_uuid, target_server, command FROM " + table() +
                        " WHERE state IN ('PENDING', 'RUNNING') AND origin_server = ? AND created_at < ?")) {
            ps.setString(1, self);
            ps.setLong(2, cutoff);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4) });
                }
            }
        }

        for (Object[] row : rows) {
            long id = (long) row[0];
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table() + " WHERE id = ? AND state IN ('PENDING', 'RUNNING')")) {
                ps.setLong(1, id);
                if (ps.executeUpdate() == 0) continue; // Already handled.
            }
            UUID senderId = parseUuid((String) row[1]);
            String targetServer = (String) row[2];
            if (senderId == null) continue;

            server.execute(() -> {
                ServerPlayer player = server.m_6846_().m_11259_(senderId);
                if (player == null) return;
                player.m_213846_(Component.m_237113_(targetServer + " did not respond, so that command did not run. "
                        + "It may be offline; try again shortly.").m_130940_(ChatFormatting.RED));
            });
        }
    }

    // ── storage ────────────────────────────────────────────────────────────

    private static boolean insert(UUID senderId, String senderName, String target, String targetName, String command) {
        // Returns true only when the INSERT runs without throwing; any failure, including schema
        // creation, is logged and reported as false.
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + table() + " (created_at, origin_server, sender_uuid, sender_name," +
                            " target_server, target_name, command, state)" +
                            " VALUES (?, ?, ?, ?, ?, ?, ?, 'PENDING')")) {
                // created_at is the origin's clock; both shards measure freshness and timeouts
                // against it.
                ps.setLong(1, System.currentTimeMillis());
                ps.setString(2, ShardConfig.get().serverId);
                ps.setString(3, senderId.toString());
                ps.setString(4, senderName);
                ps.setString(5, target);
                ps.setString(6, targetName);
                ps.setString(7, command);
                ps.executeUpdate();
                return true;
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not queue a forwarded command: {}", t.toString());
            return false;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Overwrites state and result unconditionally; if the origin has already deleted the row on
     * timeout, the UPDATE matches nothing and the result is silently dropped.
     */
    private static void writeResult(long id, String state, Component result) {
        Connection c = null;
        try {
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + table() + " SET state = ?, result = ? WHERE id = ?")) {
                ps.setString(1, state);
                // Stored as JSON text, which deliverResults reads back through safeParse.
                ps.setString(2, Component.Serializer.m_130703_(result));
                ps.setLong(3, id);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not record a forwarded command result: {}", t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private static void say(MinecraftServer server, UUID id, Component message) {
        // The player is looked up by UUID only when the task runs on the server thread; if they
        // are offline by then, the message is dropped.
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) player.m_213846_(message);
        });
    }

    /** Looks the profile up in the server's profile cache, falling back to a
     *  bare profile built from the stored UUID and name. */
    private static GameProfile resolveProfile(MinecraftServer server, UUID id, String name) {
        try {
            // A null profile cache or any lookup failure yields a bare profile built from the
            // stored UUID and name.
            if (server.m_129927_() == null) return new GameProfile(id, name);
            return server.m_129927_().m_11002_(id).orElse(new GameProfile(id, name));
        } catch (Throwable t) {
            return new GameProfile(id, name);
        }
    }

    private static Component safeParse(String json) {
        // Any parse failure returns null, which deliverResults replaces with its default message.
        try { return Component.Serializer.m_130701_(json); } catch (Throwable t) { return null; }
    }

    private static UUID parseUuid(String s) {
        // Both a null and a malformed string give null, and every caller skips or fails the row on
        // null.
        try { return s == null ? null : UUID.fromString(s); } catch (Throwable t) { return null; }
    }

    /** First space-delimited token, lower-cased. This is the literal word,
     *  not a parsed node, so it sees aliases too. */
    private static String rootToken(String command) {
        // Example: "Tp Alex" gives "tp"; the empty string gives null, which onCommand treats as
        // not forwardable.
        if (command.isEmpty()) return null;
        int space = command.indexOf(' ');
        return (space < 0 ? command : command.substring(0, space)).toLowerCase(Locale.ROOT);
    }

    private static boolean isDenied(String root) {
        // Matches the whole root case-insensitively against each entry, so a name missing from the
        // list is not caught by a listed one.
        for (String denied : ShardConfig.get().commandForwardDenyList) {
            if (root.equalsIgnoreCase(denied)) return true;
        }
        return false;
    }

    private static void ensureSchema() throws Exception {
        if (ready) return;
        // The shared shard schema is set up first, then this class's own table.
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            // Indexed on what the polls filter by.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table() + " ("
                    + "  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + "  created_at BIGINT NOT NULL,"
                    + "  origin_server VARCHAR(64) NOT NULL,"
                    + "  sender_uuid CHAR(36) NOT NULL,"
                    + "  sender_name VARCHAR(32) NULL,"
                    + "  target_server VARCHAR(64) NOT NULL,"
                    + "  target_name VARCHAR(128) NULL,"
                    + "  command TEXT NOT NULL,"
                    + "  state VARCHAR(16) NOT NULL,"
                    + "  result TEXT NULL,"
                    + "  INDEX idx_target (target_server, state),"
                    + "  INDEX idx_origin (origin_server, state)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Set only after the DDL succeeds, so a failure leaves it false and the next call
            // tries again.
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }
}
