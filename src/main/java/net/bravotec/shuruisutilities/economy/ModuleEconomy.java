/*
 * Wires the Zeni economy into the server through Forge event handlers. On module server start it
 * registers the permission nodes, loads EconomyManager's data and installs ZeniEconomy as the API
 * economy, and only then initialises the optional CNPC handlers. On module server stop it saves
 * that data again. Clients learn their balance through PacketZeniSync, which is sent on login and
 * then to every listed player on a fixed tick cadence. Command registration runs on a separate
 * event and is skipped unless KeyGate.unlocked() returns true.
 */
package net.bravotec.shuruisutilities.economy;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.compat.customnpcs.TransporterFeeHandler;
import net.bravotec.shuruisutilities.compat.customnpcs.ZeniShopHandler;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.Features;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.economy.commands.CommandMoney;
import net.bravotec.shuruisutilities.economy.commands.CommandPay;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

/**
 * SU Zeni economy. Registers {@code /money} and {@code /pay}, the economy
 * permissions and the Zeni API implementation, and keeps each player's Zeni
 * balance synced to the client. The CNPC Zeni bridge loads only when CNPCs
 * is present AND its "CustomNpcsEconomy" feature toggle is on.
 */
@SUModule(name = "Economy", parentMod = ShuruisUtilities.class, canDisable = true, defaultModule = true, version = 1)
public class ModuleEconomy {

    public static final String PERM = "su.economy";
    public static final String PERM_PAY = PERM + ".pay";
    public static final String PERM_BALANCE = PERM + ".balance";
    public static final String PERM_TOP = PERM + ".top";
    public static final String PERM_ADMIN = PERM + ".admin";

    /** Ticks between Zeni balance pushes (~1s). */
    private static final int ZENI_PUSH_INTERVAL = 20;

    /**
     * Reads the balance by the UUID from the player's m_36316_() profile and sends it to that
     * player alone; it is called both on login and from the tick loop.
     */
    private static void pushZeni(ServerPlayer player) {
        NetworkUtils.sendTo(new PacketZeniSync(EconomyManager.getBalance(player.m_36316_().getId())), player);
    }

    // ---- event handlers ------------------------------------------------

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances get a push, since pushZeni takes one; pushing here means the
        // client does not wait for the next cadence tick.
        if (event.getEntity() instanceof ServerPlayer sp)
            pushZeni(sp);
    }

    /** Pushes every online player's Zeni balance once per push interval. */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Handling only the END phase keeps the check to once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // If there is no server, or the collection from m_6846_().m_11314_() is empty, there is
        // nothing to push.
        if (server == null || server.m_6846_().m_11314_().isEmpty()) return;
        // With an interval of 20, a push happens when m_129921_() returns 0, 20, 40 and so on, and
        // is skipped for 21 through 39.
        if ((server.m_129921_() % ZENI_PUSH_INTERVAL) != 0) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) pushZeni(p);
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        if (!KeyGate.unlocked()) return;
        SUCommandManager.registerCommand(new CommandMoney(true), event.getDispatcher());
        SUCommandManager.registerCommand(new CommandPay(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        APIRegistry.perms.registerPermissionDescription(PERM, "Zeni economy permissions");
        APIRegistry.perms.registerPermission(PERM_BALANCE, DefaultPermissionLevel.ALL, "Check your Zeni balance");
        APIRegistry.perms.registerPermission(PERM_PAY, DefaultPermissionLevel.ALL, "Pay Zeni to another player");
        APIRegistry.perms.registerPermission(PERM_TOP, DefaultPermissionLevel.ALL, "View the richest players");
        APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP, "Give/take/set players' Zeni balances");

        // Balances are loaded before APIRegistry.economy is replaced, so calls made through
        // ZeniEconomy read loaded data.
        EconomyManager.load();
        // Expose Zeni to other modules through the core API.
        APIRegistry.economy = new ZeniEconomy();

        // Both checks must pass; a loaded mod with the feature toggle off skips both handlers.
        if (ModList.get().isLoaded("customnpcs") && Features.enabled("CustomNpcsEconomy")) {
            ZeniShopHandler.init();
            TransporterFeeHandler.init();
        }
    }

    @SubscribeEvent
    public void serverStopping(SUModuleEvent.SUModuleServerStoppingEvent event) {
        EconomyManager.save();
    }
}
