// Stand-in for Forge's network helpers used by mods on the server.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

/** Opens mod screens on a player's client. */
public class NetworkHooks {

    /** Opens the provider's menu for the player, as a vanilla container screen opens. */
    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        player.m_5893_(provider);
    }
}
