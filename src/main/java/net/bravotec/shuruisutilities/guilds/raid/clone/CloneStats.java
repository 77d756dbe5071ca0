package net.bravotec.shuruisutilities.guilds.raid.clone;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Derives a raid clone's power profile from its source guild member and pushes the
 * scaled result onto a {@link DBSagasEntity}.
 *
 * <p>The clone's AI tier follows the member's level (via {@link #aiTierForLevel}); damage,
 * defense, max HP, ki output and Battle Power are multiplied by the given scale.
 */
public final class CloneStats {

	/** Persistent-data flag marking the clone's stats as already configured. */
	private static final String DMZ_STATS_CONFIGURED = "dmz_stats_configured";

	/** Persistent-data key holding the clone's defense value. */
	private static final String NPC_DEFENSE_KEY = "dmz_npc_defense";

	private CloneStats() {}

	/** Levels per AI tier — one step up every {@value}. */
	private static final int LEVELS_PER_TIER = 7500;

	/** Highest AI tier; {@link #aiTierForLevel} clamps here. */
	private static final int MAX_AI_TIER = DBSagasEntity.AiTier.values().length;

	/** Snapshot of a member's combat-relevant numbers. */
	public static final class MemberProfile {
		public final double battlePower;
		public final double meleeDamage;
		public final double kiDamage;
		public final double defense;
		public final double maxHealth;
		/** Highest unlocked-form multiplier (>= 1.0). */
		public final double strongestFormMultiplier;
		/** The member's character level — drives the clone's AI tier. */
		public final int level;

		MemberProfile(double battlePower, double meleeDamage, double kiDamage, double defense,
				double maxHealth, double strongestFormMultiplier, int level) {
			this.battlePower = battlePower;
			this.meleeDamage = meleeDamage;
			this.kiDamage = kiDamage;
			this.defense = defense;
			this.maxHealth = maxHealth;
			this.strongestFormMultiplier = strongestFormMultiplier;
			this.level = level;
		}
	}

	/**
	 * Read a member's power profile from their live {@link StatsData}. Invalid values degrade
	 * to safe defaults, and any failure falls back to a profile built from the cached Battle Power.
	 */
	public static MemberProfile readProfile(StatsData stats, double cachedBattlePower) {
		if (stats == null) return fallback(cachedBattlePower);
		try {
			double bp = stats.getBattlePowerExact();
			// A NaN or non-positive live value is replaced by the cached Battle Power as given;
			// only fallback() re-checks the cached value.
			if (Double.isNaN(bp) || bp <= 0.0) bp = cachedBattlePower;
			double melee = safe(stats.getMeleeDamage());
			double ki = safe(stats.getKiDamage());
			double def = safe(stats.getDefense());
			double hp = stats.getMaxHealth();
			// A missing or invalid max HP reads as 20.0.
			if (Double.isNaN(hp) || hp <= 0.0) hp = 20.0;
			double formMult = strongestFormMultiplier(stats);
			int level = safeLevel(stats);
			return new MemberProfile(bp, melee, ki, def, hp, formMult, level);
		} catch (Throwable t) {
			LoggingHandler.sulog.warn("[GuildRaid] Failed reading clone source stats; using cached BP fallback.", t);
			return fallback(cachedBattlePower);
		}
	}

	/** Last-resort profile built purely from the cached Battle Power. */
	private static MemberProfile fallback(double cachedBattlePower) {
		// Example: a cached value of 0 gives bp 1000 and melee max(2, 1) = 2; 50000 gives melee
		// 50.
		double bp = (Double.isNaN(cachedBattlePower) || cachedBattlePower <= 0.0) ? 1000.0 : cachedBattlePower;
		double melee = Math.max(2.0, bp / 1000.0);
		return new MemberProfile(bp, melee, melee, 0.0, 20.0, 1.0, 1);
	}

	/**
	 * NaN and negatives become 0.0, which apply() then skips for ki and melee and treats as
	 * "remove" for defense.
	 */
	private static double safe(double v) {
		return (Double.isNaN(v) || v < 0.0) ? 0.0 : v;
	}

	/** The member's character level (>= 1), guarded so a partially-loaded char stays usable. */
	private static int safeLevel(StatsData stats) {
		try {
			return Math.max(1, stats.getLevel());
		} catch (Throwable t) {
			return 1;
		}
	}

	/**
	 * Map a character level to an AI tier — {@code 1 + level / }{@value #LEVELS_PER_TIER} clamped to
	 * [1, {@link #MAX_AI_TIER}].
	 */
	static int aiTierForLevel(int level) {
		// A negative level counts as 0. Example: 0 or 7499 give tier 1, 7500 gives tier 2, 15000
		// gives tier 3, capped at the number of AiTier values.
		int safe = Math.max(0, level);
		int tier = 1 + safe / LEVELS_PER_TIER;
		return Math.max(1, Math.min(MAX_AI_TIER, tier));
	}

	/**
	 * The strongest single-form multiplier the member has unlocked, as a value >= 1.0.
	 * Walks every race form-group and keeps the max of {@link #combinedFigure} over the
	 * {@code getUnlockedForms} results.
	 */
	public static double strongestFormMultiplier(StatsData stats) {
		double best = 1.0;
		try {
			String race = stats.getCharacter().getRace();
			// With no race there are no form groups, so the multiplier stays 1.0.
			if (race == null || race.isEmpty()) return best;
			Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race);
			if (groups == null) return best;
			for (String group : groups.keySet()) {
				List<FormConfig.FormData> unlocked = TransformationsHelper.getUnlockedForms(stats, race, group);
				if (unlocked == null) continue;
				for (FormConfig.FormData form : unlocked) {
					best = Math.max(best, combinedFigure(form));
				}
			}
		} catch (Throwable t) {
			LoggingHandler.sulog.warn("[GuildRaid] Failed enumerating unlocked forms; strongest multiplier = 1.0.", t);
			// Any failure discards a partly computed maximum, so the result is 1.0.
			return 1.0;
		}
		return Math.max(1.0, best);
	}

	/**
	 * The highest of the form's eight stat multipliers; a blank or non-positive line reads as 1.0.
	 */
	private static double combinedFigure(FormConfig.FormData form) {
		if (form == null) return 1.0;
		double m = 1.0;
		// This takes the largest single multiplier, not the product: str 2.0 and def 3.0 give 3.0.
		m = Math.max(m, orOne(form.getStrMultiplier()));
		m = Math.max(m, orOne(form.getSkpMultiplier()));
		m = Math.max(m, orOne(form.getStmMultiplier()));
		m = Math.max(m, orOne(form.getDefMultiplier()));
		m = Math.max(m, orOne(form.getVitMultiplier()));
		m = Math.max(m, orOne(form.getPwrMultiplier()));
		m = Math.max(m, orOne(form.getEneMultiplier()));
		m = Math.max(m, orOne(form.getSpeedMultiplier()));
		return m;
	}

	/** A null, NaN or non-positive multiplier reads as 1.0; a real multiplier passes through. */
	private static double orOne(Double d) {
		return (d == null || d.isNaN() || d <= 0.0) ? 1.0 : d.doubleValue();
	}

	/**
	 * Push the scaled combat profile onto a clone: ki damage, attack damage, Battle Power,
	 * defense, max HP (topped up to full), the AI tier matching the member's level, evasion,
	 * combos, wild-sense, zanzoken for advanced tiers, and the configured flag.
	 */
	public static void apply(DBSagasEntity clone, MemberProfile profile, double scale, boolean applyFormMultiplier) {
		// When enabled, the form multiplier scales all five figures below alike.
		double formMult = applyFormMultiplier ? profile.strongestFormMultiplier : 1.0;

		double melee = profile.meleeDamage * scale * formMult;
		double ki = profile.kiDamage * scale * formMult;
		double defense = profile.defense * scale * formMult;
		// HP is floored at 1.0, so a zero scale or zero HP still yields a living clone.
		double hp = Math.max(1.0, profile.maxHealth * scale * formMult);
		double bp = profile.battlePower * scale * formMult;

		// A zero ki figure leaves the clone's existing ki blast damage unchanged.
		if (ki > 0.0) {
			clone.setKiBlastDamage((float) ki);
		}

		// Attack damage base value.
		AttributeInstance atk = clone.m_21051_(Attributes.f_22281_);
		if (atk != null && melee > 0.0) {
			atk.m_22100_(melee);
		}

		// Battle Power, clamped to the int range.
		clone.setBattlePower((int) Math.round(Math.min(bp, Integer.MAX_VALUE)));

		// Defense is kept in persistent data; a non-positive value removes the key.
		if (defense > 0.0) {
			clone.getPersistentData().m_128347_(NPC_DEFENSE_KEY, defense);
		} else {
			clone.getPersistentData().m_128473_(NPC_DEFENSE_KEY);
		}

		// Max HP, then top the pool up to full.
		AttributeInstance maxHp = clone.m_21051_(Attributes.f_22276_);
		if (maxHp != null) {
			maxHp.m_22100_(hp);
		}
		// The max HP attribute is set first, so this fill is not capped at the previous maximum.
		clone.m_21153_((float) hp);

		// AI tier tracks the member's level.
		int viewTier = aiTierForLevel(profile.level);
		// Tier ids are 1-based and come from aiTierForLevel, so they stay within [1, MAX_AI_TIER].
		clone.setAiTierById(viewTier);
		clone.setKiBlastSpeed(1.4F);

		clone.setEvade(true, 150);
		clone.setAllowedCombos(150,
				new DBSagasEntity.ComboType[] {
						DBSagasEntity.ComboType.BASIC,
						DBSagasEntity.ComboType.AIR });
		clone.setWildSense(true, 200);

		// Tier ids are 1-based, so this grants zanzoken from the ADVANCED tier upward.
		if (viewTier >= DBSagasEntity.AiTier.ADVANCED.ordinal() + 1) {
			clone.setZanzoken(true, 120);
		}

		// The flag is written last, so it is set only when every step above completed without
		// throwing.
		clone.getPersistentData().m_128379_(DMZ_STATS_CONFIGURED, true);
	}

	/**
	 * Replace the clone's skill pool with a default set of three ki skills. A failure is logged
	 * and leaves the clone melee-only.
	 */
	public static void grantDefaultKiSkills(DBSagasEntity clone) {
		try {
			// Clearing first keeps repeated calls from stacking skills; a failure mid-way leaves
			// only the skills added before it.
			clone.getSkillPool().clear();
			clone.addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 60, 1.0F);
			clone.addKiSkill(DBSagasEntity.KiSkillType.KI_LASER, 45, 1.0F);
			clone.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 120, 1.5F);
		} catch (Throwable t) {
			LoggingHandler.sulog.warn("[GuildRaid] Failed granting clone ki skills; clone melees only.", t);
		}
	}
}
