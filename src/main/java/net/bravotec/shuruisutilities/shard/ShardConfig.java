package net.bravotec.shuruisutilities.shard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * This machine's place in the shard network, read from {@code shard.json} in the mod's directory.
 *
 * <p>The file is this server's identity and is never exchanged between shards (ShardConfigFiles
 * denies it by name). When it is missing, the shipped default is written there: the network is off,
 * so a single server runs without a database until an operator turns it on.
 */
public final class ShardConfig {

    private static final String FILE = "shard.json";

    /** The default written on first start; it carries the database setting's default value. */
    private static final String SHIPPED = "/shard.json";

    private ShardConfig() {}

    /** What a server does in the network; decides which player state travels with a hop. */
    public enum Role {
        SMP,
        OPENWORLD
    }

    /** The settings, as plain fields named like the keys of shard.json. */
    public static final class Values {
        /** Whether this server joins the network at all. */
        public boolean enabled = false;
        /** This server's id, the name the proxy and the other shards know it by. */
        public String serverId = "smp";
        public Role role = Role.SMP;
        public String jdbcUrl;
        public String username;
        public String password;
        /** Put in front of every shard table, so several networks (or tests) can share one database. */
        public String tablePrefix = "su_";
        /** A vault lock not refreshed for this long belongs to a crashed server and may be taken over. */
        public int lockTimeoutSeconds = 30;
        /** Dimension id to the server that hosts it; unlisted dimensions are hosted everywhere. */
        public Map<String, String> dimensionOwners = new LinkedHashMap<>();
        public String smpServerId = "smp";
        /** Servers /server offers even while nobody is on them. */
        public List<String> routeTargets = new ArrayList<>();
        public int networkPlayerCap = 0;
        /** Whether names in the tab list carry the server they are on. */
        public boolean serverTags = false;
        public boolean ghostsEnabled = false;
        /** Twin servers: their players are drawn here as ghosts, and they host the same dimensions. */
        public List<String> ghostPeers = new ArrayList<>();
        public int ghostUpdateMillis = 250;
        public int ghostRadius = 64;
        public boolean mapPublishEnabled = false;
        public int mapPublishIntervalSeconds = 5;
        public List<String> mapDimensions = new ArrayList<>(List.of("minecraft:overworld"));
        public boolean forwardPlayerCommands = false;
        public List<String> commandForwardDenyList = new ArrayList<>();
        public boolean dragonBallAuthority = false;
        public boolean dragonBallReconcile = false;
    }

    private static volatile Values values;

    /** The settings, read on first use and again by {@link #reload()}. */
    public static Values get() {
        Values v = values;
        if (v == null) {
            synchronized (ShardConfig.class) {
                if (values == null) values = read();
                v = values;
            }
        }
        return v;
    }

    public static Role role() {
        Role r = get().role;
        return r == null ? Role.SMP : r;
    }

    /** A shard table's full, bare name: the configured prefix and the base name. */
    public static String table(String name) {
        String prefix = get().tablePrefix;
        return (prefix == null ? "" : prefix) + name;
    }

    /** Reads shard.json again (server start), so an edited file takes effect without a new JVM. */
    static Values reload() {
        synchronized (ShardConfig.class) {
            values = read();
            return values;
        }
    }

    private static Values read() {
        File file = new File(ShuruisUtilities.getSUDirectory(), FILE);
        try {
            if (!file.isFile()) writeShipped(file);
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Values v = new Gson().fromJson(in, Values.class);
                return v == null ? new Values() : v;
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable file keeps the network off rather than joining with half a configuration.
            LoggingHandler.sulog.error("[shard] Could not read {}: {}. The shard network stays off.", file, e.toString());
            return new Values();
        }
    }

    private static void writeShipped(File file) throws IOException {
        try (InputStream in = ShardConfig.class.getResourceAsStream(SHIPPED)) {
            if (in == null) throw new IOException("the default " + FILE + " is missing from the mod");
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        LoggingHandler.sulog.info("[shard] Wrote the default {} (network off).", file);
    }
}
