package net.bravotec.dev.shuruis_raid_bosses.raid;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.mojang.logging.LogUtils;

import net.bravotec.dev.shuruis_raid_bosses.data.RaidData;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Sends each fighter back where his fight took him in when it ends; one who is offline then is sent
 * back at his next join. The spots waiting for a join are kept in
 * {@code <world>/data/dmz_ragnarok_raid_returns.json}, so a restart does not lose them.
 */
public final class RaidReturns {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static RaidReturns instance;
    private static MinecraftServer loadedFor;

    private final MinecraftServer server;
    private final Path file;
    /** spot by player UUID */
    private Map<String, Spot> waiting = new TreeMap<>();

    private RaidReturns(MinecraftServer server) {
        this.server = server;
        this.file = server.m_129843_(LevelResource.f_78182_).resolve("data").resolve("dmz_ragnarok_raid_returns.json");
    }

    public static RaidReturns get(MinecraftServer server) {
        if (instance == null || loadedFor != server) {
            instance = new RaidReturns(server);
            loadedFor = server;
            instance.load();
        }
        return instance;
    }

    /** Moves the player to the spot now, or keeps it for his next join while he is offline. */
    public void sendBack(UUID player, Spot spot) {
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) {
            spot.moveTo(online);
        } else {
            waiting.put(player.toString(), spot);
            save();
        }
    }

    /** At join: a fighter whose fight ended while he was away goes back where it took him in. */
    public void onJoin(ServerPlayer player) {
        Spot spot = waiting.remove(player.m_20148_().toString());
        if (spot == null) return;
        save();
        spot.moveTo(player);
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try (Reader in = Files.newBufferedReader(file)) {
            Saved saved = RaidData.GSON.fromJson(in, Saved.class);
            if (saved.waiting != null) waiting = new TreeMap<>(saved.waiting);
        } catch (Exception e) {
            LOGGER.error("[Raid] could not read {}: {}", file, e.toString());
        }
    }

    private void save() {
        Saved saved = new Saved();
        saved.waiting = waiting;
        try {
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file)) {
                RaidData.GSON.toJson(saved, out);
            }
        } catch (IOException e) {
            LOGGER.error("[Raid] could not write {}: {}", file, e.toString());
        }
    }

    /** Where a player stood: his dimension, position and facing. */
    public record Spot(String dim, double x, double y, double z, float yaw, float pitch) {

        public static Spot of(ServerPlayer player) {
            return new Spot(player.m_284548_().m_46472_().m_135782_().toString(), player.m_20185_(), player.m_20186_(),
                    player.m_20189_(), player.m_146908_(), player.m_146909_());
        }

        void moveTo(ServerPlayer player) {
            ServerLevel level = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dim)));
            if (level != null) player.m_8999_(level, x, y, z, yaw, pitch);
        }
    }

    /** The file's shape. */
    private static final class Saved {
        Map<String, Spot> waiting;
    }
}
