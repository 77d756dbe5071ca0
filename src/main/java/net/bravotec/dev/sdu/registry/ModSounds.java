package net.bravotec.dev.sdu.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.RegistryObject;

/** The SDU half's sound events (their sounds ship with the client resource pack). */
public final class ModSounds {

    public static final RegistryObject<SoundEvent> HAKAI = RegistryObject.of(
            () -> SoundEvent.m_262824_(new ResourceLocation("dmz_ragnarok", "hakai")));

    private ModSounds() {
    }
}
