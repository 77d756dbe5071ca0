package net.bravotec.shuruisutilities.commands.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Keeps players from firing Zeni-moving commands faster than the economy can record them: one
 * economy action a second per player.
 */
public final class CommandSpamGuard {

    private CommandSpamGuard() {}

    private static final long ECONOMY_COOLDOWN_MS = 1000L;

    private static final Map<UUID, Long> lastEconomyAction = new ConcurrentHashMap<>();

    /** True when the player may act now (and starts the wait); otherwise tells the player to wait. */
    public static boolean allowEconomyAction(ServerPlayer player) {
        long now = System.currentTimeMillis();
        Long last = lastEconomyAction.get(player.m_20148_());
        if (last != null && now - last < ECONOMY_COOLDOWN_MS) {
            ChatOutputHandler.chatError(player, "Slow down: wait a moment before moving Zeni again.");
            return false;
        }
        lastEconomyAction.put(player.m_20148_(), now);
        return true;
    }
}
