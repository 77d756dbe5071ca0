// Stand-in for Forge's choice of which players a mod packet goes to.
package net.minecraftforge.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/** Picks the receivers of a packet: one player, everyone, or everyone who sees an entity. */
public class PacketDistributor<T> {

    /** Players within this many blocks of an entity in the same level see it, as at the server's view distance. */
    private static final double TRACKING_RANGE = 10 * 16;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player));

    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(unused -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    });

    /** Everyone who sees the entity, not the entity itself when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(entity -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return List.of();
        return server.m_6846_().m_11314_().stream()
                .filter(p -> p != entity && p.m_9236_() == entity.m_9236_()
                        && p.m_20182_().m_82554_(entity.m_20182_()) <= TRACKING_RANGE)
                .toList();
    });

    private final Function<T, List<ServerPlayer>> receivers;

    private PacketDistributor(Function<T, List<ServerPlayer>> receivers) {
        this.receivers = receivers;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> receivers.apply(input.get()));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> receivers.apply(null));
    }

    /** The receivers, worked out when the packet is sent. */
    public static class PacketTarget {

        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
