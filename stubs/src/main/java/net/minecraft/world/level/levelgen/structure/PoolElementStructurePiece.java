// Stand-in for the host's placed jigsaw piece: an element at a position with a rotation and box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Unlike the host's piece, this one extends no structure piece class, keeps no junction list and
 * cannot be saved to or read from a tag.
 */
public class PoolElementStructurePiece {
    private final StructureTemplateManager structureTemplateManager;
    private final StructurePoolElement element;
    private BlockPos position;
    private final int groundLevelDelta;
    private final Rotation rotation;
    private final BoundingBox boundingBox;

    public PoolElementStructurePiece(StructureTemplateManager manager, StructurePoolElement element, BlockPos position,
                                     int groundLevelDelta, Rotation rotation, BoundingBox box) {
        this.structureTemplateManager = manager;
        this.element = element;
        this.position = position;
        this.groundLevelDelta = groundLevelDelta;
        this.rotation = rotation;
        this.boundingBox = box;
    }

    /** m_209918_: getElement. */
    public StructurePoolElement m_209918_() {
        return element;
    }

    /** m_72646_: getPosition. */
    public BlockPos m_72646_() {
        return position;
    }

    /** m_6830_: getRotation. */
    public Rotation m_6830_() {
        return rotation;
    }

    /** m_73547_: getBoundingBox. */
    public BoundingBox m_73547_() {
        return boundingBox;
    }

    /** m_72647_: getGroundLevelDelta. */
    public int m_72647_() {
        return groundLevelDelta;
    }

    /** m_6324_: move, position and box together. */
    public void m_6324_(int dx, int dy, int dz) {
        position = position.m_7918_(dx, dy, dz);
        boundingBox.m_162367_(dx, dy, dz);
    }

    /** m_226509_: place within a box. */
    public void m_226509_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
                          BoundingBox box, BlockPos pivot, boolean keepJigsaws) {
        element.m_213695_(structureTemplateManager, level, structureManager, generator, position, pivot, rotation, box, random, keepJigsaws);
    }
}
