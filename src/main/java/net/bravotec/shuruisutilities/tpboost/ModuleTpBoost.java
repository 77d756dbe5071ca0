/*
 * Ties the global Training Point boost kept in TpBoostState to the server lifecycle. On start it
 * registers the two permissions, loads the state and records whether a boost is running; on stop
 * it stamps the clean-stop heartbeat before saving. Each server tick forwards to TpBoostState's
 * heartbeat, and every 20th tick compares the current boost state with the one seen last time:
 * while active it re-syncs every online player's boost effect, and on the check where it turns off
 * it broadcasts an expiry notice and resends multipliers. Login and respawn sync just that one
 * player.
 */
package net.bravotec.shuruisutilities.tpboost;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.dev.sdu.buff.GlobalTpBoostEffect;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.prestige.PrestigeManager;
import net.bravotec.shuruisutilities.tpboost.commands.CommandTpBoost;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/** TpBoost module: a global timed Training Point gain multiplier (/tpboost). The boost is applied in {@link TpBoostState}'s TPGainEvent listener. */
@SUModule(name = "TpBoost", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleTpBoost {

    public static final String PERM = "su.tpboost";
    public static final String PERM_ADMIN = "su.tpboost.admin";

    /**
     * Counts END-phase ticks while the module is active and resets at 20, so the activity check
     * runs once every 20 ticks.
     */
    private static int tickCounter = 0;
    /**
     * Boost state seen at the previous check; the active-to-inactive change is how expiry is
     * detected.
     */
    private static boolean wasActive = false;

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        if (!PublicContent.moduleEntitled("TpBoost")) return;
        if (!PoposLimits.moduleActive("TpBoost")) return;
        SUCommandManager.registerCommand(new CommandTpBoost(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        if (!PoposLimits.moduleActive("TpBoost")) return;
        APIRegistry.perms.registerPermissionDescription(PERM, "TP boost permissions");
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP, "Manage the global TP boost (/tpboost)");
        TpBoostState.init();
        // Seeding from the loaded state means a boost that was already over at boot is never
        // announced as expired.
        wasActive = TpBoostState.isGlobalActive();
    }

    @SubscribeEvent
    public void serverStopping(SUModuleEvent.SUModuleServerStoppingEvent event) {
        // Without init (module inactive) the statics are zero: saving them would wipe tpboost.json.
        if (!PoposLimits.moduleActive("TpBoost")) return;
        // Clean stop: stamp the heartbeat so a restart within the threshold isn't read as an outage.
        TpBoostState.markCleanStop();
        TpBoostState.save();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire in both START and END phases; keeping only END advances the counter
        // once per tick.
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END) return;
        if (!PoposLimits.moduleActive("TpBoost")) return;
        // Called every tick because TpBoostState keeps its own 300-tick heartbeat interval and
        // runs its one-time downtime compensation on the first call.
        TpBoostState.onServerTick(); // downtime compensation + heartbeat
        if (++tickCounter < 20) return;
        tickCounter = 0;

        boolean active = TpBoostState.isGlobalActive();
        if (wasActive && !active) { // just expired: strip pips and announce
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                server.m_6846_().m_240416_(Component.m_237113_(ChatOutputHandler.formatColors("&cThe global Training Point boost has expired.")), false);
                PrestigeManager.sendTpMultToAll(server);
            }
        }
        // While active, this refreshes each player's effect once per check so it follows the
        // countdown; on the expiry check it runs once more with zero remaining time.
        if (active || (wasActive && !active)) reconcilePips(active);
        wasActive = active;
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) reconcileOne(sp);
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) reconcileOne(sp);
    }

    private static void reconcilePips(boolean active) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Computed once and shared by all online players.
        long millis = pipMillis(active);
        for (ServerPlayer sp : server.m_6846_().m_11314_()) GlobalTpBoostEffect.reconcile(sp, millis);
    }

    private static void reconcileOne(ServerPlayer sp) {
        GlobalTpBoostEffect.reconcile(sp, pipMillis(TpBoostState.isGlobalActive()));
    }

    private static long pipMillis(boolean active) {
        // Zero when the boost is inactive or the module is off, so login and respawn pass zero
        // time in those cases.
        if (!active || !PoposLimits.moduleActive("TpBoost")) return 0L;
        // Whole seconds only, so the fraction is dropped: 4.7 s left gives 4 s, which becomes 4000
        // ms.
        return TpBoostState.globalSecondsLeft() * 1000L;
    }
}
