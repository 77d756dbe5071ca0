package net.bravotec.shuruisutilities.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.guilds.commands.CommandGuild;

/**
 * Guilds on a network: this server is "b" of a network whose home dimension (the overworld) belongs
 * to "smp"; server "a" is played by rows the test writes as a would.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ShardGuildsTest extends TestServer {

    static final String PREFIX = "gt" + (System.currentTimeMillis() % 1_000_000) + "_";

    @BeforeAll
    static void start() throws IOException {
        Path dir = freshDir("ShardGuildsTest");
        JsonObject cfg = network("b", PREFIX);
        JsonObject owners = new JsonObject();
        owners.addProperty("minecraft:overworld", "smp");
        owners.addProperty("minecraft:the_nether", "b");
        cfg.add("dimensionOwners", owners);
        writeShard(dir, cfg);
        start(dir);
        register(new CommandGuild(true));
        run(":join Ann");
    }

    @AfterEach
    void leaveGuilds() {
        run(":as Ann guild disband");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        dropTables(PREFIX);
    }

    @Test
    void aGuildMadeOnAIsSeenOnBAndOneMadeOnBIsShared() throws Exception {
        // Rows older than this server's first look at the table came with its start-up load.
        run(":wait 40");
        // A carries 201 local guilds over in one batch, all stamped alike; FromA comes after a poll's page of 200.
        Connection c = ShardDatabase.borrow();
        long now = System.currentTimeMillis();
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + ShardConfig.table("guild")
                + " (id, data, updated_at, updated_by, deleted) VALUES (?, ?, ?, 'a', 0)")) {
            c.setAutoCommit(false);
            for (int i = 0; i <= 200; i++) {
                String id = i < 200 ? "bulk-" + (1000 + i) : "guild-of-a";
                String leader = String.format("00000000-0000-0000-0000-%012d", i);
                ps.setString(1, id);
                String name = i < 200 ? "Bulk" + i : "FromA";
                ps.setString(2, "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"leader\":\"" + leader
                        + "\",\"members\":{\"" + leader + "\":\"LEADER\"}}");
                ps.setLong(3, now);
                ps.addBatch();
            }
            ps.executeBatch();
            c.commit();
        } finally {
            c.setAutoCommit(true);
            ShardDatabase.release(c);
        }
        boolean seen = false;
        for (int i = 0; i < 30 && !seen; i++) seen = has(run(":wait 10", ":as Ann guild list"), "FromA - 1 member(s)");
        assertTrue(seen);

        run(":as Ann guild create FromB", ":wait 10");
        c = ShardDatabase.borrow();
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT updated_by, data FROM " + ShardConfig.table("guild")
                     + " WHERE data LIKE '%FromB%'")) {
            assertTrue(rs.next());
            assertEquals("b", rs.getString(1));
        } finally {
            ShardDatabase.release(c);
        }
    }

    @Test
    /** Runs last: the player leaves for the home server. */
    void landAndHomesBelongToTheHomeServer() {
        // The overworld, where Ann joined, is the home dimension, though another server hosts it.
        run(":as Ann guild create Homers", ":tp Ann 10 -60 10", ":as Ann guild sethome", ":tp Ann 0 -60 0 minecraft:the_nether");
        assertTrue(has(run(":as Ann guild claim"), "Land can only be claimed on the smp server."));
        assertTrue(has(run(":as Ann guild sethome"), "A guild home can only be set on the smp server."));
        // The move goes through the proxy once the vault has the player.
        List<String> out = run(":as Ann guild home", ":wait 20");
        assertTrue(has(out, "[Ann] Taking you to your guild home on smp."));
        assertTrue(has(out, "[proxy] Ann -> smp"));
    }
}
