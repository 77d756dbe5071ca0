package net.bravotec.shuruisutilities.commands.world;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * /updateblocks: sends a block update to every non-air block in a cube around the player, a
 * budget of {@link UpdateBlocksConfig#blocksPerTick()} blocks each tick so the server keeps up.
 * One sweep per player; the player hears when it finishes.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class TickTaskBlockUpdater {

    private static final Map<UUID, Sweep> RUNNING = new ConcurrentHashMap<>();

    private TickTaskBlockUpdater() {}

    public static void start(ServerPlayer player, int radius) {
        BlockPos c = player.m_20183_();
        ServerLevel level = (ServerLevel) player.m_9236_();
        Sweep sweep = new Sweep(player.m_20148_(), level, c.m_123341_() - radius, c.m_123342_() - radius, c.m_123343_() - radius,
                c.m_123341_() + radius, c.m_123342_() + radius, c.m_123343_() + radius);
        RUNNING.put(player.m_20148_(), sweep);
        ChatOutputHandler.chatConfirmation(player, "Updating %d blocks around you (radius %d).", sweep.total, radius);
    }

    public static boolean cancel(UUID player) {
        return RUNNING.remove(player) != null;
    }

    public static boolean isRunning(UUID player) {
        return RUNNING.containsKey(player);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) tickAll(RUNNING, event.getServer());
    }

    /** Runs one tick's budget of every sweep in the map and drops those that are done. */
    static void tickAll(Map<UUID, Sweep> sweeps, MinecraftServer server) {
        for (Iterator<Sweep> it = sweeps.values().iterator(); it.hasNext(); ) {
            Sweep s = it.next();
            if (s.step(UpdateBlocksConfig.blocksPerTick())) continue;
            it.remove();
            ServerPlayer p = server.m_6846_().m_11259_(s.owner);
            if (p != null) ChatOutputHandler.chatConfirmation(p, "Block update finished: %d blocks updated.", s.updated);
        }
    }

    /** A box of positions walked x, then z, then y, clipped to the level's build height. */
    static final class Sweep {
        final UUID owner;
        final ServerLevel level;
        final int minX, minZ, maxX, maxY, maxZ;
        final long total;
        int x, y, z;
        long updated;

        Sweep(UUID owner, ServerLevel level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.owner = owner;
            this.level = level;
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
            this.maxY = Math.min(maxY, level.m_151558_() - 1);
            this.x = minX;
            this.y = Math.max(minY, level.m_141937_());
            this.z = minZ;
            this.total = (long) (maxX - minX + 1) * (maxZ - minZ + 1) * Math.max(0, this.maxY - y + 1);
        }

        /** Visits up to {@code budget} positions; false once the box is done. */
        boolean step(int budget) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int n = 0; n < budget; n++) {
                if (y > maxY) return false;
                pos.m_122178_(x, y, z);
                BlockState state = level.m_8055_(pos);
                if (!state.m_60795_()) {
                    level.m_46672_(pos, state.m_60734_());
                    updated++;
                }
                if (++x > maxX) {
                    x = minX;
                    if (++z > maxZ) {
                        z = minZ;
                        y++;
                    }
                }
            }
            return y <= maxY;
        }
    }
}
