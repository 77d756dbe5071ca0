package net.bravotec.shuruisutilities.shard;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.character.CharacterSlots;
import net.bravotec.shuruisutilities.compat.cosarmor.CosArmorCompat;
import net.bravotec.shuruisutilities.compat.sophisticatedbackpacks.SophisticatedBackpacksCompat;
import net.bravotec.shuruisutilities.staff.StaffRoster;
import net.bravotec.shuruisutilities.util.PlayerInfo;
import net.bravotec.shuruisutilities.util.PlayerUtil;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Everything a player carries from one shard to another, serialised to a single NBT
 * compound by the source and restored by the destination.
 *
 * <h3>What travels</h3>
 * <ul>
 *   <li>The active character (which must carry its DMZ data), the ender chest, the
 *       persisted Forge data under {@link #FORGE} and the Forge capability bag.</li>
 *   <li>Player info, position (OpenWorld only), cosmetic armor, backpacks, gamemode,
 *       a staff-shift marker and, when leaving, companions.</li>
 * </ul>
 *
 * <h3>Backpacks</h3>
 * <p>Backpack data is captured through {@link SophisticatedBackpacksCompat}. After a hop
 * the origin copies are only cleared once the durable vault row is confirmed to hold the
 * same items; anything unconfirmed is left in place.</p>
 */
public final class ShardPayload {

    private ShardPayload() {}

    private static final String CHARACTER = "character";
    private static final String CHARACTER_DMZ = "dmz";

    private static final String ENDER = "ender";
    private static final String FORGE = "forge";
    private static final String DMZ_LAST_MELEE_TAG = "dmz_last_melee_attack_time";
    private static final String PLAYERINFO = "suplayerinfo";
    private static final String CAPS = "forgecaps";

    private static final String POS = "pos";

    private static final String COSARMOR = "cosarmor";
    private static final String BACKPACKS = "sophisticatedbackpacks";
    private static final String GAMEMODE = "gamemode";
    private static final String COMPANIONS = "companions";
    private static final String STAFF_SHIFT = "sustaffshift";
    /** How long after the hop a carried staff shift may still be resumed on the destination. */
    private static final long RESUME_GRACE_MILLIS = 5 * 60 * 1000L;

    /** Forge's capability serializer and deserializer, resolved once via reflection. */
    private static Method capsGetter;
    private static boolean capsGetterResolved;
    private static Method capsSetter;
    private static boolean capsSetterResolved;

    /** How many times the origin backpack clear is attempted before giving up. */
    private static final int BACKPACK_CLEAR_ATTEMPTS = 8;
    /** Gap between confirmed-backpack clear attempts. */
    private static final long BACKPACK_CLEAR_RETRY_MS = 400L;

    /** The Iron Furnaces capability key, held as a string so this stays free of a compile
     *  dependency. */
    private static final String IRON_FURNACES_CAP = "ironfurnaces:furnaces_list";

    /** Log the dedupe only when it removes at least this many duplicates. */
    private static final int IRON_FURNACES_LOG_THRESHOLD = 1_000;

    /** Uncompressed payload size above which a warning naming the largest capabilities is logged. */
    private static final long LARGE_PAYLOAD_BYTES = 8L * 1024 * 1024;

    /** Where a carried player stood, so the remote hydrate can place them. */
    public record Landing(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch) {}

    // --- position (OpenWorld only) -------------------------------------------------

    private static CompoundTag capturePosition(ServerPlayer player) {
        // Only the OpenWorld role records a position; on other roles the payload has no pos key
        // and readLanding returns null.
        if (ShardConfig.role() != ShardConfig.Role.OPENWORLD) return null;
        try {
            CompoundTag pos = new CompoundTag();
            pos.m_128359_("dim", player.m_9236_().m_46472_().m_135782_().toString());
            pos.m_128347_("x", player.m_20185_());
            pos.m_128347_("y", player.m_20186_());
            pos.m_128347_("z", player.m_20189_());
            pos.m_128350_("yaw", player.m_146908_());
            pos.m_128350_("pitch", player.m_146909_());
            return pos;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not capture the position of {}: {}",
                player.m_36316_().getName(), t.toString());
            return null;
        }
    }

    /**
     * Parse a carried payload's position into a {@link Landing}, or {@code null} when the
     * payload carries none or it is unreadable.
     */
    public static Landing readLanding(CompoundTag data) {
        if (data == null || !data.m_128441_(POS)) return null;
        try {
            CompoundTag pos = data.m_128469_(POS);
            ResourceLocation dim = ResourceLocation.m_135820_(pos.m_128461_("dim"));
            // An unparsable dimension gives no landing at all rather than a default dimension.
            if (dim == null) return null;
            return new Landing(
                ResourceKey.m_135785_(Registries.f_256858_, dim),
                pos.m_128459_("x"), pos.m_128459_("y"), pos.m_128459_("z"),
                pos.m_128457_("yaw"), pos.m_128457_("pitch"));
        } catch (Throwable t) {
            LoggingHandler.sulog.debug("[shard] Unreadable carried position, ignoring it: {}", t.toString());
            return null;
        }
    }

    // --- ForgeCaps -----------------------------------------------------------------

    /**
     * Capture the Forge capability bag, or {@code null} when it is empty. Falls back to a
     * whole-entity save when {@code serializeCaps} cannot be resolved.
     */
    private static CompoundTag captureCaps(ServerPlayer player) {
        try {
            Method getter = capsGetter();
            if (getter != null) {
                Object result = getter.invoke(player);
                if (result == null) return null;
                // A result that is not a CompoundTag falls through to the whole-entity save below.
                if (result instanceof CompoundTag caps) return caps.m_128456_() ? null : caps;
            }

            // This fallback saves the whole entity only to read its ForgeCaps compound; everything
            // else in that save is discarded.
            CompoundTag whole = new CompoundTag();
            player.m_20240_(whole);
            CompoundTag caps = whole.m_128469_("ForgeCaps");
            return caps.m_128456_() ? null : caps.m_6426_();

        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not capture capabilities for {}: {}",
                player.m_36316_().getName(), t.toString());
            return null;
        }
    }

    private static void applyCaps(ServerPlayer player, CompoundTag caps) {
        if (caps == null || caps.m_128456_()) return;
        try {
            Method m = capsSetter();
            // Without a resolved deserializer the carried capabilities are dropped; the warning
            // was logged once when resolution failed.
            if (m == null) return;
            m.invoke(player, caps);
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not restore capabilities for {}: {}",
                player.m_36316_().getName(), t.toString());
        }
    }

    /**
     * The resolved flag is set before searching, so a missing method is looked up and logged once
     * rather than on every capture.
     */
    private static synchronized Method capsGetter() {
        if (capsGetterResolved) return capsGetter;
        capsGetterResolved = true;
        // getDeclaredMethod only sees methods declared on that exact class, so each superclass up
        // to Object is tried in turn.
        for (Class<?> c = ServerPlayer.class; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("serializeCaps");
                m.setAccessible(true);
                capsGetter = m;
                return capsGetter;
            } catch (NoSuchMethodException ignored) {
                // keep walking the hierarchy
            }
        }
        LoggingHandler.sulog.info("[shard] serializeCaps not found on the player class hierarchy; "
            + "capturing capabilities via the whole-entity save instead.");
        return null;
    }

    private static synchronized Method capsSetter() {
        if (capsSetterResolved) return capsSetter;
        capsSetterResolved = true;
        for (Class<?> c = ServerPlayer.class; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("deserializeCaps", CompoundTag.class);
                m.setAccessible(true);
                capsSetter = m;
                return capsSetter;
            } catch (NoSuchMethodException ignored) {
                // keep walking the hierarchy
            }
        }
        LoggingHandler.sulog.warn("[shard] deserializeCaps not found on the player class hierarchy; "
            + "mod capabilities will not travel between servers on this build.");
        return null;
    }

    // --- capture -------------------------------------------------------------------

    /** Capture a player who is leaving this shard. */
    public static CompoundTag capture(ServerPlayer player) {
        return capture(player, true);
    }

    /** Capture a player who stays on this shard; nothing is detached or cleared. */
    public static CompoundTag captureInPlace(ServerPlayer player) {
        return capture(player, false);
    }

    /**
     * Serialise everything this mod moves with a player.
     *
     * @param leaving {@code true} when the player is hopping away, which also ends an on-duty
     *                staff shift for the hop, captures companions and schedules the origin
     *                backpack clear; {@code false} for a snapshot that leaves all of that alone.
     * @throws IllegalStateException when any part of the capture fails
     */
    private static CompoundTag capture(ServerPlayer player, boolean leaving) {
        CompoundTag out = new CompoundTag();
        CompoundTag backpacks = null;
        try {
            CompoundTag character = CharacterSlots.captureActive(player);
            // A character without DMZ data aborts the capture rather than carrying the player
            // without it.
            if (!character.m_128441_(CHARACTER_DMZ)) {
                throw new IllegalStateException("active character capture carried no DMZ data");
            }
            out.m_128365_(CHARACTER, character);
            out.m_128365_(ENDER, player.m_36327_().m_7927_());
            CompoundTag caps = captureCaps(player);
            if (caps != null && !caps.m_128456_()) {
                dedupeIronFurnaces(caps, player.m_36316_().getName(), "capture");
                out.m_128365_(CAPS, caps);
            }
            CompoundTag forge = PlayerUtil.getPersistedTag(player, true);
            if (forge != null) {
                CompoundTag carried = forge.m_6426_();
                // Only the carried copy loses the last-melee tag; the local persisted data keeps
                // it.
                carried.m_128473_(DMZ_LAST_MELEE_TAG);
                // The keep-inventory snapshot only travels with a dead player.
                if (!player.m_21224_()) {
                    carried.m_128473_("su_keepinv_snapshot");
                }
                out.m_128365_(FORGE, carried);
            }
            PlayerInfo info = PlayerInfo.get(player.m_20148_());
            if (info != null) {
                out.m_128359_(PLAYERINFO, info.toTransferJson());
            }
            CompoundTag pos = capturePosition(player);
            if (pos != null) {
                out.m_128365_(POS, pos);
            }
            CompoundTag cosmetics = CosArmorCompat.captureForVault(player.m_20148_());
            if (cosmetics != null) {
                out.m_128365_(COSARMOR, cosmetics);
            }
            backpacks = SophisticatedBackpacksCompat.captureForVault(out, player.m_20148_());
            if (backpacks != null) {
                out.m_128365_(BACKPACKS, backpacks);
            }
            out.m_128359_(GAMEMODE, player.f_8941_.m_9290_().m_46405_());
            // endShiftForHop is only called for an on-duty player. The timestamp is written only
            // when ending the shift succeeded, and apply compares it against its own grace window.
            if (leaving && StaffRoster.isOnDuty(player.m_20148_()) && StaffRoster.endShiftForHop(player.m_20148_())) {
                out.m_128356_(STAFF_SHIFT, System.currentTimeMillis());
            }
            if (leaving) {
                // Companions are the only part whose failure is tolerated; the player is carried
                // without them instead of failing the whole capture.
                try {
                    CompoundTag companions = ShardCompanions.capture(player);
                    if (companions != null && !companions.m_128456_()) {
                        out.m_128365_(COMPANIONS, companions);
                    }
                } catch (Throwable t) {
                    LoggingHandler.sulog.error("[shard] Companion capture for {} failed; carrying the player without them: {}",
                        player.m_36316_().getName(), t.toString());
                }
            }
        } catch (Throwable t) {
            // Any failure above discards the partial payload and surfaces as
            // IllegalStateException, so callers never get an incomplete capture.
            LoggingHandler.sulog.error("[shard] Could not capture {}: {}", player.m_36316_().getName(), t.toString());
            throw new IllegalStateException("incomplete player capture", t);
        }
        // Runs outside the try, so a capture that threw never schedules a clear. It only runs for
        // a hop, with a non-empty backpack capture and sharding enabled.
        if (leaving && backpacks != null && !backpacks.m_128456_() && ShardConfig.get().enabled) {
            scheduleOriginBackpackClear(player.m_20148_(), player.m_36316_().getName(), backpacks.m_6426_());
        }
        guardPayloadSize(out, player.m_36316_().getName());
        return out;
    }

    // --- origin backpack clear -----------------------------------------------------

    private static void scheduleOriginBackpackClear(UUID id, String name, CompoundTag captured) {
        confirmAndClearBackpacks(id, name, captured, 0);
    }

    /**
     * Compare the captured backpacks with the durable vault row and clear the origin copies of
     * those that landed. Unconfirmed ones are retried; if the player is back on this shard,
     * nothing is cleared and everything is retried.
     */
    private static void confirmAndClearBackpacks(UUID id, String name, CompoundTag captured, int attempt) {
        // The vault read runs on the shard executor keyed by the player id. The online check and
        // the clear run afterwards on the server thread through server.execute.
        ShardExecutor.submit(id, () -> {
            CompoundTag durable = readDurableBackpacks(id);
            Set<UUID> confirmed = new LinkedHashSet<>();
            CompoundTag pending = new CompoundTag();
            for (String key : captured.m_128431_()) {
                // Keys that are not UUIDs are neither confirmed nor retried, so their origin
                // copies are never cleared by this path.
                UUID parsed = tryUuid(key);
                if (parsed == null) {
                    continue;
                }
                CompoundTag mine = captured.m_128469_(key);
                // An empty capture counts as landed when the vault has no (or an empty) entry.
                boolean landed = durable != null && (mine.m_128456_()
                        ? !durable.m_128441_(key) || durable.m_128469_(key).m_128456_()
                        : durable.m_128441_(key)
                        && SophisticatedBackpacksCompat.sameStoredItems(durable.m_128469_(key), mine));
                if (landed) {
                    confirmed.add(parsed);
                    continue;
                }
                pending.m_128365_(key, mine);
            }
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // With no running server the round just ends: no clear, no retry, and every origin
            // copy stays.
            if (server == null) {
                return;
            }
            server.execute(() -> {
                // While the player is back on this shard, nothing is cleared and the confirmed
                // backpacks rejoin the retry set. Origin copies are only removed once the player
                // has gone again and the vault still matches.
                boolean here = server.m_6846_().m_11259_(id) != null;
                // Each round builds a new retry compound, so the next attempt only rechecks what
                // is still unconfirmed plus confirmed entries held back because the player is
                // here.
                CompoundTag retry = pending.m_6426_();
                if (here) {
                    for (UUID u : confirmed) {
                        retry.m_128365_(u.toString(), captured.m_128469_(u.toString()));
                    }
                } else if (!confirmed.isEmpty()) {
                    SophisticatedBackpacksCompat.clearFromStore(confirmed);
                }
                if (!retry.m_128456_()) {
                    // attempt starts at 0, so there are at most 8 checks with 7 gaps of 400 ms
                    // between them. That is about 2.8 s plus executor queueing before the final
                    // warning.
                    if (attempt + 1 < BACKPACK_CLEAR_ATTEMPTS) {
                        ShardExecutor.submitLater(id, BACKPACK_CLEAR_RETRY_MS,
                                () -> confirmAndClearBackpacks(id, name, retry, attempt + 1));
                    } else {
                        LoggingHandler.sulog.warn("[shard] Could not confirm the hop of {} of {}'s backpack(s) into the vault; leaving those origin copies in place rather than risk deleting them.",
                                retry.m_128440_(), name);
                        for (String key : retry.m_128431_()) {
                            CompoundTag mine = retry.m_128469_(key);
                            String why;
                            // These reasons use the durable compound from this final round only.
                            if (durable == null) {
                                why = "the durable read failed or the row was empty";
                            } else if (!durable.m_128441_(key)) {
                                why = "the vault payload has no entry for this backpack at all";
                            } else {
                                CompoundTag theirs = durable.m_128469_(key);
                                why = "items differ: durable holds "
                                        + SophisticatedBackpacksCompat.countStoredItems(theirs) + " item(s) vs "
                                        + SophisticatedBackpacksCompat.countStoredItems(mine)
                                        + " captured (durable keys " + theirs.m_128431_()
                                        + ", captured keys " + mine.m_128431_() + ")";
                            }
                            LoggingHandler.sulog.warn("[shard]   backpack {} unconfirmed because {}.", key, why);
                        }
                    }
                }
            });
        });
    }

    private static UUID tryUuid(String key) {
        try {
            return UUID.fromString(key);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /**
     * The backpack compound of the player's durable vault row, an empty compound when the row
     * carries none, or {@code null} when there is no row or the read fails.
     */
    private static CompoundTag readDurableBackpacks(UUID id) {
        String vault = ShardConfig.table("player_vault");
        Connection c = null;
        try {
            ShardDatabase.ensureSchema();
            c = ShardDatabase.borrow();
            byte[] blob = null;
            try (PreparedStatement ps = c.prepareStatement("SELECT data FROM " + vault + " WHERE uuid = ?")) {
                ps.setString(1, id.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        blob = rs.getBytes(1);
                    }
                }
            }
            // No row, or a zero-length blob, gives null, which never confirms a backpack. A row
            // without a backpacks entry gives an empty compound instead, which lets empty captures
            // confirm.
            if (blob == null || blob.length == 0) {
                return null;
            }
            CompoundTag payload = NbtIo.m_128939_(new ByteArrayInputStream(blob));
            return payload.m_128441_(BACKPACKS) ? payload.m_128469_(BACKPACKS) : new CompoundTag();
        } catch (Throwable t) {
            LoggingHandler.sulog.debug("[shard] Could not read durable backpacks for {}: {}", id, t.toString());
            return null;
        } finally {
            // This runs on every path, including when borrowing failed and c is still null.
            ShardDatabase.release(c);
        }
    }

    // --- apply ---------------------------------------------------------------------

    /**
     * Restore a hopped-in player's state onto the destination shard's entity. Absent keys
     * are skipped.
     */
    public static void apply(ServerPlayer player, CompoundTag data) {
        if (data == null || data.m_128456_()) return;

        // The carried persisted data replaces the local one entirely.
        if (data.m_128441_(FORGE)) {
            CompoundTag local = PlayerUtil.getPersistedTag(player, true);
            // If the local persisted tag is unavailable, the carried one is not applied at all.
            if (local != null) {
                CompoundTag incoming = data.m_128469_(FORGE);
                // The keys are copied to an array first so removing them does not disturb the
                // iteration over the same key set.
                for (String key : local.m_128431_().toArray(new String[0])) {
                    local.m_128473_(key);
                }
                for (String key : incoming.m_128431_()) {
                    local.m_128365_(key, incoming.m_128423_(key).m_6426_());
                }
            }
        }
        if (data.m_128441_(CAPS)) {
            CompoundTag caps = data.m_128469_(CAPS);
            // The list is deduped on the receiving side too, so a payload that arrives with
            // duplicates is collapsed before it is applied.
            dedupeIronFurnaces(caps, player.m_36316_().getName(), "apply");
            applyCaps(player, caps);
        }
        if (data.m_128441_(ENDER)) {
            // 10 = compound tag type
            ListTag ender = data.m_128437_(ENDER, 10);
            player.m_36327_().m_7797_(ender);
        }
        if (data.m_128441_(CHARACTER)) {
            CharacterSlots.applyActive(player, data.m_128469_(CHARACTER));
        }
        if (data.m_128441_(GAMEMODE)) {
            // An unknown mode name yields null and is ignored; a matching mode is not set again.
            GameType mode = GameType.m_46402_(data.m_128461_(GAMEMODE), null);
            if (mode != null && mode != player.f_8941_.m_9290_()) {
                player.m_143403_(mode);
            }
        }
        if (data.m_128441_(COSARMOR)) {
            CosArmorCompat.applyFromVault(player, data.m_128469_(COSARMOR));
        }
        if (data.m_128441_(BACKPACKS)) {
            SophisticatedBackpacksCompat.applyFromVault(player, data.m_128469_(BACKPACKS));
        }
        if (data.m_128441_(PLAYERINFO)) {
            PlayerInfo.adopt(player.m_20148_(), data.m_128461_(PLAYERINFO));
        }
        if (data.m_128441_(COMPANIONS)) {
            ShardCompanions.stash(player, data.m_128469_(COMPANIONS));
        }
        if (data.m_128441_(STAFF_SHIFT)) {
            long endedAt = data.m_128454_(STAFF_SHIFT);
            // The stamp comes from the source shard's clock and is compared with this shard's
            // clock. Within 5 * 60 * 1000 = 300000 ms the shift resumes. A destination clock
            // running behind gives a negative difference, which also passes.
            if (System.currentTimeMillis() - endedAt <= RESUME_GRACE_MILLIS) {
                StaffRoster.resumeShift(player);
            }
        }
    }

    // --- Iron Furnaces dedupe ------------------------------------------------------

    /**
     * Collapse a duplicated Iron Furnaces tracking list in place, with the count kept in step.
     *
     * <p>Only exact-position duplicates are merged, keeping the first and dropping the rest.
     * Entries without {@code X/Y/Z} are passed through untouched.</p>
     *
     * @return {@code true} when at least {@link #IRON_FURNACES_LOG_THRESHOLD} duplicates were
     *         removed and the collapse was logged
     */
    private static boolean dedupeIronFurnaces(CompoundTag caps, String who, String phase) {
        try {
            if (caps == null || !caps.m_128425_(IRON_FURNACES_CAP, 10)) {
                return false;
            }
            CompoundTag cap = caps.m_128469_(IRON_FURNACES_CAP);
            if (!cap.m_128425_("furnaces", 10)) {
                return false;
            }
            CompoundTag furnaces = cap.m_128469_("furnaces");
            int before = furnaces.m_128440_();
            // With zero or one entry there is nothing to merge.
            if (before <= 1) {
                return false;
            }
            LinkedHashMap<String, Tag> uniquePositions = new LinkedHashMap<>();
            List<Tag> passthrough = new ArrayList<>();
            for (String key : furnaces.m_128431_()) {
                Tag entry = furnaces.m_128423_(key);
                if (entry instanceof CompoundTag pos && pos.m_128441_("X") && pos.m_128441_("Y") && pos.m_128441_("Z")) {
                    // Positions are keyed as "X,Y,Z" integers, and the first entry for each key
                    // wins. For example, (1,2,3), (1,2,3) and an entry without Z give before = 3
                    // and after = 2. The result is furnace0 = (1,2,3) and furnace1 = the
                    // passthrough entry.
                    String coord = pos.m_128451_("X") + "," + pos.m_128451_("Y") + "," + pos.m_128451_("Z");
                    uniquePositions.putIfAbsent(coord, entry);
                    continue;
                }
                if (entry != null) {
                    passthrough.add(entry);
                }
            }
            int after = uniquePositions.size() + passthrough.size();
            if (after >= before) {
                return false;
            }
            // The keys are renumbered from furnace0, with positioned entries first and passthrough
            // entries after them, so passthrough entries move to the end.
            CompoundTag rebuilt = new CompoundTag();
            int index = 0;
            for (Tag entry : uniquePositions.values()) {
                rebuilt.m_128365_("furnace" + index++, entry.m_6426_());
            }
            for (Tag entry : passthrough) {
                rebuilt.m_128365_("furnace" + index++, entry.m_6426_());
            }
            cap.m_128365_("furnaces", rebuilt);
            // The count is kept equal to the number of rebuilt entries.
            cap.m_128405_("count", after);
            // The list is rewritten for any reduction; the threshold only decides whether it is
            // logged and whether true is returned.
            if (before - after < IRON_FURNACES_LOG_THRESHOLD) {
                return false;
            }
            LoggingHandler.sulog.warn("[shard] Collapsed {}'s Iron Furnaces list on {}: {} entries -> {} distinct positions ({} duplicates removed).",
                    who, phase, before, after, before - after);
            return true;
        } catch (Throwable t) {
            LoggingHandler.sulog.warn("[shard] Could not dedupe {}'s Iron Furnaces list on {}: {}", who, phase,
                    t.toString());
            return false;
        }
    }

    // --- sizing guard --------------------------------------------------------------

    /**
     * Log when the captured transfer payload reaches {@link #LARGE_PAYLOAD_BYTES} uncompressed,
     * naming the five largest {@code ForgeCaps} entries. Best-effort and fail-open.
     */
    private static void guardPayloadSize(CompoundTag out, String who) {
        try {
            long total = nbtBytes(out);
            // 8L * 1024 * 1024 = 8388608 bytes; smaller payloads skip measuring their parts.
            if (total < LARGE_PAYLOAD_BYTES) {
                return;
            }

            // Rank ForgeCaps contributors by their serialised size so the offender is named in the log.
            String biggest = "n/a";
            if (out.m_128441_(CAPS)) {
                CompoundTag caps = out.m_128469_(CAPS);
                List<String> keys = new ArrayList<>(caps.m_128431_());
                // Sorted largest first. Each comparison reserialises both entries, and an entry
                // that fails to measure counts as -1 and sorts last.
                keys.sort((a, b) -> Long.compare(nbtBytes(caps.m_128423_(b)), nbtBytes(caps.m_128423_(a))));
                StringBuilder sb = new StringBuilder();
                int shown = 0;
                for (String k : keys) {
                    // At most five entries are named.
                    if (shown++ >= 5) break;
                    sb.append(sb.length() == 0 ? "" : ", ").append(k).append('=')
                            .append(nbtBytes(caps.m_128423_(k))).append('B');
                }
                if (sb.length() > 0) biggest = sb.toString();
            }
            LoggingHandler.sulog.warn("[shard] {}'s transfer payload is {} bytes uncompressed, over the "
                            + "{} MB guard. Largest ForgeCaps entries: {}.",
                    who, total, LARGE_PAYLOAD_BYTES / (1024 * 1024), biggest);
        } catch (Throwable t) {
            LoggingHandler.sulog.debug("[shard] Could not measure {}'s payload size: {}", who, t.toString());
        }
    }

    /** The uncompressed NBT size of a tag, counted without retaining the bytes;
     *  {@code 0} for {@code null} and {@code -1} when measurement fails. */
    private static long nbtBytes(Tag tag) {
        if (tag == null) return 0;
        CountingOutputStream counter = new CountingOutputStream();
        try (DataOutputStream dos = new DataOutputStream(counter)) {
            tag.m_6434_(dos);
            // Only the byte count is kept; the written bytes are discarded by the counting sink.
            return counter.count;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** A write-only sink that counts bytes and discards them. */
    private static final class CountingOutputStream extends OutputStream {
        private long count;

        @Override public void write(int b) { count++; }
        /**
         * Bulk writes add len in one step, so the count matches the single-byte path without
         * copying anything.
         */
        @Override public void write(byte[] b, int off, int len) { count += len; }
    }

}
