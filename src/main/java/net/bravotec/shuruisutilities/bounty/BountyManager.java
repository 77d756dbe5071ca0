/*
 * Keeps player bounty pools keyed by target UUID string and runs their life cycle. setBounty takes
 * Zeni from the setter and adds it to the target's pool, accept adds a hunter, onDeath pays the
 * whole pool to an accepted hunter who kills the target, and clear refunds contributors. Each
 * operation has two paths chosen by ShardBounties.active(): locally it edits the in-memory map and
 * writes bounties.json through save(); in shared mode it runs on the ShardExecutor, mutates or
 * claims the shared row, and then uses runOnMain to update the map and message players. The data
 * map is the cache that poolOn, pvpForced and list read, and applyRemoteChanges updates it from
 * changes made on other servers. Until load() runs, the map is empty.
 */
package net.bravotec.shuruisutilities.bounty;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.shard.ShardBounties;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.tasks.TaskProgressEvents;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Player bounty pools: contributors fund a pool on a target, and an accepted
 * hunter who kills the target claims the whole pool. Stored locally in a JSON
 * file, or in shared rows when shard bounties are active.
 */
public final class BountyManager extends ServerEventHandler {

    /**
     * One bounty: the target's display name, the running pool total, each contributor's UUID
     * string mapped to the sum they paid, and the UUID strings of accepted hunters; fromJson
     * replaces null collections read from shared rows.
     */
    public static class Entry {
        public String targetName = "";
        /**
         * setBounty adds each amount to both pool and the setter's contribution, so for bounties
         * built here pool equals the contributions' sum; onDeath pays from pool while clear
         * refunds from contributions.
         */
        public long pool = 0L;
        public Map<String, Long> contributions = new HashMap<>();
        public Set<String> hunters = new HashSet<>();
    }

    /**
     * Root object written to bounties.json; keys are target UUID strings.
     */
    public static class BountyData {
        public Map<String, Entry> bounties = new HashMap<>();
    }

    /** Read view for the listing GUI. */
    public record BountyView(String targetName, long pool, int hunterCount, boolean viewerAccepted, boolean viewerIsTarget) {}

    /**
     * Replaced wholesale by load() and edited in place elsewhere; in shared mode the worker tasks
     * touch it only inside runOnMain.
     */
    private BountyData data = new BountyData();

    /** Pool at which PvP becomes forced against this player. */
    public static final long FORCE_PVP_THRESHOLD = 10_000L;

    /** Current bounty pool on {@code target}; 0 if none. */
    public long poolOn(UUID target) {
        // Reads only the cached map, so in shared mode it reflects the last local update or
        // applied remote change.
        Entry e = data.bounties.get(target.toString());
        return e == null ? 0L : e.pool;
    }

    /**
     * PvP vs {@code target} is forced once their pool reaches
     * {@link #FORCE_PVP_THRESHOLD}.
     */
    public boolean pvpForced(UUID target) {
        // A missing bounty counts as 0 and is never forced; a pool of 9,999 is not forced while
        // 10,000 is.
        return poolOn(target) >= FORCE_PVP_THRESHOLD;
    }

    /**
     * Resolved under the mod's data directory on each call.
     */
    private static File file() {
        return new File(ShuruisUtilities.getSUDirectory(), "bounties.json");
    }

    public void load() {
        BountyData loaded = DataManager.load(BountyData.class, file());
        // Both a null result and a file whose bounties field is absent fall back to an empty
        // state.
        if (loaded != null && loaded.bounties != null) {
            data = loaded;
        } else {
            data = new BountyData();
            // Create the file now so it exists on a fresh install.
            // (Skipped in shared mode, where the shared rows hold the state.)
            if (!ShardBounties.active()) save();
        }
        // The local entries are serialized and passed to importLocal before the shared rows are
        // read, and the rows, not the file, then become data.
        if (ShardBounties.active()) {
            // Import any pre-existing local bounties, then load
            // the shared rows as the live state.
            Map<String, String> localJson = new LinkedHashMap<>();
            for (Map.Entry<String, Entry> e : data.bounties.entrySet()) {
                localJson.put(e.getKey(), toJson(e.getValue()));
            }
            ShardBounties.importLocal(localJson);

            BountyData shared = new BountyData();
            for (Map.Entry<String, String> e : ShardBounties.loadAll().entrySet()) {
                // Rows that fail to parse are logged by fromJson and left out of the live map.
                Entry en = fromJson(e.getValue());
                if (en != null) shared.bounties.put(e.getKey(), en);
            }
            data = shared;

            // Settle any payouts still pending, off the server thread.
            long start = EconomyManager.startingBalance();
            // The task is only submitted, not awaited, so load returns before pending payouts
            // settle; the starting balance is read beforehand on the calling thread.
            ShardExecutor.submit(() -> ShardBounties.settleAllPending(start));
        }
        // Counts pools in whichever state ended up in data.
        LoggingHandler.sulog.info("[Bounty] Loaded {} bounty pool(s){}", data.bounties.size(),
                ShardBounties.active() ? " (shared)" : "");
    }

    /**
     * Writes the whole map; it is also called at shutdown in shared mode, which writes the cached
     * shared state to the local file.
     */
    public void save() {
        DataManager.save(data, file());
    }

    private static String toJson(Entry e) {
        return DataManager.getGson().toJson(e);
    }

    /**
     * Returns null instead of throwing for bad or empty JSON, so every caller must treat null as
     * an unreadable row.
     */
    private static Entry fromJson(String json) {
        try {
            Entry e = DataManager.getGson().fromJson(json, Entry.class);
            if (e == null) return null;
            // Guard against rows missing collections.
            if (e.contributions == null) e.contributions = new HashMap<>();
            if (e.hunters == null) e.hunters = new HashSet<>();
            return e;
        } catch (Throwable t) {
            LoggingHandler.sulog.error("[Bounty] A shared bounty could not be read: {}", t.toString());
            return null;
        }
    }

    /** Applies cross-server changes to the live in-memory state. */
    public void applyRemoteChanges(List<ShardBounties.Change> changes) {
        // A null json drops the target's bounty; otherwise the parsed entry replaces the cached
        // one, and an unreadable row leaves the old cache entry untouched.
        for (ShardBounties.Change change : changes) {
            try {
                if (change.json() == null) {
                    data.bounties.remove(change.target());
                } else {
                    Entry e = fromJson(change.json());
                    if (e != null) data.bounties.put(change.target(), e);
                }
            } catch (Throwable t) {
                LoggingHandler.sulog.error("[Bounty] Could not apply a change to {}: {}", change.target(), t.toString());
            }
        }
    }

    /** Adds to (or opens) the setter's bounty pool on {@code target}. */
    public void setBounty(ServerPlayer setter, GameProfile target, long amount) {
        // Zero and negative amounts are refused before any Zeni is taken.
        if (amount <= 0) { ChatOutputHandler.chatError(setter, "Bounty amount must be positive."); return; }
        if (target.getId().equals(setter.m_20148_())) {
            ChatOutputHandler.chatError(setter, "You cannot set a bounty on yourself.");
            return;
        }
        // Same key shape that poolOn, accept and onDeath look up.
        String key = target.getId().toString();

        // The setter's UUID, the target name and the server are captured here because the task
        // below runs on the shard worker and reports back through runOnMain.
        if (ShardBounties.active()) {
            UUID setterId = setter.m_20148_();
            String targetName = target.getName();
            net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();

            ShardExecutor.submit(() -> {
                // Take the Zeni first; nothing is placed if the setter can't pay.
                if (!EconomyManager.trySpend(setterId, amount)) {
                    // The balance is read on the worker, and the error is sent on the server
                    // thread only if the setter is still online.
                    long balance = EconomyManager.getBalance(setterId);
                    runOnMain(server, () -> {
                        ServerPlayer p = onlinePlayer(server, setterId);
                        if (p != null)
                            ChatOutputHandler.chatError(p,
                                    "You don't have enough. Your balance: " + EconomyManager.format(balance));
                    });
                    return;
                }
                // Single-element arrays let the mutate lambda hand results out, since a lambda
                // cannot assign captured locals.
                boolean[] wasExisting = {false};
                // An absent row (null) or an unreadable one both start from a fresh Entry, so an
                // unreadable row is replaced by one holding only this contribution.
                String written = ShardBounties.mutate(key, current -> {
                    Entry ent = current == null ? new Entry() : fromJson(current);
                    if (ent == null) ent = new Entry();
                    wasExisting[0] = current != null;
                    // A null profile name keeps the stored name.
                    ent.targetName = targetName != null ? targetName : ent.targetName;
                    ent.pool += amount;
                    // merge adds to the setter's earlier contribution: 500 then 300 from one
                    // setter records 800 under their UUID and raises the pool by 800 in total.
                    ent.contributions.merge(setterId.toString(), amount, Long::sum);
                    return toJson(ent);
                });
                if (written == null) {
                    // The bounty row wasn't written: return the spent Zeni.
                    boolean back = ShardBounties.payDurable(setterId, amount,
                            EconomyManager.startingBalance());
                    // back picks the wording: true says the Zeni is already returned, false says
                    // it will be returned later.
                    runOnMain(server, () -> {
                        ServerPlayer p = onlinePlayer(server, setterId);
                        if (p != null)
                            ChatOutputHandler.chatError(p, back
                                    ? "Could not place the bounty right now. Your Zeni has been returned."
                                    : "Could not place the bounty right now. Your Zeni will be returned shortly.");
                    });
                    return;
                }
                // The cache takes the row as written, which can include other servers'
                // contributions, so the reported total can exceed this setter's amount.
                Entry parsed = fromJson(written);
                Entry bounty = parsed == null ? new Entry() : parsed;
                boolean existed = wasExisting[0];
                // The cache update, confirmation and broadcast happen only after the row was
                // written, so a failed placement produces no announcement.
                runOnMain(server, () -> {
                    data.bounties.put(key, bounty);
                    ServerPlayer p = onlinePlayer(server, setterId);
                    if (p != null)
                        ChatOutputHandler.chatConfirmation(p, "You placed a " + EconomyManager.format(amount)
                                + " bounty on " + bounty.targetName + ". Total pool: "
                                + EconomyManager.format(bounty.pool) + ".");
                    announcePlaced(bounty, existed);
                });
            });
            return;
        }

        // Local path: the Zeni is taken first, then the pool grows and the file is saved before
        // anyone is told.
        if (!EconomyManager.trySpend(setter.m_20148_(), amount)) {
            ChatOutputHandler.chatError(setter, "You don't have enough. Your balance: "
                    + EconomyManager.format(EconomyManager.getBalance(setter.m_20148_())));
            return;
        }
        // Checked before computeIfAbsent so the announcement can tell a new bounty from a raised
        // one.
        boolean existing = data.bounties.containsKey(key);
        Entry e = data.bounties.computeIfAbsent(key, k -> new Entry());
        e.targetName = target.getName() != null ? target.getName() : e.targetName;
        e.pool += amount;
        e.contributions.merge(setter.m_20148_().toString(), amount, Long::sum);
        save();
        ChatOutputHandler.chatConfirmation(setter, "You placed a " + EconomyManager.format(amount)
                + " bounty on " + e.targetName + ". Total pool: " + EconomyManager.format(e.pool) + ".");
        announcePlaced(e, existing);
    }

    /**
     * For a new bounty the pool equals the opening amount, so either wording reports the current
     * pool.
     */
    private static void announcePlaced(Entry e, boolean existing) {
        if (existing) {
            // Bounties stack: announce the new total.
            broadcast("&eThe bounty on &6" + e.targetName + " &ehas risen to &6" + EconomyManager.format(e.pool) + "&e!");
        } else {
            broadcast("&eA bounty of &6" + EconomyManager.format(e.pool) + " &ehas been placed on &6"
                    + e.targetName + "&e!");
        }
    }

    /** Marks {@code hunter} as accepting the bounty on {@code target}. */
    public void accept(ServerPlayer hunter, UUID target) {
        // Self-hunting is refused before any lookup.
        if (target.equals(hunter.m_20148_())) {
            ChatOutputHandler.chatError(hunter, "You cannot hunt yourself.");
            return;
        }
        String key = target.toString();
        String hunterId = hunter.m_20148_().toString();

        if (ShardBounties.active()) {
            UUID hunterUuid = hunter.m_20148_();
            net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            ShardExecutor.submit(() -> {
                // Any outcome other than NONE or ALREADY with no written row, including -1 if the
                // lambda never ran, ends in the generic retry message.
                final int NONE = 0, ALREADY = 1, ADDED = 2;
                int[] outcome = {-1};
                Entry[] result = {null};
                String written = ShardBounties.mutate(key, current -> {
                    // NONE and ALREADY return null from the lambda; the server-thread block tells
                    // them apart by outcome because written is then null.
                    if (current == null) { outcome[0] = NONE; return null; }
                    Entry ent = fromJson(current);
                    // A bounty that won't parse is reported as "no bounty".
                    if (ent == null) { outcome[0] = NONE; return null; }
                    // Set.add returns false for a duplicate, which marks the hunter as already
                    // accepted.
                    if (!ent.hunters.add(hunterId)) { outcome[0] = ALREADY; result[0] = ent; return null; }
                    outcome[0] = ADDED;
                    result[0] = ent;
                    return toJson(ent);
                });
                int outcomeFinal = outcome[0];
                Entry alreadyEntry = result[0];
                runOnMain(server, () -> {
                    ServerPlayer p = onlinePlayer(server, hunterUuid);
                    // A non-null written takes priority over the outcome codes.
                    if (written != null) {
                        Entry updated = fromJson(written);
                        if (updated != null) data.bounties.put(key, updated);
                        if (p != null)
                            ChatOutputHandler.chatConfirmation(p, "You are now hunting "
                                    + (updated == null ? "" : updated.targetName) + " for "
                                    + EconomyManager.format(updated == null ? 0L : updated.pool) + ".");
                    } else if (outcomeFinal == NONE) {
                        // The shared row is missing or unreadable, so the cached entry is dropped
                        // too.
                        data.bounties.remove(key);
                        if (p != null) ChatOutputHandler.chatError(p, "There is no bounty on that player.");
                    } else if (outcomeFinal == ALREADY) {
                        if (p != null)
                            ChatOutputHandler.chatConfirmation(p, "You have already accepted the bounty on "
                                    + (alreadyEntry == null ? "" : alreadyEntry.targetName) + ".");
                    } else {
                        if (p != null) ChatOutputHandler.chatError(p, "Could not accept the bounty right now. Please try again.");
                    }
                });
            });
            return;
        }

        // Local path: the same checks on the cached entry; a duplicate accept does not save.
        Entry e = data.bounties.get(key);
        if (e == null) { ChatOutputHandler.chatError(hunter, "There is no bounty on that player."); return; }
        if (!e.hunters.add(hunterId)) {
            ChatOutputHandler.chatConfirmation(hunter, "You have already accepted the bounty on " + e.targetName + ".");
            return;
        }
        save();
        ChatOutputHandler.chatConfirmation(hunter, "You are now hunting " + e.targetName + " for "
                + EconomyManager.format(e.pool) + ".");
    }

    /**
     * Admin: clears a bounty and refunds its contributions. In shared mode
     * the bounty is claimed for payout to its contributors; refunds that
     * can't be settled right away stay queued.
     */
    public void clear(CommandSourceStack src, UUID target, String targetName) {
        String key = target.toString();

        // The claim passes null as its condition and a payee builder listing every contributor,
        // and each owed payout is then settled one at a time.
        if (ShardBounties.active()) {
            net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            long start = EconomyManager.startingBalance();
            ShardExecutor.submit(() -> {
                // Claim the bounty with every contributor as payee, then
                // settle each refund; unsettled ones are reported as pending.
                ShardBounties.ClaimPayoutResult r = ShardBounties.claimForPayout(key, null, json -> {
                    Entry entry = fromJson(json);
                    if (entry == null) return List.of();
                    List<ShardBounties.Payee> owed = new ArrayList<>();
                    for (Map.Entry<String, Long> con : entry.contributions.entrySet()) {
                        // Null or non-positive contributions are skipped, so a bounty with none
                        // yields an empty payee list.
                        long amt = con.getValue() == null ? 0L : con.getValue();
                        if (amt > 0) owed.add(new ShardBounties.Payee(con.getKey(), amt));
                    }
                    return owed;
                });
                long refundedNow = 0L, pending = 0L;
                if (r != null) {
                    for (ShardBounties.OwedPayout o : r.owed()) {
                        // A zero result adds that payout's whole amount to pending: owed 300 and
                        // 200 with only the first settling gives refundedNow 300 and pending 200.
                        long got = ShardBounties.settlePayout(o.id(), start);
                        if (got > 0L) refundedNow += got;
                        else pending += o.amount();
                    }
                }
                // -1 is reportClear's no-bounty marker, used when the claim returned null.
                long refundedFinal = r == null ? -1L : refundedNow;
                long pendingFinal = pending;
                runOnMain(server, () -> {
                    // The cached entry is dropped whatever the claim result.
                    data.bounties.remove(key);
                    reportClear(src, targetName, refundedFinal, pendingFinal);
                });
            });
            return;
        }

        // Local path: the entry is removed and refunded, and save runs only when something was
        // removed.
        Entry e = data.bounties.remove(key);
        long refunded = e == null ? -1L : refundContributions(e);
        if (e != null) save();
        reportClear(src, targetName, refunded, 0L);
    }

    /** Refunds every contributor in {@code e}; returns the total refunded. */
    private static long refundContributions(Entry e) {
        // Keys that are not UUIDs make UUID.fromString throw IllegalArgumentException and are
        // skipped uncounted, so the total can fall short of the pool.
        long refunded = 0L;
        for (Map.Entry<String, Long> c : e.contributions.entrySet()) {
            long amt = c.getValue() == null ? 0L : c.getValue();
            if (amt <= 0) continue;
            try { EconomyManager.add(UUID.fromString(c.getKey()), amt); refunded += amt; }
            catch (IllegalArgumentException ignored) { }
        }
        return refunded;
    }

    private static void reportClear(CommandSourceStack src, String targetName, long refunded, long pending) {
        // refunded below zero means no bounty; pending above zero adds the queued note.
        if (refunded < 0) {
            ChatOutputHandler.chatError(src, "There is no bounty on " + targetName + ".");
        } else if (pending > 0L) {
            ChatOutputHandler.chatConfirmation(src, "Cleared the bounty on " + targetName + " and refunded "
                    + EconomyManager.format(refunded) + " to contributors. A further "
                    + EconomyManager.format(pending) + " is queued and will be paid to its contributors shortly.");
        } else {
            ChatOutputHandler.chatConfirmation(src, "Cleared the bounty on " + targetName + " and refunded "
                    + EconomyManager.format(refunded) + " to contributors.");
        }
    }

    /** @return all live bounties, for the listing GUI. */
    public List<BountyView> list(UUID viewer) {
        // The viewer flags compare the viewer's UUID string with the map key and with the hunter
        // set.
        List<BountyView> out = new ArrayList<>();
        for (Map.Entry<String, Entry> me : data.bounties.entrySet()) {
            Entry e = me.getValue();
            boolean isTarget = me.getKey().equals(viewer.toString());
            boolean accepted = e.hunters.contains(viewer.toString());
            out.add(new BountyView(e.targetName, e.pool, e.hunters.size(), accepted, isTarget));
        }
        // Sorted case-insensitively by target name, so map iteration order never reaches the GUI.
        out.sort((a, b) -> a.targetName().compareToIgnoreCase(b.targetName()));
        return out;
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        // Only a player killed by another player counts; the same object or equal UUIDs exit.
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer killer) || killer == victim) return;
        if (killer.m_20148_().equals(victim.m_20148_())) return;

        String victimKey = victim.m_20148_().toString();
        String killerKey = killer.m_20148_().toString();
        Entry e = data.bounties.get(victimKey);
        // The cached entry gates the claim: no bounty, or a killer who never accepted, ends here
        // before any shared access.
        if (e == null || !e.hunters.contains(killerKey)) return;

        // Allies can't claim bounties on each other.
        if (BountyAllies.areAllies(killer, victim)) {
            // The killer gets a translated refusal naming the victim, and the bounty is left in
            // place.
            killer.m_213846_(Component.m_237110_("bounty.dmz_ragnarok.ally_refused",
                    victim.m_36316_().getName()));
            return;
        }

        // In shared mode the bounty is claimed conditionally so only one
        // kill pays out. The local flow removes the entry before paying.
        if (ShardBounties.active()) {
            UUID killerId = killer.m_20148_();
            String killerName = killer.m_36316_().getName();
            String victimName = victim.m_36316_().getName();
            net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            long start = EconomyManager.startingBalance();
            ShardExecutor.submit(() -> {
                // The condition re-checks hunter membership on the stored row rather than the
                // cached entry, and the payee builder gives the whole pool to the killer, or no
                // payee for an empty pool.
                ShardBounties.ClaimPayoutResult r = ShardBounties.claimForPayout(victimKey,
                        json -> {
                            Entry en = fromJson(json);
                            return en != null && en.hunters.contains(killerKey);
                        },
                        json -> {
                            Entry en = fromJson(json);
                            long pool = en == null ? 0L : en.pool;
                            return pool > 0
                                    ? List.of(new ShardBounties.Payee(killerKey, pool))
                                    : List.of();
                        });
                // A null claim drops the cached entry without paying or announcing.
                if (r == null) {
                    runOnMain(server, () -> data.bounties.remove(victimKey));
                    return;
                }
                long landed = 0L;
                long owedTotal = 0L;
                // A 12,000 pool that does not settle gives owedTotal 12,000 and landed 0, so the
                // killer gets the queued message instead of a broadcast.
                for (ShardBounties.OwedPayout o : r.owed()) {
                    owedTotal += o.amount();
                    landed += ShardBounties.settlePayout(o.id(), start);
                }
                long landedFinal = landed, owedFinal = owedTotal;
                runOnMain(server, () -> {
                    data.bounties.remove(victimKey);
                    // Task progress is credited with the full owed amount even while the payout is
                    // still queued.
                    if (owedFinal > 0L) TaskProgressEvents.onZeniEarned(killerId, owedFinal);
                    if (landedFinal > 0L) {
                        broadcast("&6" + killerName + " &eclaimed the &6" + EconomyManager.format(landedFinal)
                                + " &ebounty on &6" + victimName + "&e!");
                    } else if (owedFinal > 0L) {
                        ServerPlayer p = onlinePlayer(server, killerId);
                        if (p != null)
                            ChatOutputHandler.chatConfirmation(p, "Your " + EconomyManager.format(owedFinal)
                                    + " bounty reward is queued and will arrive shortly.");
                    }
                });
            });
            return;
        }

        // The pool is read before the entry is removed; a zero pool pays nothing but still
        // broadcasts a claim.
        long pool = e.pool;
        data.bounties.remove(victimKey);
        save();
        if (pool > 0) EconomyManager.earn(killer.m_20148_(), pool);
        broadcast("&6" + killer.m_36316_().getName() + " &eclaimed the &6" + EconomyManager.format(pool)
                + " &ebounty on &6" + victim.m_36316_().getName() + "&e!");
    }

    /**
     * Pays out bounty rewards queued for the joining player, if any.
     */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only the shared path leaves payouts pending, so local mode returns at once.
        if (!ShardBounties.active()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.m_20148_();
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        long start = EconomyManager.startingBalance();
        ShardExecutor.submit(() -> {
            // Runs on the worker; the player is messaged only if something settled and they are
            // still online.
            long settled = ShardBounties.settlePendingFor(id, start);
            if (settled > 0L) {
                runOnMain(server, () -> {
                    ServerPlayer p = onlinePlayer(server, id);
                    if (p != null)
                        ChatOutputHandler.chatConfirmation(p, "You received "
                                + EconomyManager.format(settled) + " in owed bounty rewards.");
                });
            }
        });
    }

    /**
     * The text passes through ChatOutputHandler.formatColors before going to the server's player
     * list; with no running server nothing is sent.
     */
    private static void broadcast(String msg) {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        server.m_6846_().m_240416_(net.minecraft.network.chat.Component.m_237113_(
                net.bravotec.shuruisutilities.util.output.ChatOutputHandler.formatColors(msg)), false);
    }

    /** Hops a shard-worker continuation back onto the server thread. */
    private static void runOnMain(net.minecraft.server.MinecraftServer server, Runnable task) {
        // With a null server the task is dropped, so neither the cache update nor the message
        // happens.
        if (server != null) server.execute(task);
    }

    private static ServerPlayer onlinePlayer(net.minecraft.server.MinecraftServer server, UUID id) {
        // Null when there is no running server.
        return server == null ? null : server.m_6846_().m_11259_(id);
    }
}
