package net.bravotec.shuruisutilities.core.misc;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Work handed to the server thread from any thread: each task runs at the end of the next server
 * tick, in the order it was handed in.
 */
@Mod.EventBusSubscriber(modid = ShuruisUtilities.MODID)
public final class TaskRegistry {

    private TaskRegistry() {}

    private static final Queue<Runnable> TASKS = new ConcurrentLinkedQueue<>();

    public static void runLater(Runnable task) {
        TASKS.add(task);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Runnable task;
        for (int n = TASKS.size(); n > 0 && (task = TASKS.poll()) != null; n--) {
            try {
                task.run();
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[tasks] A scheduled task failed.", t);
            }
        }
    }
}
