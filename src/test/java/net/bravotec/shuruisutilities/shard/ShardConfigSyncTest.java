package net.bravotec.shuruisutilities.shard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import com.dragonminez.common.wish.WishManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.core.UUIDUtil;

/**
 * The files, user lists and warps the servers share. This server is "a"; server "b" is played by the rows the test writes as b would. The config
 * sync passes every 200 ticks, which {@code :warp} runs back to back.
 */
class ShardConfigSyncTest extends TestServer {

    static final Path DIR = Path.of("target", "ShardConfigSyncTest");
    static final String PREFIX = "cs" + (System.currentTimeMillis() % 1_000_000) + "_";

    static String id(String name) {
        return UUIDUtil.m_235879_(name).toString();
    }

    static void sql(String statement, Object... args) throws Exception {
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement(statement.replace("{", PREFIX).replace("}", ""))) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        } finally {
            ShardDatabase.release(c);
        }
    }

    static Object value(String query, Object... args) throws Exception {
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement(query.replace("{", PREFIX).replace("}", ""))) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (java.sql.SQLSyntaxErrorException noTableYet) {
            return null;
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** Runs sync passes until the condition holds (at most eight). */
    static boolean within(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 8; i++) {
            if (condition.call()) return true;
            main.run(":warp 200");
            main.run(":wait 10");
        }
        return condition.call();
    }

    @BeforeAll
    static void start() throws Exception {
        writeShard(freshDir("ShardConfigSyncTest"), network("a", PREFIX));
        Files.createDirectories(DIR.resolve("config/dragonminez"));
        Files.writeString(DIR.resolve("config/dragonminez/from_a.json"), "{\"speed\": 1}");
        start(DIR);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        dropTables(PREFIX);
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void dragonmineZConfigChangedOnOneServerAppearsOnTheOther() throws Exception {
        // A's file reaches the network, and so does A's later edit of it.
        String a = "SELECT CAST(content AS CHAR) FROM {config} WHERE path = 'config/dragonminez/from_a.json' AND updated_by = 'a'";
        assertTrue(within(() -> value(a) != null));
        Files.writeString(DIR.resolve("config/dragonminez/from_a.json"), "{\"speed\": 20}");
        assertTrue(within(() -> "{\"speed\": 20}".equals(value(a))));

        // B's file is written to A's disk, and B's wish list is read by DragonMineZ at once.
        byte[] config = bytes("{\"speed\": 3}");
        byte[] wishes = bytes("[{\"type\": \"tps\", \"name\": \"wish.more\", \"description\": \"d\", \"amount\": 5}]");
        String row = "INSERT INTO {config} (path, hash, content, updated_by, updated_at) VALUES (?, ?, ?, 'b', ?)";
        sql(row, "config/dragonminez/from_b.json", ShardConfigFiles.hash(config), config, System.currentTimeMillis());
        sql(row, "world/dragonminez/wishes/shenron.json", ShardConfigFiles.hash(wishes), wishes, System.currentTimeMillis());
        Path fromB = DIR.resolve("config/dragonminez/from_b.json");
        assertTrue(within(() -> Files.exists(fromB) && WishManager.getAllWishes().containsKey("shenron")));
        assertArrayEquals(config, Files.readAllBytes(fromB));
        assertEquals("wish.more", WishManager.getAllWishes().get("shenron").get(0).getName());
    }

    @Test
    void anOperatorAndABanReachTheOtherServer() throws Exception {
        // An operator made on A is published for B.
        run(":op Steve");
        assertTrue(within(() -> value("SELECT payload FROM {userlist} WHERE file = 'ops.json' AND ukey = ?"
                + " AND updated_by = 'a' AND deleted = 0", id("Steve")) != null));

        // A ban made on B bans and kicks the player on A.
        main.run(":join Olga");
        sql("INSERT INTO {userlist} (file, ukey, payload, deleted, updated_at, updated_by)"
                + " VALUES ('banned-players.json', ?, ?, 0, ?, 'b')", id("Olga"),
                "{\"uuid\":\"" + id("Olga") + "\",\"name\":\"Olga\",\"created\":\"2026-01-01 00:00:00 +0000\","
                        + "\"source\":\"Mod\",\"expires\":\"forever\",\"reason\":\"griefing\"}",
                System.currentTimeMillis());
        assertTrue(within(() -> main.server().m_6846_().m_11255_("Olga") == null));
        assertTrue(Files.readString(DIR.resolve("banned-players.json")).contains("Olga"));
    }

    @Test
    void warpsMadeOnOneServerAreSeenOnTheOther() throws Exception {
        main.run(":join Wanda");
        main.run(":op Wanda");
        assertTrue(main.run(":as Wanda warp set plaza").stream().anyMatch(l -> l.contains("Warp plaza set here.")));
        String data = "SELECT data FROM {warp_global} WHERE name = 'plaza' AND updated_by = 'a' AND deleted = 0";
        assertTrue(within(() -> value(data) != null));

        // A warp b made at the same spot is listed and used here.
        sql("INSERT INTO {warp_global} (name, data, updated_at, updated_by, deleted) VALUES ('market', ?, ?, 'b', 0)",
                value(data), System.currentTimeMillis());
        assertTrue(within(() -> main.run(":as Wanda warp").stream().anyMatch(l -> l.contains("Warps: market, plaza"))));
        assertTrue(main.run(":as Wanda warp market").stream().anyMatch(l -> l.contains("Warped to market.")));

        // Personal warps are shared too: the one Pia made on b is hers here, and what she does here reaches the table.
        String pia = net.minecraft.core.UUIDUtil.m_235879_("Pia").toString();
        sql("INSERT INTO {warp_personal} (owner, name, data, updated_at, deleted) VALUES (?, 'cave', ?, ?, 0)",
                pia, value(data), System.currentTimeMillis());
        main.run(":join Pia");
        assertTrue(within(() -> main.run(":as Pia pwarp").stream().anyMatch(l -> l.contains("Your warps: cave"))));
        main.run(":as Pia pwarp set den");
        main.run(":as Pia pwarp delete cave");
        assertTrue(within(() -> value("SELECT data FROM {warp_personal} WHERE owner = ? AND name = 'den' AND deleted = 0", pia) != null
                && value("SELECT name FROM {warp_personal} WHERE owner = ? AND name = 'cave' AND deleted = 1", pia) != null));

        // More warps than one poll reads, written by b with one stamp as its importer does: all of them arrive.
        sql("INSERT INTO {warp_global} (name, data, updated_at, updated_by, deleted) SELECT CONCAT('w', seq), ?, ?, 'b', 0"
                + " FROM seq_1_to_201", value(data), System.currentTimeMillis());
        assertTrue(within(() -> ShardWarps.globalWarps().keySet().stream().filter(n -> n.matches("w\\d+")).count() == 201));
    }
}
