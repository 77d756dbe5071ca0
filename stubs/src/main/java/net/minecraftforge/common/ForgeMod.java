// Stand-in for Forge's own registrations: the reach attributes every player has.
package net.minecraftforge.common;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

/** Forge's attributes for how far a player reaches entities and blocks, with Forge's survival defaults. */
public class ForgeMod {
    public static final RegistryObject<Attribute> ENTITY_REACH = RegistryObject.of(() -> new Attribute("forge.entity_reach", 3.0D));
    public static final RegistryObject<Attribute> BLOCK_REACH = RegistryObject.of(() -> new Attribute("forge.block_reach", 4.5D));
}
