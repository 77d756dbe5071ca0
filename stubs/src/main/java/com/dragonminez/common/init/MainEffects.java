// Stand-in for DragonMineZ's registered status effects.
package com.dragonminez.common.init;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.RegistryObject;

/** The effects the mod adds; STUN holds a fighter still and keeps them from striking. */
public final class MainEffects {

    public static final RegistryObject<MobEffect> STUN = RegistryObject.of(() ->
            BuiltInRegistries.f_256974_.register(new ResourceLocation("dragonminez", "stun"), new MobEffect(false)));

    private MainEffects() {}
}
