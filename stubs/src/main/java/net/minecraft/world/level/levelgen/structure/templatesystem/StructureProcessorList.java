// Stand-in for the host's list of structure processors.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

public class StructureProcessorList {
    private final List<StructureProcessor> list;

    public StructureProcessorList(List<StructureProcessor> list) {
        this.list = list;
    }

    /** m_74425_: list. */
    public List<StructureProcessor> m_74425_() {
        return list;
    }
}
