package net.bravotec.dev.shuruis_dmz_dungeons.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What an advanced spawner (or a floor guardian) brings forth: the entity, its look and stats,
 * the block it hides as, and what it pays out when killed.
 */
public final class SpawnerConfig {

    public boolean enabled;
    /** Block id the spawner is disguised as. */
    public String disguise = "";
    public String entityTypeId = "";
    /** A saved NPC to clone instead of {@link #entityTypeId}; blank for none. */
    public String savedNpcRef = "";
    public String rgModelId = "";
    public float scale = 1.0f;
    /** Maximum health given to the spawned entity; 0 keeps the entity's own. */
    public float health;
    public int tpMin, tpMax, balMin, balMax;
    public List<CustomDrop> drops = new ArrayList<>();
    /** ';'-separated commands run for the top damage dealer; {@code %player%} is their name. */
    public String killCommands = "";
    public boolean vanillaDrops = true;
    public CompoundTag mainTransform;
    public boolean mainUseDefaultTransform = true;

    /** The configured entity type, or null when it is not registered. */
    public EntityType<?> entityType() {
        ResourceLocation id = ResourceLocation.m_135820_(entityTypeId);
        return id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    /** Writes the spawn data of the configured NPC onto the entity's spawn tag. */
    public void writeNpcNbt(CompoundTag nbt, RandomSource random) {
        nbt.m_128350_("ModelScale", scale);
    }

    /** Bakes the configured stats into the entity before it joins the world. */
    public void applyTo(LivingEntity entity) {
        if (health > 0) {
            AttributeInstance maxHealth = entity.m_21051_(Attributes.f_22276_);
            if (maxHealth != null) maxHealth.m_22100_(health);
            entity.m_21153_(health);
        }
    }

    public CompoundTag save(CompoundTag tag) {
        tag.m_128379_("enabled", enabled);
        tag.m_128359_("disguise", disguise);
        tag.m_128359_("entity", entityTypeId);
        tag.m_128359_("savedNpcRef", savedNpcRef);
        tag.m_128359_("rgModelId", rgModelId);
        tag.m_128350_("scale", scale);
        tag.m_128350_("health", health);
        tag.m_128405_("tpMin", tpMin);
        tag.m_128405_("tpMax", tpMax);
        tag.m_128405_("balMin", balMin);
        tag.m_128405_("balMax", balMax);
        ListTag list = new ListTag();
        for (CustomDrop d : drops) list.add(d.save());
        tag.m_128365_("drops", list);
        tag.m_128359_("killCommands", killCommands);
        tag.m_128379_("vanillaDrops", vanillaDrops);
        if (mainTransform != null) tag.m_128365_("mainTransform", mainTransform.m_6426_());
        tag.m_128379_("mainUseDefaultTransform", mainUseDefaultTransform);
        return tag;
    }

    public static SpawnerConfig load(CompoundTag tag) {
        SpawnerConfig c = new SpawnerConfig();
        c.enabled = tag.m_128471_("enabled");
        c.disguise = tag.m_128461_("disguise");
        c.entityTypeId = tag.m_128461_("entity");
        c.savedNpcRef = tag.m_128461_("savedNpcRef");
        c.rgModelId = tag.m_128461_("rgModelId");
        c.scale = tag.m_128457_("scale");
        c.health = tag.m_128457_("health");
        c.tpMin = tag.m_128451_("tpMin");
        c.tpMax = tag.m_128451_("tpMax");
        c.balMin = tag.m_128451_("balMin");
        c.balMax = tag.m_128451_("balMax");
        for (Tag t : tag.m_128437_("drops", 10)) c.drops.add(CustomDrop.load((CompoundTag) t));
        c.killCommands = tag.m_128461_("killCommands");
        c.vanillaDrops = tag.m_128471_("vanillaDrops");
        if (tag.m_128425_("mainTransform", 10)) c.mainTransform = tag.m_128469_("mainTransform");
        c.mainUseDefaultTransform = tag.m_128471_("mainUseDefaultTransform");
        return c;
    }
}
