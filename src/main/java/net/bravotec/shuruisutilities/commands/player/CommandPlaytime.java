/*
 * Reports how long players have played, either for the caller, for a named player who may be
 * online or offline, or as a ranked list. Every branch of the command tree funnels into run with a
 * mode string, and each mode converts its source to game ticks before format turns them into text.
 * Time comes from the PlayerInfo aggregate when a record exists (milliseconds divided by 50).
 * Otherwise it comes from the live stat of an online player, or from the stats JSON saved for an
 * offline one. The leaderboard reads those JSON files from the stats directory, overlays online
 * players' live values, and sorts by ticks.
 */
package net.bravotec.shuruisutilities.commands.player;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.storage.LevelResource;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.shard.ShardConfig;
import net.bravotec.shuruisutilities.shard.ShardPresence;
import net.bravotec.shuruisutilities.shard.ShardSync;
import net.bravotec.shuruisutilities.util.PlayerInfo;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandPlaytime extends ShuruisUtilitiesCommandBuilder {

    /**
     * Rows shown by top when no count argument is given.
     */
    private static final int TOP_DEFAULT = 10;
    /**
     * Upper bound enforced by the count argument's own range, so run never receives a larger
     * count.
     */
    private static final int TOP_MAX = 50;
    /**
     * Cap on stats files the leaderboard walks; it counts every .json file, including ones whose
     * name is not a UUID, so fewer than this many players may actually be read.
     */
    private static final int TOP_SCAN_LIMIT = 2000;

    public CommandPlaytime(boolean enabled) {
        super(enabled);
    }

    @Override
    public @NotNull String getPrimaryAlias() {
        return "playtime";
    }

    @Override
    protected String[] getDefaultSecondaryAliases() {
        return new String[]{"played"};
    }

    @Override
    public boolean canConsoleUseCommand() {
        return true;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Three forms: "top" with an optional count from 1 to TOP_MAX, a single-word player name
        // with suggestions from the server, and the bare command for the caller; the mode string
        // handed to execute selects the branch in run.
        return baseBuilder
                .then(Commands.m_82127_("top")
                        .executes(context -> execute(context, "top"))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, TOP_MAX))
                                .executes(context -> execute(context, "top"))))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82967_(
                                ctx.getSource().m_81377_().m_7641_(), b))
                        .executes(context -> execute(context, "other")))
                .executes(context -> execute(context, "self"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> context, String params)
            throws CommandSyntaxException {
        // Players and console share one path; run itself rejects the self form when the source has
        // no player behind it.
        return run(context, params);
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> context, String params) {
        return run(context, params);
    }

    private int run(CommandContext<CommandSourceStack> context, String params) {
        CommandSourceStack src = context.getSource();
        MinecraftServer server = src.m_81377_();
        switch (params) {
            case "self" -> {
                // The pattern match leaves self null when the source is the console or a
                // non-player entity.
                ServerPlayer self = src.m_81373_() instanceof ServerPlayer p ? p : null;
                if (self == null) {
                    ChatOutputHandler.chatError(src, "Run this as a player, or use /playtime <name>.");
                    return 1;
                }
                // Prefer the PlayerInfo aggregate (stored in milliseconds) over the raw stat.
                long selfTicks = PlayerInfo.exists(self.m_20148_())
                        ? PlayerInfo.get(self.m_20148_()).getTimePlayed() / 50L
                        : ticksOf(self);
                // Example: a stored 3,600,000 ms becomes 72,000 ticks, which format shows as "1h
                // 0m".
                ChatOutputHandler.chatConfirmation(src, "You have played for " + format(selfTicks) + ".");
            }
            case "other" -> {
                String name = StringArgumentType.getString(context, "player");
                ServerPlayer online = server.m_6846_().m_11255_(name);
                // The profile cache is consulted only when the name is not online, so an offline
                // name this server has never cached yields null and the error below.
                UUID id = online != null ? online.m_20148_() : offlineUuid(server, name);
                if (id == null) {
                    ChatOutputHandler.chatError(src, "No player called " + name + " has played here.");
                    break;
                }
                // Prefer the PlayerInfo aggregate, which holds the network total
                // rather than only this server's stats.
                if (PlayerInfo.exists(id)) {
                    PlayerInfo pi = PlayerInfo.get(id);
                    long ticks = pi.getTimePlayed() / 50L;
                    String qualifier;
                    if (online != null) {
                        qualifier = "";
                    } else {
                        // Presence is looked up only while shard sync is active; otherwise where
                        // stays null and the last-save wording is used.
                        ShardPresence.Located where = ShardSync.active() ? ShardPresence.find(name) : null;
                        // A server id other than this one means they are playing elsewhere, so the
                        // saved total lacks that live session; a match with this server falls
                        // through to the last-save text.
                        if (where != null && !where.serverId().equalsIgnoreCase(ShardConfig.get().serverId)) {
                            qualifier = " (network total, not counting their current session on "
                                    + where.serverId() + ")";
                        } else {
                            qualifier = " (network total, as of their last save)";
                        }
                        // Runs only for offline targets, and only after getTimePlayed has already
                        // been read into ticks.
                        PlayerInfo.discard(id);
                    }
                    ChatOutputHandler.chatConfirmation(src, name + " has played for " + format(ticks) + qualifier + ".");
                } else {
                    // No network record: fall back to this server's raw stats.
                    long ticks = online != null ? ticksOf(online) : ticksFromFile(server, id);
                    ChatOutputHandler.chatConfirmation(src, name + " has played for " + format(ticks)
                            + (online != null ? " (on this server only)." : " (on this server only, as of their last save)."));
                }
            }
            case "top" -> {
                int count = TOP_DEFAULT;
                try {
                    // Brigadier throws IllegalArgumentException when the optional count was not
                    // given, which leaves TOP_DEFAULT in place.
                    count = IntegerArgumentType.getInteger(context, "count");
                } catch (IllegalArgumentException ignored) {
                }
                List<Entry> rows = leaderboard(server, count);
                if (rows.isEmpty()) {
                    ChatOutputHandler.chatError(src, "No playtime recorded yet.");
                    break;
                }
                ChatOutputHandler.chatConfirmation(src, "Most time played:");
                int rank = 1;
                for (Entry e : rows) {
                    // rank is printed and then incremented, numbering rows 1, 2, 3 in the sorted
                    // order.
                    ChatOutputHandler.chatConfirmation(src, "  " + (rank++) + ". " + e.name + " - " + format(e.ticks));
                }
            }
            // Any other mode prints nothing.
            default -> {
            }
        }
        // Returns 1 even after an error message has been sent.
        return 1;
    }

    // --- stats ------------------------------------------------------------

    /** Ticks played by an ONLINE player, from their in-memory stats. */
    private static long ticksOf(ServerPlayer player) {
        try {
            // Any failure reading the stat yields 0 rather than an exception, so callers see an
            // error the same as zero playtime.
            return player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_));
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Ticks played by an OFFLINE player, read straight from their stats JSON on
     * disk: {@code <stats dir>/<uuid>.json} -> {@code stats -> minecraft:custom ->}
     * the play-time stat key. Returns 0 if there is no file or the value is missing.
     */
    private static long ticksFromFile(MinecraftServer server, UUID id) {
        // The file name is the UUID's canonical string followed by .json.
        File f = new File(statsDir(server), id + ".json");
        if (!f.isFile()) return 0;
        try (Reader r = new FileReader(f, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            if (!root.has("stats")) return 0;
            JsonObject stats = root.getAsJsonObject("stats");
            if (!stats.has("minecraft:custom")) return 0;
            JsonObject custom = stats.getAsJsonObject("minecraft:custom");
            String key = Stats.f_144255_.toString();
            // Each level is checked with has before descending, so a file without the stats or
            // custom section gives 0; a parse error or wrong JSON type is caught below and also
            // gives 0.
            return custom.has(key) ? custom.get(key).getAsLong() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static File statsDir(MinecraftServer server) {
        // Shared by ticksFromFile and leaderboard so both read the same directory.
        return server.m_129843_(LevelResource.f_78175_).toFile();
    }

    /** Resolve an offline name to its UUID via the profile cache. */
    private static UUID offlineUuid(MinecraftServer server, String name) {
        try {
            // Null when the server has no profile cache, the name is not cached, or the lookup
            // throws.
            return server.m_129927_() == null ? null
                    : server.m_129927_().m_10996_(name).map(p -> p.getId()).orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    // --- leaderboard ------------------------------------------------------

    private record Entry(String name, long ticks) {}

    /**
     * Top N by total ticks played. Sources every UUID that has a stats JSON on
     * disk, then overlays current online players with their live in-memory value.
     * The file scan is capped to bound the work.
     */
    private static List<Entry> leaderboard(MinecraftServer server, int count) {
        List<Entry> rows = new ArrayList<>();
        File dir = statsDir(server);
        // listFiles returns null when the directory is missing or unreadable, hence the null check
        // below; the filter keeps only names ending in .json.
        File[] files = dir.isDirectory() ? dir.listFiles((d, n) -> n.endsWith(".json")) : null;
        if (files != null) {
            int scanned = 0;
            for (File f : files) {
                // Pre-increment means the loop stops on file number TOP_SCAN_LIMIT + 1.
                if (++scanned > TOP_SCAN_LIMIT) break;
                UUID id;
                try {
                    // Strips the five-character .json suffix, which the filter guarantees is
                    // present.
                    id = UUID.fromString(f.getName().substring(0, f.getName().length() - 5));
                } catch (IllegalArgumentException e) {
                    continue; // not a <uuid>.json
                }
                long ticks = ticksFromFile(server, id);
                // Zero-tick files are dropped; names come from nameOf, which may fall back to a
                // UUID prefix.
                if (ticks > 0) rows.add(new Entry(nameOf(server, id), ticks));
            }
        }
        // Replace any on-disk entry of an online player with their live value.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            String name = p.m_36316_().getName();
            // Matching is by case-insensitive name because on-disk rows keep only the resolved
            // name; online players are then added even with 0 ticks.
            rows.removeIf(e -> e.name.equalsIgnoreCase(name));
            rows.add(new Entry(name, ticksOf(p)));
        }
        // Descending by ticks; List.sort is stable, so equal totals keep their scan order.
        rows.sort(Comparator.comparingLong(Entry::ticks).reversed());
        // A count above the row total is clamped; the result is a subList view of rows.
        return rows.subList(0, Math.min(count, rows.size()));
    }

    private static String nameOf(MinecraftServer server, UUID id) {
        try {
            if (server.m_129927_() != null) {
                Optional<GameProfile> gp = server.m_129927_().m_11002_(id);
                if (gp.isPresent() && gp.get().getName() != null) return gp.get().getName();
            }
        } catch (Throwable ignored) {
        }
        // Fallback label is the first 8 characters of the UUID string, the group before the first
        // hyphen.
        return id.toString().substring(0, 8);
    }

    /** Formats a tick count as e.g. "3d 4h", "5h 12m", "8m" or "40s". */
    public static String format(long ticks) {
        // Negative input is clamped to 0, and 20 ticks make one second. Example: 20,000,000 ticks
        // is 1,000,000 s, which is 11 days (950,400 s) with 49,600 s left, or 13 hours, giving
        // "11d 13h". Only the largest nonzero unit and the one below it are shown, or bare seconds
        // under a minute.
        long seconds = Math.max(0, ticks) / 20L;
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m";
        return seconds + "s";
    }
}
