package net.bravotec.shuruisutilities.ragnarok;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A display NPC wearing one of the {@link RgNpcModels}: model, texture and scale are saved with it. */
public class RgNpcEntity extends Mob {

    private String modelId = "";
    private String textureId = "";
    private float scale = 1.0F;
    private boolean gridReviewMarker;

    public RgNpcEntity(EntityType<? extends RgNpcEntity> type, Level level) {
        super(type, level);
    }

    /** Wears the model; an unknown id keeps the current one. */
    public void applyModelChoice(String id) {
        if (RgNpcModels.isValidId(id)) modelId = id;
    }

    public void setTextureId(String id) {
        textureId = id == null ? "" : id;
    }

    public void setScaleValue(float value) {
        scale = value;
    }

    /** Marks an NPC spawned by {@code /rgentity gridall}, so {@code gridclear} removes only those. */
    public void setGridReviewMarker(boolean marker) {
        gridReviewMarker = marker;
    }

    public boolean isGridReviewMarker() {
        return gridReviewMarker;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Model", modelId);
        tag.m_128359_("Texture", textureId);
        tag.m_128350_("Scale", scale);
        tag.m_128379_("GridReview", gridReviewMarker);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        modelId = tag.m_128461_("Model");
        textureId = tag.m_128461_("Texture");
        scale = tag.m_128441_("Scale") ? tag.m_128457_("Scale") : 1.0F;
        gridReviewMarker = tag.m_128471_("GridReview");
    }
}
