// Stand-in for the host's template placement settings: rotation, the box to stay inside, processors, jigsaw handling.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    @Nullable
    private BoundingBox boundingBox;
    private final List<StructureProcessor> processors = new ArrayList<>();
    private boolean keepJigsaws = true;

    /** m_74379_: setRotation. */
    public StructurePlaceSettings m_74379_(Rotation r) {
        rotation = r;
        return this;
    }

    /** m_74404_: getRotation. */
    public Rotation m_74404_() {
        return rotation;
    }

    /** m_74381_: setBoundingBox. */
    public StructurePlaceSettings m_74381_(@Nullable BoundingBox box) {
        boundingBox = box;
        return this;
    }

    /** m_74407_: getBoundingBox, null for no limit. */
    @Nullable
    public BoundingBox m_74407_() {
        return boundingBox;
    }

    /** m_74383_: addProcessor. */
    public StructurePlaceSettings m_74383_(StructureProcessor p) {
        processors.add(p);
        return this;
    }

    /** m_74411_: getProcessors. */
    public List<StructureProcessor> m_74411_() {
        return processors;
    }

    /** Whether jigsaw blocks stay as they are, or become their final state. */
    public StructurePlaceSettings keepJigsaws(boolean keep) {
        keepJigsaws = keep;
        return this;
    }

    public boolean keepJigsaws() {
        return keepJigsaws;
    }
}
