// Stand-in for DragonMineZ's parties: players who quest and fight together.
package com.dragonminez.common.quest;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which players share a party, by UUID; a player is in at most one party. Parties last while the
 * server runs. Players join one another with the /party command (see com.dragonminez.DragonMineZ).
 */
public final class PartyManager {

    /** Each member's party; all members of a party share one set. */
    private static final Map<UUID, Set<UUID>> PARTIES = new ConcurrentHashMap<>();

    private PartyManager() {}

    public static boolean areInSameParty(ServerPlayer a, ServerPlayer b) {
        Set<UUID> party = PARTIES.get(a.m_20148_());
        return party != null && party.contains(b.m_20148_());
    }

    /** The online members of the player's party, the player among them; empty when not in a party. */
    public static List<ServerPlayer> getAllPartyMembers(ServerPlayer player) {
        List<ServerPlayer> out = new ArrayList<>();
        Set<UUID> party = PARTIES.get(player.m_20148_());
        if (party == null) return out;
        for (UUID id : party) {
            ServerPlayer member = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
            if (member != null) out.add(member);
        }
        return out;
    }

    /** The player leaves any party they are in and joins the other's, which is made when there is none. */
    public static synchronized void join(ServerPlayer player, ServerPlayer other) {
        leave(player);
        Set<UUID> party = PARTIES.computeIfAbsent(other.m_20148_(), id -> {
            Set<UUID> created = ConcurrentHashMap.newKeySet();
            created.add(id);
            return created;
        });
        party.add(player.m_20148_());
        PARTIES.put(player.m_20148_(), party);
    }

    /** The player leaves their party; a party left with one member is dissolved. Returns whether they were in one. */
    public static synchronized boolean leave(ServerPlayer player) {
        Set<UUID> party = PARTIES.remove(player.m_20148_());
        if (party == null) return false;
        party.remove(player.m_20148_());
        if (party.size() == 1) PARTIES.remove(party.iterator().next());
        return true;
    }
}
