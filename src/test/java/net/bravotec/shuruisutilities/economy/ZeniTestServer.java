package net.bravotec.shuruisutilities.economy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;

/** The stand-in server the economy, trade, auction and bounty tests drive, one per test class. */
public final class ZeniTestServer {

    private ZeniTestServer() {}

    public static Main main;

    /** An empty game directory under target/. */
    public static Path freshDir(String dirName) throws IOException {
        Path dir = Path.of("target", dirName);
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        return dir;
    }

    /** Starts the server in a fresh game directory under target/ and joins the players. */
    public static Main start(String dirName, String... players) throws IOException {
        return start(freshDir(dirName), players);
    }

    public static Main start(Path dir, String... players) {
        main = Main.start(dir);
        for (String name : players) main.run(":join " + name);
        return main;
    }

    public static List<String> run(String line) {
        return main.run(line);
    }

    /** Runs the call on the server thread and hands back its result. */
    public static <T> T onServer(Supplier<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        main.server().execute(() -> {
            try {
                result.complete(call.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.orTimeout(20, TimeUnit.SECONDS).join();
    }

    public static void onServer(Runnable call) {
        onServer(() -> {
            call.run();
            return null;
        });
    }

    public static ServerPlayer player(String name) {
        return onServer(() -> main.server().m_6846_().m_11255_(name));
    }

    public static boolean has(List<String> out, String fragment) {
        return out.stream().anyMatch(l -> l.contains(fragment));
    }

    public static void stop() {
        if (main != null) main.stop();
        main = null;
    }
}
