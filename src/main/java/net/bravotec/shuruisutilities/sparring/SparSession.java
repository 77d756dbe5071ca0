/*
 * Records one spar between two players: their friendly-fist state at the start, the start tick,
 * the tick of the last blow, and a damage total for each side. The lookup methods accept either
 * participant.
 */
package net.bravotec.shuruisutilities.sparring;

import java.util.UUID;

/** One live spar. */
public final class SparSession {
    public final UUID a;
    public final UUID b;
    /** Whether this player had friendly fist on at spar start, to restore it exactly. */
    public final boolean aPriorFriendlyFist;
    public final boolean bPriorFriendlyFist;
    public final long startTick;
    public long lastBlowTick;
    public double damageByA;
    public double damageByB;

    public SparSession(UUID a, UUID b, boolean aPriorFriendlyFist,
                       boolean bPriorFriendlyFist, long startTick) {
        this.a = a;
        this.b = b;
        this.aPriorFriendlyFist = aPriorFriendlyFist;
        this.bPriorFriendlyFist = bPriorFriendlyFist;
        this.startTick = startTick;
        // The last-blow tick starts at the start tick, so any time since the last blow is counted
        // from the start until a blow is recorded.
        this.lastBlowTick = startTick;
    }

    public boolean contains(UUID u) {
        return a.equals(u) || b.equals(u);
    }

    public UUID other(UUID u) {
        if (a.equals(u)) return b;
        if (b.equals(u)) return a;
        // A player who is not one of the two participants gets null here and false from
        // priorFriendlyFist.
        return null;
    }

    public boolean priorFriendlyFist(UUID u) {
        if (a.equals(u)) return aPriorFriendlyFist;
        if (b.equals(u)) return bPriorFriendlyFist;
        return false;
    }
}
