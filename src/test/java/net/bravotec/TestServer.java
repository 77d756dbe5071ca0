package net.bravotec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;

/**
 * The stand-in server a test class drives: the class extends this, starts the server in its
 * {@code @BeforeAll}, and the server is stopped after the class. Each test class runs in a JVM of
 * its own, and one server runs at a time, so the server is kept here.
 */
public abstract class TestServer {

    public static Main main;

    /** An empty game directory, target/name. */
    public static Path freshDir(String name) throws IOException {
        Path dir = Path.of("target", name);
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        return dir;
    }

    /** Starts the server in an empty target/name and joins the players. */
    public static void start(String name, String... players) throws IOException {
        start(freshDir(name), players);
    }

    /** Starts the server in a game directory the test has filled, and joins the players. */
    public static void start(Path dir, String... players) {
        main = Main.start(dir);
        for (String name : players) main.run(":join " + name);
    }

    /** Run after the class's own {@code @AfterAll} methods, which may still use the server. */
    @AfterAll
    public static void stop() {
        if (main != null) main.stop();
        main = null;
    }

    /** Runs the console lines and returns what they printed, all together. */
    public static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(main.run(line));
        return out;
    }

    public static boolean has(List<String> out, String fragment) {
        return out.stream().anyMatch(l -> l.contains(fragment));
    }

    /** Runs the lines, then lets the server tick (up to 300 ticks) until a printed line holds the fragment. */
    public static boolean await(String fragment, String... lines) {
        List<String> out = run(lines);
        for (int i = 0; i < 75 && !has(out, fragment); i++) out.addAll(run(":wait 4"));
        return has(out, fragment);
    }

    /** Runs the call on the server thread and hands back its result. */
    public static <T> T onServer(Supplier<T> call) {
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

    public static void onServer(Runnable call) {
        onServer(() -> {
            call.run();
            return null;
        });
    }

    public static ServerPlayer player(String name) {
        return onServer(() -> main.server().m_6846_().m_11255_(name));
    }

    /** How many of the item the player's data file on disk holds: what a crash would bring back. */
    public static int savedCount(String name, String item) throws IOException {
        Path file = main.server().m_129843_(LevelResource.f_78182_).resolve("playerdata/" + player(name).m_20148_() + ".dat");
        try (InputStream in = Files.newInputStream(file)) {
            ListTag inventory = NbtIo.m_128939_(in).m_128437_("Inventory", 10);
            int n = 0;
            for (int i = 0; i < inventory.size(); i++) {
                if (inventory.m_128728_(i).m_128461_("id").endsWith(item)) n += inventory.m_128728_(i).m_128445_("Count");
            }
            return n;
        }
    }

    /** Registers commands the licence gate keeps out here, as an entitled server's modules would. */
    public static void register(ShuruisUtilitiesCommandBuilder... commands) {
        onServer(() -> {
            for (ShuruisUtilitiesCommandBuilder command : commands) {
                SUCommandManager.registerCommand(command, main.server().m_129892_().m_82094_());
            }
        });
    }

    /** The shard.json the mod ships: the network off, the database of these machines. */
    private static JsonObject shippedShard() throws IOException {
        try (InputStream in = TestServer.class.getResourceAsStream("/shard.json")) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The shipped shard.json with the network on, for this server id and the test's own tables. */
    public static JsonObject network(String serverId, String prefix) throws IOException {
        JsonObject cfg = shippedShard();
        cfg.addProperty("enabled", true);
        cfg.addProperty("serverId", serverId);
        cfg.addProperty("tablePrefix", prefix);
        return cfg;
    }

    /** Writes the settings where the game directory's server reads its shard.json. */
    public static void writeShard(Path dir, JsonObject cfg) throws IOException {
        Files.createDirectories(dir.resolve("ShuruisUtilities"));
        Files.writeString(dir.resolve("ShuruisUtilities/shard.json"), cfg.toString());
    }

    /** Stops the server, then drops the tables of the test's prefix, once nothing polls them. */
    public static void dropTables(String prefix) throws Exception {
        stop();
        JsonObject cfg = shippedShard();
        try (Connection c = DriverManager.getConnection(cfg.get("jdbcUrl").getAsString(),
                cfg.get("username").getAsString(), cfg.get("password").getAsString())) {
            List<String> tables = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT table_name FROM information_schema.tables"
                    + " WHERE table_schema = DATABASE() AND table_name LIKE ?")) {
                ps.setString(1, prefix + "%");
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) tables.add(rs.getString(1));
                }
            }
            try (Statement s = c.createStatement()) {
                for (String t : tables) s.executeUpdate("DROP TABLE " + t);
            }
        }
    }
}
