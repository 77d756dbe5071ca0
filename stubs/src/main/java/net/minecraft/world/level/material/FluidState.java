// Stand-in for the host's fluid at a position; the stand-in's levels hold no fluids.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    /** m_76178_: isEmpty. */
    public boolean m_76178_() {
        return this == EMPTY;
    }
}
