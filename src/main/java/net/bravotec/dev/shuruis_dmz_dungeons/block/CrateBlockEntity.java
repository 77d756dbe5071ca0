package net.bravotec.dev.shuruis_dmz_dungeons.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A crate's block entity: an optional fixed variant (tier, metal, skin; -1/blank for none) and its open count. */
public class CrateBlockEntity extends BlockEntity {

    private int variantTier = -1;
    private int variantMetal = -1;
    private String variantSkin = "";
    /** How often the lid animation was started; clients play it on each change. */
    private int openCount;

    public CrateBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public int variantTier() {
        return variantTier;
    }

    public int variantMetal() {
        return variantMetal;
    }

    public String variantSkin() {
        return variantSkin;
    }

    public void setVariant(int tier, int metal, String skin) {
        this.variantTier = tier;
        this.variantMetal = metal;
        this.variantSkin = skin == null ? "" : skin;
    }

    /** Starts the open animation. */
    public void triggerOpen() {
        openCount++;
    }
}
