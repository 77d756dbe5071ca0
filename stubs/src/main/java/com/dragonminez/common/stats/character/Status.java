// Stand-in for DragonMineZ's combat status of a player: character made, stunned, knocked down, strike-locked.
package com.dragonminez.common.stats.character;

import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsData;
import net.minecraft.nbt.CompoundTag;

/**
 * The player's status flags, kept in the "status" compound of their DragonMineZ data. The stun
 * effect flag is read from the player's STUN mob effect itself, so it ends when the effect does.
 */
public class Status {

    private final StatsData owner;

    public Status(StatsData owner) {
        this.owner = owner;
    }

    private CompoundTag tag() {
        return owner.data(false).m_128469_("status");
    }

    public boolean isHasCreatedCharacter() {
        return tag().m_128471_("hasCreatedCharacter");
    }

    void setHasCreatedCharacter(boolean created) {
        StatsData.section(owner.data(true), "status").m_128379_("hasCreatedCharacter", created);
    }

    public boolean isStunEffect() {
        return owner.getPlayer().m_21023_(MainEffects.STUN.get());
    }

    public boolean isKnockedDown() {
        return tag().m_128471_("knockedDown");
    }

    public boolean isStrikeLocked() {
        return tag().m_128471_("strikeLocked");
    }

    /** With friendly fist on, the player's blows do not hurt other players. */
    public boolean isFriendlyFist() {
        return tag().m_128471_("friendlyFist");
    }

    public void setFriendlyFist(boolean on) {
        StatsData.section(owner.data(true), "status").m_128379_("friendlyFist", on);
    }

    /** A player may not strike while any of the three holds. */
    public boolean isStunned() {
        return isStunEffect() || isKnockedDown() || isStrikeLocked();
    }
}
