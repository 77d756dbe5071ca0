package net.bravotec.dev.sdu.compat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import com.dragonminez.common.quest.QuestRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.compat.DmzBridge;

/**
 * SDU's reload of DragonMineZ's settings after their files changed on disk, as the shard config
 * sync writes them. DragonMineZ reads its config files when asked, so what it keeps loaded is its
 * world data: the quests are read again here (the wishes have their own reload).
 */
public final class DmzCompat {

    private DmzCompat() {}

    /** Reads DragonMineZ's loaded quest files again from the running world. */
    public static void reloadConfigs() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Path folder = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("quests");
        try {
            QuestRegistry.load(folder);
        } catch (IOException e) {
            throw new UncheckedIOException("Reading DragonMineZ's quests in " + folder, e);
        }
    }

    /** Sends every online player their stats again, so their clients count with the new settings. */
    public static void resyncConfigsToAll(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            DmzBridge.resyncStats(player);
        }
    }
}
