package net.bravotec.shuruisutilities.regions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.mojang.brigadier.tree.LiteralCommandNode;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.announce.AnnouncementPrefs;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * Runtime enforcement of region flags, built on {@link ServerEventHandler}.
 *
 * <p>Hot path is the player tick. When the module has no regions loaded the
 * handler does nothing beyond clearing per-player state. When regions exist,
 * we ask the manager for everything covering the player's position; membership
 * checks against the most-specific (first) region gate the entry-deny / exit-
 * deny rules. Per-region heal / feed / time-lock apply here every
 * {@link #PERIODIC_INTERVAL} ticks to keep the per-player work cheap.</p>
 */
public class RegionResidencyHandler extends ServerEventHandler {

    /**
     * Last position that passed both deny checks for each player; deny rules teleport the player
     * back here.
     */
    private final Map<UUID, Vec3> lastSafe = new HashMap<>();
    /**
     * Name of each player's governing region as of their last tick. No entry means no region, so
     * the next region seen triggers onEnter.
     */
    private final Map<UUID, String> currentRegion = new HashMap<>();
    /** Saved per-player game mode while a {@code game-mode} override matches. */
    private final Map<UUID, GameType> savedGameMode = new HashMap<>();
    /** Per-player last-computed region snapshot. Invalidated when the floor-block position changes. */
    private final java.util.Map<UUID, RegionSnapshot> regionCache = new java.util.HashMap<>();

    /** Memoised "what does this player stand in" pivot. Recomputed only when the block position changes. */
    private static final class RegionSnapshot {
        final String dim;
        final int bx, by, bz;
        final java.util.List<Region> regions;
        /** First (premost) region or {@code null} — the player's current governing region. */
        final Region gov;
        /**
         * The caller owns the list, and index 0 must be the highest-priority region. An empty list
         * leaves gov null.
         */
        RegionSnapshot(String dim, int bx, int by, int bz, java.util.List<Region> regions) {
            this.dim = dim;
            this.bx = bx;
            this.by = by;
            this.bz = bz;
            this.regions = regions;
            this.gov = regions.isEmpty() ? null : regions.get(0);
        }
        /**
         * The integer fields are compared first so the string comparison runs only when the block
         * matches.
         */
        boolean matches(String dim, int bx, int by, int bz) {
            return this.bx == bx && this.by == by && this.bz == bz && this.dim.equals(dim);
        }
    }
    /** Players whose weather is currently masked by the {@code weather-lock} flag. */
    private final Set<UUID> weatherMasked = new HashSet<>();

    /**
     * Flag values are compared with equals, so only the exact lowercase "allow" or "deny" takes
     * effect.
     */
    private static final String ALLOW = "allow";
    private static final String DENY = "deny";

    /** Periodic ticks for heal / feed / time-lock — fires whenever the level game time is a multiple of N. */
    private static final int PERIODIC_INTERVAL = 5;

    private static RegionManager rm() { return ModuleRegions.getManager(); }

    private static boolean bypass(ServerPlayer p) { return RegionBypass.isBypassing(p.m_20148_()); }

    private static String dimOf(ServerPlayer p) {
        return p.m_9236_().m_46472_().m_135782_().toString();
    }

    // -------------------------------------------------------- lifecycle

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        RegionBypass.clear(id);
        lastSafe.remove(id);
        currentRegion.remove(id);
        GameType saved = savedGameMode.remove(id);
        if (saved != null && event.getEntity() instanceof ServerPlayer sp) sp.m_143403_(saved);
        regionCache.remove(id);
        weatherMasked.remove(id);
    }

    @SubscribeEvent
    public void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Safe points from another dimension are not valid in the new one.
        lastSafe.remove(event.getEntity().m_20148_());
    }

    // -------------------------------------------------------- per-tick residency

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only on the server, in the END phase, so the position read here is the one after
        // this tick's movement.
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer p)) return;
        // No-op when the module has no regions at all.
        if (rm().isEmpty()) {
            // Evict stale snapshot in case the manager was just cleared.
            UUID id = p.m_20148_();
            regionCache.remove(id);
            String prev = currentRegion.remove(id);
            // Passing null skips the farewell text but still runs the game-mode restore and
            // weather reset in onLeave.
            if (prev != null) onLeave(p, null);
            return;
        }

        // Only query the RegionManager when the player moves to a new block.
        String dim = dimOf(p);
        double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();
        UUID id = p.m_20148_();
        // Block coordinates of the player's position
        int blkX = (int) Math.floor(x);
        int blkY = (int) Math.floor(y);
        int blkZ = (int) Math.floor(z);
        RegionSnapshot snap = regionCache.get(id);
        if (snap == null || !snap.matches(dim, blkX, blkY, blkZ)) {
            // The region list is sampled at the first exact position seen in a block. Later
            // movement inside the same block reuses it, even if a region edge cuts through that
            // block.
            snap = new RegionSnapshot(dim, blkX, blkY, blkZ, rm().regionsAt(dim, x, y, z));
            regionCache.put(id, snap);
        }
        java.util.List<Region> here = snap.regions;
        Region gov = snap.gov; // most-specific region the player stands in (priority order)
        // Membership is checked only against the governing region, not against every overlapping
        // region.
        boolean member = gov != null && gov.isMember(id);
        boolean by = bypass(p);

        // ----- entry-deny: snap back if a deny rule forbids passage
        if (!by && !member) {
            boolean entryDenied = DENY.equals(rm().flagFrom(here, "entry"));
            if (entryDenied) {
                Vec3 back = lastSafe.get(id);
                if (back != null) {
                    p.m_6021_(back.f_82479_, back.f_82480_, back.f_82481_);
                    message(p, rm().flagFrom(here, "entry-deny-message"),
                            "You cannot enter this region.");
                }
                // This returns even when there is no safe point, so a position inside a denied
                // region is never stored in lastSafe.
                return;
            }
        }

        // ----- exit-deny: prevent leaving (for non-bypass, non-member)
        if (!by) {
            String prevName = currentRegion.get(id);
            Region prev = prevName == null ? null : rm().get(prevName);
            // Exit rules are checked only once the previous region no longer contains the player.
            // Members of that region may leave.
            if (prev != null && !prev.isMember(id) && !prev.contains(dim, x, y, z)) {
                // Route through inheritedFlag so parent regions' exit rules apply.
                if (DENY.equals(rm().inheritedFlag(prev, "exit"))) {
                    Vec3 back = lastSafe.get(id);
                    if (back != null) {
                        p.m_6021_(back.f_82479_, back.f_82480_, back.f_82481_);
                        message(p, rm().inheritedFlag(prev, "exit-deny-message"),
                                "You cannot leave this region.");
                        // If there is no safe point, the player is let through and the region
                        // change below is processed normally.
                        return;
                    }
                }
            }
        }

        // Track safe position (post deny-checks).
        lastSafe.put(id, p.m_20182_());

        String govName = gov == null ? null : gov.name;
        String prevName = currentRegion.get(id);
        if (!Objects.equals(govName, prevName)) {
            // Leave runs before enter. onLeave keeps the saved game mode while another region still
            // imposes one, so onEnter does not overwrite the original mode.
            if (prevName != null) onLeave(p, rm().get(prevName));
            if (gov != null) onEnter(p, gov);
            currentRegion.put(id, govName);
        }

        // Periodic flags (heal / feed / time-lock), every PERIODIC_INTERVAL
        // level game ticks while inside a region.
        if (gov != null && (p.m_9236_().m_46467_() % PERIODIC_INTERVAL == 0)) {
            // Heal and feed apply their own delays on top of this gate. With an interval of 5, a
            // heal-delay of 7 fires only at multiples of 35.
            long time = p.m_9236_().m_46467_();
            applyHeal(p, here, time);
            applyFeed(p, here, time);
            applyTimeLock(p, here, time);
        }
    }

    // -------------------------------------------------------- enter / leave

    private void onEnter(ServerPlayer p, Region r) {
        String dim = dimOf(p);
        double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();
        message(p, rm().flagAt(dim, x, y, z, "greeting"), null);
        title(p, rm().flagAt(dim, x, y, z, "greeting-title"));

        if (ALLOW.equals(rm().flagAt(dim, x, y, z, "notify-enter"))) {
            notifyStaff(p.m_7755_().getString() + " entered region " + r.name);
        }

        String gm = rm().flagAt(dim, x, y, z, "game-mode");
        GameType target = parseGameMode(gm);
        if (target != null && p.f_8941_.m_9290_() != target) {
            // putIfAbsent keeps the mode from before the first override, so nested overrides still
            // restore the original mode.
            savedGameMode.putIfAbsent(p.m_20148_(), p.f_8941_.m_9290_());
            p.m_143403_(target);
        }

        applyWeatherLock(p, rm().flagAt(dim, x, y, z, "weather-lock"));
    }

    private void onLeave(ServerPlayer p, Region r) {
        String dim = dimOf(p);
        double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();
        // Farewell flags honour parent inheritance so a child without its own
        // farewell still emits the parent's text.
        message(p, r == null ? null : rm().inheritedFlag(r, "farewell"), null);
        title(p, r == null ? null : rm().inheritedFlag(r, "farewell-title"));

        if (r != null && ALLOW.equals(rm().inheritedFlag(r, "notify-leave"))) {
            notifyStaff(p.m_7755_().getString() + " left region " + r.name);
        }

        // Restore saved gamemode only if no other region imposes one.
        GameType saved = savedGameMode.get(p.m_20148_());
        // The saved mode is kept while a region still imposes a game mode, and removed once
        // restored.
        if (saved != null && parseGameMode(rm().flagAt(dim, x, y, z, "game-mode")) == null) {
            savedGameMode.remove(p.m_20148_());
            p.m_143403_(saved);
        }

        // If weather-lock was active and no longer applies, fire a vanilla
        // gameevent packet to reset the client to the level's actual state.
        if (weatherMasked.contains(p.m_20148_())
                && rm().flagAt(dim, x, y, z, "weather-lock") == null) {
            resetWeather(p);
            weatherMasked.remove(p.m_20148_());
        }
    }

    // -------------------------------------------------------- periodic flags

    private void applyHeal(ServerPlayer p, java.util.List<Region> here, long time) {
        String amt = rm().flagFrom(here, "heal-amount");
        if (amt == null) return;
        int delay = parseInt(rm().flagFrom(here, "heal-delay"), 20);
        // A zero or negative delay turns healing off. A non-numeric delay falls back to 20 ticks.
        if (delay <= 0 || (time % delay) != 0) return;
        double amount = parseDouble(amt, 0);
        double min = parseDouble(rm().flagFrom(here, "heal-min-health"), 0);
        double max = parseDouble(rm().flagFrom(here, "heal-max-health"), p.m_21233_());
        double hp = p.m_21223_();
        // Health below the minimum is first raised to it. For example, with hp 10, amount 4 and
        // max 12, the target is min(12, 14) = 12.
        if (hp < min) hp = min;
        double target = Math.min(max, Math.max(min, hp + amount));
        // Writing is skipped when nothing changes. The result is also capped at the player's max
        // health, even if heal-max-health is higher.
        if (target != p.m_21223_()) p.m_21153_((float) Math.min(target, p.m_21233_()));
    }

    private void applyFeed(ServerPlayer p, java.util.List<Region> here, long time) {
        String amt = rm().flagFrom(here, "feed-amount");
        if (amt == null) return;
        int delay = parseInt(rm().flagFrom(here, "feed-delay"), 20);
        if (delay <= 0 || (time % delay) != 0) return;
        int amount = parseInt(amt, 0);
        int min = parseInt(rm().flagFrom(here, "feed-min-hunger"), 0);
        int max = parseInt(rm().flagFrom(here, "feed-max-hunger"), 20);
        FoodData food = p.m_36324_();
        // Hunger is raised to the minimum before the amount is added. For example, with level 5,
        // min 8 and amount 3, the result is 11, capped at the maximum.
        int level = Math.max(food.m_38702_(), min);
        level = Math.min(max, level + amount);
        food.m_38705_(level);
    }

    private void applyTimeLock(ServerPlayer p, java.util.List<Region> here, long time) {
        // Because this is only called on multiples of PERIODIC_INTERVAL (5), the lock is re-sent
        // every 20 ticks.
        if (time % 20 != 0) return;     // every second; cheap to fire
        String lock = rm().flagFrom(here, "time-lock");
        if (lock == null) return;
        // Aliases must match exactly, since only the numeric branch trims. "day " parses as
        // neither and returns null.
        Long t = parseTime(lock);
        if (t == null) return;
        // Use the lock value as the fixed dayTime.
        p.f_8906_.m_9829_(new ClientboundSetTimePacket(p.m_284548_().m_46467_(),
                t, /*tickDayTime*/ false));
    }

    // -------------------------------------------------------- command filter

    @SubscribeEvent
    public void onCommand(net.minecraftforge.event.CommandEvent event) {
        if (!(event.getParseResults().getContext().getSource().m_81373_()
                instanceof ServerPlayer p)) return;
        if (bypass(p)) return;

        // Input is the parsed-command string. We just slice off the leading "/"
        // if present.
        String input = event.getParseResults().getReader().getString().trim();
        // For example, "/TP @p" becomes root "tp". The blocked list is checked before the allowed
        // list, so a command in both lists is refused.
        if (input.startsWith("/")) input = input.substring(1);
        String root = input.split("\\s+")[0].toLowerCase();
        String dim = dimOf(p);
        double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();
        String blocked = rm().flagAt(dim, x, y, z, "blocked-cmds");
        boolean refused = contains(blocked, root);
        // A command run through another ("execute ... run tp") is parsed into a child context whose
        // first node is its own root.
        for (var c = event.getParseResults().getContext().getChild(); c != null && !refused; c = c.getChild()) {
            refused = !c.getNodes().isEmpty() && c.getNodes().get(0).getNode() instanceof LiteralCommandNode<?> l
                    && contains(blocked, l.getName());
        }
        if (refused) {
            event.setCanceled(true);
            ChatOutputHandler.chatError(p.m_20203_(),
                    "That command is blocked in this region.");
            return;
        }
        String allowed = rm().flagAt(dim, x, y, z, "allowed-cmds");
        // An absent or blank allowed-cmds flag means no whitelist applies.
        if (allowed != null && !allowed.isBlank() && !contains(allowed, root)) {
            event.setCanceled(true);
            ChatOutputHandler.chatError(p.m_20203_(),
                    "Only whitelisted commands may be used in this region.");
        }
    }

    private static boolean contains(String set, String root) {
        // Null-guard so a missing flag doesn't NPE.
        if (set == null || set.isBlank()) return false;
        // The list may separate entries with commas and/or whitespace. Entries match the root with
        // or without a leading "/" and ignore case.
        for (String s : set.split("[,\\s]+")) {
            if (s.equalsIgnoreCase(root) || s.equalsIgnoreCase("/" + root)) return true;
        }
        return false;
    }

    // -------------------------------------------------------- message helpers

    /** Single chat-message helper. Uses {@code sendMessage} for explicit output. */
    private static void message(ServerPlayer p, String msg, String fallback) {
        // A blank flag falls back to the default text. With a null fallback, nothing is sent.
        String out = (msg != null && !msg.isBlank()) ? msg : fallback;
        if (out == null || out.isBlank()) return;
        // formatColors (not stripped) — per-flag formatting is the whole
        // point of having a greeting / farewell field.
        ChatOutputHandler.sendMessage(p.m_20203_(),
                ChatOutputHandler.formatColors(out));
    }

    /** Title-text branch sends a ClientboundSetTitleTextPacket so the message lands in the title overlay, not chat.
     *  Skips players who have turned announcements off. */
    private static void title(ServerPlayer p, String msg) {
        if (msg == null || msg.isBlank()) return;
        if (!AnnouncementPrefs.shown(p)) return;
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237113_(ChatOutputHandler.formatColors(msg))));
    }

    private static void notifyStaff(String text) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // Only players passing the player list's check on their own profile receive the
            // notice.
            if (server.m_6846_().m_11303_(sp.m_36316_())) {
                ChatOutputHandler.chatNotification(sp.m_20203_(),
                        "§7[Regions] " + text);
            }
        }
    }

    // -------------------------------------------------------- weather / time utils

    /**
     * Masks weather {@code clear} / {@code rain} by sending a vanilla
     * rain start / stop {@code ClientboundGameEventPacket}.
     * The level's actual weather is unchanged — only the local client is told
     * what to draw — so the effect reverts cleanly when the player leaves the
     * region ({@link #onLeave} fires the inverse packet).
     *
     * <p>{@code storm} lands as {@code rain} client-side. {@code sun} is an
     * alias for {@code clear}.</p>
     */
    private void applyWeatherLock(ServerPlayer p, String weather) {
        if (weather == null || weather.isBlank()) return;
        String w = weather.toLowerCase();
        boolean clear = w.equals("clear") || w.equals("sun");
        boolean rain  = w.equals("rain") || w.equals("storm");
        // Unknown values send no packet and leave the player unmasked.
        if (!clear && !rain) return;
        p.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundGameEventPacket(
                clear
                        ? net.minecraft.network.protocol.game.ClientboundGameEventPacket.f_132155_
                        : net.minecraft.network.protocol.game.ClientboundGameEventPacket.f_132154_,
                0f));
        // Recording the mask here is what lets onLeave send the reverse packet later.
        weatherMasked.add(p.m_20148_());
    }

    /**
     * Re-broadcast the level's actual weather state for a player who was just
     * released from {@code weather-lock}. Fires whichever rain start / stop
     * event matches what the server currently records as in effect.
     */
    private static void resetWeather(ServerPlayer p) {
        // This sends the same constant applyWeatherLock uses for rain when the level is raining,
        // and the clear constant otherwise.
        boolean raining = p.m_284548_().m_46471_();
        p.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundGameEventPacket(
                raining
                        ? net.minecraft.network.protocol.game.ClientboundGameEventPacket.f_132154_
                        : net.minecraft.network.protocol.game.ClientboundGameEventPacket.f_132155_,
                0f));
    }

    private static GameType parseGameMode(String s) {
        if (s == null) return null;
        // Returning null means no override, and onLeave treats it as "safe to restore the saved
        // mode".
        return switch (s.toLowerCase()) {
            case "0", "s", "survival"   -> GameType.SURVIVAL;
            case "1", "c", "creative"   -> GameType.CREATIVE;
            case "2", "a", "adventure"  -> GameType.ADVENTURE;
            case "3", "sp", "spectator" -> GameType.SPECTATOR;
            default -> null;
        };
    }

    /** Accepts numeric tick values or aliases: {@code day} (1000), {@code noon} (6000), {@code night} (13000), {@code midnight} (18000). */
    private static Long parseTime(String s) {
        try {
            return switch (s.toLowerCase()) {
                case "day"      -> 1000L;
                case "noon"     -> 6000L;
                case "night"    -> 13000L;
                case "midnight" -> 18000L;
                default         -> Long.parseLong(s.trim());
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int parseInt(String s, int def) {
        // Both null and unparsable text give the default.
        try { return s == null ? def : Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return def; }
    }

    private static double parseDouble(String s, double def) {
        try { return s == null ? def : Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { return def; }
    }
}
