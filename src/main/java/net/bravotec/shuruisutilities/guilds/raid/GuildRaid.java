package net.bravotec.shuruisutilities.guilds.raid;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.shuruisutilities.core.misc.SafeSpotResolver;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.guilds.raid.clone.GuildRaidClones;
import net.bravotec.shuruisutilities.space.GeneratedPlanetClaims;
import net.bravotec.shuruisutilities.space.GeneratedPlanets;
import net.bravotec.shuruisutilities.space.PlanetSpawnModule;
import net.bravotec.shuruisutilities.space.SurfaceDimension;
import net.bravotec.shuruisutilities.space.SurfaceStamp;
import net.bravotec.shuruisutilities.space.SurfaceTravelData;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * A live guild raid, driven by a small state machine:
 *
 * <pre>
 * OPT_IN (optional)  →  COUNTDOWN  →  ACTIVE  →  FINISHED
 * </pre>
 *
 * <p>The OPT_IN phase sends online defenders a clickable chat prompt;
 * during the {@code raidDefenderOptInSeconds} window any defender
 * calling {@code /guild raiddefend} volunteers as a real player in the
 * raid. If no defender is online when the raid is declared, OPT_IN is
 * skipped and the defenders are represented by clones only.</p>
 *
 * <p>Resolution:</p>
 * <ul>
 *   <li><b>Full wipe:</b> every volunteer in the fight and every clone
 *       is down → WIN.</li>
 *   <li><b>Survive timeout:</b> {@code raidTimeLimitSeconds} elapses
 *       first → LOSS.</li>
 *   <li><b>No raiders online</b> when the fight starts, or no defenders
 *       to fight → WIN.</li>
 * </ul>
 */
public final class GuildRaid {

    /**
     * ABORTED is applied through abort() only; the manager records the failure lockout for it just
     * as for LOSS.
     */
    public enum Outcome { WIN, LOSS, ABORTED }

    private final MinecraftServer server;
    private final String attackerGuildId;
    private final String defenderGuildId;

    /** The defender guild's claimed cell, captured at declare time. */
    private final String targetPlanetId;

    /**
     * The constructor always overwrites this; it picks OPT_IN or COUNTDOWN.
     */
    private GuildRaidState state = GuildRaidState.COUNTDOWN;

    // --- OPT_IN state ---
    private final Set<UUID> volunteers = new LinkedHashSet<>();

    // --- ACTIVE state volunteer tracking ---
    /** Subset of {@link #volunteers} who actually got transposed into the
     *  arena (i.e., were online and validly in the defender roster). */
    private final Set<UUID> volunteersInFight = new LinkedHashSet<>();
    /** Volunteers who have since died (or disconnected) during ACTIVE. */
    private final Set<UUID> volunteersDefeated = new HashSet<>();

    // --- Timer state ---
    /** Server ticks remaining in the current phase. */
    private int phaseTimer;
    /** Server ticks elapsed since entering ACTIVE (for survive-timeout). */
    private int activeTicks;

    // --- Fight state (populated on entering ACTIVE) ---
    private GuildRaidClones clones;

    // --- Outcome state ---
    /** Raiders taking part in the raid. */
    private final Set<UUID> participants = new LinkedHashSet<>();

    private Outcome outcome;

    public GuildRaid(MinecraftServer server, String attackerGuildId, String defenderGuildId,
                     String targetPlanetId, UUID initiator) {
        this.server = server;
        this.attackerGuildId = attackerGuildId;
        this.defenderGuildId = defenderGuildId;
        this.targetPlanetId = targetPlanetId;
        // A null initiator leaves participants empty, and enterActive then finds no raiders and
        // resolves a win.
        if (initiator != null) participants.add(initiator);

        // Branch to OPT_IN only if the config opt-in window is positive and
        // at least one defender is currently online. Otherwise skip straight
        // to COUNTDOWN.
        int optInSeconds = GuildManager.config().raidDefenderOptInSeconds;
        // The online check runs once, at declaration. Defenders who log in later get no prompt and
        // cannot volunteer.
        if (optInSeconds > 0 && anyDefenderOnline()) {
            this.state = GuildRaidState.OPT_IN;
            // Seconds to ticks at 20 per tick-second, e.g. 30 s gives 600 ticks.
            this.phaseTimer = optInSeconds * 20;
            announceOptIn(optInSeconds);
        } else {
            this.state = GuildRaidState.COUNTDOWN;
            // A countdown of zero or less is clamped to one second (20 ticks), so the fight never
            // starts on the declaring tick.
            this.phaseTimer = Math.max(1, GuildManager.config().raidCountdownSeconds) * 20;
        }
    }

    private boolean anyDefenderOnline() {
        Guild defender = GuildManager.byId(defenderGuildId);
        if (defender == null) return false;
        // True as soon as any member resolves to an online player.
        for (String uuidStr : defender.members.keySet()) {
            if (playerFor(uuidStr) != null) return true;
        }
        return false;
    }

    private ServerPlayer playerFor(String uuidStr) {
        // A malformed member key is treated like an offline player, not an error.
        try {
            return server.m_6846_().m_11259_(UUID.fromString(uuidStr));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String attackerGuildId() { return attackerGuildId; }
    public String defenderGuildId() { return defenderGuildId; }
    public String targetPlanetId() { return targetPlanetId; }
    public GuildRaidState state() { return state; }
    public Outcome outcome() { return outcome; }
    public Set<UUID> participants() { return participants; }

    // ---- OPT_IN API ----

    /** True while the raid is in the defender opt-in window. */
    public boolean isAcceptingVolunteers() { return state == GuildRaidState.OPT_IN; }

    /** True when {@code player} has volunteered for this raid. */
    public boolean hasVolunteer(UUID player) {
        // A null player is never a volunteer.
        return player != null && volunteers.contains(player);
    }

    /**
     * Adds {@code player} as a volunteer. Caller (command) is responsible
     * for verifying the player is a defender of the raid's target guild.
     * Returns true if accepted, false if already a volunteer or OPT_IN
     * is closed.
     */
    public boolean addVolunteer(UUID player) {
        if (player == null) return false;
        // Volunteers can only join during OPT_IN. Later calls are refused even for defenders.
        if (state != GuildRaidState.OPT_IN) return false;
        // The set's insertion order is the order bringVolunteersIn walks.
        return volunteers.add(player);
    }

    public boolean involves(String guildId) {
        return attackerGuildId.equals(guildId) || defenderGuildId.equals(guildId);
    }

    /**
     * FINISHED alone is not enough: the one-second tail set in finish must also run out.
     */
    public boolean isDone() { return state == GuildRaidState.FINISHED && phaseTimer <= 0; }

    /**
     * Seconds left in the current phase (rounded down). The fight counts up towards its survive
     * time limit, so ACTIVE shows the time to that limit (0 when there is none).
     */
    public int phaseSecondsRemaining() {
        if (state == GuildRaidState.ACTIVE) {
            long limitTicks = Math.max(0, GuildManager.config().raidTimeLimitSeconds) * 20L;
            return (int) Math.max(0, (limitTicks - activeTicks) / 20);
        }
        return Math.max(0, phaseTimer / 20);
    }

    /** Advance one server tick. */
    public void tick() {
        switch (state) {
            case OPT_IN -> {
                phaseTimer--;
                if (phaseTimer <= 0) {
                    state = GuildRaidState.COUNTDOWN;
                    // Same clamp as the constructor's COUNTDOWN branch. The countdown always
                    // follows a full opt-in window.
                    phaseTimer = Math.max(1, GuildManager.config().raidCountdownSeconds) * 20;
                }
            }
            case COUNTDOWN -> {
                phaseTimer--;
                // enterActive may itself resolve the raid, leaving state FINISHED rather than
                // ACTIVE.
                if (phaseTimer <= 0) enterActive();
            }
            case ACTIVE -> {
                activeTicks++;
                if (clones != null) clones.tick();

                // Full wipe — every spawned clone is dead AND every
                // volunteer who joined the fight is dead/disconnected.
                boolean clonesCleared = clones == null || !clones.anyAlive();
                // allVolunteersDefeated is true when no volunteer entered the fight, so a
                // clone-only fight ends as soon as the clones are gone.
                if (clonesCleared && allVolunteersDefeated()) {
                    messageRaiders(Component.m_237115_("message.dmz_ragnarok.core.guild_raid_defenders_fallen"));
                    resolveWin();
                    // The return skips the timeout check, so a wipe on the limit tick still counts
                    // as a WIN.
                    return;
                }
                // Survive timeout.
                int limit = GuildManager.config().raidTimeLimitSeconds;
                // The long cast keeps limit * 20 from overflowing int. A limit of zero or less
                // disables the timeout.
                if (limit > 0 && activeTicks >= (long) limit * 20L) {
                    resolveLoss();
                }
            }
            case FINISHED -> {
                if (phaseTimer > 0) phaseTimer--;
            }
            default -> { /* IDLE / unknown — nothing to do */ }
        }
    }

    private void enterActive() {
        state = GuildRaidState.ACTIVE;
        activeTicks = 0;

        ServerLevel surface = SurfaceDimension.level(server);
        String planetId = this.targetPlanetId;
        // Without a surface level or a target cell there is nowhere to fight, so the raid fails
        // for the attackers.
        if (surface == null || planetId == null || planetId.isEmpty()) {
            LoggingHandler.sulog.warn(
                    "[GuildRaid] Cannot enter ACTIVE: surface={} planet={}; resolving as loss.",
                    surface != null, planetId);
            resolveLoss();
            return;
        }

        // One landing point is shared by raiders and volunteers. Each player still gets their own
        // safe spot from it.
        Vec3 landing = SurfaceStamp.ensureAndLandingPos(server, surface, planetId);
        GuildRaidVault vault = GuildRaidVault.get(server);

        // Bring the online raiders in.
        int raiderCount = 0;
        // Raiders go in before volunteers because the clone count below depends on how many
        // raiders arrived.
        for (UUID id : participants) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) continue;
            bringRaiderIn(p, surface, landing, planetId, vault);
            raiderCount++;
        }
        // Volunteers are never moved when no raider arrived.
        if (raiderCount <= 0) {
            // Edge case: every raider logged out during countdown.
            LoggingHandler.sulog.info("[GuildRaid] No raiders entered (all offline); auto-win.");
            resolveWin();
            return;
        }

        // Transpose volunteers into the arena as real fighters.
        int volunteersIn = bringVolunteersIn(surface, landing, planetId);

        // Spawn clones only for the raiders who have no volunteer
        // counterpart: every volunteer pairs 1:1 with a raider.
        int cloneCount = Math.max(0, raiderCount - volunteersIn);
        clones = new GuildRaidClones(server, defenderGuildId, planetId);
        int spawned = cloneCount > 0 ? clones.spawn(surface, landing, cloneCount) : 0;

        // Also reached when clones were requested but none could spawn and no volunteer is
        // present.
        if (spawned <= 0 && volunteersIn <= 0) {
            // Nobody to fight: no volunteers made it in and no clones spawned.
            LoggingHandler.sulog.info(
                    "[GuildRaid] No defenders to fight (raiders={}, defenders empty?); auto-win.",
                    raiderCount);
            resolveWin();
            return;
        }

        if (spawned > 0) {
            messageRaiders(Component.m_237110_(
                    "message.dmz_ragnarok.core.guild_raid_defenders_rise",
                    Integer.toString(spawned)));
        }
    }

    private void messageRaiders(Component msg) {
        for (UUID id : participants) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) p.m_5661_(msg, false);
        }
    }

    private void messageDefenders(Component msg) {
        Guild defender = GuildManager.byId(defenderGuildId);
        if (defender == null) return;
        for (String uuidStr : defender.members.keySet()) {
            ServerPlayer p = playerFor(uuidStr);
            if (p != null) p.m_5661_(msg, false);
        }
    }

    /**
     * Announces the OPT_IN window to every online defender via a
     * clickable "click to defend" button in chat.
     */
    private void announceOptIn(int seconds) {
        Component prompt = Component.m_237110_(
                "message.dmz_ragnarok.core.guild_raid_under_attack",
                Integer.toString(seconds));
        Component button = Component.m_237115_(
                "message.dmz_ragnarok.core.guild_raid_defend_button")
                .m_130938_(s -> s
                        .m_131140_(ChatFormatting.GREEN)
                        .m_131136_(true)
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND, "/guild raiddefend")));
        // The prompt, a space and the clickable button go out as one chat line.
        Component full = Component.m_237119_().m_7220_(prompt)
                .m_7220_(Component.m_237113_(" ")).m_7220_(button);
        messageDefenders(full);
    }

    /**
     * Brings every online, validly-rostered volunteer into the arena.
     * Returns the count brought in — used by {@link #enterActive} to
     * decide how many clones to spawn as filler.
     */
    private int bringVolunteersIn(ServerLevel surface, Vec3 landing, String planetId) {
        Guild defender = GuildManager.byId(defenderGuildId);
        int brought = 0;
        for (UUID vid : volunteers) {
            ServerPlayer p = server.m_6846_().m_11259_(vid);
            if (p == null) continue;
            // Sanity: still a member of the defender guild? In case of
            // roster churn between OPT_IN and ACTIVE we just skip them.
            if (defender == null || !defender.isMember(vid)) continue;
            bringDefenderIn(p, surface, landing, planetId);
            volunteersInFight.add(vid);
            brought++;
        }
        return brought;
    }

    private boolean allVolunteersDefeated() {
        // containsAll on an empty set is true. E.g. in-fight {A,B} and defeated {A} gives false.
        return volunteersDefeated.containsAll(volunteersInFight);
    }

    /**
     * Called from the death hook with the player that just died.
     * Marks a fighting volunteer defeated; if every volunteer + clone is
     * now down, the next {@link #tick()} resolves as WIN.
     *
     * @return true if {@code player} is part of this raid's
     *         volunteered defending set
     */
    public boolean noteVolunteerDeath(ServerPlayer player) {
        UUID id = player.m_20148_();
        // Deaths outside ACTIVE are ignored, so no one can be marked defeated before the fight.
        if (state != GuildRaidState.ACTIVE) return false;
        if (!volunteersInFight.contains(id)) return false;
        // A repeat death is not re-announced, but it still returns true so the manager stops
        // looking at other raids.
        if (volunteersDefeated.add(id)) {
            SurfaceTravelData.clear(player);
            player.m_5661_(Component.m_237115_(
                    "message.dmz_ragnarok.core.guild_raid_defender_defeated"), false);
        }
        return true;
    }

    /**
     * Called when a volunteer disconnects mid-fight. We treat it as a
     * defeat for raid-resolution purposes. Returns true if the player
     * is in this raid's volunteered set.
     */
    public boolean noteVolunteerDisconnect(UUID player) {
        // No travel-data clear here, unlike a death, because only the UUID is available.
        if (state != GuildRaidState.ACTIVE) return false;
        if (!volunteersInFight.contains(player)) return false;
        volunteersDefeated.add(player);
        return true;
    }

    private void bringDefenderIn(ServerPlayer player, ServerLevel surface, Vec3 landing,
                                 String planetId) {
        var spot = SafeSpotResolver.resolve(surface, landing.f_82479_, landing.f_82480_, landing.f_82481_);
        player.m_8999_(surface, spot.x, spot.y, spot.z,
                player.m_146908_(), player.m_146909_());
        Vec3 centre = SurfaceDimension.cellCentre(planetId);
        SurfaceTravelData.setPlanet(player, planetId, centre.f_82479_, centre.f_82480_, centre.f_82481_);
        player.m_5661_(Component.m_237115_(
                "message.dmz_ragnarok.core.guild_raid_defender_joined"), false);
    }

    private void bringRaiderIn(ServerPlayer player, ServerLevel surface, Vec3 landing,
                               String planetId, GuildRaidVault vault) {
        // The stash is taken before teleport and before the entry kit, so the kit is not part of
        // what restore hands back.
        vault.store(player);

        var spot = SafeSpotResolver.resolve(surface, landing.f_82479_, landing.f_82480_, landing.f_82481_);
        player.m_8999_(surface, spot.x, spot.y, spot.z,
                player.m_146908_(), player.m_146909_());

        Vec3 centre = SurfaceDimension.cellCentre(planetId);
        SurfaceTravelData.setPlanet(player, planetId, centre.f_82479_, centre.f_82480_, centre.f_82481_);

        // The mark is cleared again in restoreAndReturnAll, or on login for a stranded raider.
        GuildRaidParticipant.mark(player);
        giveEntryKit(player);

        player.m_5661_(Component.m_237115_(
                "message.dmz_ragnarok.core.guild_raid_entered"), false);
    }

    /**
     * Hands the raider a single senzu bean (dropped at their feet if the
     * inventory is full) and tops up hunger/saturation.
     */
    private void giveEntryKit(ServerPlayer player) {
        ItemStack senzu = new ItemStack(senzuBeanItem(), 1);
        player.m_150109_().m_36054_(senzu);
        // Whatever the inventory could not take remains in the stack and is dropped at the
        // player's feet.
        if (!senzu.m_41619_()) player.m_36176_(senzu, false);

        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(20.0f);
    }

    private static Item senzuBeanItem() {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("dragonminez", "senzu_bean"));
        // Falls back to Items.f_42405_ when the registry yields null or Items.f_41852_.
        return item != null && item != Items.f_41852_ ? item : Items.f_42405_;
    }

    // ---- Outcome resolution -----------------------------------------------

    /** Every defender / clone is down — attackers hold the field. Grants
     *  destruction spoils and ticket rewards before tearing down the raid. */
    public void resolveWin() {
        // Spoils and tickets must come before finish. Tickets go into the vault stash, and finish
        // restores and empties it.
        grantDestructionSpoil();
        grantTicketRewards();
        finish(Outcome.WIN);
    }

    /** Ensures a ticket-reward failure is only logged once. */
    private static boolean ticketRewardFailureLogged = false;

    /**
     * Adds raid-win tickets to each online raider's vault stash via
     * {@link GuildRaidVault#addBonus}, so they are handed back on restore.
     * Skipped silently if the ticket item is not registered.
     */
    private void grantTicketRewards() {
        try {
            int amount = GuildManager.config().raidWinTicketReward;
            if (amount <= 0) return;

            Item ticket = raidTicketItem();
            if (ticket == null || ticket == Items.f_41852_) return;

            GuildRaidVault vault = GuildRaidVault.get(server);
            int rewarded = 0;
            for (UUID id : participants) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p == null) continue;
                // Only raiders with a stash are rewarded. An online raider whose stash is missing
                // gets nothing.
                if (!vault.has(p)) continue;
                vault.addBonus(p, new ItemStack(ticket, amount));
                rewarded++;
            }
            if (rewarded > 0) {
                messageRaiders(Component.m_237110_(
                        "message.dmz_ragnarok.core.guild_raid_tickets_granted",
                        Integer.toString(amount)));
            }
        } catch (Throwable t) {
            if (!ticketRewardFailureLogged) {
                ticketRewardFailureLogged = true;
                LoggingHandler.sulog.error(
                        "[GuildRaid] Failed to grant raid-win ticket reward; raid still resolves.", t);
            }
        }
    }

    private static Item raidTicketItem() {
        return ForgeRegistries.ITEMS
                .getValue(new ResourceLocation("dmz_ragnarok", "ss_ticket"));
    }

    /**
     * Grants destruction spoils on the target cell to the attacking guild,
     * for {@link PlanetSpawnModule#guildRaidSpoilsSeconds()} or permanently
     * when that is not positive. No-op for non-destructible cells or
     * planets already destroyed.
     */
    private void grantDestructionSpoil() {
        String pid = targetPlanetId;
        // A raid with no target cell resolves without spoils.
        if (pid == null || pid.isEmpty()) return;
        if (!GeneratedPlanets.isDestructible(pid)) return;
        GeneratedPlanetClaims claims = GeneratedPlanetClaims.get(server);
        if (claims.isDestroyed(pid)) return;

        long now = server.m_129783_().m_46467_();
        int seconds = PlanetSpawnModule.guildRaidSpoilsSeconds();
        // Non-positive duration means no expiry. Otherwise seconds become ticks added to now, e.g.
        // 3600 s gives now + 72000.
        long expiry = seconds <= 0 ? Long.MAX_VALUE : now + seconds * 20L;
        GuildRaidSpoils.get(server).grant(attackerGuildId, pid, now, expiry);

        Component msg;
        if (seconds <= 0) {
            msg = Component.m_237115_(
                    "message.dmz_ragnarok.core.guild_raid_spoils_granted_permanent");
        } else {
            // Rounded to whole hours with a floor of 1. E.g. 5400 s shows 2, and 1000 s shows 1,
            // not 0.
            int hours = Math.max(1, (int) Math.round(seconds / 3600.0));
            msg = Component.m_237110_(
                    "message.dmz_ragnarok.core.guild_raid_spoils_granted",
                    Integer.toString(hours));
        }
        messageRaiders(msg);
    }

    /** Resolves the raid as a loss for the attackers. */
    public void resolveLoss() { finish(Outcome.LOSS); }

    /** Cancelled. No winner. */
    public void abort() { finish(Outcome.ABORTED); }

    /**
     * Force-win, equivalent to the fight ending in a full-wipe WIN.
     * Only valid while the raid is in ACTIVE state; returns false
     * otherwise.
     */
    public boolean forceWin() {
        if (state != GuildRaidState.ACTIVE) return false;
        // Only allowed from ACTIVE, so an OPT_IN or COUNTDOWN raid cannot be force-won.
        resolveWin();
        return true;
    }

    private void finish(Outcome result) {
        // The first outcome wins. Later resolve or abort calls do not re-run teardown, though
        // resolveWin's spoils and tickets run before this guard.
        if (state == GuildRaidState.FINISHED) return;
        outcome = result;
        state = GuildRaidState.FINISHED;
        // Gives the manager a 20-tick window to see FINISHED before isDone lets it drop the raid.
        phaseTimer = 20; // one-second tail before the manager removes the raid
        // Clones go before players are returned. A clone failure is logged and never blocks
        // restoring raiders.
        despawnClones();
        restoreAndReturnAll();
    }

    private void despawnClones() {
        if (clones == null) return;
        try {
            clones.despawnAll();
        } catch (Throwable t) {
            LoggingHandler.sulog.error(
                    "[GuildRaid] Failed to despawn clones on finish; continuing.", t);
        } finally {
            // Nulled even on failure, so teardown never tries to despawn the same clones twice.
            clones = null;
        }
    }

    private void restoreAndReturnAll() {
        GuildRaidVault vault = GuildRaidVault.get(server);
        for (UUID id : participants) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) continue; // offline — stash retained for next login
            // Each raider is handled on their own, so one failed restore does not stop the rest.
            try {
                GuildRaidParticipant.clear(p);
                SurfaceTravelData.clear(p);
                vault.restore(p);
            } catch (Throwable t) {
                LoggingHandler.sulog.error(
                        "[GuildRaid] Failed to restore raider {} on resolve; stash retained.",
                        p.m_36316_().getName(), t);
            }
        }
    }
}
