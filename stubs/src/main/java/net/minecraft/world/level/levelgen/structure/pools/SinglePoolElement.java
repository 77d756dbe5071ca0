// Stand-in for the host's pool element made of one structure template.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SinglePoolElement extends StructurePoolElement {
    protected final Either<ResourceLocation, StructureTemplate> template;
    protected final Holder<StructureProcessorList> processors;

    public SinglePoolElement(Either<ResourceLocation, StructureTemplate> template, Holder<StructureProcessorList> processors,
                             StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
        this.processors = processors;
    }

    private StructureTemplate template(StructureTemplateManager manager) {
        return template.left().map(manager::m_230359_).orElseGet(() -> template.right().orElseThrow());
    }

    @Override
    public List<StructureTemplate.StructureBlockInfo> m_213638_(StructureTemplateManager manager, BlockPos pos, Rotation rotation, RandomSource random) {
        List<StructureTemplate.StructureBlockInfo> jigsaws = new ArrayList<>(
                template(manager).m_74603_(pos, new StructurePlaceSettings().m_74379_(rotation), Blocks.f_50678_));
        for (int i = jigsaws.size() - 1; i > 0; i--) Collections.swap(jigsaws, i, random.m_188503_(i + 1));
        return jigsaws;
    }

    @Override
    public BoundingBox m_214015_(StructureTemplateManager manager, BlockPos pos, Rotation rotation) {
        return template(manager).m_74633_(new StructurePlaceSettings().m_74379_(rotation), pos);
    }

    /** m_207169_: getSettings for a placement. */
    protected StructurePlaceSettings m_207169_(Rotation rotation, BoundingBox box, boolean keepJigsaws) {
        // The host's settings also drop structure blocks and add the projection's own processors,
        // such as gravity for terrain matching; here only rotation, box, jigsaw keeping and the
        // pool's processors are set.
        StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(rotation).m_74381_(box).keepJigsaws(keepJigsaws);
        processors.m_203334_().m_74425_().forEach(settings::m_74383_);
        return settings;
    }

    /** m_227324_: getDataMarkers, the template's data structure blocks; relative or at the placed position. */
    protected List<StructureTemplate.StructureBlockInfo> m_227324_(StructureTemplateManager manager, BlockPos pos, Rotation rotation, boolean relative) {
        // Every structure block is returned here; the host keeps only those whose saved mode is
        // data.
        return template(manager).m_74603_(relative ? BlockPos.f_121853_ : pos, new StructurePlaceSettings().m_74379_(rotation), Blocks.f_50677_);
    }

    @Override
    public boolean m_213695_(StructureTemplateManager manager, WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                             BlockPos offset, BlockPos pivot, Rotation rotation, BoundingBox box, RandomSource random, boolean keepJigsaws) {
        StructurePlaceSettings settings = m_207169_(rotation, box, keepJigsaws);
        if (!template(manager).m_230328_(level, offset, pivot, settings, random, 18)) return false;
        for (StructureTemplate.StructureBlockInfo marker : StructureTemplate.m_74517_(level, offset, pivot, settings,
                m_227324_(manager, offset, rotation, false))) {
            m_227329_(level, marker, offset, rotation, random, box);
        }
        return true;
    }
}
