package net.bravotec.shuruisutilities.core.misc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.commons.selections.WarpPoint;
import net.bravotec.shuruisutilities.shard.DimensionHandoff;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/** Sends a player to a stored point. */
public final class TeleportHelper {

    private TeleportHelper() {}

    public static void teleport(ServerPlayer player, WarpPoint point) {
        teleport(player, point, "destination");
    }

    /**
     * Sends the player to the point, facing as stored. A point in a dimension this server does not
     * have loaded is refused, naming the kind of place (home, warp) to the player.
     */
    public static void teleport(ServerPlayer player, WarpPoint point, String kind) {
        // A point in a dimension another server of the network hosts is reached on that server.
        if (DimensionHandoff.handOff(player, point.getDimension(), point)) return;
        ServerLevel level = point.getWorld();
        if (level == null) {
            ChatOutputHandler.chatError(player, "That %s is in %s, which this server does not have loaded.",
                    kind, point.getDimension());
            return;
        }
        player.m_8999_(level, point.getX(), point.getY(), point.getZ(), point.getYaw(), point.getPitch());
    }
}
