package net.bravotec.shuruisutilities.guilds.model;

import java.util.EnumSet;
import java.util.Set;

/** What a rank (or a single member, by override) may do for its guild. */
public enum GuildPermission {
    INVITE, KICK, SET_ROLE, CLAIM, UNCLAIM, SET_HOME, USE_HOME, EDIT_INFO, SET_WARP, USE_WARP,
    SET_RELATION, SET_FLAG, BANK_DEPOSIT, BANK_WITHDRAW, DAMAGE_NPC;

    public String id() {
        return name().toLowerCase();
    }

    public static GuildPermission fromString(String s) {
        for (GuildPermission p : values()) if (p.id().equalsIgnoreCase(s)) return p;
        return null;
    }

    /**
     * The set a rank has until the leader edits it. Each rank has what the rank below has; the
     * leader has everything. Relations (and with them raids) stay with the leader.
     */
    public static Set<GuildPermission> defaultsFor(GuildRole role) {
        Set<GuildPermission> set = EnumSet.of(USE_HOME, USE_WARP, BANK_DEPOSIT);
        if (role == GuildRole.RECRUIT) return set;
        set.addAll(EnumSet.of(CLAIM, DAMAGE_NPC));
        if (role == GuildRole.MEMBER) return set;
        set.addAll(EnumSet.of(INVITE, KICK, SET_ROLE, UNCLAIM, SET_HOME, EDIT_INFO, SET_WARP, SET_FLAG, BANK_WITHDRAW));
        if (role == GuildRole.OFFICER) return set;
        return EnumSet.allOf(GuildPermission.class);
    }
}
