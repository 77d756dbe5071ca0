package net.bravotec.shuruisutilities.ritual;

import com.dragonminez.common.stats.StatsData;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;
import net.minecraft.server.level.ServerPlayer;

/** Carries out the ritual wishes that change a player's character. */
public final class WishRitualManager {

    /** How long the Potara pose of the fusion is held, in ticks. */
    static final int FUSION_POSE_TICKS = 100;

    private WishRitualManager() {
    }

    /**
     * The SSJ5 fusion: the Potara pose plays and the character is put into the SSJ5 form. A player
     * with no DragonMineZ character, or already in SSJ5, gets nothing.
     */
    public static boolean performSsj5Fusion(ServerPlayer player) {
        StatsData stats = DmzBridge.stats(player);
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()) return false;
        if ("ssj5".equals(stats.getCharacter().getActiveForm())) return false;
        PotaraPoseManager.open(player, FUSION_POSE_TICKS);
        stats.getCharacter().setActiveForm("ssj", "ssj5");
        DmzBridge.resyncStats(player);
        ChatOutputHandler.chatConfirmation(player, "The fusion awakens Super Saiyan 5.");
        LoggingHandler.sulog.info("[ritual] SSJ5 fusion performed on {}", player.m_7755_().getString());
        return true;
    }
}
