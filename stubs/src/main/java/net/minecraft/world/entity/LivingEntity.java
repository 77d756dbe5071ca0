// Stand-in for the host's living entity: health, effects, held items and attributes; damage goes through Forge's events.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private ItemStack mainHand = ItemStack.f_41583_;
    private ItemStack offHand = ItemStack.f_41583_;
    private float health;
    private boolean dead;
    @Nullable
    private LivingEntity lastHurtByMob;
    private final RandomSource random = RandomSource.m_216327_();
    /** f_20889_: noActionTime, ticks since the entity last did something (the suite reads it by this name). */
    protected int f_20889_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    /** m_21051_: getAttribute; every living entity has every attribute at its default. */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    /** m_21223_: getHealth. */
    public float m_21223_() {
        return health;
    }

    /** m_21153_: setHealth, within 0 and the maximum. */
    public void m_21153_(float v) {
        health = Math.max(0.0F, Math.min(v, m_21233_()));
    }

    /** m_21233_: getMaxHealth. */
    public float m_21233_() {
        return (float) m_21051_(Attributes.f_22276_).m_22135_();
    }

    /** m_5634_: heal. */
    public void m_5634_(float amount) {
        if (health > 0.0F) m_21153_(health + amount);
    }

    /** m_21224_: isDeadOrDying. */
    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    /** m_217043_: getRandom. */
    public RandomSource m_217043_() {
        return random;
    }

    /** m_21188_: getLastHurtByMob. */
    @Nullable
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    /** m_7292_: addEffect; a stronger or longer effect replaces the one there. */
    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance old = effects.get(effect.m_19544_());
        if (old != null && old.m_19564_() > effect.m_19564_()) return false;
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    /** m_21195_: removeEffect. */
    public boolean m_21195_(MobEffect effect) {
        return effects.remove(effect) != null;
    }

    /** m_21124_: getEffect. */
    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    /** m_21023_: hasEffect. */
    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    /** m_21120_: getItemInHand. */
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : offHand;
    }

    /** m_21008_: setItemInHand. */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) setMainHand(stack);
        else offHand = stack;
    }

    /** m_21205_: getMainHandItem. */
    public ItemStack m_21205_() {
        return mainHand;
    }

    protected void setMainHand(ItemStack stack) {
        mainHand = stack;
    }

    /**
     * m_6469_: hurt. Posts LivingAttackEvent, LivingHurtEvent and LivingDamageEvent (any can cancel, the
     * last two can change the amount), takes the health, and at zero dies.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || dead || m_21224_()) return false;
        if (m_20147_() && !source.bypassesInvulnerability()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, hurt.getAmount());
        if (MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0.0F) return false;
        if (source.m_7639_() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        f_20889_ = 0;
        m_21153_(health - damage.getAmount());
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** m_6667_: die; posts LivingDeathEvent, and unless it is cancelled LivingDropsEvent, and the entity is gone. */
    public void m_6667_(DamageSource source) {
        if (dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            // A cancelled death leaves the entity standing; its handler sets the health it keeps.
            if (m_21224_()) m_21153_(1.0F);
            return;
        }
        dead = true;
        // No loot tables here: the drops event is posted, and there is nothing for it to drop.
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(this));
        afterDeath(source);
    }

    /** What follows a death: a mob is removed; a player overrides this to respawn. */
    protected void afterDeath(DamageSource source) {
        m_142687_(RemovalReason.KILLED);
    }

    /** Clears the dead flag, for a player who respawns. */
    protected void revive() {
        dead = false;
        m_21153_(m_21233_());
    }

    @Override
    public void m_6074_() {
        m_6469_(m_269291_().m_269425_(), Float.MAX_VALUE);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_20889_++;
        effects.values().removeIf(e -> !e.tick());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
    }
}
