// Stand-in for Forge's well-known game paths, set by the stand-in start from its game directory.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The game directory the server was started in, and the config folder inside it. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        if (path == null) throw new IllegalStateException("FMLPaths used before the game directory was set");
        return path;
    }

    /** Points every path into the given game directory and creates the folders. */
    public static void setGameDir(Path gameDir) {
        Path root = gameDir.toAbsolutePath().normalize();
        for (FMLPaths p : values()) {
            p.path = p.relative.isEmpty() ? root : root.resolve(p.relative);
            try {
                Files.createDirectories(p.path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
