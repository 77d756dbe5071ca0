// Stand-in for DragonMineZ's saga fighter entity: a mob with a battle power and fighting settings.
package com.dragonminez.common.init.entities.sagas;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

/**
 * A saga fighter. The host runs no AI, so the fighting settings (tier, combos, ki skills, evasion)
 * are held for whoever reads them; the battle power is what others compare against.
 */
public class DBSagasEntity extends Mob {

    /** How cleverly the fighter fights; tier ids are 1-based in this order. */
    public enum AiTier { BASIC, INTERMEDIATE, ADVANCED, MASTER }

    public enum ComboType { BASIC, AIR }

    public enum KiSkillType { GENERIC_KI_WAVE, KI_LASER, KI_EXPLOSION }

    /** A ki attack the fighter may use: its kind, cooldown in ticks and damage multiplier. */
    public record KiSkill(KiSkillType type, int cooldown, float damageMultiplier) {}

    private int battlePower;
    private AiTier aiTier = AiTier.BASIC;
    private float kiBlastDamage;
    private float kiBlastSpeed;
    private boolean evade;
    private int evadeCooldown;
    private int comboCooldown;
    private ComboType[] allowedCombos = new ComboType[0];
    private boolean wildSense;
    private int wildSenseCooldown;
    private boolean zanzoken;
    private int zanzokenCooldown;
    private boolean transforming;
    private final List<KiSkill> skillPool = new ArrayList<>();

    public DBSagasEntity(EntityType<? extends DBSagasEntity> type, Level level) {
        super(type, level);
    }

    public int getBattlePower() {
        return battlePower;
    }

    public void setBattlePower(int battlePower) {
        this.battlePower = battlePower;
    }

    /** Tier by 1-based id; an id outside the tiers is clamped to the nearest. */
    public void setAiTierById(int id) {
        aiTier = AiTier.values()[Math.max(1, Math.min(AiTier.values().length, id)) - 1];
    }

    public void setKiBlastDamage(float damage) {
        kiBlastDamage = damage;
    }

    public void setKiBlastSpeed(float speed) {
        kiBlastSpeed = speed;
    }

    public void setEvade(boolean evade, int cooldown) {
        this.evade = evade;
        this.evadeCooldown = cooldown;
    }

    public void setAllowedCombos(int cooldown, ComboType[] combos) {
        this.comboCooldown = cooldown;
        this.allowedCombos = combos.clone();
    }

    public void setWildSense(boolean wildSense, int cooldown) {
        this.wildSense = wildSense;
        this.wildSenseCooldown = cooldown;
    }

    public void setZanzoken(boolean zanzoken, int cooldown) {
        this.zanzoken = zanzoken;
        this.zanzokenCooldown = cooldown;
    }

    /** While transforming the fighter holds still and cannot be interrupted. */
    public void setTransforming(boolean transforming) {
        this.transforming = transforming;
    }

    /** The live list of ki skills the fighter picks from. */
    public List<KiSkill> getSkillPool() {
        return skillPool;
    }

    public void addKiSkill(KiSkillType type, int cooldown, float damageMultiplier) {
        skillPool.add(new KiSkill(type, cooldown, damageMultiplier));
    }
}
