// Stand-in for the dedicated server start: loads the mods as Forge would, ticks the server and runs its console.
package net.minecraft.server;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Starts the stand-in server in a game directory and drives it: the mods on the class path are
 * found once per process and constructed at each start, the server is built and ticked at 20 per
 * second on its own thread, and console lines run on that thread between ticks. A line is a command run as the console (op 4);
 * a line starting with ':' is what a player's client would do (see {@link #runOnServer}).
 */
public class Main {

    private static final long TICK_NANOS = 50_000_000L;
    /** Until this tick count the loop does not sleep (:warp). */
    private volatile long warpUntil;

    private static final Object START_LOCK = new Object();
    private static Main running;
    private static boolean scanned;
    private static final List<String> declaredMods = new ArrayList<>();
    private static final List<Class<?>> modClasses = new ArrayList<>();
    private static final List<Class<?>> subscribers = new ArrayList<>();
    private static Tee out;

    private final Path gameDir;
    private final Thread thread;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Throwable startFailure;
    private volatile boolean stopRequested;
    private volatile boolean exitWhenStopped;
    private MinecraftServer server;
    /** Ticks run since start, guarded by {@link #tickLock}; {@code :wait} waits on it. */
    private long ticks;
    /** Kept apart from this object's own lock, which {@link #run} holds while the server thread works. */
    private final Object tickLock = new Object();

    public static void main(String[] args) throws IOException {
        Main main = start(Paths.get(args.length > 0 ? args[0] : "run"));
        // A server that halts itself (a scheduled restart) ends the process, as the real one does.
        main.exitWhenStopped = true;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals(":stop")) break;
            main.run(line);
        }
        main.stop();
        System.exit(0);
    }

    /** Starts the server in the game directory, in this process; only one runs at a time. */
    public static Main start(Path gameDir) {
        synchronized (START_LOCK) {
            if (running != null && running.thread.isAlive()) {
                throw new IllegalStateException("A server is already running in this process");
            }
            if (out == null) {
                out = new Tee(System.out);
                System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            }
            FMLPaths.setGameDir(gameDir);
            if (!scanned) {
                scanMods();
                scanned = true;
            }
            loadMods();
            Main main = new Main(gameDir);
            main.thread.start();
            try {
                main.started.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            if (main.startFailure != null) throw new IllegalStateException("Server failed to start", main.startFailure);
            running = main;
            return main;
        }
    }

    private Main(Path gameDir) {
        this.gameDir = gameDir;
        this.thread = new Thread(this::serverThread, "Server thread");
    }

    public MinecraftServer server() {
        return server;
    }

    /**
     * Runs one console line and returns every line printed on standard output since the last one
     * returned, so what the ticks print in between is not lost. Commands
     * and host verbs run on the server thread; {@code :wait} and {@code :stop} wait here.
     */
    public synchronized List<String> run(String line) {
        String trimmed = line.trim();
        try {
            if (trimmed.equals(":stop")) {
                stop();
            } else if (trimmed.startsWith(":wait") || trimmed.startsWith(":warp")) {
                String[] w = trimmed.split("\\s+");
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                // :warp runs the ticks back to back instead of at 20 a second, for long timers.
                if (w[0].equals(":warp")) synchronized (tickLock) { warpUntil = ticks + n; }
                waitTicks(n);
            } else {
                runAndWait(trimmed);
            }
        } finally {
            System.out.flush();
        }
        return out.endCapture();
    }

    private void runAndWait(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> {
            try {
                runOnServer(line);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            // The server thread may have ended on its own; then nothing would ever run the line.
            while (!done.isDone()) {
                if (!thread.isAlive()) {
                    System.out.println("The server is not running");
                    return;
                }
                try {
                    done.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // still running; look again
                }
            }
            done.get();
        } catch (ExecutionException e) {
            // A failing line is reported on the console, as the server reports a command that crashed.
            System.out.println("Error running '" + line + "': " + e.getCause());
            e.getCause().printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Posts the stopping events, disconnects everyone and ends the server thread. */
    public void stop() {
        synchronized (START_LOCK) {
            if (running != this) return;
            stopRequested = true;
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            running = null;
        }
    }

    // ---- The server thread ----------------------------------------------------------------

    private void serverThread() {
        try {
            server = new MinecraftServer(gameDir);
            server.setServerThread(Thread.currentThread());
            ServerLifecycleHooks.setCurrentServer(server);
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        } catch (Throwable t) {
            startFailure = t;
            ServerLifecycleHooks.setCurrentServer(null);
            started.countDown();
            return;
        }
        started.countDown();
        long next = System.nanoTime();
        while (!stopRequested && server.m_130010_()) {
            try {
                tick();
            } catch (Throwable t) {
                // One failing tick is logged and the server goes on, so the console stays usable.
                System.err.println("Exception ticking the server: " + t);
                t.printStackTrace();
            }
            synchronized (tickLock) {
                ticks++;
                tickLock.notifyAll();
            }
            next += TICK_NANOS;
            if (ticks < warpUntil) next = System.nanoTime();
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                // A server that falls behind does not try to catch up in a burst.
                next = System.nanoTime();
            }
        }
        shutdown();
        if (exitWhenStopped && !stopRequested) System.exit(0);
    }

    private void tick() {
        // Console lines and other queued work run here, between two ticks.
        server.runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tickServer();
        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
    }

    private void shutdown() {
        try {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) leave(player);
            server.stopServer();
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        } finally {
            ServerLifecycleHooks.setCurrentServer(null);
        }
    }

    private void waitTicks(int n) {
        synchronized (tickLock) {
            long target = ticks + n;
            while (ticks < target && thread.isAlive()) {
                try {
                    tickLock.wait(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // ---- Console lines --------------------------------------------------------------------

    /**
     * One console line, on the server thread. Host verbs:
     * {@code :join <name>}, {@code :leave <name>}, {@code :as <name> <command>},
     * {@code :chat <name> <text>}, {@code :op <name> [level]}, {@code :give <name> <item> [count]},
     * {@code :tp <name> <x> <y> <z> [dimension]}, {@code :packet <name> <Message> <args...>}, {@code :use <name> [x y z]}, {@code :break <name> <x> <y> <z>}, {@code :attack <name> <target>}, {@code :sneak <name> [on|off]}.
     */
    private void runOnServer(String line) {
        if (!line.startsWith(":")) {
            server.m_129892_().run(server.m_129893_(), line.startsWith("/") ? line.substring(1) : line);
            return;
        }
        String[] w = line.split("\\s+");
        String verb = w[0];
        if (w.length < 2) {
            System.out.println("Usage: " + verb + " <name> ...");
            return;
        }
        String name = w[1];
        PlayerList players = server.m_6846_();
        if (verb.equals(":join")) {
            if (players.m_11255_(name) != null) {
                System.out.println(name + " is already online");
                return;
            }
            ServerPlayer player = players.connect(name);
            if (player != null) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            return;
        }
        if (verb.equals(":op")) {
            int level = w.length > 2 ? Integer.parseInt(w[2]) : 4;
            ServerPlayer online = players.m_11255_(name);
            players.op(online != null ? online.m_36316_() : new GameProfile(UUIDUtil.m_235879_(name), name), level);
            System.out.println("Made " + name + " a server operator (level " + level + ")");
            return;
        }
        ServerPlayer player = players.m_11255_(name);
        if (player == null) {
            System.out.println(name + " is not online");
            return;
        }
        String rest = line.substring(line.indexOf(name, verb.length()) + name.length()).trim();
        switch (verb) {
            case ":leave" -> leave(player);
            case ":as" -> playerCommand(player, rest.startsWith("/") ? rest.substring(1) : rest);
            case ":chat" -> chat(player, rest);
            case ":give" -> give(player, w);
            case ":tp" -> teleport(player, w);
            case ":packet" -> clientPacket(player, w);
            case ":use" -> use(player, w);
            case ":break" -> breakBlock(player, w);
            case ":attack" -> attack(player, w);
            case ":interact" -> interact(player, w);
            case ":sneak" -> player.m_20260_(w.length < 3 || !w[2].equals("off"));
            case ":look" -> look(player, w);
            case ":drop" -> drop(player);
            default -> System.out.println("Unknown host verb: " + verb);
        }
    }

    private void leave(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().disconnect(player);
    }

    /**
     * The player types a command. It runs with the player's source through the same entry as the
     * console, which posts the CommandEvent that lets listeners stop it.
     */
    private void playerCommand(ServerPlayer player, String command) {
        server.m_129892_().run(player.m_20203_(), command);
    }

    /** The player chats: unless a listener cancels it, everyone sees {@code <name> text}. */
    private void chat(ServerPlayer player, String text) {
        Component message = Component.m_237113_("<" + player.m_6302_() + "> " + text);
        if (MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, text, message))) return;
        server.m_6846_().m_240416_(message, false);
    }

    private void give(ServerPlayer player, String[] w) {
        Item item = w.length > 2 ? ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(w[2])) : null;
        if (item == null) {
            System.out.println("Unknown item: " + (w.length > 2 ? w[2] : ""));
            return;
        }
        int count = w.length > 3 ? Integer.parseInt(w[3]) : 1;
        player.m_150109_().m_36054_(new ItemStack(item, count));
        System.out.println("Gave " + count + " " + w[2] + " to " + player.m_36316_().getName());
    }

    /** {@code :drop <name>}: the player throws the stack in their main hand on the ground. */
    private void drop(ServerPlayer player) {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_36176_(stack, false);
    }

    /** {@code :use <name> [x y z]}: the main hand used in the air, or on the block at x y z (its top face). */
    private void use(ServerPlayer player, String[] w) {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (w.length < 5) {
            player.f_8941_.m_6261_(player, player.m_9236_(), stack, InteractionHand.MAIN_HAND);
            return;
        }
        BlockPos pos = new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
        player.f_8941_.m_7179_(player, player.m_9236_(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /**
     * {@code :attack <name> <target>}: the player strikes once. The target is a player's name, an
     * entity's number, or an entity type id (the nearest of that type in the player's level).
     */
    private void attack(ServerPlayer player, String[] w) {
        net.minecraft.world.entity.Entity target = target(player, w, ":attack");
        if (target == null) return;
        player.m_5706_(target);
        System.out.println(player.m_36316_().getName() + " attacked " + target);
    }

    /** {@code :interact <name> <target>}: the player right-clicks an entity (target as for :attack). */
    private void interact(ServerPlayer player, String[] w) {
        net.minecraft.world.entity.Entity target = target(player, w, ":interact");
        if (target == null) return;
        System.out.println(player.m_36316_().getName() + " used " + target + ": "
                + player.m_36157_(target, InteractionHand.MAIN_HAND));
    }

    private net.minecraft.world.entity.Entity target(ServerPlayer player, String[] w, String verb) {
        if (w.length < 3) {
            System.out.println("Usage: " + verb + " <name> <target>");
            return null;
        }
        net.minecraft.world.entity.Entity target = server.m_6846_().m_11255_(w[2]);
        if (target == null) {
            java.util.List<net.minecraft.world.entity.Entity> all = player.m_284548_().entityList();
            target = all.stream().filter(e -> w[2].equals(Integer.toString(e.m_19879_()))).findFirst()
                    .orElseGet(() -> all.stream().filter(e -> e != player && e.m_6084_()
                                    && w[2].equals(String.valueOf(net.minecraft.world.entity.EntityType.m_20613_(e.m_6095_()))))
                            .min(java.util.Comparator.comparingDouble(player::m_20280_)).orElse(null));
        }
        if (target == null) System.out.println("No target " + w[2]);
        return target;
    }

    /** {@code :look <name> <yaw> <pitch>}: the player turns (pitch 90 looks straight down). */
    private void look(ServerPlayer player, String[] w) {
        if (w.length < 4) {
            System.out.println("Usage: :look <name> <yaw> <pitch>");
            return;
        }
        player.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), Float.parseFloat(w[2]), Float.parseFloat(w[3]));
        System.out.println(player.m_36316_().getName() + " looks at yaw " + w[2] + ", pitch " + w[3]);
    }

    /** {@code :break <name> <x> <y> <z>}: the player's hand breaks the block there. */
    private void breakBlock(ServerPlayer player, String[] w) {
        if (w.length < 5) {
            System.out.println("Usage: :break <name> <x> <y> <z>");
            return;
        }
        BlockPos pos = new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
        boolean broken = player.f_8941_.m_9280_(pos);
        System.out.println(player.m_36316_().getName() + (broken ? " broke the block at " : " did not break the block at ")
                + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
    }

    private void teleport(ServerPlayer player, String[] w) {
        if (w.length < 5) {
            System.out.println("Usage: :tp <name> <x> <y> <z> [dimension]");
            return;
        }
        ServerLevel level = w.length > 5
                ? server.m_129880_(ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, ResourceLocation.m_135820_(w[5])))
                : (ServerLevel) player.m_9236_();
        if (level == null) {
            System.out.println("Unknown dimension: " + w[5]);
            return;
        }
        double x = Double.parseDouble(w[2]), y = Double.parseDouble(w[3]), z = Double.parseDouble(w[4]);
        player.m_8999_(level, x, y, z, player.m_146908_(), player.m_146909_());
        if (player.m_9236_() != level) {
            System.out.println("The move of " + player.m_36316_().getName() + " to " + level.m_46472_().m_135782_() + " was stopped");
            return;
        }
        System.out.println("Teleported " + player.m_36316_().getName() + " to " + x + " " + y + " " + z + " in "
                + level.m_46472_().m_135782_());
    }

    /**
     * A packet from the player's client: the words after the message name are read, one per read
     * of the message's decoder, and the decoded message goes to its handler.
     */
    private void clientPacket(ServerPlayer player, String[] w) {
        if (w.length < 3) {
            System.out.println("Usage: :packet <name> <Message> <args...>");
            return;
        }
        String message = w[2];
        var channel = NetworkRegistry.findChannelFor(message);
        if (channel.isEmpty()) {
            System.out.println("Unknown packet: " + message);
            return;
        }
        try {
            channel.get().receive(player, message, new ConsoleArgs(Arrays.asList(w).subList(3, w.length)));
        } catch (ConsoleArgs.BadArguments e) {
            // Words that do not fit the decoder are a typing mistake, not a server fault.
            System.out.println("Bad arguments for " + message + ": " + e.getMessage());
        }
    }

    /** A client's packet typed on the console: each read takes the next word, parsed as the decoder asks. */
    private static final class ConsoleArgs extends FriendlyByteBuf {

        /** The words do not fit what the decoder reads. */
        static final class BadArguments extends RuntimeException {
            BadArguments(String message) {
                super(message);
            }
        }

        private final List<String> words;
        private int next;

        ConsoleArgs(List<String> words) {
            this.words = words;
        }

        private <T> T word(Function<String, T> parse) {
            if (next >= words.size()) throw new BadArguments("the packet needs more than the " + words.size() + " given");
            String w = words.get(next++);
            try {
                return parse.apply(w);
            } catch (IllegalArgumentException e) {
                throw new BadArguments("'" + w + "' at position " + next + ": " + e.getMessage());
            }
        }

        @Override
        public String readUtf() {
            return word(w -> w);
        }

        @Override
        public int readInt() {
            return word(Integer::parseInt);
        }

        @Override
        public int readVarInt() {
            return word(Integer::parseInt);
        }

        @Override
        public long readLong() {
            return word(Long::parseLong);
        }

        @Override
        public boolean readBoolean() {
            return word(Boolean::parseBoolean);
        }

        @Override
        public double readDouble() {
            return word(Double::parseDouble);
        }

        @Override
        public float readFloat() {
            return word(Float::parseFloat);
        }

        @Override
        public UUID readUUID() {
            return word(UUID::fromString);
        }

        @Override
        public BlockPos readBlockPos() {
            return new BlockPos(word(Integer::parseInt), word(Integer::parseInt), word(Integer::parseInt));
        }
    }

    // ---- The mod loader -------------------------------------------------------------------

    /**
     * Finds the mods as Forge would: every class path directory or jar holding a
     * META-INF/mods.toml is a mod file, and its {@code @Mod} and {@code @Mod.EventBusSubscriber}
     * classes are noted. The class path is read once per process.
     */
    private static void scanMods() {
        ClassLoader loader = Main.class.getClassLoader();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                try (InputStream in = toml.openStream()) {
                    declaredMods.addAll(modIds(in));
                }
                for (String className : classNames(modRoot(toml))) {
                    Class<?> c;
                    try {
                        c = Class.forName(className, false, loader);
                    } catch (ClassNotFoundException | LinkageError e) {
                        continue;
                    }
                    if (c.isAnnotationPresent(Mod.class)) modClasses.add(c);
                    if (c.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(c);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Reading the mod files failed", e);
        }
    }

    /**
     * Loads the mods for a start, as a new server process would: lists them, constructs each
     * {@code @Mod} class, then registers the subscriber classes (registering one again adds
     * nothing), each on the bus it names, and posts the common setup on the mods' bus before the
     * server is built.
     */
    private static void loadMods() {
        ModList mods = ModList.get();
        mods.add(new ModContainer("minecraft", null));
        mods.add(new ModContainer("forge", null));
        for (String id : declaredMods) mods.add(new ModContainer(id, null));
        for (Class<?> c : modClasses) mods.add(new ModContainer(c.getAnnotation(Mod.class).value(), null));
        try {
            for (Class<?> c : modClasses) {
                Object instance = c.getDeclaredConstructor().newInstance();
                mods.add(new ModContainer(c.getAnnotation(Mod.class).value(), instance));
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing a mod failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Constructing a mod failed", e);
        }
        IEventBus modBus = new EventBus();
        for (Class<?> c : subscribers) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (!sub.modid().isEmpty() && !mods.isLoaded(sub.modid())) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
        modBus.post(new FMLCommonSetupEvent());
    }

    /** The directory or jar a META-INF/mods.toml resource lies in. */
    private static Path modRoot(URL toml) throws URISyntaxException {
        String url = toml.toString();
        if (url.startsWith("jar:")) return Paths.get(new URI(url.substring("jar:".length(), url.indexOf("!/"))));
        return Paths.get(toml.toURI()).getParent().getParent();
    }

    /** The mod ids a mods.toml declares. */
    private static List<String> modIds(InputStream in) {
        Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<String> ids = new ArrayList<>();
        List<Config> declared = toml.get("mods");
        if (declared != null) for (Config mod : declared) ids.add(mod.get("modId"));
        return ids;
    }

    /** Every class in a class path directory or jar, by binary name. */
    private static List<String> classNames(Path root) {
        List<String> names = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> names.add(className(root.relativize(p).toString().replace(File.separatorChar, '/'))));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class")).forEach(n -> names.add(className(n)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Scanning " + root, e);
        }
        names.remove("module-info");
        return names;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    // ---- Standard output ------------------------------------------------------------------

    /** Standard output that also hands each complete line to the console line being run. */
    private static final class Tee extends OutputStream {

        private final PrintStream target;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        // Lines the ticks print between two console lines belong to the next one, so none is lost.
        private List<String> captured = new ArrayList<>();

        Tee(PrintStream target) {
            this.target = target;
        }

        synchronized List<String> endCapture() {
            List<String> lines = captured;
            captured = new ArrayList<>();
            return lines;
        }

        @Override
        public synchronized void write(int b) {
            target.write(b);
            collect((byte) b);
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) {
            target.write(buf, off, len);
            for (int i = off; i < off + len; i++) collect(buf[i]);
        }

        @Override
        public void flush() {
            target.flush();
        }

        private void collect(byte b) {
            if (b != '\n') {
                pending.write(b);
                return;
            }
            String line = pending.toString(StandardCharsets.UTF_8);
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            captured.add(line);
            pending.reset();
        }
    }
}
