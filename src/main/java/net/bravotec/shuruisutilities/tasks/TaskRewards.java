package net.bravotec.shuruisutilities.tasks;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Pays out a completed task's reward through the channels it supports: Zeni into
 * {@link EconomyManager}, training points into DragonMinez stat resources, and reward commands
 * run on the server.
 */
public final class TaskRewards {

    private static final String PLAYER_TOKEN = "%player%";

    private TaskRewards() {}

    /** Delivers everything configured on a task. Zeni and TP apply live; commands run on the server. */
    public static void pay(ServerPlayer player, TaskDef def) {
        if (player == null || def == null) return;

        if (def.rewardZeni > 0) {
            // Each reward channel fails independently. A failed Zeni payment is only logged and
            // does not stop TP or commands.
            try {
                EconomyManager.earn(player.m_36316_().getId(), def.rewardZeni);
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[Tasks] Could not pay {} zeni for '{}': {}",
                        def.rewardZeni, def.id, t.toString());
            }
        }

        if (def.rewardTp > 0) {
            awardTp(player, def.rewardTp);
        }

        MinecraftServer server = player.m_20194_();
        // Without a server, commands are skipped, but Zeni and TP have already been paid.
        if (server == null) return;

        for (String raw : def.rewardCommands) {
            if (raw == null || raw.isBlank()) continue;
            // Every occurrence of the token becomes the player's profile name.
            String command = raw.replace(PLAYER_TOKEN, player.m_36316_().getName());
            try {
                // Run with the server's command source, not the player's.
                server.m_129892_().m_230957_(server.m_129893_(), command);
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[Tasks] Reward command failed for '{}': {} ({})",
                        def.id, command, t.toString());
            }
        }

    }

    /** Adds training points to the player's DragonMinez stats resources. Failures are logged. */
    private static void awardTp(ServerPlayer player, int amount) {
        try {
            StatsData stats = DmzBridge.stats(player);
            // Missing stats or resources skip the TP silently, with no log entry.
            if (stats == null || stats.getResources() == null) return;
            stats.getResources().addTrainingPoints(amount);
            // Resyncs after the change so the new training points reach the client.
            DmzBridge.resyncStats(player);
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[Tasks] Could not award {} TP: {}", amount, t.toString());
        }
    }
}
