/*
 * Asks PartyManager whether two players share a DragonMineZ party.
 */
package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.quest.PartyManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Whether two players share a DragonMineZ party. */
public final class DmzParty {

    private DmzParty() {
    }

    public static boolean sameParty(ServerPlayer player, Player other) {
        // An other that is not a server player, null included, gives false without asking
        // PartyManager.
        return other instanceof ServerPlayer sp && PartyManager.areInSameParty(player, sp);
    }
}
