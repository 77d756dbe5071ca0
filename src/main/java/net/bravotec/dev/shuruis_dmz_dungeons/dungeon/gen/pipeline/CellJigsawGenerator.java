package net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.pipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.bravotec.dev.shuruis_dmz_dungeons.Shuruis_dmz_dungeons;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Jigsaw worker for a single cell: builds a {@link PoolElementStructurePiece} tree from a
 * start pool, expanding jigsaw connectors breadth-first. Child pools are looked up through
 * a {@link PoolResolver} instead of the registry.
 */
public final class CellJigsawGenerator {

    /**
     * The start piece is depth 0. A piece at this depth is still queued, but it gets no
     * candidates, so no piece ever sits deeper than this.
     */
    public static final int MAX_DEPTH = 8;
    // Half-size of the collision window around the start piece, in blocks.
    public static final int CLIP = 128;

    /** Resolves a pool id to a template pool. */
    public interface PoolResolver {
        StructureTemplatePool resolve(ResourceLocation id);
    }

    private CellJigsawGenerator() {}

    /**
     * Build the jigsaw piece tree for one cell. Returns an empty list if the start pool is
     * missing or empty, or if it yields the empty element.
     *
     * @param startPool   pool the first piece is drawn from.
     * @param cellMin     the cell's min corner (world), where the first piece is aligned.
     * @param floorPlaced world {@link BoundingBox}es of pieces already placed in this cell;
     *        those within the collision window block candidate pieces.
     */
    public static List<PoolElementStructurePiece> assemble(
        ServerLevel level,
        PoolResolver resolver,
        StructureTemplatePool startPool,
        BlockPos cellMin,
        Rotation rotation,
        long seed,
        List<BoundingBox> floorPlaced
    ) {
        List<PoolElementStructurePiece> pieces = new ArrayList<>();
        // Null or zero-size start pool returns the empty list before anything is drawn from the
        // random source.
        if (startPool == null || startPool.m_210590_() == 0) return pieces;
        // Every pick below (start element, candidate order, rotation order, jigsaw lists) draws
        // from this one source in sequence, so reordering draws changes the layout for a given
        // seed.
        RandomSource random = RandomSource.m_216335_(seed);
        ChunkGenerator chunkGen = level.m_7726_().m_8481_();
        StructureTemplateManager stm = level.m_215082_();
        RandomState randomState = level.m_7726_().m_214994_();

        StructurePoolElement start = startPool.m_227355_(random);
        if (start == EmptyPoolElement.f_210175_) return pieces;

        // Align the piece's bounding box min X/Z with the cell min.
        BoundingBox local = start.m_214015_(stm, BlockPos.f_121853_, rotation);
        // The local box is taken at the origin, so subtracting its min puts the placed min on the
        // cell corner. For example, cellMin X 100 and local min X -3 give pos X 103. Y is
        // corrected below.
        BlockPos pos = new BlockPos(
            cellMin.m_123341_() - local.m_162395_(),
            cellMin.m_123342_(),
            cellMin.m_123343_() - local.m_162398_()
        );
        PoolElementStructurePiece first = new PoolElementStructurePiece(
            stm, start, pos, start.m_210540_(), rotation, start.m_214015_(stm, pos, rotation)
        );
        // Shift the start piece so its lowest layer (the room's floor) sits at the cell's Y, where
        // the layout's markers, the landing and the later passes look for it.
        BoundingBox bb = first.m_73547_();
        // Integer division truncates. For example, X 100..115 gives centre 107.
        int centerX = (bb.m_162399_() + bb.m_162395_()) / 2;
        int centerZ = (bb.m_162401_() + bb.m_162398_()) / 2;
        int posY = pos.m_123342_();
        // Moving by posY - groundY puts this level at posY. For example, box min Y 60 with posY 64
        // moves the piece up 4.
        int groundY = bb.m_162396_();
        first.m_6324_(0, posY - groundY, 0);

        // The window is anchored to the cell's Y, not the shifted box. Each axis spans ±CLIP, with
        // +1 on the max so the edge block is included: 257 blocks.
        int baseY = posY; // Anchor Y for the collision window.
        pieces.add(first);

        // Free space: the collision window minus the start piece's box.
        AABB aabb = new AABB(
            (centerX - CLIP), (baseY - CLIP), (centerZ - CLIP),
            (centerX + CLIP + 1), (baseY + CLIP + 1), (centerZ + CLIP + 1)
        );
        VoxelShape free = Shapes.m_83113_(
            Shapes.m_83064_(aabb), Shapes.m_83064_(AABB.m_82321_(bb)), BooleanOp.f_82685_
        );

        // Pieces already placed in this cell also block candidates.
        List<AABB> occluders = new ArrayList<>();
        // With null or empty input there are no occluders, and overlapsOtherCell returns false at
        // once.
        if (floorPlaced != null && !floorPlaced.isEmpty()) {
            for (BoundingBox placed : floorPlaced) {
                AABB box = AABB.m_82321_(placed);
                if (box.m_82381_(aabb)) occluders.add(box); // Only keep boxes within the window.
            }
        }
        Placer placer = new Placer(resolver, chunkGen, stm, pieces, random, level, randomState, occluders);
        // The free shape is wrapped so the children of one parent share and shrink a single shape.
        placer.placing.addLast(new PieceState(first, new MutableObject<>(free), 0));
        // FIFO order makes expansion breadth-first. The returned list is in placement order. The
        // queue ends because depth is capped.
        while (!placer.placing.isEmpty()) {
            PieceState state = placer.placing.removeFirst();
            placer.tryPlacingChildren(state.piece, state.free, state.depth);
        }
        return pieces;
    }

    /**
     * Holds the state shared across one assemble call. Children are appended straight into the
     * list that assemble returns.
     */
    private static final class Placer {
        private final PoolResolver resolver;
        private final ChunkGenerator chunkGenerator;
        private final StructureTemplateManager stm;
        private final List<PoolElementStructurePiece> pieces;
        private final RandomSource random;
        private final LevelHeightAccessor heightAccessor;
        private final RandomState randomState;
        private final List<AABB> occluders;
        final Deque<PieceState> placing = new ArrayDeque<>();

        Placer(
            PoolResolver resolver,
            ChunkGenerator chunkGenerator,
            StructureTemplateManager stm,
            List<PoolElementStructurePiece> pieces,
            RandomSource random,
            LevelHeightAccessor heightAccessor,
            RandomState randomState,
            List<AABB> occluders
        ) {
            this.resolver = resolver;
            this.chunkGenerator = chunkGenerator;
            this.stm = stm;
            this.pieces = pieces;
            this.random = random;
            this.heightAccessor = heightAccessor;
            this.randomState = randomState;
            this.occluders = occluders;
        }

        /**
         * Whether the candidate box, shrunk by 0.25, intersects any piece already placed in
         * this cell (the {@link #occluders}). Face-flush neighbours still pass.
         */
        private boolean overlapsOtherCell(BoundingBox candBox) {
            if (occluders.isEmpty()) return false;
            AABB cand = AABB.m_82321_(candBox).m_82406_(0.25);
            for (AABB o : occluders) {
                if (o.m_82381_(cand)) return true;
            }
            return false;
        }

        /**
         * Each connector gets at most one child. The connector is skipped when its pool is
         * unresolved or empty, when depth is at MAX_DEPTH, or when no candidate fits.
         */
        void tryPlacingChildren(
            PoolElementStructurePiece piece,
            MutableObject<VoxelShape> pieceShape,
            int depth
        ) {
            StructurePoolElement element = piece.m_209918_();
            BlockPos piecePos = piece.m_72646_();
            Rotation pieceRot = piece.m_6830_();
            boolean rigid = element.m_210539_() == StructureTemplatePool.Projection.RIGID;
            // Lazy per-piece inside occlusion — only built if a connector actually lands inside this piece.
            MutableObject<VoxelShape> insideShape = new MutableObject<>();
            BoundingBox pieceBox = piece.m_73547_();
            int pieceMinY = pieceBox.m_162396_();
            nextJigsaw:
            for (StructureTemplate.StructureBlockInfo jigsaw : element.m_213638_(stm, piecePos, pieceRot, random)) {
                Direction front = JigsawBlock.m_54250_(jigsaw.f_74676_());
                BlockPos jigsawPos = jigsaw.f_74675_();
                // The candidate's matching connector must land on this block, one step in front of
                // this connector.
                BlockPos targetPos = jigsawPos.m_121945_(front);
                int jigsawDy = jigsawPos.m_123342_() - pieceMinY;
                // -1 marks "not queried yet", so the surface is fetched at most once per
                // connector. A real height of -1 is simply fetched again.
                int surfaceY = -1;
                ResourceLocation childId = new ResourceLocation(jigsaw.f_74677_().m_128461_("pool"));
                StructureTemplatePool childPool = resolver.resolve(childId);
                if (childPool == null || childPool.m_210590_() == 0) {
                    Shuruis_dmz_dungeons.LOGGER.debug("[{}] Empty or unresolved child pool: {}", "dmz_ragnarok", childId);
                    continue;
                }
                // Connectors pointing into this piece use its own box as free space.
                boolean inside = pieceBox.m_71051_(targetPos);
                MutableObject<VoxelShape> shape;
                if (inside) {
                    shape = insideShape;
                    if (insideShape.getValue() == null) {
                        insideShape.setValue(Shapes.m_83064_(AABB.m_82321_(pieceBox)));
                    }
                } else {
                    shape = pieceShape;
                }
                List<StructurePoolElement> candidates = new ArrayList<>();
                // At MAX_DEPTH the candidate list stays empty, so the pool is still resolved but
                // nothing is placed.
                if (depth != MAX_DEPTH) {
                    candidates.addAll(childPool.m_227362_(random));
                }
                for (StructurePoolElement candidate : candidates) {
                    // Candidates after the empty element are never tried, and the connector gets
                    // no child.
                    if (candidate == EmptyPoolElement.f_210175_) break;
                    for (Rotation candRot : Rotation.m_221992_(random)) {
                        List<StructureTemplate.StructureBlockInfo> candJigsaws =
                            candidate.m_213638_(stm, BlockPos.f_121853_, candRot, random);
                        for (StructureTemplate.StructureBlockInfo candJigsaw : candJigsaws) {
                            if (!JigsawBlock.m_54245_(jigsaw, candJigsaw)) continue;
                            BlockPos candJigsawPos = candJigsaw.f_74675_();
                            // Offset that puts the candidate's connector on targetPos. For
                            // example, targetPos (10,64,5) and candidate connector (2,0,0) give
                            // (8,64,5).
                            BlockPos placedOffset = targetPos.m_121996_(candJigsawPos);
                            BoundingBox candBox = candidate.m_214015_(stm, placedOffset, candRot);
                            int candMinY = candBox.m_162396_();
                            boolean candRigid = candidate.m_210539_() == StructureTemplatePool.Projection.RIGID;
                            int candJigsawY = candJigsawPos.m_123342_();
                            // For example, jigsawDy 3, candJigsawY 1 and a front value of 0 give
                            // 2. Used for both baseY and the rigid ground delta.
                            int targetOffset = jigsawDy - candJigsawY + front.m_122430_();
                            int baseY;
                            if (rigid && candRigid) {
                                // Rigid pairs keep the connector heights relative to the parent's
                                // min Y, ignoring terrain.
                                baseY = pieceMinY + targetOffset;
                            } else {
                                // Non-rigid pairs snap to the terrain surface at the connector.
                                if (surfaceY == -1) {
                                    surfaceY = chunkGenerator.m_223221_(jigsawPos.m_123341_(), jigsawPos.m_123343_(), Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState);
                                }
                                baseY = surfaceY - candJigsawY;
                            }
                            // The same dy moves both position and box so they stay in step.
                            int dy = baseY - candMinY;
                            BlockPos newPos = placedOffset.m_7918_(0, dy, 0);
                            BoundingBox movedBox = candBox.m_71045_(0, dy, 0);
                            // The 0.25 shrink stops boxes that only share a face with occupied
                            // space from failing this test.
                            if (Shapes.m_83157_(shape.getValue(), Shapes.m_83064_(AABB.m_82321_(movedBox).m_82406_(0.25)), BooleanOp.f_82683_)) continue;
                            // Cell-level free-space gate (see #overlapsOtherCell(BoundingBox)).
                            if (overlapsOtherCell(movedBox)) continue;
                            // The full, unshrunk box is carved out of the shared shape before the
                            // child is queued, so later siblings and this child's own descendants
                            // cannot reuse the space.
                            shape.setValue(
                                Shapes.m_83148_(
                                    shape.getValue(),
                                    Shapes.m_83064_(AABB.m_82321_(movedBox)),
                                    BooleanOp.f_82685_
                                )
                            );
                            int groundLevelDelta = piece.m_72647_();
                            // A rigid child derives its delta from the parent's minus
                            // targetOffset. Otherwise the element's own value is used.
                            int candGroundDelta = candRigid ? groundLevelDelta - targetOffset : candidate.m_210540_();
                            PoolElementStructurePiece child =
                                new PoolElementStructurePiece(stm, candidate, newPos, candGroundDelta, candRot, movedBox);
                            pieces.add(child);
                            if (depth + 1 <= MAX_DEPTH) {
                                // The child is queued with the same shape object, so its children
                                // compete with its siblings for space.
                                placing.addLast(new PieceState(child, shape, depth + 1));
                            }
                            // Move to the next connector once one child is placed.
                            continue nextJigsaw;
                        }
                    }
                }
            }
        }
    }

    /** Piece waiting to be expanded, with the free-space shape its children are checked against. */
    private record PieceState(PoolElementStructurePiece piece, MutableObject<VoxelShape> free, int depth) {}
}
