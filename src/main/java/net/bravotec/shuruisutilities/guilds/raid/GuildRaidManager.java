package net.bravotec.shuruisutilities.guilds.raid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.raid.clone.GuildRaidClones;
import net.bravotec.shuruisutilities.space.GeneratedPlanetClaims;
import net.bravotec.shuruisutilities.space.SurfaceTravelData;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Owns the running raids and applies the per-pair lockouts when they end.
 *
 * <p>Each {@link #tick()}:</p>
 * <ol>
 *   <li>Advance every running raid's state machine.</li>
 *   <li>Remove raids that are done, recording their lockout.</li>
 * </ol>
 */
public final class GuildRaidManager {

    /**
     * Null until init and after clear. Callers of get() must expect null.
     */
    private static GuildRaidManager instance;

    private final MinecraftServer server;
    private final List<GuildRaid> raids = new ArrayList<>();

    private GuildRaidManager(MinecraftServer server) {
        this.server = server;
    }

    public static void init(MinecraftServer server) {
        instance = new GuildRaidManager(server);
        // Clears leftover clones from earlier raids, since the new manager starts with no raids to
        // own them.
        GuildRaidClones.sweepOrphans(server);
    }

    public static void clear() { instance = null; }

    public static GuildRaidManager get() { return instance; }

    private GuildRaidLockouts lockouts() { return GuildRaidLockouts.get(server); }

    // ---- Queries ----------------------------------------------------------

    public boolean isInRaid(String guildId) {
        if (guildId == null) return false;
        // Returns on the first match, so a guild is expected to be in at most one raid.
        for (GuildRaid r : raids) if (r.involves(guildId)) return true;
        return false;
    }

    /** The active raid involving {@code guildId}, or {@code null} if none. */
    public GuildRaid raidInvolving(String guildId) {
        if (guildId == null) return null;
        for (GuildRaid r : raids) if (r.involves(guildId)) return r;
        return null;
    }

    /**
     * The active raid where {@code defenderGuildId} is the raided
     * party AND the raid is currently in
     * {@link GuildRaidState#OPT_IN}, or {@code null} otherwise.
     */
    public GuildRaid defendableRaid(String defenderGuildId) {
        if (defenderGuildId == null) return null;
        for (GuildRaid r : raids) {
            if (defenderGuildId.equals(r.defenderGuildId())
                    && r.isAcceptingVolunteers()) return r;
        }
        return null;
    }

    /** The raid this player has joined as a raider, or {@code null}
     *  if they are not in one. */
    public GuildRaid raidWithParticipant(UUID player) {
        if (player == null) return null;
        for (GuildRaid r : raids) {
            if (r.participants().contains(player)) return r;
        }
        return null;
    }

    /**
     * If {@code player} is a raider in a running raid, resolves that
     * raid as a LOSS.
     *
     * @return true if their raid was forfeited
     */
    public boolean forfeitByLeaving(UUID player) {
        GuildRaid r = raidWithParticipant(player);
        if (r == null) return false;
        // Any phase counts, including OPT_IN and COUNTDOWN. The lockout is applied when the raid
        // is removed.
        r.resolveLoss();
        return true;
    }

    /** Death hook — counts a volunteered defender's death as a fall. */
    public void notePlayerDeath(ServerPlayer player) {
        if (player == null) return;
        for (GuildRaid r : raids) {
            // Stops at the first raid that claims the player as a fighting volunteer.
            if (r.noteVolunteerDeath(player)) return;
        }
    }

    /** Disconnect hook — counts a volunteered defender's disconnect
     *  as a fall. */
    public void notePlayerDisconnect(UUID player) {
        if (player == null) return;
        for (GuildRaid r : raids) {
            if (r.noteVolunteerDisconnect(player)) return;
        }
    }

    /**
     * Resolves the raid touching {@code guildId} as a WIN for the
     * attackers. Returns false if no raid involves this guild or the
     * raid has not yet entered ACTIVE.
     */
    public boolean forceWin(String guildId) {
        GuildRaid r = raidInvolving(guildId);
        if (r == null) return false;
        return r.forceWin();
    }

    /**
     * Restores a player who logs in with a leftover raid stash, clearing
     * their raid and surface travel state. Skipped when the player is
     * currently a participant in a live raid.
     */
    public void restoreStrandedOnLogin(ServerPlayer player) {
        // A raider reconnecting mid-raid keeps their stash until the raid's own finish restores
        // it.
        if (raidWithParticipant(player.m_20148_()) != null) return;
        GuildRaidVault vault = GuildRaidVault.get(server);
        if (vault.has(player)) {
            GuildRaidParticipant.clear(player);
            SurfaceTravelData.clear(player);
            vault.restore(player);
        }
    }

    // ---- Declare / abort --------------------------------------------------

    /**
     * Attempts to open a raid, gated by {@link RaidCheck#canRaid}. The
     * target planet is the defender guild's claimed cell.
     */
    public RaidCheck.Result declare(String attackerGuildId, String defenderGuildId,
                                    java.util.UUID initiator) {
        RaidCheck.Result gate = RaidCheck.canRaid(server,
                GuildManager.byId(attackerGuildId),
                GuildManager.byId(defenderGuildId), this, lockouts());
        if (!gate.ok()) return gate;

        // The id may be null or empty when the defender holds no cell. The raid then resolves as a
        // loss on entering ACTIVE.
        String planetId = GeneratedPlanetClaims.get(server)
                .claimedByGuild(defenderGuildId);
        GuildRaid raid = new GuildRaid(server, attackerGuildId, defenderGuildId, planetId, initiator);
        raids.add(raid);
        LoggingHandler.sulog.info("[GuildRaid] Declared: attacker={} defender={} planet={}",
                attackerGuildId, defenderGuildId, planetId);
        return RaidCheck.Result.OK;
    }

    /** Abort any raid involving {@code guildId}. */
    public boolean abort(String guildId) {
        GuildRaid r = raidInvolving(guildId);
        if (r == null) return false;
        r.abort();
        return true;
    }

    // ---- Tick -------------------------------------------------------------

    public void tick() {
        if (raids.isEmpty()) return;
        // Ticks run over a snapshot. Removal happens only in the iterator pass below.
        for (GuildRaid r : new ArrayList<>(raids)) r.tick();

        Iterator<GuildRaid> it = raids.iterator();
        while (it.hasNext()) {
            GuildRaid r = it.next();
            // Lockouts are recorded only on removal, after the FINISHED tail, not at the moment of
            // resolution.
            if (r.isDone()) {
                applyOutcomeLockout(r);
                it.remove();
            }
        }
    }

    /**
     * Records the pair lockout for a finished raid in
     * {@link GuildRaidLockouts}: the success duration on a WIN, the
     * failure duration otherwise.
     */
    private void applyOutcomeLockout(GuildRaid r) {
        GuildRaid.Outcome outcome = r.outcome();
        // A raid removed without an outcome records no lockout.
        if (outcome == null) return;
        // Anything but WIN, including ABORTED, takes the failure duration.
        long duration = outcome == GuildRaid.Outcome.WIN
                ? GuildManager.config().raidSuccessLockoutMillis
                : GuildManager.config().raidFailureLockoutMillis;
        lockouts().set(r.attackerGuildId(), r.defenderGuildId(), duration);
        LoggingHandler.sulog.info("[GuildRaid] Resolved {}: attacker={} defender={} lockoutMillis={}",
                outcome, r.attackerGuildId(), r.defenderGuildId(), Math.max(0L, duration));
    }
}
