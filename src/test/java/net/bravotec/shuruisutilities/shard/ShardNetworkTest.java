/*
 * Drives server a of a two-server network through the shared database. Rows that b would write,
 * such as presence, vault records, messages, teleport and command requests, ghosts and
 * permissions, are inserted by hand, and the tests check how a reacts and which rows it writes
 * back. Every SQL string goes through sql or value, which swap each {name} for this run's table
 * prefix, and cleanUp drops those tables. Much of a's shard work is asynchronous, so the tests
 * poll with :wait loops or call ShardExecutor.flush before reading rows a has just queued.
 */
package net.bravotec.shuruisutilities.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.util.PlayerUtil;

/**
 * This server is "a" of a network whose other server "b" is played by rows the test writes as b
 * would: its players' presence, their vault rows, their messages and requests.
 */
class ShardNetworkTest extends TestServer {

    /**
     * Takes the clock's last million milliseconds, about 16.7 minutes, so a time ending in 123456
     * gives nt123456_ and {presence} becomes nt123456_presence.
     */
    static final String PREFIX = "nt" + (System.currentTimeMillis() % 1_000_000) + "_";

    /**
     * Gives each name a fixed UUID, so rows written here and values a writes back agree for the
     * same player.
     */
    static UUID id(String name) {
        return UUIDUtil.m_235879_(name);
    }

    /**
     * Runs one update on a pooled connection. Each { becomes the prefix and each } is dropped, and
     * args bind to the ? marks in order starting at index 1. The connection goes back to the pool
     * in finally even when the statement throws, and the exception reaches the test.
     */
    static void sql(String statement, Object... args) throws Exception {
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement(statement.replace("{", PREFIX).replace("}", ""))) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Returns the first column of the first row, or null when nothing matches, which is what the
     * polling loops wait on. A SQL error such as a missing table is thrown, not read as null.
     */
    static Object value(String query, Object... args) throws Exception {
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement(query.replace("{", PREFIX).replace("}", ""))) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Bob is online on b. */
    static void bobOnB() throws Exception {
        // The upsert lets every test call this again. The first call inserts Bob on b, and later
        // calls reset server_id to b and seen_at to now, so Bob keeps looking online.
        sql("INSERT INTO {presence} (uuid, name, server_id, seen_at) VALUES (?, 'Bob', 'b', ?)"
                + " ON DUPLICATE KEY UPDATE server_id = 'b', seen_at = VALUES(seen_at)", id("Bob").toString(),
                System.currentTimeMillis());
    }

    /**
     * Serialises the tag through NbtIo into bytes for the vault's data column, and the tests read
     * that column back with NbtIo.m_128939_.
     */
    static byte[] gzip(CompoundTag tag) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.m_128947_(tag, out);
        return out.toByteArray();
    }

    /**
     * Makes a an OPENWORLD server that forwards player commands, shows ghosts of peer b and
     * publishes map data every second. The forwarding, ghost and map_players tests depend on these
     * switches.
     */
    @BeforeAll
    static void start() throws Exception {
        Path dir = freshDir("ShardNetworkTest");
        JsonObject cfg = network("a", PREFIX);
        cfg.addProperty("role", "OPENWORLD");
        cfg.addProperty("forwardPlayerCommands", true);
        cfg.addProperty("ghostsEnabled", true);
        cfg.addProperty("mapPublishEnabled", true);
        cfg.addProperty("mapPublishIntervalSeconds", 1);
        JsonArray peers = new JsonArray();
        peers.add("b");
        cfg.add("ghostPeers", peers);
        writeShard(dir, cfg);
        // An operator asked for the vault to be emptied at this start: it holds a row from before.
        try (Connection c = DriverManager.getConnection(cfg.get("jdbcUrl").getAsString(),
                cfg.get("username").getAsString(), cfg.get("password").getAsString());
             Statement s = c.createStatement()) {
            // The vault table is made over JDBC before the server starts, so a row from before
            // already exists when the purge runs.
            s.executeUpdate("CREATE TABLE " + PREFIX + "player_vault (uuid CHAR(36) NOT NULL PRIMARY KEY,"
                    + " name VARCHAR(32) NULL, data LONGBLOB NULL, data_version INT NOT NULL DEFAULT 0,"
                    + " updated_at BIGINT NOT NULL DEFAULT 0, owner_server VARCHAR(64) NULL,"
                    + " owner_since BIGINT NOT NULL DEFAULT 0)");
            // Old has only a uuid and a name. The purge test expects this row to be gone and the
            // name Old to be inside the dump file.
            s.executeUpdate("INSERT INTO " + PREFIX + "player_vault (uuid, name) VALUES ('" + id("Old") + "', 'Old')");
        }
        // The flag is written empty, and the tests only watch whether the file still exists.
        Files.writeString(dir.resolve("ShuruisUtilities/vault-purge-once.flag"), "");
        start(dir);
        // Waits at most 50 times two ticks for the flag to vanish. If it never does, the loop just
        // ends and the purge test's assertions fail instead.
        for (int i = 0; i < 50 && Files.exists(dir.resolve("ShuruisUtilities/vault-purge-once.flag")); i++) run(":wait 2");
        run(":join Steve");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        dropTables(PREFIX);
    }

    /**
     * Depends on start having finished the purge: the flag is gone, Old's row is deleted, and a
     * dump file holds NBT that names Old.
     */
    @Test
    void thePurgeFlagEmptiedTheVaultAfterDumpingIt() throws Exception {
        Path su = Path.of("target", "ShardNetworkTest", "ShuruisUtilities");
        assertFalse(Files.exists(su.resolve("vault-purge-once.flag")));
        assertNull(value("SELECT name FROM {player_vault} WHERE name = 'Old'"));
        try (var files = Files.list(su)) {
            // The flag's own name also starts with vault-purge-, but it was asserted absent just
            // above, so the first match is the dump.
            Path dump = files.filter(p -> p.getFileName().toString().startsWith("vault-purge-")).findFirst().orElseThrow();
            try (InputStream in = Files.newInputStream(dump)) {
                assertTrue(NbtIo.m_128939_(in).toString().contains("Old"));
            }
        }
    }

    @Test
    void serversListsBAndServerBMovesThePlayerWithTheirData() throws Exception {
        bobOnB();
        List<String> out = run(":as Steve servers");
        assertTrue(has(out, "[Steve] You are on: a"));
        assertTrue(has(out, "Also available: b"));
        assertTrue(has(run(":as Steve server nowhere"), "There is no server called 'nowhere'."));

        run(":join Mover", ":give Mover minecraft:wheat 5");
        // The destination is typed as B yet the move goes to b, so this lookup matches server
        // names regardless of case.
        assertTrue(await("[proxy] Mover -> b", ":as Mover server B"));
        // The vault holds Mover, let go of, with what they carried; b is told where to put them.
        assertNull(value("SELECT owner_server FROM {player_vault} WHERE uuid = ?", id("Mover").toString()));
        // The blob is copied whole with getBytes from position 1, because JDBC blob positions
        // start at 1.
        java.sql.Blob blob = (java.sql.Blob) value("SELECT data FROM {player_vault} WHERE uuid = ?", id("Mover").toString());
        CompoundTag payload = NbtIo.m_128939_(new ByteArrayInputStream(blob.getBytes(1, (int) blob.length())));
        // The wheat given before the move sits inside the character compound, which shows the
        // inventory went into the vault.
        assertTrue(payload.m_128469_("character").toString().contains("minecraft:wheat"));
        assertEquals("b", value("SELECT dest_server FROM {transfer} WHERE uuid = ?", id("Mover").toString()));
        assertNull(value("SELECT name FROM {presence} WHERE uuid = ?", id("Mover").toString()));
    }

    @Test
    void joiningTakesTheVaultOrIsRefused() throws Exception {
        long now = System.currentTimeMillis();
        // Held by b, which is alive: refused, and b is asked to let go.
        sql("INSERT INTO {player_vault} (uuid, name, owner_server, owner_since) VALUES (?, 'Held', 'b', ?)",
                id("Held").toString(), now);
        // Held's owner_since is the current time, so b's lock counts as live. The join is refused
        // and handover_to is set to a, which asks b to let go.
        assertTrue(has(run(":join Held"), "[Held] disconnected: You are still on b."));
        assertEquals("a", value("SELECT handover_to FROM {player_vault} WHERE uuid = ?", id("Held").toString()));

        // An unreadable record: refused rather than joined fresh over it.
        sql("INSERT INTO {player_vault} (uuid, name, data) VALUES (?, 'Broken', ?)", id("Broken").toString(),
                new byte[] {1, 2, 3});
        // The bytes 1, 2, 3 cannot be read as a record, so the join is refused instead of starting
        // a fresh player over the stored row.
        assertTrue(has(run(":join Broken"), "[Broken] disconnected: Your player data cannot be reached"));

        // Let go of by b with what it carried, and the arrival beside Steve: restored and placed.
        CompoundTag forge = new CompoundTag();
        forge.m_128359_("su_carried_mark", "from b");
        CompoundTag payload = new CompoundTag();
        payload.m_128365_("forge", forge);
        // A row with data, data_version 1 and last_server b but no owner_server is one that b has
        // let go of.
        sql("INSERT INTO {player_vault} (uuid, name, data, data_version, updated_at, last_server) VALUES (?, 'Dana', ?, 1, ?, 'b')",
                id("Dana").toString(), gzip(payload), now);
        run(":tp Steve 40 -60 40");
        // Records that Dana is expected on a beside Steve, as a transfer from b would. The flush
        // lets this reach the database before Dana joins.
        ShardTransfer.expect(id("Dana"), "a", id("Steve"));
        ShardExecutor.flush(5_000);
        run(":join Dana");
        ServerPlayer dana = main.server().m_6846_().m_11255_("Dana");
        assertEquals("from b", onServer(() -> PlayerUtil.getPersistedTag(dana, false).m_128461_("su_carried_mark")));
        // Steve was moved to x 40 first, so an x of 40.0 within 0.01 shows Dana was placed beside
        // him.
        assertEquals(40.0, onServer(dana::m_20185_), 0.01);
        assertEquals("a", value("SELECT owner_server FROM {player_vault} WHERE uuid = ?", id("Dana").toString()));

        // A lock b stopped refreshing belongs to a dead server and is taken over.
        sql("INSERT INTO {player_vault} (uuid, name, owner_server, owner_since) VALUES (?, 'Stale', 'b', ?)",
                id("Stale").toString(), now - 120_000);
        assertFalse(has(run(":join Stale"), "disconnected"));
        assertEquals("a", value("SELECT owner_server FROM {player_vault} WHERE uuid = ?", id("Stale").toString()));

        // Leaving stores the player and lets go, and the leave is announced across the network once.
        assertTrue(await("[Steve] Dana left the game", ":leave Dana"));
        ShardExecutor.flush(5_000);
        // After the leave is stored and flushed, the lock is released, so owner_server reads null
        // again.
        assertNull(value("SELECT owner_server FROM {player_vault} WHERE uuid = ?", id("Dana").toString()));
        assertNotNull(value("SELECT id FROM {chat_event} WHERE origin = 'a' AND chat LIKE '%Dana%'"));
    }

    @Test
    void whispersReachPlayersOnB() throws Exception {
        bobOnB();
        run(":as Steve msg Bob are you there", ":wait 10");
        ShardExecutor.flush(5_000);
        // The body alone finds the row, so this assumes no other test sends the text "are you
        // there".
        assertEquals("b", value("SELECT target_server FROM {private_message} WHERE body = 'are you there'"));
        assertTrue(has(run(":as Steve msg Nobody hi", ":wait 10"), "No player called 'Nobody' is online anywhere."));
        // A selector is left to vanilla, which resolves it here.
        assertTrue(has(run(":as Steve msg @s note to self", ":wait 10"), "[Steve] You whisper to Steve: note to self"));

        // A message from Bob addressed to Steve on a, written as b would. a picks up the row and
        // delivers it, so await finds the body in the output.
        sql("INSERT INTO {private_message} (sender_uuid, sender_display, target_uuid, target_server, body, created_at)"
                + " VALUES (?, 'Bob', ?, 'a', 'yes I am', ?)", id("Bob").toString(), id("Steve").toString(),
                System.currentTimeMillis());
        assertTrue(await("yes I am"));
    }

    @Test
    void invseeOfAPlayerOnBShowsTheirStoredInventoryReadOnly() throws Exception {
        bobOnB();
        run(":op Steve 4");
        CompoundTag wheat = new CompoundTag();
        wheat.m_128359_("id", "minecraft:wheat");
        wheat.m_128344_("Count", (byte) 3);
        wheat.m_128344_("Slot", (byte) 0);
        net.minecraft.nbt.ListTag inv = new net.minecraft.nbt.ListTag();
        inv.add(wheat);
        CompoundTag character = new CompoundTag();
        character.m_128365_("inv", inv);
        CompoundTag payload = new CompoundTag();
        payload.m_128365_("character", character);
        // b holds Bob and does not answer the request to write out what it has in memory.
        sql("INSERT INTO {player_vault} (uuid, name, data, data_version, updated_at, owner_server, owner_since, last_server)"
                + " VALUES (?, 'Bob', ?, 1, ?, 'b', ?, 'b') ON DUPLICATE KEY UPDATE data = VALUES(data)",
                id("Bob").toString(), gzip(payload), System.currentTimeMillis(), System.currentTimeMillis());
        // Without command.invsee / command.enderchest a player is refused, as by the other admin commands.
        run(":join Nan");
        // Nan is no operator, and these commands read as unknown for Nan instead of giving a
        // permission error.
        assertTrue(has(run(":as Nan invsee Bob"), "[Nan] Unknown or incomplete command"));
        assertTrue(has(run(":as Nan enderchest Bob"), "[Nan] Unknown or incomplete command"));
        List<String> out = run(":as Steve invsee Bob");
        // Keeps collecting output for up to 25 waits of four ticks, because the view may open
        // several ticks after the command.
        for (int i = 0; i < 25 && !has(out, "Viewing Bob's"); i++) out.addAll(run(":wait 4"));
        assertTrue(has(out, "[Steve] packet ClientboundOpenScreenPacket"));
        // The footer says where the copy comes from; b did not answer, so it is not live.
        assertTrue(has(out, "on b). Read-only: you cannot change it from here."));
        // The footer names b as the source, but without the live wording, because b never wrote
        // out its in-memory copy.
        assertFalse(has(out, "live from b"));

        // b asking this server for Steve's live state: written out and marked done.
        sql("INSERT INTO {inv_capture} (target_uuid, target_server, requested_at, state) VALUES (?, 'a', ?, 'PENDING')",
                id("Steve").toString(), System.currentTimeMillis());
        Object state = null;
        for (int i = 0; i < 25 && !"DONE".equals(state); i++) {
            run(":wait 4");
            state = value("SELECT state FROM {inv_capture} WHERE target_uuid = ?", id("Steve").toString());
        }
        assertEquals("DONE", state);
    }

    @Test
    void tpToAPlayerOnBMovesThereBesideThem() throws Exception {
        bobOnB();
        // An operator holds the cross-server node from the start.
        run(":join Tom", ":op Tom");
        // Bob shows in the network's tab list first, as players on b do.
        assertTrue(await("[proxy] Tom -> b", ":wait 60", ":as Tom tp Bob"));
        assertEquals(id("Bob").toString(), value("SELECT beside FROM {transfer} WHERE uuid = ?", id("Tom").toString()));
    }

    @Test
    void tpaToAPlayerOnBMovesOnAcceptAndNotOnDecline() throws Exception {
        bobOnB();
        run(":join Tia");
        assertTrue(await("Asked Bob on b.", ":as Tia tpa Bob"));
        ShardExecutor.flush(5_000);
        // Declining is played by setting the state on a's request row, which a then reports to
        // Tia.
        sql("UPDATE {tp_request} SET state = 'DECLINED' WHERE requester_uuid = ?", id("Tia").toString());
        assertTrue(await("Your teleport request was declined."));

        assertTrue(await("Asked Bob on b.", ":as Tia tpa Bob"));
        ShardExecutor.flush(5_000);
        // Accepting moves Tia to b, and the transfer row names Bob as the player to place her
        // beside.
        sql("UPDATE {tp_request} SET state = 'ACCEPTED' WHERE requester_uuid = ?", id("Tia").toString());
        assertTrue(await("[proxy] Tia -> b"));
        assertEquals(id("Bob").toString(), value("SELECT beside FROM {transfer} WHERE uuid = ?", id("Tia").toString()));

        // With the request table unwritable, the player is told it was not sent rather than that Bob was asked.
        run(":join Tad");
        // Renaming the table makes a's write fail. The finally block renames it back so later
        // tests find the table again.
        sql("RENAME TABLE {tp_request} TO {tp_request_off}");
        try {
            List<String> out = run(":as Tad tpa Bob", ":wait 20");
            ShardExecutor.flush(5_000);
            out.addAll(run(":wait 5"));
            assertTrue(has(out, "Could not send your teleport request."));
            assertFalse(has(out, "Asked Bob on b."));
        } finally {
            sql("RENAME TABLE {tp_request_off} TO {tp_request}");
        }
    }

    @Test
    void historyAndCommandLookupReadWhatEveryServerRecorded() throws Exception {
        run(":as Steve servers");
        // NOW(3) keeps millisecond precision for created_at, and shard b makes this row show up
        // labelled [b] in the lookup.
        sql("INSERT INTO {command_log} (created_at, player_uuid, player_name, shard, outcome, command) VALUES"
                + " (NOW(3), ?, 'Steve', 'b', 'OK', 'spawn')", id("Steve").toString());
        // The WARN goes through a's own recording path. The flush makes sure its row exists before
        // the lookup reads it.
        ShardPunishments.record(main.server().m_129893_(), "WARN", id("Steve"), "Steve", "spamming", 0L);
        ShardExecutor.flush(5_000);
        sql("INSERT INTO {punishment} (created_at, action, target_uuid, target_name, issuer_name, shard)"
                + " VALUES (NOW(3), 'JAIL', ?, 'Steve', 'Mod', 'b')", id("Steve").toString());

        List<String> out = new ArrayList<>();
        // Each pass replaces out instead of appending to it, so the check sees only the latest
        // lookup's output.
        for (int i = 0; i < 25 && !has(out, "/spawn"); i++) out = run("commandlookup Steve", ":wait 4");
        assertTrue(has(out, "[b] OK /spawn"));
        assertTrue(has(out, "[a] OK /servers"));
        out = new ArrayList<>();
        for (int i = 0; i < 25 && !has(out, "JAIL"); i++) out = run("history Steve", ":wait 4");
        assertTrue(has(out, "JAIL by Mod [b]"));
        assertTrue(has(out, "WARN by Server [a]: spamming"));
    }

    @Test
    void aCommandNamingAPlayerOnBRunsThereAndItsOutputComesBack() throws Exception {
        bobOnB();
        run(":op Steve 4");
        assertTrue(await("Running /party on b...", ":as Steve party join Bob"));
        ShardExecutor.flush(5_000);
        // The forward row a queued for Bob on b. Its id is used to write b's answer into that row.
        Object rowId = value("SELECT id FROM {cmd_forward} WHERE target_server = 'b' AND target_name = 'Bob'");
        assertNotNull(rowId);
        // Setting DONE with a chat-component JSON result plays b's reply, and a prints its text,
        // Joined Bob.
        sql("UPDATE {cmd_forward} SET state = 'DONE', result = ? WHERE id = ?", "{\"text\":\"Joined Bob\"}", rowId);
        assertTrue(await("Joined Bob"));

        // From b, a player who is no operator here: refused on this server, not run.
        sql("INSERT INTO {cmd_forward} (created_at, origin_server, sender_uuid, sender_name, target_server, target_name,"
                + " command, state) VALUES (?, 'b', ?, 'Nia', 'a', 'Steve', 'history\u001FSteve', 'PENDING')",
                System.currentTimeMillis(), id("Nia").toString());
        Object refused = null;
        for (int i = 0; i < 25 && refused == null; i++) {
            run(":wait 4");
            refused = value("SELECT result FROM {cmd_forward} WHERE sender_name = 'Nia' AND state = 'FAILED'");
        }
        // The second argument shows the actual result in the failure message when the assertion
        // fails.
        assertTrue(String.valueOf(refused).contains("You do not have permission to use that command on a."), String.valueOf(refused));

        // With the queue unwritable, the player is told it was not sent rather than that it runs.
        sql("RENAME TABLE {cmd_forward} TO {cmd_forward_off}");
        try {
            List<String> out = run(":as Steve party join Bob", ":wait 20");
            assertTrue(has(out, "Could not send /party to b."));
            assertFalse(has(out, "Running /party on b..."));
        } finally {
            sql("RENAME TABLE {cmd_forward_off} TO {cmd_forward}");
        }
    }

    @Test
    void aBareAtAReachesThePlayersOfOtherServers() throws Exception {
        bobOnB();
        // Only a bare @a reaches the whole network. Adding a predicate such as distance keeps it
        // on this server, and @p is always local.
        assertEquals(ShardSelectorFanout.Scope.NETWORK, ShardSelectorFanout.classify("rg dungeon ticket give 3 @a"));
        assertEquals(ShardSelectorFanout.Scope.LOCAL_PREDICATED,
                ShardSelectorFanout.classify("rg dungeon ticket give 3 @a[distance=..5]"));
        assertEquals(ShardSelectorFanout.Scope.LOCAL, ShardSelectorFanout.classify("rg dungeon ticket give 3 @p"));
        ServerPlayer steve = main.server().m_6846_().m_11255_("Steve");
        // Players this server already handled are skipped; Bob on b gets his copy there.
        onServer(() -> {
            // Steve's UUID in the set marks him as already handled here. Only Bob on b is left,
            // and the two strings wrap his name into "party join Bob" plus an empty suffix.
            ShardSelectorFanout.fanOutByName(steve, "party join ", "", java.util.Set.of(id("Steve")));
            return null;
        });
        assertTrue(await("Also running it for Bob on b."));
    }

    @Test
    void permissionEditsArePublishedAndThoseOfBAreApplied() throws Exception {
        run(":join Pete");
        ServerPlayer pete = main.server().m_6846_().m_11255_("Pete");
        onServer(() -> {
            APIRegistry.perms.createGroup("builders");
            APIRegistry.perms.getServerZone().addPlayerToGroup(UserIdent.get(pete), "builders");
            APIRegistry.perms.setGroupPermission("builders", "su.nt.build", true);
            return null;
        });
        // Published once the edits have been quiet for a moment.
        Object data = null;
        // Polls at most 50 times four ticks, because the edits are published only after a quiet
        // spell.
        for (int i = 0; i < 50 && (data == null || !data.toString().contains("su.nt.build")); i++) {
            run(":wait 4");
            data = value("SELECT data FROM {perm_core} WHERE id = 1 AND updated_by = 'a'");
        }
        assertNotNull(data);
        assertTrue(data.toString().contains("su.nt.build"));

        // b grants the group one more node, later.
        PermissionCodec.Core core = PermissionCodec.coreFromJson(data.toString());
        // later is one second ahead of now, so b's edit carries a newer stamp than anything a has
        // written.
        long later = System.currentTimeMillis() + 1_000;
        core.groups.values().forEach(groups -> groups.forEach((group, nodes) -> {
            if (!group.equals("builders")) return;
            List<String> more = new ArrayList<>(nodes);
            // Copying the stored build node and swapping only its name keeps whatever form the
            // codec stores around it.
            nodes.stream().filter(n -> n.startsWith("su.nt.build")).findFirst()
                    .ifPresent(n -> more.add(n.replace("su.nt.build", "su.nt.fly")));
            groups.put(group, more);
        }));
        // Only group versions whose key contains builders are bumped, so a treats just that group
        // as newer and applies its nodes.
        core.groupVersions.replaceAll((k, v) -> k.contains("builders") ? later : v);
        sql("UPDATE {perm_core} SET data = ?, updated_at = ?, updated_by = 'b' WHERE id = 1",
                PermissionCodec.toJson(core), later);
        boolean applied = false;
        for (int i = 0; i < 50 && !applied; i++) {
            run(":wait 4");
            applied = onServer(() -> APIRegistry.perms.checkPermission(pete, "su.nt.fly"));
        }
        assertTrue(applied);
    }

    @Test
    void ghostsOfBAreSentAndMapPlayersHoldsThisServersPlayers() throws Exception {
        // The ghost table is made by this server's first exchange with its twin.
        run(":join Gus", ":tp Gus 5 -60 5", ":wait 20");
        // updated_at is computed by the database as milliseconds, so the ghost is fresh by the
        // database's clock. The upsert refreshes it when a Bob ghost row already exists.
        sql("INSERT INTO {ghost} (uuid, name, server_id, dim, x, y, z, yaw, pitch, race, gender, body_type, form,"
                + " form_group, appearance, armor, updated_at) VALUES (?, 'Bob', 'b', 'minecraft:overworld', 8, -60, 8,"
                + " 0, 0, 'saiyan', 'male', 1, '', '', '', '', CAST(UNIX_TIMESTAMP(NOW(3))*1000 AS SIGNED))"
                + " ON DUPLICATE KEY UPDATE updated_at = VALUES(updated_at)", id("Bob").toString());
        assertTrue(await("[Gus] packet PacketGhosts ghosts=[Ghost[id=" + id("Bob")));
        Object shard = null;
        // map_players is filled by the publisher every second, so the loop waits up to 25 times
        // four ticks for Gus's row and its shard a.
        for (int i = 0; i < 25 && shard == null; i++) {
            run(":wait 4");
            shard = value("SELECT shard FROM {map_players} WHERE player_name = 'Gus'");
        }
        assertEquals("a", shard);
    }
}
