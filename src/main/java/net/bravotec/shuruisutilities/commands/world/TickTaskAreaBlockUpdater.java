/*
 * Starts, cancels and ticks per-player area sweeps that cover whole chunk columns. start turns a
 * chunk radius into a block box and registers it in this class's own map. The END-phase tick hands
 * that map to TickTaskBlockUpdater.tickAll, which does the per-tick work and the finishing
 * message.
 */
package net.bravotec.shuruisutilities.commands.world;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * /updateblocks area: the same tick-budgeted block update over whole chunks, every height of the
 * level, in a square of chunks around the player's.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class TickTaskAreaBlockUpdater {

    /**
     * Kept apart from TickTaskBlockUpdater's map, so the two kinds of sweep are tracked and
     * cancelled separately.
     */
    private static final Map<UUID, TickTaskBlockUpdater.Sweep> RUNNING = new ConcurrentHashMap<>();

    private TickTaskAreaBlockUpdater() {}

    /** Starts the sweep; returns why it cannot, or null when it started. */
    public static String start(ServerPlayer player, int chunkRadius) {
        if (isRunning(player.m_20148_())) return "You already have an area block update running.";
        ChunkPos c = player.m_146902_();
        ServerLevel level = (ServerLevel) player.m_9236_();
        // Chunk coordinates become block edges through << 4. For example, chunk x 3 with radius 1
        // gives minX 32 and maxX 79, which is 48 blocks or three chunks.
        TickTaskBlockUpdater.Sweep sweep = new TickTaskBlockUpdater.Sweep(player.m_20148_(), level,
                (c.f_45578_ - chunkRadius) << 4, level.m_141937_(), (c.f_45579_ - chunkRadius) << 4,
                ((c.f_45578_ + chunkRadius) << 4) + 15, level.m_151558_() - 1, ((c.f_45579_ + chunkRadius) << 4) + 15);
        RUNNING.put(player.m_20148_(), sweep);
        // For example, radius 2 gives side 5, which is 25 chunks.
        int side = 2 * chunkRadius + 1;
        ChatOutputHandler.chatConfirmation(player, "Updating %d chunk(s) around you (%d positions).", side * side, sweep.total);
        return null;
    }

    public static boolean cancel(UUID player) {
        return RUNNING.remove(player) != null;
    }

    public static boolean isRunning(UUID player) {
        return RUNNING.containsKey(player);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at END, using the shared tickAll budget logic.
        if (event.phase == TickEvent.Phase.END) TickTaskBlockUpdater.tickAll(RUNNING, event.getServer());
    }
}
