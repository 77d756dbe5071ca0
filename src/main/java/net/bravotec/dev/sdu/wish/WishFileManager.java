package net.bravotec.dev.sdu.wish;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import com.dragonminez.common.wish.WishManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** The dragons' wish lists in the world's dragonminez/wishes folder, as DragonMineZ loads them. */
public final class WishFileManager {

    private WishFileManager() {}

    /** Makes DragonMineZ read the wish files again, after they changed on disk. */
    public static void reloadFromDisk(MinecraftServer server) {
        Path folder = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("wishes");
        try {
            WishManager.load(folder);
        } catch (IOException e) {
            throw new UncheckedIOException("Reading the wishes in " + folder, e);
        }
    }
}
