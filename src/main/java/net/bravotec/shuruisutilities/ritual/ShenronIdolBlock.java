/*
 * Declares the idol block, whose single block-state property picks which dragon the statue shows;
 * the property is declared to the state builder and the default state starts at Shenron.
 */
package net.bravotec.shuruisutilities.ritual;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import java.util.Locale;

/** The idol a wish ritual scatters: a statue of the dragon of its ball set. */
public class ShenronIdolBlock extends Block {

    /** Which dragon the idol shows. */
    public enum IdolDragon implements StringRepresentable {
        SHENRON,
        PORUNGA;

        @Override
        public String m_7912_() {
            // PORUNGA is written and read as porunga in block-state data.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<IdolDragon> DRAGON = EnumProperty.m_61587_("dragon", IdolDragon.class);

    public ShenronIdolBlock(Properties properties) {
        super(properties);
        this.m_49959_(this.m_49966_().m_61124_(DRAGON, IdolDragon.SHENRON));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The property must be declared here, or setting it in the constructor would fail.
        builder.m_61104_(DRAGON);
    }
}
