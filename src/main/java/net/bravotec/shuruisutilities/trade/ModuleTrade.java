/*
 * Hooks the trade feature into server events: it registers the trade command and forwards player
 * logins, logouts and server shutdown to TradeManager, which owns all trade state.
 */
package net.bravotec.shuruisutilities.trade;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.trade.commands.CommandTrade;

@SUModule(
        name = "Trade",
        parentMod = ShuruisUtilities.class,
        canDisable = true,
        defaultModule = true,
        version = 1
)
public class ModuleTrade {

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // The command is registered only if the module is both entitled and active; if either
        // check fails, the trade command is absent from that dispatcher.
        if (!PublicContent.moduleEntitled("Trade")) return;
        if (!PoposLimits.moduleActive("Trade")) return;
        SUCommandManager.registerCommand(new CommandTrade(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side player entities are forwarded; any other entity type is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            TradeManager.onLogout(player);
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TradeManager.onLogin(player);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Passes the stopping server so TradeManager can cancel open sessions and return staged
        // items and Zeni.
        TradeManager.onServerStopping(event.getServer());
    }
}
