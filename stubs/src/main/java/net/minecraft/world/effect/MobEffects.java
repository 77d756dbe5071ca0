// Stand-in for the host's vanilla status effects that the suite names.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    private MobEffects() {
    }

    /** f_19596_: MOVEMENT_SPEED. */
    public static final MobEffect f_19596_ = register("speed", true);
    /** f_19600_: DAMAGE_BOOST. */
    public static final MobEffect f_19600_ = register("strength", true);
    /** f_19613_: WEAKNESS. */
    public static final MobEffect f_19613_ = register("weakness", false);
    /** f_19597_: MOVEMENT_SLOWDOWN. */
    public static final MobEffect f_19597_ = register("slowness", false);
    /** f_19603_: JUMP. */
    public static final MobEffect f_19603_ = register("jump_boost", true);
    /** f_19619_: GLOWING. */
    public static final MobEffect f_19619_ = register("glowing", false);

    private static MobEffect register(String name, boolean beneficial) {
        return BuiltInRegistries.f_256974_.register(new ResourceLocation(name), new MobEffect(beneficial));
    }
}
