package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.shard.ShardConfig;
import net.bravotec.shuruisutilities.shard.ShardDimensions;
import net.bravotec.shuruisutilities.shard.ShardDragonBalls;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * One shot rescatter orchestration: at server start, claims the epoch, wipes
 * the shared ball records once, wipes and rescatters the sets whose home
 * dimensions this shard hosts, and confiscates dragon balls from players
 * (once per player per epoch) with training point compensation.
 *
 * <p>Database steps run on the shard executor; world changes and player
 * handling go back onto the server thread.
 */
public final class DragonBallOneShot {

    /** The one shot rescatter epoch. */
    public static final String EPOCH = "rescatter_1.0";

    private DragonBallOneShot() {
    }

    /**
     * Called once per server start. The boot that claims the epoch wipes all
     * shared ball records; each set hosted here that is newly marked wiped is
     * adopted, and scattered by this boot if it wins the scatter claim.
     */
    public static void runAtStart(MinecraftServer server) {
        if (server == null || !DragonBallAuthority.active()) {
            return;
        }
        // All database steps run on the shard executor, off the server thread.
        ShardExecutor.submit(() -> {
            try {
                // Schema must exist before any claim or mark below.
                ShardDragonBalls.ensureSchema();
                String self = ShardConfig.get().serverId;
                // Only a boot whose epoch claim succeeds wipes the shared records. Other boots go
                // straight to the per-set marks.
                if (ShardDragonBalls.claimOneShot(EPOCH, self)) {
                    ShardDragonBalls.wipeAllRecords();
                    LoggingHandler.sulog.warn("[shard] One shot rescatter '{}' claimed by '{}'; shared ball records wiped, fresh scatter to follow.", EPOCH, self);
                }
                Set<String> wipeSets = new HashSet<>();
                Set<String> electedSets = new HashSet<>();
                for (DragonBallSetDefinition def : DragonBallDefinitions.getBallSets()) {
                    if (def == null || !hostsHome(def)) {
                        continue;
                    }
                    String set = def.getId();
                    // False means another run already marked this set, so it is neither adopted,
                    // wiped nor scattered here.
                    if (!ShardDragonBalls.markOneShotWiped(EPOCH, set, self)) {
                        continue; // set already marked wiped for this epoch
                    }
                    wipeSets.add(set);
                    // Adoption and the local wipe apply to every newly marked set, even when
                    // another boot wins the scatter claim.
                    ShardDragonBalls.markAdopted(set, self);
                    // Only the boot that wins this claim performs the scatter.
                    if (ShardDragonBalls.claimOneShotScatter(EPOCH, set, self)) {
                        electedSets.add(set);
                    }
                }
                // The player list is read on the server thread; onPlayerReady resubmits its own
                // work, so that is fine.
                if (wipeSets.isEmpty()) {
                    // Nothing wiped on this boot; still run confiscation for
                    // players already online.
                    server.execute(() -> processOnlinePlayers(server));
                    return;
                }
                // Back onto the server thread: the wipe and the scatter touch the world.
                server.execute(() -> {
                    // Wipe and scatter happen before adoption is noted and before any online
                    // player is confiscated.
                    DragonBallAuthority.oneShotWipeAndScatter(server, wipeSets, electedSets);
                    DragonBallAuthority.noteAdopted(wipeSets);
                    // Players already here get their confiscation now; latecomers
                    // go through onPlayerReady at login.
                    processOnlinePlayers(server);
                });
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[shard] One shot rescatter database step failed: {}", t.toString());
            }
        });
    }

    /**
     * Once the epoch has been claimed, confiscates the player's dragon balls
     * (with compensation) the first time they are seen for this epoch.
     */
    public static void onPlayerReady(MinecraftServer server, ServerPlayer player) {
        if (server == null || player == null || !DragonBallAuthority.active()) {
            return;
        }
        // The UUID is captured here so the queued work never holds the player object.
        UUID id = player.m_20148_();
        String uuid = id.toString();
        ShardExecutor.submit(() -> {
            try {
                // Before any boot has claimed the epoch nothing is marked, so the player can still
                // be processed on a later login.
                if (!ShardDragonBalls.oneShotClaimed(EPOCH)) {
                    return;
                }
                // The player is marked before confiscation. If they are offline when the
                // server-thread step runs, the mark stays and they are not processed again this
                // epoch.
                if (!ShardDragonBalls.markPlayerConfiscated(EPOCH, uuid)) {
                    return; // already confiscated by an earlier run
                }
                // Re-resolve by UUID on the server thread: the player may have
                // logged out while the database step was in flight.
                server.execute(() -> {
                    ServerPlayer online = server.m_6846_().m_11259_(id);
                    if (online != null) {
                        DragonBallCompensation.processPlayer(online);
                    }
                });
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[shard] One shot confiscation check failed for {}: {}",
                        uuid, t.toString());
            }
        });
    }

    /** Runs {@link #onPlayerReady} for every player currently online. */
    private static void processOnlinePlayers(MinecraftServer server) {
        try {
            // Covers only players online at this moment.
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                onPlayerReady(server, player);
            }
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] One shot confiscation pass over online players failed: {}", t.toString());
        }
    }

    /**
     * Does this shard host any dimension the set can live in?
     */
    private static boolean hostsHome(DragonBallSetDefinition def) {
        // One hosted valid dimension is enough; an empty list means this shard does not host the
        // set.
        for (ResourceLocation home : def.getValidDimensions()) {
            if (ShardDimensions.hosts(ResourceKey.m_135785_(Registries.f_256858_, home))) {
                return true;
            }
        }
        return false;
    }
}
