package net.bravotec.shuruisutilities.ritual;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The idol a wish ritual scatters: a statue of the dragon of its ball set. */
public class ShenronIdolBlock extends Block {

    /** Which dragon the idol shows. */
    public enum IdolDragon implements StringRepresentable {
        SHENRON,
        PORUNGA;

        @Override
        public String m_7912_() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<IdolDragon> DRAGON = EnumProperty.m_61587_("dragon", IdolDragon.class);

    public ShenronIdolBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> properties, Map<Property<?>, Comparable<?>> defaults) {
        properties.add(DRAGON);
        defaults.put(DRAGON, IdolDragon.SHENRON);
    }
}
