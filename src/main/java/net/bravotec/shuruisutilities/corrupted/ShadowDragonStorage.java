package net.bravotec.shuruisutilities.corrupted;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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
        return server.m_129783_().m_8895_().m_164861_(ShadowDragonStorage::load, ShadowDragonStorage::new, NAME);
    }

    static ShadowDragonStorage load(CompoundTag tag) {
        ShadowDragonStorage d = new ShadowDragonStorage();
        d.uses = tag.m_128451_("uses");
        d.armed = tag.m_128471_("armed");
        d.everFired = tag.m_128471_("everFired");
        readPositions(tag.m_128437_("placed", 10), d.placed);
        readPositions(tag.m_128437_("pending", 10), d.pending);
        if (tag.m_128441_("savedGenerateDragonBalls")) d.savedGenerateDragonBalls = tag.m_128471_("savedGenerateDragonBalls");
        return d;
    }

    /** m_7176_: save. */
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("uses", uses);
        tag.m_128379_("armed", armed);
        tag.m_128379_("everFired", everFired);
        tag.m_128365_("placed", writePositions(placed));
        tag.m_128365_("pending", writePositions(pending));
        if (savedGenerateDragonBalls != null) tag.m_128379_("savedGenerateDragonBalls", savedGenerateDragonBalls);
        return tag;
    }

    private static ListTag writePositions(List<BlockPos> positions) {
        ListTag list = new ListTag();
        for (BlockPos pos : positions) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Pos", pos.m_121878_());
            list.add(entry);
        }
        return list;
    }

    private static void readPositions(ListTag list, List<BlockPos> into) {
        for (int i = 0; i < list.size(); i++) into.add(BlockPos.m_122022_(list.m_128728_(i).m_128454_("Pos")));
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

    /** Counts one granted wish and returns the count. */
    public int countWish() {
        uses++;
        m_77762_();
        return uses;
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
