// Stand-in for the host's jigsaw block: a connector of structure pieces, with an orientation.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class JigsawBlock extends Block {
    /** f_54222_: ORIENTATION. */
    public static final EnumProperty<FrontAndTop> f_54222_ = EnumProperty.m_61587_("orientation", FrontAndTop.class);

    public JigsawBlock(Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_54222_, FrontAndTop.NORTH_UP));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54222_);
    }

    /** m_54250_: getFrontFacing. */
    public static Direction m_54250_(BlockState state) {
        return state.m_61143_(f_54222_).m_122625_();
    }

    /** m_54244_: getTopFacing. */
    public static Direction m_54244_(BlockState state) {
        return state.m_61143_(f_54222_).m_122629_();
    }

    /**
     * m_54245_: canAttach. The faces point at each other, the first's target names the second, and a rigid
     * ("aligned") joint needs the tops to agree.
     */
    public static boolean m_54245_(StructureTemplate.StructureBlockInfo a, StructureTemplate.StructureBlockInfo b) {
        Direction fa = m_54250_(a.f_74676_());
        Direction fb = m_54250_(b.f_74676_());
        // Without a joint in its data, a vertical jigsaw rolls and a horizontal one is aligned.
        String joint = a.f_74677_().m_128461_("joint");
        boolean rollable = joint.isEmpty() ? fa.m_122430_() != 0 : joint.equals("rollable");
        return fa == fb.m_122424_()
                && (rollable || m_54244_(a.f_74676_()) == m_54244_(b.f_74676_()))
                && a.f_74677_().m_128461_("target").equals(b.f_74677_().m_128461_("name"));
    }
}
