/*
 * Plays server "b" of a two-server network on a shared MariaDB database, with server "a" acted by
 * rows the test writes in a's name. syncUntil drives the region, NPC region and airdrop cycles by
 * hand and checks a condition on the server thread after each round. The helpers below read and
 * write the shared tables through the server's own connection pool. Each test either writes a's
 * rows and polls until b mirrors them, or polls the database until b's own changes appear there
 * with updated_by "b".
 */
package net.bravotec.shuruisutilities.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.airdrop.ModuleAirdrop;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.jail.JailData;
import net.bravotec.shuruisutilities.jail.JailModule;
import net.bravotec.shuruisutilities.jail.JailPoint;
import net.bravotec.shuruisutilities.npcregion.CustomDrop;
import net.bravotec.shuruisutilities.npcregion.ModuleNpcRegion;
import net.bravotec.shuruisutilities.npcregion.NpcRegion;
import net.bravotec.shuruisutilities.regions.ModuleRegions;
import net.bravotec.shuruisutilities.regions.Region;

/**
 * Regions, NPC regions, airdrops, jail release orders and chat lines on a network: this server is "b"; server
 * "a" is played by the rows the test writes as a would.
 */
class ShardRegionsTest extends TestServer {

    /**
     * Per-run table prefix, so rows from an earlier run cannot leak in; a clock reading ending in
     * 042517 gives "rt42517_", as the remainder drops the leading zero.
     */
    static final String PREFIX = "rt" + (System.currentTimeMillis() % 1_000_000) + "_";

    /** Runs the sync cycles, as the shard poller does, until the condition holds. */
    static boolean syncUntil(BooleanSupplier done) {
        // Up to 40 rounds, each one cycle of regions, NPC regions and airdrops then a 5-tick wait,
        // so 200 ticks of waiting at most before it returns false.
        for (int i = 0; i < 40; i++) {
            ShardRegions.tick();
            ShardNpcRegions.tick();
            ShardAirdrop.poll();
            main.run(":wait 5");
            // The condition is read through onServer, on the server thread, so it sees the
            // managers as the server does.
            if (onServer(done::getAsBoolean)) return true;
        }
        return false;
    }

    /**
     * Runs one update in a's name, as the caller's SQL carries 'a' in its updated_by or created_by
     * column. Values bind in order from JDBC index 1, and the pooled connection goes back in
     * finally even when the statement fails.
     */
    static void asServerA(String sql, Object... values) throws Exception {
        Connection c = ShardDatabase.borrow();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        } finally {
            ShardDatabase.release(c);
        }
    }

    static String updatedBy(String table, String name) throws Exception {
        Connection c = ShardDatabase.borrow();
        // ShardConfig.table turns the bare name into the network's table name; null comes back
        // when no row has that name yet.
        try (PreparedStatement ps = c.prepareStatement("SELECT updated_by FROM " + ShardConfig.table(table) + " WHERE name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString(1) : null; }
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Counts how many of the region, NPC region and airdrop event tables exist in the connected
     * schema; any exception gives 0, so syncUntil keeps polling instead of failing.
     */
    static int tables() {
        try {
            Connection c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE()"
                    + " AND table_name IN (?, ?, ?)")) {
                ps.setString(1, ShardConfig.table("region"));
                ps.setString(2, ShardConfig.table("npcregion"));
                ps.setString(3, ShardConfig.table("airdrop_events"));
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
            } finally {
                ShardDatabase.release(c);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path dir = freshDir("ShardRegionsTest");
        // The settings are written before start, so the server joins the network as "b" with this
        // run's prefix.
        writeShard(dir, network("b", PREFIX));
        // A line a writes for the network just after b comes up, before b's first poll.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
             Statement s = c.createStatement()) {
            // The chat table is made and filled over a direct connection before b starts, so the
            // row is already there before b's first poll.
            s.executeUpdate("CREATE TABLE " + PREFIX + "chat_event (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " origin VARCHAR(64) NOT NULL, target_uuid CHAR(36) NULL, chat TEXT NULL, title TEXT NULL,"
                    + " subtitle TEXT NULL, fade_in INT NOT NULL, stay INT NOT NULL, fade_out INT NOT NULL, created_at BIGINT NOT NULL)");
            // A network-wide line from a: no target, only chat text, zero fades, and created_at 60
            // 000 ms ahead, so its time falls after b's start though it was inserted first.
            s.executeUpdate("INSERT INTO " + PREFIX + "chat_event (origin, chat, fade_in, stay, fade_out, created_at)"
                    + " VALUES ('a', '{\"text\":\"a says hello\"}', 0, 0, 0, " + (System.currentTimeMillis() + 60_000) + ")");
        }
        // Bob is online here; the assert after start waits until the first cycles have made all
        // three tables.
        start(dir, "Bob");
        // The first cycles join the network and make the tables.
        assertTrue(syncUntil(() -> tables() == 3));
    }

    @AfterAll
    static void cleanUp() throws Exception {
        dropTables(PREFIX);
    }

    @Test
    void networkChatWrittenAsThisServerCameUpIsShown() {
        BooleanSupplier heard = () -> onServer(() -> player("Bob").f_8906_.sent().stream()
                .anyMatch(p -> p instanceof ClientboundSystemChatPacket chat && chat.content().getString().equals("a says hello")));
        // Up to 40 four-tick waits, stopping as soon as the line is found among the packets
        // recorded as sent to Bob.
        for (int i = 0; i < 40 && !heard.getAsBoolean(); i++) run(":wait 4");
        assertTrue(heard.getAsBoolean());
    }

    @Test
    void regionsAndNpcRegionsMadeOnOneServerAreMirroredOnTheOther() throws Exception {
        Region fromA = new Region("FromA", "minecraft:overworld", 0, -64, 0, 9, 319, 9);
        fromA.flags.put("greeting", "hi from a");
        NpcRegion npcFromA = new NpcRegion("CampA", "minecraft:overworld", 0, -64, 0, 15, 319, 15);
        npcFromA.airdropEnabled = true;
        npcFromA.crateLoot.add(new CustomDrop("minecraft:wheat", 1, 1, 100f));
        long now = System.currentTimeMillis();
        // Rows as a writes them: the lowercase name as key, the object's Gson JSON as data,
        // updated_by 'a' and deleted 0.
        asServerA("INSERT INTO " + ShardConfig.table("region") + " (name, data, updated_at, updated_by, deleted) VALUES (?, ?, ?, 'a', 0)",
                "froma", DataManager.getGson().toJson(fromA), now);
        asServerA("INSERT INTO " + ShardConfig.table("npcregion") + " (name, data, updated_at, updated_by, deleted) VALUES (?, ?, ?, 'a', 0)",
                "campa", DataManager.getGson().toJson(npcFromA), now);
        assertTrue(syncUntil(() -> ModuleRegions.getManager().exists("FromA") && ModuleNpcRegion.getManager().exists("CampA")));
        // The lowercase key finds the region that exists reports under "FromA", and its flag came
        // across in the JSON.
        assertEquals("hi from a", ModuleRegions.getManager().get("froma").getFlag("greeting"));

        onServer(() -> {
            ModuleRegions.getManager().put(new Region("FromB", "minecraft:overworld", 50, -64, 50, 60, 319, 60));
            ModuleNpcRegion.getManager().put(new NpcRegion("CampB", "minecraft:overworld", 50, -64, 50, 60, 319, 60));
            return null;
        });
        // This loop only waits and drives no sync cycle, so the rows with updated_by "b" must come
        // from the server's own publishing.
        boolean published = false;
        for (int i = 0; i < 40 && !published; i++) {
            main.run(":wait 5");
            published = "b".equals(updatedBy("region", "fromb")) && "b".equals(updatedBy("npcregion", "campb"));
        }
        assertTrue(published);

        // An airdrop spawned on a is spawned here too, and cleared with it.
        asServerA("INSERT INTO " + ShardConfig.table("airdrop_events") + " (action, created_by, created_at) VALUES ('spawn', 'a', ?)", now);
        // The clear event is written only after the spawn has shown here, so b reads the two in
        // order.
        assertTrue(syncUntil(() -> ModuleAirdrop.getManager().hasActiveDrop()));
        asServerA("INSERT INTO " + ShardConfig.table("airdrop_events") + " (action, created_by, created_at) VALUES ('clear', 'a', ?)", now);
        assertTrue(syncUntil(() -> !ModuleAirdrop.getManager().hasActiveDrop()));
    }

    @Test
    void aReleaseOrderFromAnotherServerFreesAJailedPlayer() {
        onServer(() -> {
            ServerPlayer bob = player("Bob");
            DataManager.getInstance().save(new JailPoint(bob), "Hole");
            JailModule.reloadJails();
            // The point named "Hole" is saved and the jails reloaded first, so the module knows it
            // when Bob is jailed there.
            JailData.set(bob, "Hole", 0L, "");
            return null;
        });
        // The release is ordered by Bob's UUID, as m_20148_ gives it, rather than by a command on
        // this server.
        JailReleaseOrders.order(onServer(() -> player("Bob").m_20148_()));
        boolean released = false;
        // Up to 20 waits of 10 ticks, with Bob's jailed state read on the server thread each time.
        for (int i = 0; i < 20 && !released; i++) {
            main.run(":wait 10");
            released = !onServer(() -> JailData.isJailed(player("Bob")));
        }
        assertTrue(released);
        // The order is consumed on the shard executor after the release, so it goes a moment later.
        java.util.UUID bob = onServer(() -> player("Bob").m_20148_());
        // syncUntil drives the cycles until Bob's UUID leaves the pending orders.
        assertTrue(syncUntil(() -> !JailReleaseOrders.pending().contains(bob)));
    }
}
