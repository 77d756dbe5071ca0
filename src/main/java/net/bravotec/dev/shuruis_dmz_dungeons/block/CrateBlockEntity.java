package net.bravotec.dev.shuruis_dmz_dungeons.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.bravotec.dev.shuruis_dmz_dungeons.registry.ModBlocks;

/** A crate's block entity: an optional fixed variant (tier, metal, skin; -1/blank for none) and its open count. */
public class CrateBlockEntity extends BlockEntity {

    private int variantTier = -1;
    private int variantMetal = -1;
    private String variantSkin = "";
    /** How often the lid animation was started; clients play it on each change. */
    private int openCount;

    public CrateBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.CRATE_ENTITY.get(), pos, state);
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

    @Override
    public void m_142466_(CompoundTag tag) {
        setVariant(tag.m_128451_("VariantTier"), tag.m_128451_("VariantMetal"), tag.m_128461_("VariantSkin"));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        tag.m_128405_("VariantTier", variantTier);
        tag.m_128405_("VariantMetal", variantMetal);
        tag.m_128359_("VariantSkin", variantSkin);
    }

    /** Starts the open animation: the level sends the new count to the players near, as a chest's lid. */
    public void triggerOpen() {
        openCount++;
        f_58857_.m_7696_(f_58858_, f_58857_.m_8055_(f_58858_).m_60734_(), 1, openCount);
    }

    /** The open event: the new count, which a client's lid follows. */
    @Override
    public boolean m_7531_(int id, int count) {
        if (id != 1) return super.m_7531_(id, count);
        openCount = count;
        return true;
    }
}
