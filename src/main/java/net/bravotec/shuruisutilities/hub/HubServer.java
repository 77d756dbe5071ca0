package net.bravotec.shuruisutilities.hub;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.APIRegistry;

/** Server side of the hub screens: who may use which of the features they open. */
public final class HubServer {

    private HubServer() {}

    /** True when the player holds the feature's permission node. */
    public static boolean has(ServerPlayer player, String node) {
        return APIRegistry.perms != null && APIRegistry.perms.checkPermission(player, node);
    }
}
