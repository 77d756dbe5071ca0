// Stand-in for the host's dedicated server: three flat levels and the mods' dimensions, the player list, commands, user lists and the server thread.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class MinecraftServer implements CommandSource, Executor {
    private static final int MAX_PLAYERS = 20;

    private final Path gameDir;
    /** The world folder; the suite reads this field by its host name through reflection. */
    private final LevelStorageSource.LevelStorageAccess f_129744_;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameProfileCache profileCache;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Scoreboard scoreboard = new Scoreboard();
    private final ResourceManager resourceManager = new ResourceManager();
    private final StructureTemplateManager structureTemplateManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private int tickCount;
    private final boolean enforceWhitelist;

    public MinecraftServer(Path gameDir) {
        BuiltInRegistries.bootStrap();
        this.gameDir = gameDir.toAbsolutePath();
        this.f_129744_ = new LevelStorageSource.LevelStorageAccess(this.gameDir.resolve("world"));
        long seed = this.gameDir.toString().hashCode();
        addLevel(Level.f_46428_, new ChunkGenerator(Blocks.f_50752_, Blocks.f_50493_, Blocks.f_50493_, Blocks.f_50440_), seed);
        addLevel(Level.f_46429_, new ChunkGenerator(Blocks.f_50752_, Blocks.f_50134_, Blocks.f_50134_, Blocks.f_50134_), seed);
        addLevel(Level.f_46430_, new ChunkGenerator(Blocks.f_50259_, Blocks.f_50259_, Blocks.f_50259_, Blocks.f_50259_), seed);
        // The mods' own dimensions (data/<namespace>/dimension/<name>.json): flat ground like the overworld's.
        for (net.minecraft.resources.ResourceLocation file : resourceManager.m_214159_("dimension", id -> id.m_135815_().endsWith(".json")).keySet()) {
            String name = file.m_135815_().substring("dimension/".length(), file.m_135815_().length() - ".json".length());
            addLevel(ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                    new net.minecraft.resources.ResourceLocation(file.m_135827_(), name)),
                    new ChunkGenerator(Blocks.f_50752_, Blocks.f_50493_, Blocks.f_50493_, Blocks.f_50440_), seed);
        }
        loadClock();
        this.profileCache = new GameProfileCache(this.gameDir.resolve("usercache.json").toFile());
        this.structureTemplateManager = new StructureTemplateManager(resourceManager, f_129744_.getLevelPath(LevelResource.f_78182_).resolve("generated"));
        this.playerList = new PlayerList(this);
        this.enforceWhitelist = Boolean.parseBoolean(serverProperties().getProperty("enforce-whitelist", "false"));
    }

    /** server.properties in the game directory, empty when there is none. */
    private java.util.Properties serverProperties() {
        java.util.Properties props = new java.util.Properties();
        java.io.File file = gameDir.resolve("server.properties").toFile();
        if (file.isFile()) {
            try (java.io.Reader r = new java.io.FileReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
                props.load(r);
            } catch (java.io.IOException e) {
                System.err.println("Could not read " + file + ": " + e);
            }
        }
        return props;
    }

    private void addLevel(ResourceKey<Level> key, ChunkGenerator generator, long seed) {
        levels.put(key, new ServerLevel(this, key, generator, seed, f_129744_.m_197394_(key).resolve("data").toFile()));
    }

    /** A level created at run time (a mod's own dimension) with the overworld's flat ground; the one already there if any. */
    public ServerLevel createRuntimeLevel(ResourceKey<Level> key) {
        if (!levels.containsKey(key)) {
            addLevel(key, new ChunkGenerator(Blocks.f_50752_, Blocks.f_50493_, Blocks.f_50493_, Blocks.f_50440_), gameDir.toString().hashCode());
            // The host's levels share one clock.
            levels.get(key).setGameTime(m_129783_().m_46467_());
            levels.get(key).m_46942_(m_129783_().m_46468_());
        }
        return levels.get(key);
    }

    /** The world's clock is kept as the host keeps it, in level.dat: Data.Time and Data.DayTime. */
    private java.io.File levelDat() {
        return f_129744_.getLevelPath(LevelResource.f_78182_).resolve("level.dat").toFile();
    }

    private void loadClock() {
        java.io.File file = levelDat();
        if (!file.isFile()) return;
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            net.minecraft.nbt.CompoundTag data = net.minecraft.nbt.NbtIo.m_128939_(in).m_128469_("Data");
            for (ServerLevel level : levels.values()) {
                level.setGameTime(data.m_128454_("Time"));
                level.m_46942_(data.m_128454_("DayTime"));
            }
        } catch (java.io.IOException e) {
            System.err.println("Could not read " + file + ": " + e);
        }
    }

    private void saveClock() {
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        data.m_128356_("Time", m_129783_().m_46467_());
        data.m_128356_("DayTime", m_129783_().m_46468_());
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.m_128365_("Data", data);
        java.io.File file = levelDat();
        file.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            net.minecraft.nbt.NbtIo.m_128947_(root, out);
        } catch (java.io.IOException e) {
            System.err.println("Could not save " + file + ": " + e);
        }
    }

    /** The game directory the server runs in. */
    public Path getServerDirectory() {
        return gameDir;
    }

    /** m_129843_: getWorldPath of a place in the world folder. */
    public Path m_129843_(LevelResource resource) {
        return f_129744_.getLevelPath(resource);
    }

    /** m_129783_: overworld. */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** m_129880_: getLevel, null for a dimension the server does not have. */
    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** m_129785_: getAllLevels. */
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** m_6846_: getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** m_129892_: getCommands. */
    public Commands m_129892_() {
        return commands;
    }

    /** m_129896_: getScoreboard. */
    public Scoreboard m_129896_() {
        return scoreboard;
    }

    /** m_129927_: getProfileCache. */
    public GameProfileCache m_129927_() {
        return profileCache;
    }

    /** m_177941_: getResourceManager. */
    public ResourceManager m_177941_() {
        return resourceManager;
    }

    /** m_236738_: getStructureManager, the structure templates. */
    public StructureTemplateManager m_236738_() {
        return structureTemplateManager;
    }

    /** m_129921_: getTickCount. */
    public int m_129921_() {
        return tickCount;
    }

    /** m_7418_: getMaxPlayers. */
    public int m_7418_() {
        return MAX_PLAYERS;
    }

    /** m_7641_: getPlayerNames. */
    public String[] m_7641_() {
        return playerList.names();
    }

    /** m_129944_: getProfilePermissions, the op level of a profile. */
    public int m_129944_(GameProfile profile) {
        return playerList.opLevel(profile);
    }

    /** m_129893_: createCommandSourceStack, the console at op level 4. */
    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        return new CommandSourceStack(this, Vec3.m_82512_(overworld.m_220360_()), Vec2.f_82462_, overworld, 4,
                "Server", Component.m_237113_("Server"), this, null);
    }

    /** The console prints what commands say to it. */
    @Override
    public void m_213846_(Component message) {
        System.out.println(ChatFormatting.stripFormatting(message.getString()));
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    /** m_129849_: kickUnlistedPlayers, when the whitelist is enforced: players neither listed nor op leave. */
    public void m_129849_(CommandSourceStack source) {
        if (!enforceWhitelist) return;
        List<ServerPlayer> unlisted = new ArrayList<>();
        for (ServerPlayer p : playerList.m_11314_()) {
            if (!playerList.m_11305_().isWhiteListed(p.m_36316_()) && !playerList.m_11303_(p.m_36316_())) unlisted.add(p);
        }
        for (ServerPlayer p : unlisted) p.f_8906_.m_9942_(Component.m_237113_("You are not white-listed on this server!"));
    }

    /** isSameThread: whether the caller is the server thread (the one that ticks). */
    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Makes the calling thread the server thread. */
    public void setServerThread(Thread thread) {
        serverThread = thread;
    }

    /** Runs a task on the server thread: now when already on it, else before the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Runs the tasks waiting for the server thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("Error executing task on the server thread: " + e);
                e.printStackTrace();
            }
        }
    }

    /** One tick: waiting tasks, then every level and its entities. Main posts the tick events around this. */
    public void tickServer() {
        runTasks();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        // The host's autosave, every five minutes.
        if (tickCount % 6000 == 0) {
            playerList.m_11302_();
            for (ServerLevel level : levels.values()) level.saveLevel();
            saveClock();
        }
    }

    /** m_7570_: halt; the start stops ticking and shuts down. */
    public void m_7570_(boolean waitForShutdown) {
        running = false;
    }

    /** m_130010_: isRunning. */
    public boolean m_130010_() {
        return running;
    }

    /** Saves players, the user lists, each level's saved data and the world's clock on shutdown. */
    public void stopServer() {
        running = false;
        playerList.m_11302_();
        for (ServerLevel level : levels.values()) level.saveLevel();
        saveClock();
    }
}
