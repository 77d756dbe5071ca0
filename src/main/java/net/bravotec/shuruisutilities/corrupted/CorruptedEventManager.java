package net.bravotec.shuruisutilities.corrupted;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.compat.dmz.WishTrackingCompat;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * The shadow dragon event: once triggered at a spot it runs for {@link #DURATION_TICKS}, told to
 * every player, and when it ends the cycle counts as fired and is reset as {@code /wishtracking reset}
 * does: disarmed, counting its wishes anew, DragonMineZ's generation setting handed back.
 * One runs at a time.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class CorruptedEventManager {

    static final int DURATION_TICKS = 200;

    private static int ticksLeft;
    private static MinecraftServer running;

    private CorruptedEventManager() {}

    public static boolean isRunning() {
        return ticksLeft > 0;
    }

    public static void trigger(MinecraftServer server, ServerPlayer player, BlockPos pos) {
        if (isRunning()) return;
        running = server;
        ticksLeft = DURATION_TICKS;
        ChatOutputHandler.broadcast(Component.m_237113_("The sky darkens over " + pos.m_123341_() + ", " + pos.m_123342_()
                + ", " + pos.m_123343_() + ": " + player.m_36316_().getName() + " has called the shadow dragon!")
                .m_130940_(ChatFormatting.DARK_PURPLE));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ticksLeft <= 0 || --ticksLeft > 0) return;
        ShadowDragonStorage storage = ShadowDragonStorage.get(running);
        storage.everFired = true;
        // The next cycle counts its wishes from zero, and DragonMineZ has its generation back.
        WishTrackingCompat.resetCycle(running);
        ChatOutputHandler.broadcast(Component.m_237113_("The shadow dragon has departed.").m_130940_(ChatFormatting.DARK_PURPLE));
    }
}
