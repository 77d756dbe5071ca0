package net.bravotec.shuruisutilities.regions;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;

/**
 * Queries and mutations behind the Region GUI. Pure region/name logic (no level access except name
 * resolution). Flag/owner changes persist immediately via {@link RegionManager#save()}; the caller
 * just rebinds afterwards.
 */
public final class RegionGui {
    private RegionGui() {}

    private static RegionManager mgr() { return ModuleRegions.getManager(); }

    /** One row per region for the browse list: name, dimension, priority. */
    public static List<List<String>> regionRows() {
        List<List<String>> rows = new ArrayList<>();
        for (String name : mgr().getNames()) {
            Region r = mgr().get(name);
            // Names whose lookup returns null are skipped instead of producing an empty row.
            if (r != null) rows.add(List.of(r.name, r.dim, Integer.toString(r.priority)));
        }
        return rows;
    }

    /** [name, dim, priority] for the Edit header. */
    public static List<String> editMeta(String region) {
        Region r = mgr().get(region);
        // An unknown region gets a placeholder header (its own name, empty dim, priority "0")
        // instead of null.
        if (r == null) return List.of(region, "", "0");
        return List.of(r.name, r.dim, Integer.toString(r.priority));
    }

    /** Rows for the Edit list. Flag rows end in the flag key and a state (0 inherit/1 allow/2 deny);
     *  owner/member rows are [kind, uuid, display name]. */
    public static List<List<String>> editRows(MinecraftServer server, String region) {
        Region r = mgr().get(region);
        List<List<String>> rows = new ArrayList<>();
        if (r == null) return rows;
        // Row layout is ["flag", f[1], f[0], state], so the flag key is always third and the state
        // last.
        for (String[] f : RegionFlag.ALL) {
            String v = r.getFlag(f[0]);
            // Any stored value other than "allow" or "deny" shows as 0 (inherit).
            String state = "allow".equals(v) ? "1" : "deny".equals(v) ? "2" : "0";
            rows.add(List.of("flag", f[1], f[0], state));
        }
        for (String u : r.owners)  rows.add(List.of("owner",  u, displayName(server, u)));
        for (String u : r.members) rows.add(List.of("member", u, displayName(server, u)));
        return rows;
    }

    /** Cycle a flag inherit -> allow -> deny -> inherit and persist. */
    public static void cycle(String region, String flag) {
        Region r = mgr().get(region);
        // Flags unknown to RegionFlag are ignored, so cycling never adds an unlisted key.
        if (r == null || !RegionFlag.exists(flag)) return;
        String v = r.getFlag(flag);
        if (v == null)            r.flags.put(flag, "allow");
        else if ("allow".equals(v)) r.flags.put(flag, "deny");
        else                      r.flags.remove(flag);
        mgr().save();
    }

    public static void setPriority(String region, int priority) {
        Region r = mgr().get(region);
        // The value is not range-checked, so any int, including a negative one, is stored.
        if (r != null) { r.priority = priority; mgr().save(); }
    }

    /** Add a member or owner by player NAME (offline-tolerant). */
    public static void addMember(MinecraftServer server, String region, String playerName, boolean owner) {
        Region r = mgr().get(region);
        if (r == null || playerName == null || playerName.isBlank()) return;
        // resolveUuid always returns a UUID. An unknown name is therefore still added, under its
        // offline UUID.
        String u = resolveUuid(server, playerName.trim()).toString();
        List<String> list = owner ? r.owners : r.members;
        // Duplicates are skipped and the region is saved only on a real change. Owner and member
        // lists are separate, so one UUID can be in both.
        if (!list.contains(u)) { list.add(u); mgr().save(); }
    }

    public static void removeMember(String region, String uuid, boolean owner) {
        Region r = mgr().get(region);
        if (r == null) return;
        List<String> list = owner ? r.owners : r.members;
        // Removing an absent UUID returns false, and nothing is saved.
        if (list.remove(uuid)) mgr().save();
    }

    /** Resolve a player name to a UUID - profile cache first, else the offline
     *  (vanilla-default) name UUID so an offline player can still be added. */
    public static UUID resolveUuid(MinecraftServer server, String name) {
        if (server != null && server.m_129927_() != null) {
            Optional<GameProfile> p = server.m_129927_().m_10996_(name);
            // A cached profile with a null id falls through to the offline UUID.
            if (p.isPresent() && p.get().getId() != null) return p.get().getId();
        }
        return UUIDUtil.m_235879_(name);
    }

    /** UUID -> player name (cache), or the short UUID if unknown. */
    public static String displayName(MinecraftServer server, String uuid) {
        // A malformed string makes UUID.fromString throw. The catch sends it to the short-form
        // fallback.
        try {
            if (server != null && server.m_129927_() != null) {
                Optional<GameProfile> p =
                        server.m_129927_().m_11002_(UUID.fromString(uuid));
                if (p.isPresent() && p.get().getName() != null) return p.get().getName();
            }
        } catch (Exception ignored) {}
        String s = uuid;
        // A 36-character UUID string shows as its first 8 characters. Strings of 8 or fewer are
        // returned unchanged.
        return s.length() > 8 ? s.substring(0, 8) : s;
    }
}
