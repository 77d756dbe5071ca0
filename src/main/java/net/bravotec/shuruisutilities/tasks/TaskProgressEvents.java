/*
 * Turns server game events into task progress. Each handler narrows the event to a server-side
 * player and passes TaskManager the matching TaskGoal, a target id where the goal uses one, and an
 * amount. Login instead hands the player to TaskManager.refresh. Zeni is pushed in from outside
 * through onZeniEarned rather than subscribed, and no handler keeps state of its own.
 */
package net.bravotec.shuruisutilities.tasks;

import java.util.UUID;

import com.dragonminez.common.events.DMZEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The progress hooks of the {@link TaskGoal}s: kills, broken blocks, TP gained and Zeni earned
 * are credited to the player's active tasks, and each login rolls the player's boards.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class TaskProgressEvents {
    private TaskProgressEvents() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only a ServerPlayer is refreshed, so a client-side entity in the event does nothing.
        if (event.getEntity() instanceof ServerPlayer player) TaskManager.refresh(player);
    }

    /**
     * LOWEST priority lets every other listener run first, so the isCanceled check sees their
     * final decision and a cancelled death earns nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getSource().m_7639_() instanceof ServerPlayer killer)) return;
        // A killed player counts toward KILL_PLAYER with no target, as that goal ignores one.
        if (event.getEntity() instanceof ServerPlayer) {
            TaskManager.progress(killer, TaskGoal.KILL_PLAYER, null, 1);
        } else {
            // This is the registry key of the dead entity's type, such as minecraft:zombie; a type
            // with no key yields a null target.
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_());
            TaskManager.progress(killer, TaskGoal.KILL_MOB, type == null ? null : type.toString(), 1);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer player)) return;
        // The block's registry id is taken from the state at the broken position.
        ResourceLocation block = ForgeRegistries.BLOCKS.getKey(event.getLevel().m_8055_(event.getPos()).m_60734_());
        TaskManager.progress(player, TaskGoal.BREAK_BLOCK, block == null ? null : block.toString(), 1);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTpGain(DMZEvent.TPGainEvent event) {
        if (!event.isCanceled() && event.getPlayer() instanceof ServerPlayer player) {
            TaskManager.progress(player, TaskGoal.GAIN_TP, null, event.getTpGain());
        }
    }

    /** Zeni a player earned outside a wallet call (bounty payouts), credited if they are online. */
    public static void onZeniEarned(UUID id, long amount) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null || id == null ? null : server.m_6846_().m_11259_(id);
        // The long is capped to int, so 3,000,000,000 Zeni is credited as 2,147,483,647.
        if (player != null) TaskManager.progress(player, TaskGoal.EARN_ZENI, null, (int) Math.min(Integer.MAX_VALUE, amount));
    }
}
