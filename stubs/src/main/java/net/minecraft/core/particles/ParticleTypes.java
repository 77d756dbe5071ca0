// Stand-in for the host's vanilla particle kinds that the suite names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {
    }

    /** f_123750_: HAPPY_VILLAGER. */
    public static final SimpleParticleType f_123750_ = new SimpleParticleType("minecraft:happy_villager");
    /** f_123758_: SMOKE. */
    public static final SimpleParticleType f_123758_ = new SimpleParticleType("minecraft:smoke");
    /** f_123767_: END_ROD. */
    public static final SimpleParticleType f_123767_ = new SimpleParticleType("minecraft:end_rod");
    /** f_123810_: ENCHANT. */
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("minecraft:enchant");
}
