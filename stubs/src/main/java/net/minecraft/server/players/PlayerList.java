// Stand-in for the host's player list: who is online, joining and leaving, saved player data, and the user lists.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerOpList ops;
    private final UserBanList bans;
    private final IpBanList ipBans;
    private final UserWhiteList whitelist;
    private final File playerDataDir;
    private final Map<UUID, ServerStatsCounter> stats = new ConcurrentHashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        File dir = server.getServerDirectory().toFile();
        this.ops = new ServerOpList(new File(dir, "ops.json"));
        this.bans = new UserBanList(new File(dir, "banned-players.json"));
        this.ipBans = new IpBanList(new File(dir, "banned-ips.json"));
        this.whitelist = new UserWhiteList(new File(dir, "whitelist.json"));
        this.playerDataDir = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).resolve("playerdata").toFile();
        for (StoredUserList<?, ?> list : List.of(ops, bans, ipBans, whitelist)) {
            try {
                list.m_11399_();
            } catch (IOException e) {
                System.err.println("Could not read " + list.getFile() + ": " + e);
            }
        }
    }

    /**
     * Connects a player by name: the offline UUID, saved data when there is some, else the overworld spawn;
     * added to the list and its level. Main posts PlayerLoggedInEvent after this. A banned player is
     * refused with the ban's reason, and null is returned.
     */
    @Nullable
    public ServerPlayer connect(String name) {
        GameProfile profile = new GameProfile(UUIDUtil.m_235879_(name), name);
        UserBanListEntry ban = bans.m_11388_(profile);
        if (ban != null) {
            net.minecraft.network.chat.MutableComponent reason = Component.m_237110_("multiplayer.disconnect.banned.reason", ban.m_10962_());
            if (ban.m_10961_() != null) {
                synchronized (BanListEntry.f_10943_) {
                    reason.m_7220_(Component.m_237110_("multiplayer.disconnect.banned.expiration", BanListEntry.f_10943_.format(ban.m_10961_())));
                }
            }
            System.out.println("[" + name + "] disconnected: " + net.minecraft.ChatFormatting.stripFormatting(reason.getString()));
            return null;
        }
        server.m_129927_().m_11061_(profile);
        CompoundTag saved = load(profile.getId());
        ServerLevel level = server.m_129880_(saved == null ? net.minecraft.world.level.Level.f_46428_ : ServerPlayer.savedDimension(saved));
        if (level == null) level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (saved != null) {
            player.m_20258_(saved);
        } else {
            BlockPos spawn = level.m_220360_();
            player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        }
        players.add(player);
        level.m_7967_(player);
        server.m_129892_().m_82095_(player);
        return player;
    }

    /** Saves a player and takes it off the list and out of its level. Main posts PlayerLoggedOutEvent before this. */
    public void disconnect(ServerPlayer player) {
        if (!players.remove(player)) return;
        save(player);
        stats.remove(player.m_20148_());
        player.markDisconnected();
        player.m_9236_().removeEntity(player);
    }

    /**
     * A dead player comes back as a new player at the overworld spawn with full health: it takes over
     * from the old one, which leaves the list and its level, then Clone and PlayerRespawnEvent are posted.
     */
    public ServerPlayer respawn(ServerPlayer old) {
        ServerLevel overworld = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, overworld, old.m_36316_());
        player.m_9015_(old);
        BlockPos spawn = overworld.m_220360_();
        player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        players.set(players.indexOf(old), player);
        old.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        overworld.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, true));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    /** Kicks a player (the connection has printed why): PlayerLoggedOutEvent is posted, and the player leaves. */
    public void kick(ServerPlayer player) {
        if (!players.contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        disconnect(player);
    }

    private File dataFile(UUID id) {
        return new File(playerDataDir, id + ".dat");
    }

    @Nullable
    private CompoundTag load(UUID id) {
        File f = dataFile(id);
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            return NbtIo.m_128939_(in);
        } catch (IOException e) {
            System.err.println("Could not read player data " + f + ": " + e);
            return null;
        }
    }

    /** Writes a player's data file (gzip NBT) and statistics. */
    public void save(ServerPlayer player) {
        player.m_8951_().m_12818_();
        playerDataDir.mkdirs();
        CompoundTag tag = player.m_20240_(new CompoundTag());
        try (OutputStream out = new FileOutputStream(dataFile(player.m_20148_()))) {
            NbtIo.m_128947_(tag, out);
        } catch (IOException e) {
            System.err.println("Could not save player data for " + player.m_6302_() + ": " + e);
        }
    }

    /** m_11302_: saveAll. */
    public void m_11302_() {
        for (ServerPlayer p : players) save(p);
    }

    /** m_11239_: getPlayerStats, one counter per player while online, read from world/stats/<uuid>.json. */
    public ServerStatsCounter m_11239_(Player player) {
        return stats.computeIfAbsent(player.m_20148_(), id -> new ServerStatsCounter(
                server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78175_).resolve(id + ".json").toFile()));
    }

    /** m_11314_: getPlayers. */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** m_11255_: getPlayerByName, any case. */
    @Nullable
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_6302_().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** m_11259_: getPlayer by UUID. */
    @Nullable
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** m_11312_: getViewDistance in chunks. */
    public int m_11312_() {
        return viewDistance;
    }

    /** m_240416_: broadcastSystemMessage to every player, and the console. */
    public void m_240416_(Component message, boolean overlay) {
        System.out.println(net.minecraft.ChatFormatting.stripFormatting(message.getString()));
        for (ServerPlayer p : players) p.m_5661_(message, overlay);
    }

    /** m_11307_: getOps. */
    public ServerOpList m_11307_() {
        return ops;
    }

    /** m_11295_: getBans. */
    public UserBanList m_11295_() {
        return bans;
    }

    /** m_11299_: getIpBans. */
    public IpBanList m_11299_() {
        return ipBans;
    }

    /** m_11305_: getWhiteList. */
    public UserWhiteList m_11305_() {
        return whitelist;
    }

    /** m_11303_: isOp. */
    public boolean m_11303_(GameProfile profile) {
        return ops.m_11388_(profile) != null;
    }

    /** Makes a profile an operator of a level (ops.json). */
    public void op(GameProfile profile, int level) {
        ops.m_11381_(new ServerOpListEntry(profile, level, false));
        resendCommands(profile);
    }

    /** Takes a profile off the operators (ops.json). */
    public void deop(GameProfile profile) {
        ops.m_11393_(profile);
        resendCommands(profile);
    }

    private void resendCommands(GameProfile profile) {
        ServerPlayer p = m_11259_(profile.getId());
        if (p != null) server.m_129892_().m_82095_(p);
    }

    /** The op level of a profile, 0 when it is no operator. */
    public int opLevel(GameProfile profile) {
        ServerOpListEntry e = ops.m_11388_(profile);
        return e == null ? 0 : e.m_11644_();
    }

    /** Player names, for suggestions. */
    public String[] names() {
        List<String> out = new ArrayList<>();
        for (ServerPlayer p : players) out.add(p.m_6302_());
        return out.toArray(new String[0]);
    }
}
