// Stand-in for DragonMineZ's server handler of dragon balls: scatter, radar and consumed balls.
package com.dragonminez.server.events;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C;
import com.dragonminez.server.world.data.DragonBallSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Scatters a set's balls as blocks on the surface of a level and keeps the level's
 * {@link DragonBallSavedData} and the players' radars in step with them. A set that has never been
 * scattered in one of its dimensions is scattered there when the server has started.
 */
public final class DragonBallsHandler {

    /** Balls land at most this many blocks from the level's spawn, on each axis. */
    private static final int SCATTER_RADIUS = 1000;

    /** The mod's world-gen setting: whether dragon balls are scattered at all. */
    public static boolean generateDragonBalls = true;

    private DragonBallsHandler() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!generateDragonBalls) return;
        for (DragonBallSetDefinition def : DragonBallDefinitions.getBallSets()) {
            for (ResourceLocation dim : def.getValidDimensions()) {
                ServerLevel level = event.getServer().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
                if (level != null && !DragonBallSavedData.get(level).isFirstSpawnComplete(def.getId())) {
                    scatterDragonBalls(level, def.getId());
                }
            }
        }
    }

    /**
     * Places one ball of each star at a random surface spot around the spawn. A spot that is not
     * loaded is kept pending instead. The set counts as spawned in this level afterwards.
     */
    public static void scatterDragonBalls(ServerLevel level, String set) {
        DragonBallSetDefinition def = DragonBallDefinitions.getBallSet(set);
        if (def == null) return;
        DragonBallSavedData data = DragonBallSavedData.get(level);
        BlockPos spawn = level.m_220360_();
        for (int star = 1; star <= DragonBallSetDefinition.STARS; star++) {
            int x = spawn.m_123341_() + level.f_46441_.m_188503_(2 * SCATTER_RADIUS + 1) - SCATTER_RADIUS;
            int z = spawn.m_123343_() + level.f_46441_.m_188503_(2 * SCATTER_RADIUS + 1) - SCATTER_RADIUS;
            BlockPos pos = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            Block block = def.getBlockForStar(star);
            if (level.m_46749_(pos)) {
                level.m_46597_(pos, block.m_49966_());
                data.getActiveBalls(set).get(star).add(pos);
            } else {
                data.getPendingBalls(set).get(star).add(pos);
            }
        }
        data.setFirstSpawnComplete(set, true);
        data.m_77762_();
        syncRadar(level);
    }

    /** Sends every player in the level where the balls of every set are, standing or pending. */
    public static void syncRadar(ServerLevel level) {
        DragonBallSavedData data = DragonBallSavedData.get(level);
        List<BlockPos> balls = new ArrayList<>();
        for (DragonBallSetDefinition def : DragonBallDefinitions.getBallSets()) {
            for (List<BlockPos> list : data.getActiveBalls(def.getId()).values()) balls.addAll(list);
            for (List<BlockPos> list : data.getPendingBalls(def.getId()).values()) balls.addAll(list);
        }
        S2C.DragonBallRadarS2C packet = new S2C.DragonBallRadarS2C(balls);
        for (ServerPlayer player : level.m_6907_()) {
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /** Forgets balls that were used up (summoned, taken, removed): they leave the set's records here. */
    public static void unregisterConsumedDragonBalls(ServerLevel level, List<BlockPos> positions, String set) {
        DragonBallSavedData data = DragonBallSavedData.get(level);
        for (Map<Integer, List<BlockPos>> byStar : List.of(data.getActiveBalls(set), data.getPendingBalls(set))) {
            for (List<BlockPos> list : byStar.values()) list.removeAll(positions);
        }
        data.m_77762_();
        syncRadar(level);
    }
}
