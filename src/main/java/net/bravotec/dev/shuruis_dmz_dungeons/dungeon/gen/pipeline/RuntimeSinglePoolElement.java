/*
 * Lets a structure template built in memory act as a single jigsaw pool element, so pieces can
 * place it without looking the template up by id. The constructor gives the template to the parent
 * and also keeps it. Placement builds settings through the parent, places the kept template, and
 * only when that succeeds runs the parent's per-block step.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.pipeline;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * {@link SinglePoolElement} backed by a {@link StructureTemplate} built at runtime rather
 * than loaded by id. Placement uses that template directly and returns whether it was placed.
 */
public class RuntimeSinglePoolElement extends SinglePoolElement {

    /** Block update flags passed when placing the template. */
    private static final int PLACE_FLAG = 16;

    private final StructureTemplate runtimeTemplate;

    public RuntimeSinglePoolElement(
        StructureTemplate template,
        Holder<StructureProcessorList> processors,
        StructureTemplatePool.Projection projection
    ) {
        // The parent gets the template as its Either.right source; the field below keeps a direct
        // reference for placement.
        super(Either.right(template), processors, projection);
        this.runtimeTemplate = template;
    }

    @Override
    public boolean m_213695_(
        StructureTemplateManager manager, WorldGenLevel level, StructureManager structureManager,
        ChunkGenerator generator, BlockPos offset, BlockPos pivot, Rotation rotation,
        BoundingBox box, RandomSource random, boolean keepJigsaws
    ) {
        StructurePlaceSettings settings = m_207169_(rotation, box, keepJigsaws);
        // A failed placement returns false at once, so the per-block step never runs for blocks
        // that were not placed.
        if (!runtimeTemplate.m_230328_(level, offset, pivot, settings, random, PLACE_FLAG)) {
            return false;
        }
        // Uses the same offset, pivot and settings as the placement, so each block info matches
        // where the template was placed.
        for (StructureTemplate.StructureBlockInfo info : StructureTemplate.m_74517_(level, offset, pivot, settings, m_227324_(manager, offset, rotation, false))) {
            m_227329_(level, info, offset, rotation, random, box);
        }
        return true;
    }
}
