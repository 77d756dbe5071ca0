// Stand-in for the host's structure processor: changes a template block as it is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import org.jetbrains.annotations.Nullable;

public abstract class StructureProcessor {
    /** The block to place for one template block, or null to place nothing. */
    @Nullable
    public abstract StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos offset, BlockPos pivot,
                                                                 StructureTemplate.StructureBlockInfo info, StructurePlaceSettings settings);
}
