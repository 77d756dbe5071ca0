package net.bravotec.shuruisutilities.guilds.model;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.bravotec.shuruisutilities.commons.selections.WarpPoint;

/**
 * One guild, as kept on disk and in the shared guild table (Gson JSON). Players are keyed by their
 * UUID string; claims are {@link ChunkKey} strings.
 */
public class Guild {

    public String id;
    public String name;
    /** The leader's UUID string. */
    public String leader;
    public Map<String, GuildRole> members = new LinkedHashMap<>();
    /** Last known player names, kept so offline members can be shown and named. */
    public Map<String, String> memberNames = new LinkedHashMap<>();
    /** Last known DMZ battle power of each member. */
    public Map<String, Double> memberPower = new LinkedHashMap<>();
    public Set<String> invites = new LinkedHashSet<>();
    public Set<String> claims = new LinkedHashSet<>();
    public long bank;
    public WarpPoint home;
    public Map<String, WarpPoint> warps = new LinkedHashMap<>();
    /** Relations this guild has declared, by the other guild's id. */
    public Map<String, GuildRelation> relations = new LinkedHashMap<>();
    public Map<GuildFlag, Boolean> flags = new LinkedHashMap<>();
    /** Rank sets the leader has edited; a rank without an entry has its defaults. */
    public Map<GuildRole, Set<GuildPermission>> rolePermissions = new LinkedHashMap<>();
    /** Per-member overrides on top of the rank. */
    public Map<String, Map<GuildPermission, Boolean>> memberPermissions = new LinkedHashMap<>();
    public boolean open;
    public String description = "";
    public String motd = "";

    /** The summed battle power of the current members. */
    public double battlePower() {
        double total = 0;
        for (String member : members.keySet()) {
            Double p = memberPower.get(member);
            if (p != null) total += p;
        }
        return total;
    }

    public int memberCount() {
        return members.size();
    }

    public boolean isLeader(UUID uuid) {
        return uuid != null && uuid.toString().equals(leader);
    }

    public boolean isMember(UUID uuid) {
        return uuid != null && members.containsKey(uuid.toString());
    }

    public GuildRole roleOf(UUID uuid) {
        return uuid == null ? null : members.get(uuid.toString());
    }

    /** The leader may do everything; anyone else by their override, else by their rank. */
    public boolean hasPermission(UUID uuid, GuildPermission perm) {
        GuildRole role = roleOf(uuid);
        if (role == null) return false;
        if (role == GuildRole.LEADER || isLeader(uuid)) return true;
        Map<GuildPermission, Boolean> own = memberPermissions.get(uuid.toString());
        if (own != null && own.get(perm) != null) return own.get(perm);
        Set<GuildPermission> granted = rolePermissions.get(role);
        return (granted == null ? GuildPermission.defaultsFor(role) : granted).contains(perm);
    }

    public void setRolePermission(GuildRole role, GuildPermission perm, boolean on) {
        Set<GuildPermission> set = rolePermissions.computeIfAbsent(role,
                r -> EnumSet.copyOf(GuildPermission.defaultsFor(r)));
        if (on) set.add(perm); else set.remove(perm);
    }

    /** A null value drops the override, so the member follows their rank again. */
    public void setMemberPermission(UUID uuid, GuildPermission perm, Boolean value) {
        String key = uuid.toString();
        if (value == null) {
            Map<GuildPermission, Boolean> own = memberPermissions.get(key);
            if (own != null) {
                own.remove(perm);
                if (own.isEmpty()) memberPermissions.remove(key);
            }
        } else {
            memberPermissions.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(perm, value);
        }
    }

    /** What this guild has declared towards another; NEUTRAL when nothing. */
    public GuildRelation relationTo(String otherId) {
        GuildRelation r = relations.get(otherId);
        return r == null ? GuildRelation.NEUTRAL : r;
    }

    public boolean flag(GuildFlag flag) {
        return Boolean.TRUE.equals(flags.get(flag));
    }
}
