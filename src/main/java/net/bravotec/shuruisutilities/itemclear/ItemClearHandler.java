package net.bravotec.shuruisutilities.itemclear;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.core.SUConfig;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Removes dropped items from every loaded level, at once or after a countdown that warns all
 * players (at the start, at 10 seconds and each of the last five).
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ItemClearHandler {

    /** Seconds left of a running countdown; -1 when none runs. */
    private static int secondsLeft = -1;
    private static int ticks;

    private ItemClearHandler() {}

    /** Starts (or restarts) the countdown; returns its length in seconds, 0 or less when none is configured. */
    public static int startCountdown() {
        int seconds = SUConfig.itemClearWarnSeconds;
        if (seconds <= 0) return seconds;
        secondsLeft = seconds;
        ticks = 0;
        warn(seconds);
        return seconds;
    }

    /** Removes every dropped item entity in every loaded level; returns how many. */
    public static int clearNow(MinecraftServer server) {
        int removed = 0;
        for (ServerLevel level : server.m_129785_()) {
            java.util.List<Entity> items = new java.util.ArrayList<>();
            for (Entity e : level.m_8583_()) if (e instanceof ItemEntity) items.add(e);
            for (Entity e : items) e.m_146870_();
            removed += items.size();
        }
        return removed;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || secondsLeft < 0 || ++ticks < 20) return;
        ticks = 0;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        if (--secondsLeft > 0) {
            if (secondsLeft <= 5 || secondsLeft == 10) warn(secondsLeft);
            return;
        }
        secondsLeft = -1;
        int removed = clearNow(server);
        ChatOutputHandler.broadcast(Component.m_237113_("Cleared " + removed + " dropped items.").m_130940_(ChatFormatting.GOLD));
    }

    private static void warn(int seconds) {
        ChatOutputHandler.broadcast(Component.m_237113_("Dropped items will be cleared in " + seconds + " seconds.")
                .m_130940_(ChatFormatting.GOLD));
    }
}
