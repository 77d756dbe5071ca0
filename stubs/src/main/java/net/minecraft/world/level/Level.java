// Stand-in for the host's level: a map of changed block states over flat generated ground, plus a list of entities.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public abstract class Level implements LevelReader, WorldGenLevel {
    /** f_46428_: OVERWORLD. */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** f_46429_: NETHER. */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    /** f_46430_: END. */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;

    /** f_46441_: random. */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    /** f_46443_: isClientSide; the stand-in is the server. */
    public final boolean f_46443_ = false;

    private final ResourceKey<Level> dimension;
    private final ChunkGenerator generator;
    private final Map<Long, BlockState> changed = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    /** The chunks (packed) whose blocks or block entities changed since the last save: the ones it writes anew. */
    private final Set<Long> unsaved = new HashSet<>();
    /** Each block entity's data as the last save wrote it; a chunk not marked unsaved keeps it. */
    private Map<Long, net.minecraft.nbt.CompoundTag> savedBlockEntities = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;

    protected Level(ResourceKey<Level> dimension, ChunkGenerator generator) {
        this.dimension = dimension;
        this.generator = generator;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    /** m_46472_: dimension. */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** m_7654_: getServer. */
    @Nullable
    public abstract MinecraftServer m_7654_();

    /** m_5776_: isClientSide. */
    public boolean m_5776_() {
        return f_46443_;
    }

    /** m_213780_: getRandom. */
    public RandomSource m_213780_() {
        return f_46441_;
    }

    /** m_46467_: getGameTime. */
    public long m_46467_() {
        return gameTime;
    }

    /** m_46468_: getDayTime. */
    public long m_46468_() {
        return dayTime;
    }

    /** The world's clock, kept over a restart: set at start and on a level created at run time. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    /** m_46942_: setDayTime. */
    public void m_46942_(long time) {
        dayTime = time;
    }

    /** m_46471_: isRaining. */
    public boolean m_46471_() {
        return raining;
    }

    @Override
    public int m_141937_() {
        return MIN_Y;
    }

    @Override
    public int m_151558_() {
        return MIN_Y + HEIGHT;
    }

    /** m_5736_: getSeaLevel, just above the flat surface. */
    public int m_5736_() {
        return generator.surfaceY() + 1;
    }

    private BlockState generated(int y) {
        return generator.stateAt(y);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = changed.get(pos.m_121878_());
        return s != null ? s : generated(pos.m_123342_());
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos.m_121878_());
    }

    /** m_46749_: isLoaded; every position inside the build height is. */
    public boolean m_46749_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_();
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (!m_46749_(pos)) return false;
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        long key = pos.m_121878_();
        if (state.equals(generated(pos.m_123342_()))) changed.remove(key);
        else changed.put(key, state);
        unsaved.add(ChunkPos.m_151388_(pos));
        if (old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(key);
            BlockEntity be = state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock block
                    ? block.m_142194_(pos, state) : null;
            if (be != null) {
                be.setLevel(this);
                blockEntities.put(key, be);
            }
        }
        return true;
    }

    /** m_151543_: blockEntityChanged, its chunk is saved again. */
    public void blockEntityChanged(BlockPos pos) {
        unsaved.add(ChunkPos.m_151388_(pos));
    }

    /**
     * The blocks that differ from the generated ground, as the world's save keeps them: a palette of
     * states (Name, Properties), each changed position with its palette index, and the data of the
     * block entities that have any, with their type's id. A block entity in a chunk that nothing
     * marked unsaved since the last save is written as that save wrote it.
     */
    protected net.minecraft.nbt.CompoundTag saveBlocks() {
        net.minecraft.nbt.ListTag palette = new net.minecraft.nbt.ListTag();
        Map<BlockState, Integer> index = new HashMap<>();
        long[] positions = new long[changed.size()];
        int[] states = new int[changed.size()];
        int i = 0;
        for (Map.Entry<Long, BlockState> e : changed.entrySet()) {
            BlockState state = e.getValue();
            states[i] = index.computeIfAbsent(state, s -> {
                net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
                entry.m_128359_("Name", net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).toString());
                net.minecraft.nbt.CompoundTag props = new net.minecraft.nbt.CompoundTag();
                s.getValues().forEach((p, v) -> props.m_128359_(p.m_61708_(), name(p, v)));
                entry.m_128365_("Properties", props);
                palette.add(entry);
                return palette.size() - 1;
            });
            positions[i++] = e.getKey();
        }
        net.minecraft.nbt.ListTag entities = new net.minecraft.nbt.ListTag();
        Map<Long, net.minecraft.nbt.CompoundTag> saved = new HashMap<>();
        blockEntities.forEach((key, be) -> {
            net.minecraft.nbt.CompoundTag data = savedBlockEntities.get(key);
            if (data == null || unsaved.contains(ChunkPos.m_151388_(BlockPos.m_122022_(key)))) {
                data = be.m_187482_();
                if (data.m_128431_().isEmpty()) return;
                data.m_128359_("id", net.minecraft.core.registries.BuiltInRegistries.f_257049_.m_7981_(be.m_58903_()).toString());
                data.m_128356_("Pos", key);
            }
            saved.put(key, data);
            entities.add(data);
        });
        savedBlockEntities = saved;
        unsaved.clear();
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.m_128365_("Palette", palette);
        root.m_128388_("Positions", positions);
        root.m_128385_("States", states);
        root.m_128365_("BlockEntities", entities);
        return root;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(net.minecraft.world.level.block.state.properties.Property<T> p, Comparable<?> v) {
        return p.m_6940_((T) v);
    }

    /** Puts back the blocks and block entity data a save kept. */
    protected void loadBlocks(net.minecraft.nbt.CompoundTag root) {
        net.minecraft.nbt.ListTag palette = root.m_128437_("Palette", 10);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            states.add(net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.readState(palette.m_128728_(i)));
        }
        long[] positions = root.m_128467_("Positions");
        int[] index = root.m_128465_("States");
        for (int i = 0; i < positions.length; i++) m_7731_(BlockPos.m_122022_(positions[i]), states.get(index[i]), 2);
        net.minecraft.nbt.ListTag entities = root.m_128437_("BlockEntities", 10);
        for (int i = 0; i < entities.size(); i++) {
            net.minecraft.nbt.CompoundTag data = entities.m_128728_(i);
            BlockEntity be = blockEntities.get(data.m_128454_("Pos"));
            if (be == null) continue;
            be.m_142466_(data);
            savedBlockEntities.put(data.m_128454_("Pos"), data);
        }
        // What was just read is what the save holds.
        unsaved.clear();
    }

    /**
     * m_46672_: updateNeighborsAt, telling the blocks around a position that it changed. No block of
     * the stand-in world reacts to its neighbours, so none has anything to do.
     */
    public void m_46672_(BlockPos pos, net.minecraft.world.level.block.Block block) {
    }

    /** m_46597_: setBlockAndUpdate. */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** m_7471_: removeBlock, leaving air. */
    public boolean m_7471_(BlockPos pos, boolean moving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
        }
        return m_141937_();
    }

    /** m_7967_: addFreshEntity; posts EntityJoinLevelEvent, a cancelled join adds nothing. */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.containsKey(entity.m_20148_())) return false;
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return false;
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    /** Takes an entity out of this level (it was removed, or it moves to another level). */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_20148_()) != null) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    /** Every entity in the level, in the order they joined. */
    public List<Entity> entityList() {
        return new ArrayList<>(entities.values());
    }

    @Nullable
    public Entity entityByUUID(UUID id) {
        return entities.get(id);
    }

    /** m_6815_: getEntity by this run's number. */
    @Nullable
    public Entity m_6815_(int id) {
        for (Entity e : entities.values()) if (e.m_19879_() == id) return e;
        return null;
    }

    /** m_6907_: players. */
    public abstract List<? extends Player> m_6907_();

    /** m_6443_: getEntitiesOfClass within a box. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entityList()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    /** m_6249_: getEntities within a box, other than one, that pass a test. */
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entityList()) {
            if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    /** m_45933_: getEntities within a box, other than one. */
    public List<Entity> m_45933_(@Nullable Entity except, AABB box) {
        return m_6249_(except, box, e -> true);
    }

    /** m_5594_: playSound at a block for nearby players, but the one who caused it. */
    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    /** m_6263_: playSound at a point for players within earshot (16 blocks a unit of volume). */
    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        for (Player p : m_6907_()) {
            if (p == except || p.m_20275_(x, y, z) > range * range || !(p instanceof ServerPlayer sp)) continue;
            sp.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                    net.minecraft.core.registries.BuiltInRegistries.f_256894_.m_263177_(sound), source, x, y, z, volume, pitch, f_46441_.m_188505_()));
        }
    }

    /**
     * m_7696_: blockEvent. When the block takes it, it is sent to the players in this level within 64 blocks, whose
     * clients play it.
     */
    public void m_7696_(BlockPos pos, net.minecraft.world.level.block.Block block, int type, int data) {
        if (!block.m_8133_(m_8055_(pos), this, pos, type, data)) return;
        for (Player p : m_6907_()) {
            if (p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64.0 * 64.0
                    || !(p instanceof ServerPlayer sp)) continue;
            sp.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundBlockEventPacket(pos, block, type, data));
        }
    }

    /** Advances one tick: time, then each entity, then each block entity whose block has a ticker. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : entityList()) {
            if (!e.m_213877_()) e.m_8119_();
        }
        for (Map.Entry<Long, BlockEntity> e : new ArrayList<>(blockEntities.entrySet())) {
            BlockPos pos = BlockPos.m_122022_(e.getKey());
            BlockState state = m_8055_(pos);
            net.minecraft.world.level.block.entity.BlockEntityTicker<BlockEntity> ticker = state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock block
                    ? block.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) e.getValue().m_58903_()) : null;
            if (ticker != null) ticker.m_155252_(this, pos, state, e.getValue());
        }
    }
}
