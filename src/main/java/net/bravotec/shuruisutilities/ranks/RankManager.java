package net.bravotec.shuruisutilities.ranks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The ranks: one per badge image in {@code <SU dir>/ranks} (the file name without its extension is
 * the rank's name). A player's rank is the {@code su.rank} property of their permission groups.
 */
public final class RankManager {
    private RankManager() {}

    public record Rank(String name, File badge) {}

    private static final List<Rank> RANKS = new ArrayList<>();

    static File folder() {
        return new File(ShuruisUtilities.getSUDirectory(), "ranks");
    }

    public static synchronized void loadIndex() {
        RANKS.clear();
        File dir = folder();
        if (!dir.isDirectory() && !dir.mkdirs()) LoggingHandler.sulog.warn("[Ranks] Could not create {}", dir);
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".png"));
        if (files != null) for (File f : files) RANKS.add(new Rank(f.getName().substring(0, f.getName().length() - 4), f));
        RANKS.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        LoggingHandler.sulog.info("[Ranks] {} rank(s) in {}", RANKS.size(), dir);
    }

    public static synchronized Collection<Rank> all() {
        return new ArrayList<>(RANKS);
    }

    /** The rank of this name, ignoring case; null if there is none. */
    public static synchronized Rank get(String name) {
        if (name == null || name.isBlank()) return null;
        for (Rank r : RANKS) if (r.name().equalsIgnoreCase(name.trim())) return r;
        return null;
    }

    public static Rank rankForPlayer(ServerPlayer player) {
        return rankOf(UserIdent.get(player));
    }

    /** The rank of a player known by id and name only (one on another shard). */
    public static Rank rankForUuid(UUID id, String name) {
        return rankOf(UserIdent.get(id, name));
    }

    private static Rank rankOf(UserIdent ident) {
        return APIRegistry.perms == null ? null : get(APIRegistry.perms.getUserPermissionProperty(ident, "su.rank"));
    }
}
