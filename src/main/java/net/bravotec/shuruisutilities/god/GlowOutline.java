package net.bravotec.shuruisutilities.god;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

/**
 * Draws a glowing outline around a player by giving them the vanilla {@code glowing}
 * effect and, when a colour is asked for, putting them on a coloured scoreboard team.
 *
 * <p>Teams are created on demand and never torn down: one {@code rg_outline_*} team per
 * colour. A player who is already on another team stays on it; that team is recoloured
 * instead and its old colour is restored when the outline is hidden.
 */
public final class GlowOutline {

    private GlowOutline() {
    }

    /** Prefix marking a team as one of ours, so we never mistake one for gameplay's. */
    private static final String TEAM_PREFIX = "rg_outline_";

    /** Players whose own team was recoloured, mapped to the colour it had before, so the
     *  repaint can be undone. */
    private static final Map<UUID, ChatFormatting> previousColour = new HashMap<>();

    /** Paints the outline now, fading it on its own after {@code ticks}. */
    public static void show(ServerPlayer player, ChatFormatting colour, int ticks) {
        if (player == null) return;
        // Reapplied on every call, so a held outline is refreshed before it lapses.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19619_, Math.max(20, ticks), 0, false, false, false));
        if (colour != null) joinColourTeam(player, colour);
    }

    /** Strips the outline and puts the player back the way we found them. */
    public static void hide(ServerPlayer player) {
        if (player == null) return;
        // This removes the glowing effect whatever applied it.
        player.m_21195_(MobEffects.f_19619_);
        restoreTeam(player);
    }

    private static void joinColourTeam(ServerPlayer player, ChatFormatting colour) {
        try {
            MinecraftServer server = player.m_20194_();
            if (server == null) return;
            Scoreboard scoreboard = server.m_129896_();

            String holder = player.m_6302_();
            PlayerTeam current = scoreboard.m_83500_(holder);
            // Already on another team: stay on it and only recolour it, remembering
            // the old colour.
            if (current != null && !current.m_5758_().startsWith(TEAM_PREFIX)) {
                if (current.m_7414_() != colour) {
                    previousColour.putIfAbsent(player.m_20148_(), current.m_7414_());
                    current.m_83351_(colour);
                }
                return;
            }

            // One team per colour, shared by every player showing that colour.
            String teamName = TEAM_PREFIX + colour.m_126666_();
            PlayerTeam team = scoreboard.m_83489_(teamName);
            // Settings are applied only when the team is created; an existing team keeps its own.
            if (team == null) {
                team = scoreboard.m_83492_(teamName);
                team.m_83351_(colour);
                team.m_83355_(true);
                team.m_83362_(false);
                team.m_83346_(Team.Visibility.ALWAYS);
                team.m_83344_(Team.CollisionRule.ALWAYS);
            }
            // This also moves a player off an rg_outline_ team of a different colour.
            if (current != team) {
                scoreboard.m_6546_(holder, team);
            }
        } catch (Throwable ignored) {
            // The glow still works without the colour.
        }
    }

    private static void restoreTeam(ServerPlayer player) {
        try {
            MinecraftServer server = player.m_20194_();
            if (server == null) return;
            Scoreboard scoreboard = server.m_129896_();
            String holder = player.m_6302_();
            PlayerTeam current = scoreboard.m_83500_(holder);
            if (current == null) return;
            // The player leaves our team, but the team itself stays for reuse.
            if (current.m_5758_().startsWith(TEAM_PREFIX)) {
                scoreboard.m_6519_(holder, current);
                return;
            }
            // Removed from the map either way, so a later repaint records the colour afresh.
            ChatFormatting previous = previousColour.remove(player.m_20148_());
            if (previous != null) {
                current.m_83351_(previous);
            }
        } catch (Throwable ignored) {
            // Best-effort, as above.
        }
    }
}
