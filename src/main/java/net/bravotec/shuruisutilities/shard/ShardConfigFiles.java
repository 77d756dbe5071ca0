package net.bravotec.shuruisutilities.shard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The set of files shared between shards, and the translation between a file
 * and its key in the shared store.
 *
 * <p>A key uses {@code /} regardless of which operating system wrote it, so
 * shards on different platforms agree. The platform separator is substituted
 * back in only when a key is resolved to a path on this machine.
 *
 * <p>Shared are the listed config roots, the listed SUData JSON folders and the
 * listed world subtrees. Paths matching the deny list and backup files are
 * never exchanged.
 */
public final class ShardConfigFiles {

    private ShardConfigFiles() {}

    /** Game-directory-relative roots whose content is shared. */
    private static final String[] ROOTS = {
            "config/dragonminez",
            "config/sdu"
    };

    /** World-scoped subtrees whose content is shared. */
    private static final String[] WORLD_SUBTREES = {
            "dragonminez/sagas",
            "dragonminez/quests",
            "dragonminez/sidequests",
            "dragonminez/wishes"
    };

    /**
     * Substrings that keep a path out of the exchange.
     *
     * <p>{@code playerinfo/}, {@code multiworld/} and {@code mails/} hold data
     * about individual players. {@code shard.json} is this machine's identity.
     */
    private static final String[] DENY = {
            "multiworld/",
            "playerinfo/",
            "mails/",
            "general-server.json",
            "general-user.json",
            "permissions.json",
            "generated_lang.json",
            "oldbackup/",
            "shard.json",
            "banned-players.json",
            "banned-ips.json",
            "ops.json",
            "whitelist.json"
    };

    /** SUData folders whose files are shared. */
    private static final String[] SUDATA_FOLDERS = {
            "Warp", "Portal", "Kit", "JailPoint", "WorldBorder"
    };

    /** A shared file: its key and where it currently lives on this machine. */
    public record Entry(String key, Path path) {}

    /** Enumerates every shared file on this machine. */
    public static List<Entry> scan() {
        List<Entry> out = new ArrayList<>();
        Path gameDir = FMLPaths.GAMEDIR.get();

        for (String root : ROOTS) {
            collect(gameDir, gameDir.resolve(root), root, out);
        }

        // Only the explicitly listed SUData directories are exposed.
        Path suDataJson = ShuruisUtilities.getSUDataRoot()
                .toPath().resolve("json");
        for (String folder : SUDATA_FOLDERS) {
            collect(suDataJson.getParent(), suDataJson.resolve(folder),
                    "sudata/json/" + folder, out);
        }

        // The configuration of THIS world, if a server is running.
        Path worldRoot = worldRoot();
        // With no running server, world subtrees are neither scanned nor resolvable.
        if (worldRoot != null) {
            for (String sub : WORLD_SUBTREES) {
                collect(worldRoot, worldRoot.resolve(sub), "world/" + sub, out);
            }
        }
        return out;
    }

    private static Path worldRoot() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        try {
            return server.m_129843_(LevelResource.f_78182_);
        } catch (Throwable ignored) {
            // The world path is not available yet; treat it as no world.
            return null;
        }
    }

    private static void collect(Path base, Path dir, String keyPrefix, List<Entry> out) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(Files::isRegularFile).forEach(p -> {
                // Keys always use '/', whatever the platform separator.
                String rel = dir.relativize(p).toString().replace('\\', '/');
                String key = keyPrefix + "/" + rel;
                if (excluded(key)) return;
                out.add(new Entry(key, p));
            });
        } catch (IOException e) {
            LoggingHandler.sulog.warn("[shard] Could not scan {} for config sync: {}", dir, e.toString());
        }
    }

    /** Whether a key keeps a path out of the exchange. */
    public static boolean excluded(String key) {
        String lower = key.toLowerCase(Locale.ROOT);
        // Backup files are never exchanged.
        if (lower.contains(".bak") || lower.endsWith("~") || lower.endsWith(".old") || lower.endsWith(".orig")) {
            return true;
        }
        for (String deny : DENY) {
            // Matching is by substring on the lowercased key, so a deny entry matches at any depth
            // and in any letter case.
            if (lower.contains(deny)) return true;
        }
        return false;
    }

    /**
     * Resolves a key back into a path on this machine, or {@code null} if the
     * key does not map to a file this server is willing to write.
     *
     * <p>This is also the allow-list: only keys beginning with a known root are
     * resolved, and keys containing {@code ..} are refused.
     */
    public static Path resolve(String key) {
        if (key == null || key.isBlank() || excluded(key)) return null;
        // ".." is refused before resolving, so normalize below never has a parent segment to
        // collapse.
        if (key.contains("..")) return null;

        Path gameDir = FMLPaths.GAMEDIR.get();

        // Game-root keys are never accepted.
        if (key.startsWith("root/")) return null;

        if (key.startsWith("world/")) {
            // Only the known subtrees, so a row cannot address the whole world.
            String rest = key.substring("world/".length());
            boolean ok = false;
            for (String sub : WORLD_SUBTREES) {
                // The trailing "/" stops "dragonminez/sagas" from also admitting a sibling such as
                // "dragonminez/sagasX".
                if (rest.startsWith(sub + "/")) { ok = true; break; }
            }
            if (!ok) return null;
            Path worldRoot = worldRoot();
            if (worldRoot == null) return null;
            return worldRoot.resolve(rest).normalize();
        }

        Path target;
        if (key.startsWith("sudata/json/")) {
            // Only the listed SUData folders, with the same trailing "/" rule as the world subtrees.
            String rest = key.substring("sudata/json/".length());
            boolean ok = false;
            for (String folder : SUDATA_FOLDERS) {
                if (rest.startsWith(folder + "/")) { ok = true; break; }
            }
            if (!ok) return null;
            // Example: "sudata/json/Warp/a.json" loses "sudata/" and resolves "json/Warp/a.json"
            // under the SUData root, the inverse of the prefix scan() builds.
            target = ShuruisUtilities.getSUDataRoot()
                    .toPath().resolve(key.substring("sudata/".length()));
        } else {
            boolean ok = false;
            for (String root : ROOTS) {
                if (key.startsWith(root + "/")) { ok = true; break; }
            }
            if (!ok) return null;
            // The filesystem's separator is applied here, not the key's.
            target = gameDir.resolve(key);
        }
        return target.normalize();
    }

    /** Lowercase hex SHA-1 of {@code content}. */
    public static String hash(byte[] content) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(content);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask undoes sign extension. Byte 0xAB is -85, so b >> 4 is -6, and & 0xF
                // turns that into 10 ('a'). A 20-byte digest yields 40 characters, matching the
                // CHAR(40) hash column.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // SHA-1 is mandatory in every JRE; this branch is for the compiler.
            return Integer.toHexString(Arrays.hashCode(content));
        }
    }
}
