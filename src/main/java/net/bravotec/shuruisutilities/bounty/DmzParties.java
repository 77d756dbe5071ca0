package net.bravotec.shuruisutilities.bounty;

import com.dragonminez.common.quest.PartyManager;

import net.minecraft.server.level.ServerPlayer;

/**
 * Whether two players are in the same DragonMinez party, via its PartyManager.
 * Any failure (including the mod being absent) counts as not in the same party.
 */
final class DmzParties {

    private DmzParties() {}

    /**
     * Catching Throwable, not just Exception, also turns a missing class (an Error) into false.
     */
    static boolean sameParty(ServerPlayer a, ServerPlayer b) {
        try {
            return PartyManager.areInSameParty(a, b);
        } catch (Throwable t) {
            return false;
        }
    }
}
