// Stand-in for DragonMineZ's per-player stats: character, stats, resources, status and techniques.
package com.dragonminez.common.stats;

import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.character.Status;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * One player's DragonMineZ data. Every value lives in the player's persistent data under
 * {@link #KEY}, so it is saved with the player and survives a relog; this object only reads and
 * writes that compound (the host replaces the compound when a player is loaded, so it is looked up
 * on each access).
 */
public class StatsData {

    /** The compound of the player's persistent data that holds DragonMineZ's values. */
    public static final String KEY = "dragonminez";

    private final Player player;
    private final Stats stats = new Stats();
    private final Resources resources = new Resources();
    private final Techniques techniques = new Techniques();
    private final Character character;
    private final Status status;

    public StatsData(Player player) {
        this.player = player;
        this.character = new Character(this);
        this.status = new Status(this);
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * This player's values to read, or (with {@code write}) to change. A read of a player who has
     * no values yet adds nothing, so such a player's data stays empty.
     */
    public CompoundTag data(boolean write) {
        return write ? section(player.getPersistentData(), KEY) : player.getPersistentData().m_128469_(KEY);
    }

    /** The live sub-compound under a key, added when it is missing so writes to it are kept. */
    public static CompoundTag section(CompoundTag parent, String key) {
        if (!parent.m_128425_(key, 10)) parent.m_128365_(key, new CompoundTag());
        return parent.m_128469_(key);
    }

    /** A copy of every value, as the mod sends it to a client or another server. */
    public CompoundTag save() {
        return data(false).m_6426_();
    }

    public Stats getStats() {
        return stats;
    }

    public Resources getResources() {
        return resources;
    }

    public Techniques getTechniques() {
        return techniques;
    }

    public Character getCharacter() {
        return character;
    }

    public Status getStatus() {
        return status;
    }

    /** One level per stat point above a new character's, so a new character is level 1. */
    public int getLevel() {
        return stats.total() - Stats.STAT_COUNT * Stats.BASE + 1;
    }

    /** Melee damage grows with strength. */
    public double getMeleeDamage() {
        return stats.getStrength() * 0.5;
    }

    /** Ki damage grows with ki power. */
    public double getKiDamage() {
        return stats.getKiPower() * 0.5;
    }

    /** Damage taken is reduced by this much; it grows with resistance. */
    public double getDefense() {
        return stats.getResistance() * 0.25;
    }

    /** A player's 20 health points plus four for each point of vitality. */
    public double getMaxHealth() {
        return 20.0 + stats.getVitality() * 4.0;
    }

    /** The fighting strength shown to others: what a hit deals and takes, times the health behind it. */
    public double getBattlePowerExact() {
        return (getMeleeDamage() + getKiDamage() + getDefense()) * getMaxHealth();
    }

    /** The training points one more stat point costs: ten per level. */
    public int getStatCost() {
        return getLevel() * 10;
    }

    /** Teaches the player the form skill of a form group, so its forms become available to them. */
    public void learnFormSkill(String group) {
        section(data(true), "formSkills").m_128379_(group, true);
    }

    /** Sets how hard this player's sagas are. */
    public void setSagaDifficulty(com.dragonminez.common.quest.Difficulty difficulty) {
        data(true).m_128359_("sagaDifficulty", difficulty.name());
    }

    /**
     * The trained stats; a new character has {@link #BASE} in each. Bonuses from named sources
     * ("bonus" compound: source -> stat and percent) raise a stat by their percent while they last.
     */
    public final class Stats {

        static final int BASE = 5;
        static final int STAT_COUNT = 4;

        private int stat(String key) {
            CompoundTag t = data(false).m_128469_("stats");
            int base = t.m_128441_(key) ? t.m_128451_(key) : BASE;
            double percent = 0;
            CompoundTag bonuses = data(false).m_128469_("bonus");
            for (String source : bonuses.m_128431_()) {
                CompoundTag b = bonuses.m_128469_(source);
                if (key.equalsIgnoreCase(b.m_128461_("stat"))) percent += b.m_128459_("percent");
            }
            return (int) Math.round(base * (1 + percent / 100.0));
        }

        /** Gives a stat (STR, RES, VIT, PWR, ...) a percent bonus under a source name, replacing that source's bonus. */
        public void setBonus(String source, String stat, double percent) {
            CompoundTag b = new CompoundTag();
            b.m_128359_("stat", stat);
            b.m_128347_("percent", percent);
            section(data(true), "bonus").m_128365_(source, b);
        }

        /** Removes the bonus of a source, if it has one. */
        public void removeBonus(String source) {
            section(data(true), "bonus").m_128473_(source);
        }

        int total() {
            return getStrength() + getResistance() + getVitality() + getKiPower();
        }

        public int getStrength() {
            return stat("str");
        }

        int getResistance() {
            return stat("res");
        }

        int getVitality() {
            return stat("vit");
        }

        int getKiPower() {
            return stat("pwr");
        }
    }

    /** What the player has to spend: training points. */
    public final class Resources {

        /** Full ki: ten per point of ki power. */
        public float getMaxEnergy() {
            return stats.getKiPower() * 10.0F;
        }

        /** Full stamina: ten per point of vitality. */
        public float getMaxStamina() {
            return stats.getVitality() * 10.0F;
        }

        /** Current ki; a player with no value yet is full. */
        public float getEnergy() {
            CompoundTag d = data(false);
            return d.m_128441_("energy") ? d.m_128457_("energy") : getMaxEnergy();
        }

        public void setEnergy(float v) {
            data(true).m_128350_("energy", Math.max(0.0F, Math.min(getMaxEnergy(), v)));
        }

        /** Current stamina; a player with no value yet is full. */
        public float getStamina() {
            CompoundTag d = data(false);
            return d.m_128441_("stamina") ? d.m_128457_("stamina") : getMaxStamina();
        }

        public void setStamina(float v) {
            data(true).m_128350_("stamina", Math.max(0.0F, Math.min(getMaxStamina(), v)));
        }

        public int getTrainingPoints() {
            return data(false).m_128451_("tps");
        }

        /** Adds (or, with a negative amount, takes) training points; the total never drops below zero. */
        public void addTrainingPoints(int amount) {
            data(true).m_128405_("tps", (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) getTrainingPoints() + amount)));
        }
    }

    /**
     * The player's techniques in use. The homing lock is the id of the entity the player's client
     * locked on to; entity ids last only while the server runs, so it is not saved.
     */
    public static final class Techniques {

        private int homingTargetId;

        public int getHomingTargetId() {
            return homingTargetId;
        }

        public void setHomingTargetId(int id) {
            homingTargetId = id;
        }
    }
}
