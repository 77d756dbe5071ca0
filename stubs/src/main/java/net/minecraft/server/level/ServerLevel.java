// Stand-in for the host's server level: the level with its players, chunk source, forced chunks and spawn.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final LongSet forcedChunks = new LongOpenHashSet();
    private final WorldBorder worldBorder = new WorldBorder();
    private final StructureManager structureManager;
    private final DimensionDataStorage dataStorage;
    /** The level's changed blocks on disk, beside its data folder. */
    private final java.io.File blocksFile;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed, java.io.File dataFolder) {
        super(dimension, generator);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, seed);
        this.structureManager = new StructureManager(this);
        this.dataStorage = new DimensionDataStorage(dataFolder);
        this.blocksFile = new java.io.File(dataFolder.getParentFile(), "blocks.dat");
        if (blocksFile.isFile()) {
            try (java.io.InputStream in = new java.io.FileInputStream(blocksFile)) {
                loadBlocks(net.minecraft.nbt.NbtIo.m_128939_(in));
            } catch (java.io.IOException e) {
                System.err.println("Could not read " + blocksFile + ": " + e);
            }
        }
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** m_7726_: getChunkSource. */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** m_6325_: getChunk, loading it. */
    public LevelChunk m_6325_(int x, int z) {
        return chunkSource.load(x, z);
    }

    /** m_143319_: areEntitiesLoaded in the packed chunk. */
    public boolean m_143319_(long chunk) {
        return chunkSource.m_5563_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk));
    }

    /** m_8602_: setChunkForced; true when that changed anything. */
    public boolean m_8602_(int x, int z, boolean forced) {
        long key = ChunkPos.m_45589_(x, z);
        boolean changed = forced ? forcedChunks.add(key) : forcedChunks.remove(key);
        if (forced) chunkSource.load(x, z);
        return changed;
    }

    /** m_8902_: getForcedChunks. */
    public LongSet m_8902_() {
        return forcedChunks;
    }

    /** m_220360_: getSharedSpawnPos, the centre on the ground. */
    public BlockPos m_220360_() {
        return new BlockPos(0, generator().surfaceY() + 1, 0);
    }

    /** m_8895_: getDataStorage, the mods' saved data of this level. */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** m_6857_: getWorldBorder. */
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    /** m_6436_: getCurrentDifficultyAt; the stand-in runs at normal difficulty. */
    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance();
    }

    /** m_215010_: structureManager. */
    public StructureManager m_215010_() {
        return structureManager;
    }

    /** m_215082_: getStructureManager, the server's templates. */
    public StructureTemplateManager m_215082_() {
        return server.m_236738_();
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** m_8583_: getAllEntities. */
    public Iterable<Entity> m_8583_() {
        return entityList();
    }

    /** m_8791_: getEntity by UUID. */
    @Nullable
    public Entity m_8791_(UUID id) {
        return entityByUUID(id);
    }

    /** m_8767_: sendParticles; returns how many players were in range (32 blocks) to see them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        int seen = 0;
        for (ServerPlayer p : m_6907_()) if (p.m_20275_(x, y, z) <= 32.0 * 32.0) seen++;
        return seen;
    }

    /** m_8643_: save; players are saved by the player list, the level's blocks and saved data to its files. */
    public void m_8643_(@Nullable Object progress, boolean flush, boolean skip) {
        server.m_6846_().m_11302_();
        saveLevel();
    }

    /** Writes the changed blocks and the saved data that changed. */
    public void saveLevel() {
        net.minecraft.nbt.CompoundTag root = saveBlocks();
        blocksFile.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(blocksFile)) {
            net.minecraft.nbt.NbtIo.m_128947_(root, out);
        } catch (java.io.IOException e) {
            System.err.println("Could not save " + blocksFile + ": " + e);
        }
        dataStorage.m_78151_();
    }

    @Override
    public void tick() {
        super.tick();
        chunkSource.tick();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + m_46472_().m_135782_() + "]";
    }
}
