// Stand-in for the host's particle description sent to clients.
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** The particle's id, for the packet that carries it. */
    String name();
}
