// Stand-in for the host's vanilla sounds that the suite plays (some held through a registry holder, as the host does).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Declares only a few vanilla sounds, unlike the host's class, which declares them all; the note
 * block fields are typed Holder here, where the host types them as Holder.Reference.
 */
public final class SoundEvents {
    private SoundEvents() {
    }

    /** f_11671_: block.amethyst_block.chime. */
    public static final SoundEvent f_11671_ = register("block.amethyst_block.chime");
    /** f_11705_: block.anvil.land. */
    public static final SoundEvent f_11705_ = register("block.anvil.land");
    /** f_11736_: ui.toast.challenge_complete. */
    public static final SoundEvent f_11736_ = register("ui.toast.challenge_complete");
    /** f_11739_: entity.player.attack.crit. */
    public static final SoundEvent f_11739_ = register("entity.player.attack.crit");
    /** f_11747_: block.chest.open. */
    public static final SoundEvent f_11747_ = register("block.chest.open");
    /** f_11749_: block.chest.close. */
    public static final SoundEvent f_11749_ = register("block.chest.close");
    /** f_11887_: block.enchantment_table.use. */
    public static final SoundEvent f_11887_ = register("block.enchantment_table.use");
    /** f_11894_: entity.evoker.prepare_summon. */
    public static final SoundEvent f_11894_ = register("entity.evoker.prepare_summon");
    /** f_11913_: entity.generic.explode. */
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    /** f_12169_: block.note_block.bass. */
    public static final Holder<SoundEvent> f_12169_ = BuiltInRegistries.f_256894_.m_263177_(register("block.note_block.bass"));
    /** f_12210_: block.note_block.harp. */
    public static final Holder<SoundEvent> f_12210_ = BuiltInRegistries.f_256894_.m_263177_(register("block.note_block.harp"));
    /** f_12211_: block.note_block.pling. */
    public static final Holder<SoundEvent> f_12211_ = BuiltInRegistries.f_256894_.m_263177_(register("block.note_block.pling"));
    /** f_12212_: block.note_block.chime. */
    public static final Holder<SoundEvent> f_12212_ = BuiltInRegistries.f_256894_.m_263177_(register("block.note_block.chime"));
    /** f_12250_: entity.parrot.ambient. */
    public static final SoundEvent f_12250_ = register("entity.parrot.ambient");
    /** f_12275_: entity.player.levelup. */
    public static final SoundEvent f_12275_ = register("entity.player.levelup");
    /** f_12316_: entity.player.hurt. */
    public static final SoundEvent f_12316_ = register("entity.player.hurt");
    /** f_12317_: entity.player.attack.strong. */
    public static final SoundEvent f_12317_ = register("entity.player.attack.strong");
    /** f_12363_: entity.phantom.ambient. */
    public static final SoundEvent f_12363_ = register("entity.phantom.ambient");
    /** f_12496_: entity.wither.spawn. */
    public static final SoundEvent f_12496_ = register("entity.wither.spawn");
    /** f_12512_: entity.tnt.primed. */
    public static final SoundEvent f_12512_ = register("entity.tnt.primed");
    /** f_144242_: block.amethyst_block.break. */
    public static final SoundEvent f_144242_ = register("block.amethyst_block.break");
    /** f_144243_: block.amethyst_cluster.break. */
    public static final SoundEvent f_144243_ = register("block.amethyst_cluster.break");
    /** f_215734_: block.sculk.spread. */
    public static final SoundEvent f_215734_ = register("block.sculk.spread");

    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation(name);
        return BuiltInRegistries.f_256894_.register(id, SoundEvent.m_262824_(id));
    }
}
