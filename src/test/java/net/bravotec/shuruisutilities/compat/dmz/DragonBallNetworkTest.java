package net.bravotec.shuruisutilities.compat.dmz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.dragonminez.server.world.data.DragonBallSavedData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.bravotec.shuruisutilities.shard.ShardDragonBalls;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Dragon balls across twin servers: this server ("dbA", twin "dbB") reconciles and scatters the
 * earth set, publishes its balls, and places a ball its twin moved; its Patreon grants are shared.
 */
class DragonBallNetworkTest {

    static Main main;

    @AfterAll
    static void stop() {
        if (main != null) main.stop();
    }

    static <T> T onServer(Supplier<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        main.server().execute(() -> {
            try {
                result.complete(call.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.orTimeout(20, TimeUnit.SECONDS).join();
    }

    static List<String> rows(Connection c, String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) out.add(rs.getString(1));
        }
        return out;
    }

    @Test
    void reconcileScatterPublishAndMirror() throws Exception {
        JsonObject settings;
        try (Reader in = new InputStreamReader(DragonBallNetworkTest.class.getResourceAsStream("/shard.json"),
                StandardCharsets.UTF_8)) {
            settings = JsonParser.parseReader(in).getAsJsonObject();
        }
        String prefix = "sdudb_";
        try (Connection c = DriverManager.getConnection(settings.get("jdbcUrl").getAsString(),
                settings.get("username").getAsString(), settings.get("password").getAsString())) {
            for (String table : rows(c, "SHOW TABLES LIKE 'sdudb\\_%'")) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("DROP TABLE " + table);
                }
            }
        }
        Path dir = Path.of("target", "DragonBallNetworkTest");
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        settings.addProperty("enabled", true);
        settings.addProperty("serverId", "dbA");
        settings.addProperty("tablePrefix", prefix);
        settings.add("ghostPeers", JsonParser.parseString("[\"dbB\"]"));
        settings.addProperty("dragonBallAuthority", true);
        settings.addProperty("dragonBallReconcile", true);
        Files.createDirectories(dir.resolve("ShuruisUtilities"));
        Files.writeString(dir.resolve("ShuruisUtilities/shard.json"), settings.toString());
        Files.writeString(dir.resolve("ShuruisUtilities/patreon_grants.json"),
                "[{\"name\":\"Ann\",\"rewards\":[\"aura_gold\",\" \"]}]");

        main = Main.start(dir);
        List<String> log = new ArrayList<>(main.run(":wait 120"));

        // The reconcile adopted and scattered the earth set, and its balls were published.
        List<ShardDragonBalls.Row> published = ShardDragonBalls.readAll();
        assertTrue(published.stream().anyMatch(r -> r.set().equals("earth") && !r.deleted()),
                published + " " + log);

        // This server's Patreon grants went into the shared table and the shared list is in force.
        List<net.bravotec.shuruisutilities.patreon.PatreonGrants.GrantEntry> grants =
                net.bravotec.shuruisutilities.patreon.PatreonGrants.grants();
        assertTrue(grants.size() == 1 && "Ann".equalsIgnoreCase(grants.get(0).name)
                && grants.get(0).rewards.equals(List.of("aura_gold")), grants.get(0).name + " " + grants.get(0).rewards);

        // The twin moves star 1: its row is mirrored into this world.
        ShardDragonBalls.Row one = published.stream().filter(r -> r.set().equals("earth") && r.star() == 1)
                .findFirst().orElseThrow();
        BlockPos moved = new BlockPos(40, 0, 40);
        ShardDragonBalls.upsert(List.of(new ShardDragonBalls.Row("earth", moved.m_121878_(), 1, one.dim(), false, 0L)),
                System.currentTimeMillis(), "dbB");
        main.run(":wait 100");
        boolean placed = onServer(() -> DragonBallSavedData.get(main.server().m_129783_()).getActiveBalls("earth")
                .get(1).stream().anyMatch(p -> p.m_123341_() == 40 && p.m_123343_() == 40));
        assertTrue(placed, "the twin's ball was not mirrored");
    }
}
