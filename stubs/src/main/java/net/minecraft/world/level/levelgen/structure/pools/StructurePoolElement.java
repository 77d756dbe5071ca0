// Stand-in for the host's jigsaw pool element: a piece that can be placed and that offers jigsaw connectors.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import java.util.List;

public abstract class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    /** m_210539_: getProjection. */
    public StructureTemplatePool.Projection m_210539_() {
        return projection;
    }

    /** m_210540_: getGroundLevelDelta. */
    public int m_210540_() {
        return 1;
    }

    /** m_213638_: getShuffledJigsawBlocks at their placed positions. */
    public abstract List<StructureTemplate.StructureBlockInfo> m_213638_(StructureTemplateManager manager, BlockPos pos, Rotation rotation, RandomSource random);

    /** m_214015_: getBoundingBox. */
    public abstract BoundingBox m_214015_(StructureTemplateManager manager, BlockPos pos, Rotation rotation);

    /** m_213695_: place. */
    public abstract boolean m_213695_(StructureTemplateManager manager, WorldGenLevel level, StructureManager structureManager,
                                      ChunkGenerator generator, BlockPos offset, BlockPos pivot, Rotation rotation,
                                      BoundingBox box, RandomSource random, boolean keepJigsaws);

    /** m_227329_: handleDataMarker; a plain element gives data markers no meaning, elements that do override this. */
    public void m_227329_(WorldGenLevel level, StructureTemplate.StructureBlockInfo marker, BlockPos pos, Rotation rotation,
                          RandomSource random, BoundingBox box) {
        // Data markers only carry meaning for elements that define one.
    }
}
