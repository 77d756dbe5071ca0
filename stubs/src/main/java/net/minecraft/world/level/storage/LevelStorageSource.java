// Stand-in for the host's world storage: where a world and its dimensions lie on disk.
package net.minecraft.world.level.storage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import java.nio.file.Path;

public final class LevelStorageSource {
    private LevelStorageSource() {
    }

    /** One world folder. */
    public static final class LevelStorageAccess {
        private final Path levelDirectory;

        public LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        /** The path of a named place inside the world. */
        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.m_78187_()).normalize();
        }

        /** m_197394_: getDimensionPath; the overworld is the world folder, others DIM-1, DIM1 or dimensions/ns/path. */
        public Path m_197394_(ResourceKey<Level> dimension) {
            if (dimension == Level.f_46428_) return levelDirectory;
            if (dimension == Level.f_46429_) return levelDirectory.resolve("DIM-1");
            if (dimension == Level.f_46430_) return levelDirectory.resolve("DIM1");
            return levelDirectory.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
        }
    }
}
