package net.bravotec.shuruisutilities.commons.selections;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** A block position in a named dimension, such as where an entity stands. */
public class WorldPoint extends Point {

    protected String dim;

    public WorldPoint(Entity entity) {
        super(entity.m_146903_(), entity.m_146904_(), entity.m_146907_());
        this.dim = entity.m_9236_().m_46472_().m_135782_().toString();
    }

    /** A block's position in its level, such as a block a player breaks. */
    public WorldPoint(Level level, BlockPos pos) {
        super(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        this.dim = level.m_46472_().m_135782_().toString();
    }

    /** The dimension id, such as "minecraft:overworld". */
    public String getDimension() {
        return dim;
    }
}
