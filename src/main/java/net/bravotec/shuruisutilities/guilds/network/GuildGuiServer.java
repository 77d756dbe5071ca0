/*
 * Assembles the guild screen data on the server and sends it to one player. openPlayer builds a
 * GuildView from the caller's guild: profile fields, members, relations (with raid eligibility for
 * enemies), flags, a per-role permission grid, warps, planet ownership and a capped salvage list.
 * A player with no guild gets a view holding only the currency name and hasGuild false. openAdmin
 * sends one summary per guild, ordered by member count, together with the salvage settings taken
 * from the guild config.
 */
package net.bravotec.shuruisutilities.guilds.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.guilds.model.GuildFlag;
import net.bravotec.shuruisutilities.guilds.model.GuildPermission;
import net.bravotec.shuruisutilities.guilds.model.GuildRelation;
import net.bravotec.shuruisutilities.guilds.model.GuildRole;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaidLockouts;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaidManager;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaidSalvageVault;
import net.bravotec.shuruisutilities.guilds.raid.RaidCheck;
import net.bravotec.shuruisutilities.space.GeneratedPlanetClaims;
import net.bravotec.shuruisutilities.space.GeneratedPlanets;
import net.bravotec.shuruisutilities.space.SurfaceDimension;
import net.bravotec.shuruisutilities.space.SurfaceTravelData;
import net.bravotec.shuruisutilities.util.StringUtil;

/**
 * Builds the {@link PacketGuildGui} payloads for the player and admin guild screens.
 */
public final class GuildGuiServer {

    /** Cap on salvage stacks listed in the player panel; the vault itself keeps all of them. */
    private static final int SALVAGE_ROWS_SENT = 64;

    private GuildGuiServer() {}

    public static void openPlayer(ServerPlayer player) {
        GuildView view = buildView(player);
        NetworkUtils.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), PacketGuildGui.player(view));
    }

    public static void openAdmin(ServerPlayer player) {
        NetworkUtils.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                PacketGuildGui.admin(buildAdmin(), GuildSalvageConfigView.from(GuildManager.config())));
    }

    private static GuildView buildView(ServerPlayer player) {
        GuildView view = new GuildView();
        Guild guild = GuildManager.guildOf(player.m_20148_());
        view.currency = EconomyManager.currencyName();
        // The early return leaves every other view field at its default, so the client must check
        // hasGuild before reading them.
        if (guild == null) {
            view.hasGuild = false;
            return view;
        }
        view.hasGuild = true;
        view.name = guild.name;
        view.description = guild.description;
        view.motd = guild.motd;
        view.leaderName = GuildManager.memberDisplayName(player.m_20194_(), guild, guild.leader);
        GuildRole role = guild.roleOf(player.m_20148_());
        // A member with no role record gets an empty role string rather than null.
        view.myRole = role == null ? "" : role.name();
        view.open = guild.open;
        view.bank = guild.bank;
        view.power = guild.battlePower();
        view.claimCount = guild.claims.size();
        view.maxClaims = GuildManager.maxClaims(guild);
        view.homeSet = guild.home != null;
        for (Map.Entry<String, GuildRole> e : guild.members.entrySet()) {
            view.members.add(new String[]{GuildManager.memberDisplayName(player.m_20194_(), guild, e.getKey()), e.getValue().name()});
        }
        for (Map.Entry<String, GuildRelation> e : guild.relations.entrySet()) {
            // Relations are keyed by guild id. If an id no longer resolves to a guild, the raw id
            // is shown as the name and the stored relation is used unchanged.
            Guild other = GuildManager.byId(e.getKey());
            String otherName = other == null ? e.getKey() : other.name;
            // The stored relation and the effective relation can differ, so both are sent as
            // separate columns.
            GuildRelation effective = other == null ? e.getValue() : GuildManager.effectiveRelation(guild, other);
            String raidReason = "";
            String lockoutLeft = "";
            // Raid status is only computed for enemies that still resolve to a guild. Every other
            // row carries empty strings in both raid columns.
            if (effective == GuildRelation.ENEMY && other != null) {
                raidReason = raidReasonFor(player, guild, other);
                // Remaining lockout time is only looked up when the raid check reports LOCKED_OUT.
                if ("LOCKED_OUT".equals(raidReason)) lockoutLeft = raidLockoutRemaining(player, guild, other);
            }
            // Row layout is name, stored relation, effective relation, raid reason, then lockout
            // time.
            view.relations.add(new String[]{otherName, e.getValue().display(), effective.display(), raidReason, lockoutLeft});
        }
        for (GuildFlag flag : GuildFlag.values()) {
            // Each flag value is sent as the string "true" or "false".
            view.flags.add(new String[]{flag.id(), String.valueOf(guild.flag(flag))});
        }
        // Columns are recruit, member, officer, leader; the leader column is always shown as allowed.
        fillPermissions(guild, view);
        view.warps.addAll(guild.warps.keySet());
        fillPlanet(player, guild, view);
        fillSalvage(player, guild, view);
        return view;
    }

    private static void fillPermissions(Guild g, GuildView view) {
        // This array fixes the column order. Each role lands at index i + 1 because index 0 of
        // every row holds the permission id.
        GuildRole[] order = {GuildRole.RECRUIT, GuildRole.MEMBER, GuildRole.OFFICER, GuildRole.LEADER};
        for (GuildPermission permission : GuildPermission.values()) {
            String[] row = {permission.id(), "", "", "", ""};
            for (int i = 0; i < order.length; i++) {
                if (order[i] == GuildRole.LEADER) {
                    row[i + 1] = "true";
                } else {
                    // The leader branch never consults this map. Other roles with no stored set
                    // fall back to their defaults; for example, a recruit set lacking a permission
                    // yields "false" in column 1.
                    Set<GuildPermission> granted = g.rolePermissions.get(order[i]);
                    if (granted == null) granted = GuildPermission.defaultsFor(order[i]);
                    row[i + 1] = String.valueOf(granted.contains(permission));
                }
            }
            view.permissions.add(row);
        }
    }

    private static void fillSalvage(ServerPlayer player, Guild g, GuildView view) {
        GuildRaidSalvageVault vault = GuildRaidSalvageVault.get(player.m_20194_());
        List<ItemStack> stacks = vault.view(g.id);
        // salvageTotal counts every stack, while only the first 64 are listed. For example, 100
        // stacks give a total of 100 but 64 rows, so the client can tell how many are hidden.
        view.salvageTotal = stacks.size();
        int shown = Math.min(stacks.size(), SALVAGE_ROWS_SENT);
        for (int i = 0; i < shown; i++) {
            ItemStack stack = stacks.get(i);
            // Each row holds the stack's display name and its count as text.
            view.salvage.add(new String[]{stack.m_41786_().getString(), String.valueOf(stack.m_41613_())});
        }
        // Withdrawal is gated on the same BANK_WITHDRAW permission used for the guild bank.
        view.canWithdrawSalvage = g.hasPermission(player.m_20148_(), GuildPermission.BANK_WITHDRAW);
    }

    private static void fillPlanet(ServerPlayer player, Guild g, GuildView view) {
        var claims = GeneratedPlanetClaims.get(player.m_20194_());
        String owned = claims.claimedByGuild(g.id);
        // A guild that owns no planet gets an empty name.
        view.ownedPlanetName = owned == null ? "" : GeneratedPlanets.nameFor(owned);
        // Both conditions must hold: the player is in a surface dimension and has a planet
        // recorded. Otherwise the here* fields keep their defaults.
        view.onPlanet = SurfaceDimension.isSurface(player.m_9236_())
                && SurfaceTravelData.hasPlanet(player);
        if (!view.onPlanet) return;
        String hereId = SurfaceTravelData.planetId(player);
        view.hereName = GeneratedPlanets.nameFor(hereId);
        view.hereSurfaceSize = GeneratedPlanetClaims.stampedSizeForId(player.m_20194_(), hereId);
        String hereOwnerId = claims.owner(hereId);
        // hereOwner is empty when the planet is unowned and "self" when the viewer's guild owns
        // it. Otherwise it is the owner's name, or the raw id when that guild cannot be found.
        if (hereOwnerId == null) {
            view.hereOwner = "";
        } else if (hereOwnerId.equals(g.id)) {
            view.hereOwner = "self";
        } else {
            Guild owner = GuildManager.byId(hereOwnerId);
            view.hereOwner = owner == null ? hereOwnerId : owner.name;
        }
    }

    private static String raidReasonFor(ServerPlayer player, Guild g, Guild other) {
        var manager = GuildRaidManager.get();
        // With no raid manager available, the reason reported is ATTACKER_ALREADY_RAIDING, and
        // canRaid is not consulted.
        if (manager == null) return RaidCheck.Result.ATTACKER_ALREADY_RAIDING.name();
        var lockouts = GuildRaidLockouts.get(player.m_20194_());
        // The client receives the result's enum constant name as a plain string.
        return RaidCheck.canRaid(player.m_20194_(), g, other, manager, lockouts).name();
    }

    private static String raidLockoutRemaining(ServerPlayer player, Guild g, Guild other) {
        long remaining = GuildRaidLockouts.get(player.m_20194_())
                .remainingMillis(g.id, other.id);
        // A lockout that is expired or absent gives an empty string. Otherwise milliseconds become
        // whole seconds; for example, 90500 ms becomes 90 seconds, dropping the fraction before
        // formatting.
        if (remaining <= 0L) return "";
        return StringUtil.formatDuration(remaining / 1000L);
    }

    private static List<GuildSummary> buildAdmin() {
        List<GuildSummary> list = new ArrayList<>();
        for (Guild g : GuildManager.allGuilds()) {
            GuildSummary s = new GuildSummary();
            s.name = g.name;
            // The raw leader field is sent here, whereas the player view resolves a display name
            // for the leader.
            s.leaderName = g.leader;
            s.members = g.memberCount();
            s.claims = g.claims.size();
            s.maxClaims = GuildManager.maxClaims(g);
            s.power = g.battlePower();
            s.bank = g.bank;
            list.add(s);
        }
        // Sorts guilds by member count, descending. List.sort is stable, so ties keep the order
        // returned by allGuilds.
        list.sort((a, b) -> Integer.compare(b.members, a.members));
        return list;
    }
}
