package net.bravotec.shuruisutilities.api;

import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A player as the permission system knows them: a UUID, a name, or both, whether or not they are
 * online. Two idents with UUIDs are equal when the UUIDs are; two without, when the names are
 * (ignoring case).
 */
public class UserIdent {

    private final UUID uuid;
    private final String username;
    /** The entity the ident was made from, if any; it tells a fake player from a real one. */
    private final Player player;

    private UserIdent(UUID uuid, String username, Player player) {
        this.uuid = uuid;
        this.username = username;
        this.player = player;
    }

    public static UserIdent get(Player player) {
        return new UserIdent(player.m_20148_(), player.m_36316_().getName(), player);
    }

    public static UserIdent get(GameProfile profile) {
        return get(profile.getId(), profile.getName());
    }

    /** The ident with a name filled in from the online players or the store when the name is not given. */
    public static UserIdent get(UUID uuid, String username) {
        return username == null ? get(uuid) : new UserIdent(uuid, username, null);
    }

    /** The player with that UUID, named from the online players or the store; null for a null UUID. */
    public static UserIdent get(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer online = server == null ? null : server.m_6846_().m_11259_(uuid);
        if (online != null) {
            return get(online);
        }
        if (APIRegistry.perms != null) {
            for (UserIdent known : APIRegistry.perms.getServerZone().getPlayerGroups().keySet()) {
                if (uuid.equals(known.uuid)) {
                    return known;
                }
            }
        }
        return new UserIdent(uuid, null, null);
    }

    /**
     * The player of that name on the source's server, else a player the store knows.
     *
     * @param mustExist true returns null for an unknown name; false returns an ident with only the name
     */
    public static UserIdent get(String name, CommandSourceStack source, boolean mustExist) {
        return find(name, source.m_81377_(), mustExist);
    }

    /** As {@link #get(String, CommandSourceStack, boolean)}, on the running server. */
    public static UserIdent get(String name, boolean mustExist) {
        return find(name, ServerLifecycleHooks.getCurrentServer(), mustExist);
    }

    private static UserIdent find(String name, MinecraftServer server, boolean mustExist) {
        ServerPlayer online = server == null ? null : server.m_6846_().m_11255_(name);
        if (online != null) {
            return get(online);
        }
        if (APIRegistry.perms != null) {
            for (UserIdent known : APIRegistry.perms.getServerZone().getPlayerGroups().keySet()) {
                if (known.hasUuid() && name.equalsIgnoreCase(known.username)) {
                    return known;
                }
            }
        }
        return mustExist ? null : new UserIdent(null, name, null);
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean hasUuid() {
        return uuid != null;
    }

    /** The name, or null when only the UUID is known. */
    public String getUsername() {
        return username;
    }

    public String getUsernameOrUuid() {
        return username != null ? username : uuid.toString();
    }

    /** The UUID, or the one an offline-mode server gives the name. */
    public UUID getOrGenerateUuid() {
        return uuid != null ? uuid : UUIDUtil.m_235879_(username);
    }

    public GameProfile getGameProfile() {
        return new GameProfile(uuid, username);
    }

    /** True for a real player identity: one with a UUID. */
    public boolean isPlayer() {
        return uuid != null;
    }

    /** True when the ident was made from a fake player (a machine or a forwarded sender). */
    public boolean isFakePlayer() {
        return player instanceof FakePlayer;
    }

    /** True when the player is online on this server. */
    public boolean hasPlayer() {
        return getPlayerMP() != null;
    }

    /** The online player, or null. */
    public ServerPlayer getPlayerMP() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        return uuid != null ? server.m_6846_().m_11259_(uuid) : server.m_6846_().m_11255_(username);
    }

    public boolean checkPermission(String node) {
        return APIRegistry.perms.checkUserPermission(this, node);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserIdent other)) {
            return false;
        }
        if (uuid != null || other.uuid != null) {
            return Objects.equals(uuid, other.uuid);
        }
        return username.equalsIgnoreCase(other.username);
    }

    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : username.toLowerCase(java.util.Locale.ROOT).hashCode();
    }
}
