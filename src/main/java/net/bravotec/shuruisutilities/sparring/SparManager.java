/*
 * Keeps all spar state in static fields and runs on a tick counter of its own. init must run first
 * to set the server and load the config, and tick must be called once per server tick, counted at
 * 20 a second, for invites to lapse and spars to time out. An invite is stored under the invited
 * player, and accept turns it into a SparSession. Blows reported through noteDamage add to each
 * side's damage total and reset the idle clock. Every spar ends through end, which sets cooldowns,
 * restores or parks each player's prior setting and pays out via award.
 */
package net.bravotec.shuruisutilities.sparring;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Player-against-player spars: invites, the live {@link SparSession}s, their end (idle, time limit,
 * cancel, logout) and the TP reward. During a spar friendly fist is off so the two can hit each
 * other, while {@link ModuleSparring} keeps both above 1 HP; the prior setting is restored after.
 */
public final class SparManager {
    private SparManager() {}

    /** A pending invite, keyed by the invited player. */
    private record Invite(UUID from, long expiresTick) {}

    /**
     * Defaults until init replaces them with the loaded file.
     */
    private static SparConfig config = new SparConfig();
    private static MinecraftServer server;
    /**
     * Counts tick calls, not world time; every deadline below is in this count, with seconds
     * turned into it at 20 per second.
     */
    private static long ticks;
    private static final Map<UUID, Invite> INVITES = new HashMap<>();
    private static final List<SparSession> SESSIONS = new ArrayList<>();
    /** Tick before which a player may not spar again. */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();

    private static File configFile() {
        return new File(ShuruisUtilities.getSUDirectory(), "sparring.json");
    }

    public static SparConfig config() { return config; }

    public static void init(MinecraftServer srv) {
        server = srv;
        SparConfig loaded = DataManager.load(SparConfig.class, configFile());
        config = loaded == null ? new SparConfig() : loaded;
        // A loaded file can leave this list null; an empty one is put back before the config is
        // written out again.
        if (config.extraBlockedHealingItemIds == null) config.extraBlockedHealingItemIds = new ArrayList<>();
        saveConfig();
    }

    public static void saveConfig() { DataManager.save(config, configFile()); }

    public static boolean isInSpar(UUID id) { return session(id) != null; }

    /**
     * Linear scan. A player is in at most one session because both invite and accept refuse anyone
     * already sparring.
     */
    private static SparSession session(UUID id) {
        for (SparSession s : SESSIONS) if (s.contains(id)) return s;
        return null;
    }

    private static ServerPlayer online(UUID id) {
        return server == null || id == null ? null : server.m_6846_().m_11259_(id);
    }

    // ---- invites ----

    public static void invite(ServerPlayer from, ServerPlayer to) {
        if (!config.enabled) {
            ChatOutputHandler.chatError(from, "Sparring is disabled on this server.");
            return;
        }
        if (from.m_20148_().equals(to.m_20148_())) {
            ChatOutputHandler.chatError(from, "You cannot spar with yourself.");
            return;
        }
        if (isInSpar(from.m_20148_()) || isInSpar(to.m_20148_())) {
            ChatOutputHandler.chatError(from, "One of you is already in a spar.");
            return;
        }
        long wait = Math.max(cooldownLeft(from.m_20148_()), cooldownLeft(to.m_20148_()));
        if (wait > 0) {
            ChatOutputHandler.chatError(from, "You must wait %s seconds before sparring again.", Long.toString(wait));
            return;
        }
        // A new invite to the same player replaces any earlier one, from anyone; tick handles the
        // expiry.
        INVITES.put(to.m_20148_(), new Invite(from.m_20148_(), ticks + config.inviteTimeoutSeconds * 20L));
        ChatOutputHandler.chatConfirmation(from, "Spar invite sent to %s.", to.m_36316_().getName());
        ChatOutputHandler.chatNotification(to, "%s challenges you to a spar. /spar accept or /spar deny",
                from.m_36316_().getName());
    }

    public static void accept(ServerPlayer player) {
        // Removed before any check, so a failed accept still uses up the invite.
        Invite inv = INVITES.remove(player.m_20148_());
        ServerPlayer from = inv == null ? null : online(inv.from());
        if (from == null) {
            ChatOutputHandler.chatError(player, "You have no spar invite.");
            return;
        }
        // Checked again because either side may have joined another spar since the invite was
        // sent.
        if (isInSpar(from.m_20148_()) || isInSpar(player.m_20148_())) {
            ChatOutputHandler.chatError(player, "One of you is already in a spar.");
            return;
        }
        long wait = Math.max(cooldownLeft(from.m_20148_()), cooldownLeft(player.m_20148_()));
        if (wait > 0) {
            ChatOutputHandler.chatError(player, "One of you must wait %s seconds before sparring again.", Long.toString(wait));
            return;
        }
        // Each player's friendly-fist setting is taken before it is turned off, so end can put it
        // back.
        SparSession s = new SparSession(from.m_20148_(), player.m_20148_(),
                SparDmz.isFriendlyFist(from), SparDmz.isFriendlyFist(player), ticks);
        SESSIONS.add(s);
        for (ServerPlayer p : List.of(from, player)) {
            SparDmz.setFriendlyFist(p, false);
            SparDmz.fullHeal(p);
        }
        ChatOutputHandler.chatConfirmation(from, "The spar with %s begins.", player.m_36316_().getName());
        ChatOutputHandler.chatConfirmation(player, "The spar with %s begins.", from.m_36316_().getName());
    }

    public static void deny(ServerPlayer player) {
        Invite inv = INVITES.remove(player.m_20148_());
        if (inv == null) {
            ChatOutputHandler.chatError(player, "You have no spar invite.");
            return;
        }
        ChatOutputHandler.chatNotification(player, "Spar invite denied.");
        ServerPlayer from = online(inv.from());
        if (from != null) ChatOutputHandler.chatNotification(from, "%s denied your spar invite.", player.m_36316_().getName());
    }

    /** Withdraws the player's own invites, or ends the spar they are in. */
    public static void cancel(ServerPlayer player) {
        UUID id = player.m_20148_();
        SparSession s = session(id);
        if (s != null) {
            end(s, "cancelled by " + player.m_36316_().getName(), true, null);
            return;
        }
        // Only reached when the player is not in a spar; it withdraws every invite they sent, to
        // anyone.
        if (INVITES.values().removeIf(i -> i.from().equals(id))) {
            ChatOutputHandler.chatNotification(player, "Spar invite withdrawn.");
        } else {
            ChatOutputHandler.chatError(player, "You are not in a spar.");
        }
    }

    // ---- running spars ----

    /** A blow between the two players of a spar. */
    public static void noteDamage(UUID attacker, UUID target, double amount) {
        SparSession s = session(attacker);
        // Hits on anyone but the spar partner, or by someone not sparring, are ignored.
        if (s == null || !target.equals(s.other(attacker))) return;
        if (s.a.equals(attacker)) s.damageByA += amount;
        else s.damageByB += amount;
        s.lastBlowTick = ticks;
    }

    public static void tick() {
        ticks++;
        INVITES.values().removeIf(i -> i.expiresTick() <= ticks);
        // Iterates a copy because end removes the session from SESSIONS.
        for (SparSession s : new ArrayList<>(SESSIONS)) {
            // The idle check wins when both limits pass on the same tick. With 60 seconds, a spar
            // ends once 1201 ticks have passed since the last blow.
            if (ticks - s.lastBlowTick > config.idleTimeoutSeconds * 20L) end(s, "no blows were landed for a while", true, null);
            else if (ticks - s.startTick > config.maxDurationSeconds * 20L) end(s, "time is up", true, null);
        }
    }

    /** The player left or was removed: their spar ends, the other side still earns its reward. */
    public static void endForPlayer(UUID id, boolean loggedOut) {
        // Drops both the invite to this player and every invite they sent.
        INVITES.remove(id);
        INVITES.values().removeIf(i -> i.from().equals(id));
        SparSession s = session(id);
        // A logged-out player is passed as leaver, so their setting is parked in SparData rather
        // than applied to a player who is leaving.
        if (s != null) end(s, loggedOut ? "a player left" : "the spar was stopped", true, loggedOut ? id : null);
    }

    /** Ends every spar without rewards (server stop). */
    public static void clearAll() {
        for (SparSession s : new ArrayList<>(SESSIONS)) end(s, "the server is stopping", false, null);
        INVITES.clear();
    }

    /** {@code leaver}: the player who logged out, whose setting is kept for their next login. */
    private static void end(SparSession s, String reason, boolean reward, UUID leaver) {
        SESSIONS.remove(s);
        double minutes = (ticks - s.startTick) / 20.0 / 60.0;
        for (UUID id : List.of(s.a, s.b)) {
            COOLDOWN.put(id, ticks + config.cooldownSeconds * 20L);
            // The leaver is handled as absent: their setting goes to SparData, and they get no
            // heal, message or reward.
            ServerPlayer p = id.equals(leaver) ? null : online(id);
            if (p == null) {
                // Gone: the setting is restored at the next login.
                if (server != null) SparData.get(server).put(id, s.priorFriendlyFist(id));
                continue;
            }
            SparDmz.setFriendlyFist(p, s.priorFriendlyFist(id));
            SparDmz.fullHeal(p);
            ChatOutputHandler.chatNotification(p, "The spar is over: %s.", reason);
            ServerPlayer other = online(s.other(id));
            // No reward without the partner online, since the partner's max health and battle
            // power feed the formula.
            if (!reward || other == null) continue;
            double dealt = s.a.equals(id) ? s.damageByA : s.damageByB;
            // Max health is floored at 1, so the division in award never divides by zero.
            int tp = award(config, dealt, Math.max(1.0, other.m_21233_()), minutes, SparDmz.battlePower(p),
                    SparDmz.battlePower(other), SparDmz.singleStatCost(p));
            if (tp > 0) {
                SparDmz.awardTrainingPoints(p, tp);
                ChatOutputHandler.chatConfirmation(p, "You earned %s training points.", Integer.toString(tp));
            } else {
                ChatOutputHandler.chatNotification(p, "You earned no training points this time.");
            }
        }
        LoggingHandler.sulog.info("[Spar] Spar ended: {}", reason);
    }

    /**
     * The TP a spar earns: (health bars dealt x per-bar + minutes x per-minute, capped) x closeness
     * (the weaker/stronger battle-power ratio to the exponent, 0 below the minimum) x the global
     * multiplier x TP per point (flat, or from the stat cost when scaled by progression), rounded.
     */
    static int award(SparConfig cfg, double dealt, double opponentMaxHealth, double minutes,
                     double selfBp, double oppBp, int statCost) {
        double maxBp = Math.max(selfBp, oppBp);
        // Both at zero or below counts as an even match instead of dividing by zero.
        double ratio = maxBp <= 0 ? 1.0 : Math.min(selfBp, oppBp) / maxBp;
        // Below the minimum the whole reward is 0, however much damage was dealt.
        double closeness = ratio < cfg.minClosenessRatio ? 0.0 : Math.pow(ratio, cfg.closenessExponent);
        double points = Math.min(dealt / opponentMaxHealth * cfg.tpPointsPerHealthBar
                + minutes * cfg.tpPointsPerMinute, cfg.perSparPointCap);
        double perPoint = cfg.scaleByProgression
                ? (statCost <= 0 ? 0.0 : cfg.rewardBaseCoefficient * Math.pow(statCost, cfg.rewardCostExponent))
                : cfg.flatTpPerPoint;
        // With the defaults, 40 damage on a 20-health opponent over 3 minutes gives points min(2×2
        // + 3×1, 30) = 7. Battle power 800 against 1000 gives ratio 0.8 and closeness 0.64. The
        // result is 7 × 0.64 × 1 × 10 = 44.8, rounded to 45.
        return (int) Math.round(points * closeness * cfg.globalTpMultiplier * perPoint);
    }

    private static long cooldownLeft(UUID id) {
        Long until = COOLDOWN.get(id);
        // Rounds up to whole seconds, so 21 ticks left gives (21 + 19) / 20 = 2.
        return until == null || until <= ticks ? 0 : (until - ticks + 19) / 20;
    }
}
