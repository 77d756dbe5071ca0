// Stand-in for Forge's registry of mod network channels.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Creates the mods' channels and keeps them, so the console can hand a client packet to its channel. */
public class NetworkRegistry {

    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();

    /**
     * A new channel. The host has no real clients to negotiate with, so only the server's own side
     * of the version check is made: its version must be one it accepts.
     */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        if (!serverAcceptedVersions.test(version)) {
            throw new IllegalArgumentException("Channel " + name + " does not accept its own version " + version);
        }
        SimpleChannel channel = new SimpleChannel(name);
        CHANNELS.add(channel);
        return channel;
    }

    /** The channel that has a message class of this simple name registered. */
    public static Optional<SimpleChannel> findChannelFor(String messageSimpleName) {
        return CHANNELS.stream().filter(c -> c.hasMessage(messageSimpleName)).findFirst();
    }
}
