package net.bravotec.dev.shuruis_dmz_dungeons.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.bravotec.dev.shuruis_dmz_dungeons.registry.ModBlocks;
import net.bravotec.shuruisutilities.ragnarok.RgNpcLook;

/**
 * An advanced spawner's data: what it spawns and the block it is disguised as. While a player is
 * near, an enabled spawner brings forth its config's entity on the block above it, one every
 * {@link #SPAWN_DELAY} ticks, until {@link #MAX_NEARBY} of that kind stand around it.
 */
public class AdvancedSpawnerBlockEntity extends BlockEntity {

    /** How near a player must be, in blocks, for the spawner to work. */
    private static final double PLAYER_RANGE = 16.0;
    private static final int SPAWN_DELAY = 200;
    private static final int MAX_NEARBY = 4;

    private SpawnerConfig config = new SpawnerConfig();
    /** Ticks until the next spawn; the first comes a second after a player arrives. */
    private int delay = 20;

    public AdvancedSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ADVANCED_SPAWNER_ENTITY.get(), pos, state);
    }

    public SpawnerConfig getConfig() {
        return config;
    }

    /** Takes the config a floor build generated for this spawner. */
    public void applyGeneratedConfig(SpawnerConfig config) {
        this.config = config;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        config = SpawnerConfig.load(tag.m_128469_("Config"));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        tag.m_128365_("Config", config.save(new CompoundTag()));
    }

    void serverTick(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server) || !config.enabled) return;
        AABB area = new AABB(pos).m_82400_(PLAYER_RANGE);
        if (level.m_6443_(Player.class, area, p -> !p.m_5833_()).isEmpty() || --delay > 0) return;
        delay = SPAWN_DELAY;
        EntityType<?> type = config.entityType();
        if (type == null || level.m_6443_(Entity.class, area, e -> e.m_6095_() == type && e.m_6084_()).size() >= MAX_NEARBY) return;
        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_("id", config.entityTypeId);
        config.writeNpcNbt(nbt, level.f_46441_);
        Entity entity = EntityType.m_20645_(nbt, level, e -> {
            e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0f);
            return e;
        });
        if (entity == null) return;
        if (entity instanceof Mob mob) mob.m_6518_(server, server.m_6436_(pos), MobSpawnType.SPAWNER, null, null);
        RgNpcLook.apply(entity, config.rgModelId);
        if (entity instanceof LivingEntity living) config.applyTo(living);
        if (!config.vanillaDrops) entity.getPersistentData().m_128379_("sdd_novanilla", true);
        level.m_7967_(entity);
    }
}
