/*
 * Picks a crate's chat color, dust tint and open/reveal sounds from its block's registry id, then
 * plays those effects at a block position. of() reads the block at a position, turns its id into a
 * lower-case string and hands it to byName(), which tests substrings in a fixed order and returns
 * the first match or the shared DEFAULT. The returned record is then used through playOpen,
 * playSpinTick and playReveal, which only emit sound and particles on the given ServerLevel and
 * keep no state between calls.
 */
package net.bravotec.shuruisutilities.crate;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Per-crate animation style: the particle tint and the sounds played around a
 * crate. Derived from the block id so there is no extra registry or JSON
 * editing - a block named "diamond" gets the diamond colors.
 *
 * Ordering within {@link #byName(String)} matters: the first matching keyword wins.
 */
public record CrateTheme(ChatFormatting color, Vector3f particle, SoundEvent open, SoundEvent reveal) {

	/**
	 * Fallback for any id that matches no keyword, including an empty string when the block has no
	 * registry key; its open and reveal sounds are the same pair byName starts from for untiered
	 * crates.
	 */
	private static final CrateTheme DEFAULT = new CrateTheme(ChatFormatting.YELLOW, rgb(0xF2C94C), SoundEvents.f_11749_, SoundEvents.f_12275_);

	/** Resolve the theme for the crate block at {@code pos} (falls back to plain). */
	public static CrateTheme of(Level level, BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
		// Lower-casing with Locale.ROOT keeps keyword matching case-insensitive regardless of the
		// server's default locale; a null id becomes "", which contains no keyword and so yields
		// DEFAULT.
		return byName(id == null ? "" : id.m_135815_().toLowerCase(Locale.ROOT));
	}

	/** Theme derived from a block id path. */
	static CrateTheme byName(String path) {
		// Ids containing "toffy" are handled entirely in this branch and never reach the tier or
		// material checks below; within it the first keyword found wins, so "toffy_black_viking"
		// gets the black theme.
		if (path.contains("toffy")) {
			if (path.contains("blue")) return new CrateTheme(ChatFormatting.BLUE, rgb(0x3D7EFF), SoundEvents.f_144243_, SoundEvents.f_12275_);
			if (path.contains("green")) return new CrateTheme(ChatFormatting.GREEN, rgb(0x45C34A), SoundEvents.f_144243_, SoundEvents.f_12275_);
			if (path.contains("red")) return new CrateTheme(ChatFormatting.RED, rgb(0xE03B3B), SoundEvents.f_11705_, SoundEvents.f_12275_);
			if (path.contains("purple")) return new CrateTheme(ChatFormatting.DARK_PURPLE, rgb(0x9B4DE0), SoundEvents.f_11887_, SoundEvents.f_12275_);
			if (path.contains("black")) return new CrateTheme(ChatFormatting.DARK_GRAY, rgb(0x3A3A3A), SoundEvents.f_215734_, SoundEvents.f_12275_);
			if (path.contains("cinder")) return new CrateTheme(ChatFormatting.GOLD, rgb(0xFF7A18), SoundEvents.f_11705_, SoundEvents.f_12275_);
			if (path.contains("viking")) return new CrateTheme(ChatFormatting.AQUA, rgb(0x7FC8D8), SoundEvents.f_11671_, SoundEvents.f_12275_);
			if (path.contains("raven")) return new CrateTheme(ChatFormatting.DARK_GRAY, rgb(0x4A4A5A), SoundEvents.f_12363_, SoundEvents.f_12275_);
			if (path.contains("creature")) return new CrateTheme(ChatFormatting.DARK_GREEN, rgb(0x5A7A3A), SoundEvents.f_12363_, SoundEvents.f_12275_);
			if (path.contains("sweet")) return new CrateTheme(ChatFormatting.LIGHT_PURPLE, rgb(0xFF8FD0), SoundEvents.f_144243_, SoundEvents.f_12275_);
			if (path.contains("owl")) return new CrateTheme(ChatFormatting.YELLOW, rgb(0xD8B25A), SoundEvents.f_12250_, SoundEvents.f_12275_);
			// Unlike its neighbours this field is unwrapped with m_203334_() to get the SoundEvent
			// the record needs.
			if (path.contains("piano")) return new CrateTheme(ChatFormatting.WHITE, rgb(0xEDEDED), SoundEvents.f_12210_.m_203334_(), SoundEvents.f_12275_);
			// The only toffy branch with its own reveal sound; every other entry here reuses the
			// default one.
			if (path.contains("explosive")) return new CrateTheme(ChatFormatting.RED, rgb(0xFF4A2B), SoundEvents.f_12512_, SoundEvents.f_11913_);
			if (path.contains("inhabitant")) return new CrateTheme(ChatFormatting.DARK_AQUA, rgb(0x3FA9A0), SoundEvents.f_215734_, SoundEvents.f_12275_);
			if (path.contains("paladin")) return new CrateTheme(ChatFormatting.GOLD, rgb(0xE8C46A), SoundEvents.f_11671_, SoundEvents.f_12275_);
			return DEFAULT;
		}

		// Tier keywords only choose the sounds; legendary is tested before epic and rare, so
		// "legendary_rare_gold" uses the legendary pair.
		SoundEvent open = SoundEvents.f_11749_;
		SoundEvent reveal = SoundEvents.f_12275_;
		if (path.contains("legendary")) { open = SoundEvents.f_11736_; reveal = SoundEvents.f_12496_; }
		else if (path.contains("epic")) { open = SoundEvents.f_11887_; reveal = SoundEvents.f_12275_; }
		else if (path.contains("rare")) { open = SoundEvents.f_144243_; reveal = SoundEvents.f_12275_; }

		// Materials pick the colors and are checked in order, so "diamond_gold" is aqua; if no
		// material matches, DEFAULT is returned and any tier sounds chosen above are dropped.
		if (path.contains("amethyst")) return new CrateTheme(ChatFormatting.LIGHT_PURPLE, rgb(0xB86BE8), open, reveal);
		if (path.contains("diamond")) return new CrateTheme(ChatFormatting.AQUA, rgb(0x5BE7DA), open, reveal);
		if (path.contains("emerald")) return new CrateTheme(ChatFormatting.GREEN, rgb(0x3FD16B), open, reveal);
		if (path.contains("gold")) return new CrateTheme(ChatFormatting.GOLD, rgb(0xF2C94C), open, reveal);
		if (path.contains("iron")) return new CrateTheme(ChatFormatting.GRAY, rgb(0xC9C9C9), open, reveal);
		return DEFAULT;
	}

	private static Vector3f rgb(int hex) {
		// Splits 0xRRGGBB into three 0..1 floats: 0x3D7EFF gives 61/255 ≈ 0.239, 126/255 ≈ 0.494
		// and 255/255 = 1.0.
		return new Vector3f(((hex >> 16) & 0xFF) / 255f, ((hex >> 8) & 0xFF) / 255f, (hex & 0xFF) / 255f);
	}

	/** Opening sound + a puff of the theme color over the crate. */
	public void playOpen(ServerLevel serverLevel, BlockPos pos) {
		// Pitch is 0.95 plus 0.1 times the value from m_188501_, e.g. 0.5 gives 1.0, so repeated
		// opens vary slightly.
		serverLevel.m_5594_(null, pos, open, SoundSource.BLOCKS, 0.7f, 0.95f + serverLevel.f_46441_.m_188501_() * 0.1f);
		// Offsets of +0.5 on x and z centre the effect over the block and +1.0 raises it to the
		// top face; 30 tinted dust particles of size 1.4 are followed by 8 of a fixed type.
		serverLevel.m_8767_(new DustParticleOptions(particle, 1.4f), pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, 30, 0.35, 0.3, 0.35, 0.01);
		serverLevel.m_8767_(ParticleTypes.f_123810_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, 8, 0.2, 0.15, 0.2, 0.02);
	}

	/** Reveal sound + a larger burst of themed particles above the crate. */
	public void playReveal(ServerLevel serverLevel, BlockPos pos) {
		serverLevel.m_5594_(null, pos, reveal, SoundSource.BLOCKS, 0.8f, 1.0f);
		// Compared with playOpen this burst sits higher (+1.4), uses larger dust (1.8) and more
		// particles (45 dust plus 20 of a fixed type).
		serverLevel.m_8767_(new DustParticleOptions(particle, 1.8f), pos.m_123341_() + 0.5, pos.m_123342_() + 1.4, pos.m_123343_() + 0.5, 45, 0.45, 0.35, 0.45, 0.04);
		serverLevel.m_8767_(ParticleTypes.f_123767_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.4, pos.m_123343_() + 0.5, 20, 0.3, 0.3, 0.3, 0.12);
	}

	/** Small puff of themed particles for each spin step. */
	public void playSpinTick(ServerLevel serverLevel, BlockPos pos) {
		// Only three size-1.0 dust particles and no sound, so it stays lighter than the open and
		// reveal effects.
		serverLevel.m_8767_(new DustParticleOptions(particle, 1.0f), pos.m_123341_() + 0.5, pos.m_123342_() + 1.25, pos.m_123343_() + 0.5, 3, 0.25, 0.2, 0.25, 0.0);
	}
}
