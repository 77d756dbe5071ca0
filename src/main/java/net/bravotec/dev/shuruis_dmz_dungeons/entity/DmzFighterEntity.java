package net.bravotec.dev.shuruis_dmz_dungeons.entity;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The fighter body ({@code dmz_ragnarok:dmz_fighter}) that floor guardians and spawner enemies
 * stand in: a DragonMineZ fighter that keeps the model scale it was spawned with. A clone
 * reference in its persistent data ({@code sdu_clone_ref}) names a saved CustomNPCs NPC to look
 * like; without that mod the fighter keeps its own look.
 */
public class DmzFighterEntity extends DBSagasEntity {

    private float modelScale = 1.0F;

    public DmzFighterEntity(EntityType<? extends DmzFighterEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("ModelScale", modelScale);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("ModelScale")) modelScale = tag.m_128457_("ModelScale");
    }
}
