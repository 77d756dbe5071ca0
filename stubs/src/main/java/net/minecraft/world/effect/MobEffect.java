// Stand-in for the host's status effect kind.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {
    private final boolean beneficial;

    /**
     * A flag takes the place of the host's category and colour arguments.
     */
    public MobEffect(boolean beneficial) {
        this.beneficial = beneficial;
    }

    /** m_19486_: isBeneficial. */
    public boolean m_19486_() {
        return beneficial;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(this);
        return id == null ? "unregistered_effect" : id.toString();
    }
}
