package net.bravotec.dev.sdu.waypoint;

import java.util.List;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

/** Sources of per-player waypoints (open rifts, task goals); with the global markers they make a player's map. */
public final class WaypointProviders {
    private WaypointProviders() {}

    private static final List<Function<ServerPlayer, List<Waypoint>>> PROVIDERS = new CopyOnWriteArrayList<>();

    public static void register(Function<ServerPlayer, List<Waypoint>> provider) {
        PROVIDERS.add(provider);
    }

    /** Everything the player's map shows now: the global markers, then each provider's points. */
    public static List<Waypoint> forPlayer(ServerPlayer player) {
        List<Waypoint> out = new ArrayList<>(GlobalMarkers.all());
        for (Function<ServerPlayer, List<Waypoint>> p : PROVIDERS) out.addAll(p.apply(player));
        return out;
    }
}
