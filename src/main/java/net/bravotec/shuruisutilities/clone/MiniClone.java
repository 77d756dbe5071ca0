package net.bravotec.shuruisutilities.clone;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/** The look of a mini clone: a green outline that tells it apart from its owner. */
public final class MiniClone {

    private static final String TEAM = "rg_outline_green";

    private MiniClone() {
    }

    /** Gives the clone its glow again, on the green outline team (after a respawn or a server hop). */
    public static void reapplyGreenOutline(MiniCloneEntity clone) {
        int ticks = (int) Math.min(Integer.MAX_VALUE, Math.max(20L, clone.getRemainingLifetimeTicks()));
        clone.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, false, false, false));
        MinecraftServer server = clone.m_20194_();
        if (server == null) return;
        Scoreboard scoreboard = server.m_129896_();
        PlayerTeam team = scoreboard.m_83489_(TEAM);
        if (team == null) {
            team = scoreboard.m_83492_(TEAM);
            team.m_83351_(ChatFormatting.GREEN);
        }
        scoreboard.m_6546_(clone.m_20148_().toString(), team);
    }
}
