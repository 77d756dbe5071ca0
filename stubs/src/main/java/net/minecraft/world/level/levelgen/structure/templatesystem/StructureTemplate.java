// Stand-in for the host's structure template: a size and blocks (state and data), placed rotated about a pivot.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    /** Reads the host's template format: size, palette (or the first of palettes), blocks. Unknown blocks are air. */
    void load(CompoundTag tag) {
        blocks.clear();
        ListTag sizeList = tag.m_128437_("size", 3);
        size = new Vec3i(sizeList.m_128763_(0), sizeList.m_128763_(1), sizeList.m_128763_(2));
        // Only the first of several palettes is kept here, while the game keeps them all and picks
        // one at random for each placement; entities in the tag are not read at all.
        ListTag palette = tag.m_128425_("palettes", 9) ? tag.m_128437_("palettes", 9).m_128744_(0) : tag.m_128437_("palette", 10);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) states.add(readState(palette.m_128728_(i)));
        ListTag list = tag.m_128437_("blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.m_128728_(i);
            ListTag pos = b.m_128437_("pos", 3);
            int s = b.m_128451_("state");
            BlockState state = s >= 0 && s < states.size() ? states.get(s) : Blocks.f_50016_.m_49966_();
            blocks.add(new StructureBlockInfo(new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)), state,
                    b.m_128425_("nbt", 10) ? b.m_128469_("nbt") : null));
        }
    }

    /** A state from its palette entry (Name, Properties). */
    public static BlockState readState(CompoundTag entry) {
        Block block = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.m_135820_(entry.m_128461_("Name")));
        if (block == null) return Blocks.f_50016_.m_49966_();
        BlockState state = block.m_49966_();
        CompoundTag props = entry.m_128469_("Properties");
        for (String key : props.m_128431_()) state = withValue(state, block.m_49965_().m_61081_(key), props.m_128461_(key));
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, @Nullable Property<T> p, String value) {
        if (p == null) return state;
        return p.m_6215_(value).map(v -> state.m_61124_(p, v)).orElse(state);
    }

    /** A state from its text form, "namespace:block[key=value,...]". */
    static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("Name", bracket < 0 ? text : text.substring(0, bracket));
        if (bracket >= 0 && text.endsWith("]")) {
            CompoundTag props = new CompoundTag();
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) props.m_128359_(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
            entry.m_128365_("Properties", props);
        }
        return readState(entry);
    }

    /** Where a template position lands, turned about the template's origin (m_74593_: calculateRelativePosition). */
    public static BlockPos m_74593_(StructurePlaceSettings settings, BlockPos p) {
        // The game also mirrors and turns about the settings' rotation pivot; this stub has
        // neither and always turns about the template origin, so a clockwise quarter turn maps (1,
        // 0, 2) to (-2, 0, 1).
        int x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
        return switch (settings.m_74404_()) {
            case NONE -> p;
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
        };
    }

    /** A state turned with the template: facing and jigsaw orientation. */
    static BlockState rotate(BlockState state, Rotation rotation) {
        if (rotation == Rotation.NONE) return state;
        // Only Direction and jigsaw orientation values are turned here, whereas the game's blocks
        // rotate themselves, so an axis property such as a log's is left unturned by this stub.
        for (Property<?> p : state.getValues().keySet()) {
            Object v = state.getValues().get(p);
            if (v instanceof Direction d) state = withDirection(state, p, rotation.m_55954_(d));
            else if (v instanceof FrontAndTop ft) state = state.m_61124_(JigsawBlock.f_54222_, rotated(ft, rotation));
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static BlockState withDirection(BlockState state, Property<?> p, Direction d) {
        Property<Direction> dp = (Property<Direction>) p;
        return dp.m_6908_().contains(d) ? state.m_61124_(dp, d) : state;
    }

    private static FrontAndTop rotated(FrontAndTop ft, Rotation rotation) {
        Direction front = rotation.m_55954_(ft.m_122625_());
        Direction top = rotation.m_55954_(ft.m_122629_());
        for (FrontAndTop candidate : FrontAndTop.values()) {
            if (candidate.m_122625_() == front && candidate.m_122629_() == top) return candidate;
        }
        return ft;
    }

    /** m_74633_: getBoundingBox of the template placed at a position with the settings' rotation. */
    public BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos pos) {
        BlockPos a = m_74593_(settings, BlockPos.f_121853_);
        BlockPos b = m_74593_(settings, new BlockPos(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1));
        return new BoundingBox(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_())
                .m_71045_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** m_74603_: filterBlocks, the blocks of one kind at their placed positions and turned states. */
    public List<StructureBlockInfo> m_74603_(BlockPos pos, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (!info.f_74676_().m_60713_(block)) continue;
            out.add(new StructureBlockInfo(m_74593_(settings, info.f_74675_()).m_121955_(pos), rotate(info.f_74676_(), settings.m_74404_()), info.f_74677_()));
        }
        return out;
    }

    /**
     * m_74517_: processBlockInfos, template-relative blocks to placed ones (turned about the template's own
     * origin, then moved to the offset) through the settings' processors, which also see the given position.
     */
    public static List<StructureBlockInfo> m_74517_(LevelReader level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
                                                     List<StructureBlockInfo> infos) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : infos) {
            StructureBlockInfo placed = new StructureBlockInfo(m_74593_(settings, info.f_74675_()).m_121955_(offset),
                    info.f_74676_(), info.f_74677_());
            for (StructureProcessor p : settings.m_74411_()) {
                if (placed == null) break;
                placed = p.process(level, offset, pivot, placed, settings);
            }
            if (placed != null) out.add(placed);
        }
        return out;
    }

    /**
     * m_230328_: placeInWorld. Each block inside the settings' box is set, turned with the rotation about the
     * pivot; without keepJigsaws a jigsaw becomes its final_state. False for an empty template.
     */
    public boolean m_230328_(WorldGenLevel level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        BoundingBox box = settings.m_74407_();
        for (StructureBlockInfo info : m_74517_(level, offset, pivot, settings, blocks)) {
            if (box != null && !box.m_71051_(info.f_74675_())) continue;
            BlockState state = rotate(info.f_74676_(), settings.m_74404_());
            if (!settings.keepJigsaws() && state.m_60713_(Blocks.f_50678_)) {
                String finalState = info.f_74677_() == null ? "" : info.f_74677_().m_128461_("final_state");
                state = finalState.isEmpty() ? Blocks.f_50016_.m_49966_() : rotate(parseState(finalState), settings.m_74404_());
            }
            // Only the state is set: unlike the game, this stub writes no block-entity data into
            // the world and spawns no entities.
            level.m_7731_(info.f_74675_(), state, flags);
        }
        return true;
    }

    /** One block of a template: position, state, block-entity data. */
    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, @Nullable CompoundTag f_74677_) {
    }
}
