package net.bravotec.shuruisutilities.corrupted;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The shadow dragon wish cycle of a world, kept with the overworld: wishes counted since the
 * last reset, whether the swap to shadow dragon balls is armed, whether the event has ever
 * fired, the shadow balls placed and still waiting to be placed, and DragonMineZ's own
 * dragon-ball generation setting as it stood before the swap turned it off (null when not saved).
 */
public class ShadowDragonStorage extends SavedData {

    private static final String NAME = "su_shadow_dragon";

    int uses;
    boolean armed;
    boolean everFired;
    final List<BlockPos> placed = new ArrayList<>();
    final List<BlockPos> pending = new ArrayList<>();
    Boolean savedGenerateDragonBalls;

    public static ShadowDragonStorage get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(tag -> new ShadowDragonStorage(), ShadowDragonStorage::new, NAME);
    }

    public int getUses() {
        return uses;
    }

    public boolean isArmed() {
        return armed;
    }

    public boolean hasEverFired() {
        return everFired;
    }

    public List<BlockPos> getPlaced() {
        return placed;
    }

    public List<BlockPos> getPending() {
        return pending;
    }

    public Boolean getSavedGenerateDragonBalls() {
        return savedGenerateDragonBalls;
    }

    /** Back to a fresh cycle: no wishes counted, nothing armed or placed. */
    public void resetCounters() {
        uses = 0;
        armed = false;
        placed.clear();
        pending.clear();
        m_77762_();
    }

    /** Arms the swap, keeping the generation setting it replaces unless one is kept already. */
    public void arm(boolean generateDragonBalls) {
        armed = true;
        if (savedGenerateDragonBalls == null) savedGenerateDragonBalls = generateDragonBalls;
        m_77762_();
    }

    /** The saved generation setting, forgotten as it is handed back. */
    public Boolean takeSavedGenerateDragonBalls() {
        Boolean saved = savedGenerateDragonBalls;
        savedGenerateDragonBalls = null;
        m_77762_();
        return saved;
    }
}
