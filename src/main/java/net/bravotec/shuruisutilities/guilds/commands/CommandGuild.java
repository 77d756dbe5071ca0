/*
 * Registers the /guild command tree and runs its subcommands, most of them against the guild state
 * that GuildManager holds. setExecution maps each literal path to a tag string, and
 * processCommandPlayer switches on that tag. A tag added to one must also be added to the other,
 * or the call falls to the default branch and prints help. Every chunk claim, from claim, claimat,
 * claimarea and the auto-claim walker, goes through claimChunkKey, which applies the dimension,
 * dragon ball, ownership, relation, limit and cost rules in one fixed order. Auto-claim state
 * lives in a static map that the autoclaim toggle and handleAutoClaim share. Raid, salvage,
 * economy and GUI work is handed to their managers, while this class checks input and guild ranks
 * and reports each outcome in chat.
 */
package net.bravotec.shuruisutilities.guilds.commands;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.commands.util.CommandSpamGuard;
import net.bravotec.shuruisutilities.commons.selections.WarpPoint;
import net.bravotec.shuruisutilities.compat.dmz.DragonBallClaimGuard;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.core.misc.TeleportHelper;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.guilds.GuildChat;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.ChunkKey;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.guilds.model.GuildFlag;
import net.bravotec.shuruisutilities.guilds.model.GuildPermission;
import net.bravotec.shuruisutilities.guilds.model.GuildRelation;
import net.bravotec.shuruisutilities.guilds.model.GuildRole;
import net.bravotec.shuruisutilities.guilds.network.GuildGuiServer;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaid;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaidLockouts;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaidManager;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaidSalvageVault;
import net.bravotec.shuruisutilities.guilds.raid.RaidCheck;
import net.bravotec.shuruisutilities.protection.ProtectionEventHandler;
import net.bravotec.shuruisutilities.shard.ShardHomes;
import net.bravotec.shuruisutilities.util.StringUtil;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Command handler for /guild. The tree is open to every permission level, so the real gates sit
 * inside processCommandPlayer: guild permissions through can, leader-only checks through isLeader,
 * and the admin permission node on the admin subtree.
 */
public class CommandGuild extends ShuruisUtilitiesCommandBuilder {
    /** When a player has auto-claim on, we remember their current chunk to detect moves. */
    private static final Map<UUID, String> autoClaimers = new ConcurrentHashMap<>();

    /** Upper bound on chunks one {@code /guild claimarea} can add. */
    private static final int MAX_AREA_CLAIM = 256;

    /**
     * The enabled flag goes straight to ShuruisUtilitiesCommandBuilder, and this class keeps no
     * copy of it.
     */
    public CommandGuild(boolean enabled) {
        super(enabled);
    }

    /* --- ShuruisUtilitiesCommandBuilder contract --- */

    @Override
    public @NotNull String getPrimaryAlias() {
        return "guild";
    }

    @Override
    public String[] getDefaultSecondaryAliases() {
        return new String[]{"g", "guilds"};
    }

    /**
     * processCommandPlayer reads a player and its UUID before it looks at any tag, so every
     * subcommand needs a player as its source, the admin ones included.
     */
    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    /**
     * ALL lets any player reach the tree. The only node with a gate of its own is admin, whose
     * requires predicate asks for su.guilds.admin.
     */
    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.ALL;
    }

    /**
     * Builds the Brigadier tree. Each leaf calls execute with a tag such as create or flag-on, and
     * it is the tag, not the literal, that picks the branch later. Some commands share a tag
     * family with suffixes, such as the on, off and clear forms or info and info-other. The claims
     * literal reuses the power tag. Argument bounds are enforced here, before any logic runs: bank
     * amounts are at least 1, salvage indexes at least 0, salvage rates between 0 and 1, and
     * ticket amounts between 1 and 64. A bare /guild runs the help tag.
     */
    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // The requires predicate on the admin literal hides the whole admin subtree, salvage
        // tuning and ticket giving included, from sources without su.guilds.admin. The admin-*
        // branches in processCommandPlayer make no permission check of their own, so this
        // predicate is their only gate.
        return baseBuilder
            .then(Commands.m_82127_("create")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(ctx -> execute(ctx, "create"))))
            .then(Commands.m_82127_("disband").executes(ctx -> execute(ctx, "disband")))
            .then(Commands.m_82127_("info").executes(ctx -> execute(ctx, "info"))
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(ctx -> execute(ctx, "info-other"))))
            .then(Commands.m_82127_("list").executes(ctx -> execute(ctx, "list")))
            .then(Commands.m_82127_("map").executes(ctx -> execute(ctx, "map")))
            .then(Commands.m_82127_("power").executes(ctx -> execute(ctx, "power")))
            .then(Commands.m_82127_("invite")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> execute(ctx, "invite"))))
            .then(Commands.m_82127_("uninvite")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> execute(ctx, "uninvite"))))
            .then(Commands.m_82127_("join")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(ctx -> execute(ctx, "join"))))
            .then(Commands.m_82127_("leave").executes(ctx -> execute(ctx, "leave")))
            .then(Commands.m_82127_("kick")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> execute(ctx, "kick"))))
            .then(Commands.m_82127_("promote")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> execute(ctx, "promote"))))
            .then(Commands.m_82127_("demote")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> execute(ctx, "demote"))))
            .then(Commands.m_82127_("leader")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> execute(ctx, "leader"))))
            .then(Commands.m_82127_("claim").executes(ctx -> execute(ctx, "claim")))
            .then(Commands.m_82127_("claimat")
                .then(Commands.m_82129_("cx", IntegerArgumentType.integer())
                    .then(Commands.m_82129_("cz", IntegerArgumentType.integer())
                        .executes(ctx -> execute(ctx, "claimat")))))
            .then(Commands.m_82127_("claimarea")
                .then(Commands.m_82129_("cx1", IntegerArgumentType.integer())
                    .then(Commands.m_82129_("cz1", IntegerArgumentType.integer())
                        .then(Commands.m_82129_("cx2", IntegerArgumentType.integer())
                            .then(Commands.m_82129_("cz2", IntegerArgumentType.integer())
                                .executes(ctx -> execute(ctx, "claimarea")))))))
            .then(Commands.m_82127_("unclaim").executes(ctx -> execute(ctx, "unclaim")))
            .then(Commands.m_82127_("unclaimall").executes(ctx -> execute(ctx, "unclaimall")))
            .then(Commands.m_82127_("autoclaim").executes(ctx -> execute(ctx, "autoclaim")))
            .then(Commands.m_82127_("claims").executes(ctx -> execute(ctx, "power")))
            .then(Commands.m_82127_("sethome").executes(ctx -> execute(ctx, "sethome")))
            .then(Commands.m_82127_("home").executes(ctx -> execute(ctx, "home")))
            .then(Commands.m_82127_("open").executes(ctx -> execute(ctx, "open")))
            .then(Commands.m_82127_("rename")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(ctx -> execute(ctx, "rename"))))
            .then(Commands.m_82127_("desc")
                .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                    .executes(ctx -> execute(ctx, "desc"))))
            .then(Commands.m_82127_("motd")
                .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                    .executes(ctx -> execute(ctx, "motd"))))
            .then(Commands.m_82127_("setwarp")
                .then(Commands.m_82129_("warp", StringArgumentType.word())
                    .executes(ctx -> execute(ctx, "setwarp"))))
            .then(Commands.m_82127_("warp")
                .then(Commands.m_82129_("warp", StringArgumentType.word())
                    .executes(ctx -> execute(ctx, "warp"))))
            .then(Commands.m_82127_("delwarp")
                .then(Commands.m_82129_("warp", StringArgumentType.word())
                    .executes(ctx -> execute(ctx, "delwarp"))))
            .then(Commands.m_82127_("warps").executes(ctx -> execute(ctx, "warps")))
            .then(Commands.m_82127_("ally")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(ctx -> execute(ctx, "ally"))))
            .then(Commands.m_82127_("enemy")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(ctx -> execute(ctx, "enemy"))))
            .then(Commands.m_82127_("truce")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(ctx -> execute(ctx, "truce"))))
            .then(Commands.m_82127_("neutral")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(ctx -> execute(ctx, "neutral"))))
            .then(Commands.m_82127_("relations").executes(ctx -> execute(ctx, "relations")))
            .then(Commands.m_82127_("raid")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(ctx -> execute(ctx, "raid"))))
            .then(Commands.m_82127_("raidabort").executes(ctx -> execute(ctx, "raidabort")))
            .then(Commands.m_82127_("raiddefend").executes(ctx -> execute(ctx, "raiddefend")))
            .then(Commands.m_82127_("raidstatus").executes(ctx -> execute(ctx, "raidstatus")))
            .then(Commands.m_82127_("flag")
                .then(Commands.m_82129_("flag", StringArgumentType.word())
                    .then(Commands.m_82127_("on").executes(ctx -> execute(ctx, "flag-on")))
                    .then(Commands.m_82127_("off").executes(ctx -> execute(ctx, "flag-off")))))
            .then(Commands.m_82127_("permuser")
                .then(Commands.m_82129_("member", StringArgumentType.word())
                    .then(Commands.m_82129_("permission", StringArgumentType.word())
                        .then(Commands.m_82127_("on").executes(ctx -> execute(ctx, "permuser-on")))
                        .then(Commands.m_82127_("off").executes(ctx -> execute(ctx, "permuser-off")))
                        .then(Commands.m_82127_("clear").executes(ctx -> execute(ctx, "permuser-clear"))))))
            .then(Commands.m_82127_("perm")
                .then(Commands.m_82129_("role", StringArgumentType.word())
                    .then(Commands.m_82129_("permission", StringArgumentType.word())
                        .then(Commands.m_82127_("on").executes(ctx -> execute(ctx, "perm-on")))
                        .then(Commands.m_82127_("off").executes(ctx -> execute(ctx, "perm-off"))))))
            .then(Commands.m_82127_("bank").executes(ctx -> execute(ctx, "bank"))
                .then(Commands.m_82127_("deposit")
                    .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                        .executes(ctx -> execute(ctx, "deposit"))))
                .then(Commands.m_82127_("withdraw")
                    .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                        .executes(ctx -> execute(ctx, "withdraw")))))
            .then(Commands.m_82127_("salvage")
                .then(Commands.m_82127_("take")
                    .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                        .executes(ctx -> execute(ctx, "salvage-take"))))
                .then(Commands.m_82127_("takeall").executes(ctx -> execute(ctx, "salvage-takeall"))))
            .then(Commands.m_82127_("gui").executes(ctx -> execute(ctx, "gui")))
            .then(Commands.m_82127_("admin")
                .requires(s -> hasPermission(s, "su.guilds.admin"))
                .then(Commands.m_82127_("gui").executes(ctx -> execute(ctx, "admin-gui")))
                .then(Commands.m_82127_("disband")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> execute(ctx, "admin-disband"))))
                .then(Commands.m_82127_("raidwin")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> execute(ctx, "admin-raidwin"))))
                .then(Commands.m_82127_("inspect")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> execute(ctx, "admin-inspect"))))
                .then(Commands.m_82127_("salvage")
                    .then(Commands.m_82127_("container")
                        .then(Commands.m_82129_("rate", DoubleArgumentType.doubleArg(0, 1))
                            .executes(ctx -> execute(ctx, "admin-salvage-container"))))
                    .then(Commands.m_82127_("block")
                        .then(Commands.m_82129_("rate", DoubleArgumentType.doubleArg(0, 1))
                            .executes(ctx -> execute(ctx, "admin-salvage-block"))))
                    .then(Commands.m_82127_("scanheight")
                        .then(Commands.m_82129_("blocks", IntegerArgumentType.integer(0))
                            .executes(ctx -> execute(ctx, "admin-salvage-scanheight"))))
                    .then(Commands.m_82127_("override")
                        .then(Commands.m_82129_("block", StringArgumentType.string())
                            .then(Commands.m_82129_("rate", DoubleArgumentType.doubleArg(0, 1))
                                .executes(ctx -> execute(ctx, "admin-salvage-override")))))
                    .then(Commands.m_82127_("removeoverride")
                        .then(Commands.m_82129_("block", StringArgumentType.string())
                            .executes(ctx -> execute(ctx, "admin-salvage-removeoverride"))))
                    .then(Commands.m_82127_("clearoverrides").executes(ctx -> execute(ctx, "admin-salvage-clearoverrides")))
                    .then(Commands.m_82127_("tickets")
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                            .executes(ctx -> execute(ctx, "admin-salvage-tickets")))))
                .then(Commands.m_82127_("ticket")
                    .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                            .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 64))
                                .executes(ctx -> execute(ctx, "admin-ticket-give"))))))
            )
            .executes(ctx -> execute(ctx, "help"));
    }

    /**
     * Gate for commands that move Zeni to or from a player's balance. When KeyGate.unlocked() is
     * false it sends the error and returns false, and the caller stops. Deposit and withdraw call
     * it on every use. Create calls it only when the creation cost is above zero, so founding a
     * free guild still works with the economy off. Chunk claim costs are paid from the guild bank
     * and never pass through this gate.
     */
    private boolean economyUsable(CommandSourceStack src) {
        if (KeyGate.unlocked()) return true;
        ChatOutputHandler.chatError(src, "The Zeni economy is not available on this server.");
        return false;
    }

    /* --- Logic --- */

    private Guild requireGuild(CommandSourceStack src, ServerPlayer p) {
        // Looks up the caller's guild by UUID and prints the not-in-a-guild error itself. A caller
        // only has to return on null, without a message of its own. The join and create paths call
        // guildOf directly, because for them a non-null result is the error.
        Guild g = GuildManager.guildOf(p.m_20148_());
        if (g == null) {
            ChatOutputHandler.chatError(src, "You are not in a guild. Use /guild create <name>.");
        }
        return g;
    }

    /**
     * Asks the guild whether this member holds perm, and on refusal names the permission id in the
     * error. Callers place it after the null test with ||, so it never runs with a null guild.
     */
    private boolean can(CommandSourceStack src, ServerPlayer p, Guild g, GuildPermission perm) {
        if (g.hasPermission(p.m_20148_(), perm)) return true;
        ChatOutputHandler.chatError(src, "Your guild rank lacks permission: " + perm.id());
        return false;
    }

    /** Hand a stack to the player; whatever will not fit lands at their feet. */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // A stack that fails the m_41619_ check is skipped. Otherwise the same stack object goes
        // to the inventory call and is then tested again. That second test depends on the
        // insertion changing the object, so callers read a stack's name and count before they hand
        // it over.
        if (stack.m_41619_()) return;
        player.m_150109_().m_36054_(stack);
        if (!stack.m_41619_()) player.m_36176_(stack, false);
    }

    /**
     * Builds the key from the player's level and position and applies the shared claim rules. It
     * returns null on success or the refusal text otherwise.
     */
    private static String claimCurrentChunk(ServerPlayer player, Guild guild) {
        return claimChunkKey(guild, ChunkKey.of(player.m_9236_(), player.m_20183_()));
    }

    /**
     * Claim one chunk for {@code guild}, returning the reason it cannot be
     * claimed ({@code null} once it is).
     */
    static String claimChunkKey(Guild guild, String key) {
        // The checks run in a fixed order and the first failure wins: dimension, dragon ball,
        // existing owner and relation, claim limit, then cost. The bank is charged only after
        // every other check has passed, so a refused claim costs nothing. The dimension is read
        // from the key itself, which holds claimat and claimarea to the same rule as the player's
        // own chunk.
        if (!ShardHomes.isHomeDimension(ChunkKey.dimensionKeyOf(key))) {
            return "Land can only be claimed on the " + ShardHomes.restrictedTo() + " server.";
        }
        // The dragon ball test runs on the current server and comes before ownership. A chunk
        // holding one is refused even when it is wilderness or a chunk that could be seized.
        if (DragonBallClaimGuard.chunkHoldsDragonBall(
                ServerLifecycleHooks.getCurrentServer(), key)) {
            return "You cannot claim this area: a dragon ball is inside it.";
        }
        // existing is the guild that owns the key now, or null for wilderness. A chunk the guild
        // already owns counts as a refusal, so claimarea reports it as skipped and auto-claim
        // stays silent on it.
        Guild existing = GuildManager.claimOwner(key);
        if (existing != null && existing.id.equals(guild.id)) {
            return "Your guild already owns this chunk.";
        }
        // Taking land from another guild needs two things. GuildManager.isOverclaimable must be
        // true for that guild, the same test that power and info report as over-extended or
        // raidable. The effective relation from this guild to it must also be ENEMY. Ally, truce
        // and neutral stances all block the seizure.
        if (existing != null) {
            if (!GuildManager.isOverclaimable(existing)) {
                return "This chunk belongs to " + existing.name + " and is not raidable.";
            }
            if (GuildManager.effectiveRelation(guild, existing) != GuildRelation.ENEMY) {
                return "You can only seize land from enemies.";
            }
        }
        // The limit applies to seizures as well as to wilderness. For example, a guild with 12
        // claims and a maxClaims of 12 gets "Claim limit reached (12/12)". handleAutoClaim
        // recognises this text by its "Claim limit" prefix, so rewording the message changes how
        // auto-claim behaves.
        long max = GuildManager.maxClaims(guild);
        if (guild.claims.size() >= max) {
            return "Claim limit reached (" + guild.claims.size() + "/" + max
                + "). Raise your guild's battle power.";
        }
        // The guild bank pays, not the player. With claimCost 100 and a bank of 250, the claim
        // goes through and leaves 150. With a bank of 50, it is refused and the bank is untouched.
        // A cost of zero or less skips the bank entirely.
        long cost = GuildManager.config().claimCost;
        if (cost > 0) {
            if (guild.bank < cost) {
                return "Guild bank needs " + EconomyManager.format(cost) + " to claim a chunk.";
            }
            guild.bank -= cost;
        }
        // Reached only after every rule has passed and any cost has been deducted. Every caller
        // reads the null returned next as success.
        GuildManager.claim(guild, key);
        return null;
    }

    /** Auto-claim tick: claim the chunk the player just entered, once. */
    public static void handleAutoClaim(ServerPlayer player) {
        // Returns at once for players who never turned auto-claim on. The entry is dropped without
        // a message when the player is no longer in any guild.
        if (!autoClaimers.containsKey(player.m_20148_())) return;
        Guild guild = GuildManager.guildOf(player.m_20148_());
        if (guild == null) {
            autoClaimers.remove(player.m_20148_());
            return;
        }
        // Losing the CLAIM permission also turns auto-claim off.
        if (!guild.hasPermission(player.m_20148_(), GuildPermission.CLAIM)) {
            autoClaimers.remove(player.m_20148_());
            return;
        }
        // The player's current chunk key is compared with the last one stored for them. Only a
        // change of chunk leads to a claim attempt.
        String key = ChunkKey.of(player.m_9236_(), player.m_20183_());
        if (key.equals(autoClaimers.get(player.m_20148_()))) return; // no movement
        // The new chunk is stored before the claim is tried. A chunk that fails, for example one
        // the guild cannot afford, is therefore not retried on every call while the player stands
        // in it. Walking out and back in tries it again.
        autoClaimers.put(player.m_20148_(), key);

        // Success is announced with the new claim count. Of all the failures, only the claim limit
        // ends auto-claim, detected by the message prefix that claimChunkKey produces. Every chunk
        // after it would fail the same way until the limit rises.
        String err = claimCurrentChunk(player, guild);
        if (err == null) {
            ChatOutputHandler.chatConfirmation(player, "Auto-claimed this chunk ("
                + guild.claims.size() + "/" + GuildManager.maxClaims(guild) + ").");
        } else if (err.startsWith("Claim limit")) {
            autoClaimers.remove(player.m_20148_());
            ChatOutputHandler.chatError(player, err + " Auto-claim disabled.");
        }
        // Other failures (own chunk, insufficient bank) stay silent while walking.
    }

    /**
     * Runs the one subcommand picked by the tag that setExecution passes in. Every branch returns
     * 1, whether or not it succeeded, and failures are reported as chat messages rather than
     * thrown. The declared CommandSyntaxException can come from the player and entity argument
     * lookups and goes back to Brigadier. An unknown tag reaches the default branch and prints
     * help.
     */
    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = getServerPlayer(src);
        // The caller's UUID is read once here and reused by every branch for membership, leader,
        // invite and economy lookups.
        UUID uuid = player.m_20148_();

        switch (params) {
            case "help" -> { sendHelp(src); return 1; }

            case "create" -> {
                // Founding checks run from cheapest to costliest: current membership, a name of 2
                // to 16 characters, a taken name, and only then the fee. No money is spent on a
                // request that would be refused. With a fee of 500, EconomyManager.trySpend must
                // take all 500 from the player, and a failed spend stops before the guild exists.
                if (GuildManager.guildOf(uuid) != null) {
                    ChatOutputHandler.chatError(src, "You are already in a guild. Leave it first.");
                    return 1;
                }
                String name = StringArgumentType.getString(ctx, "name");
                if (name.length() < 2 || name.length() > 16) {
                    ChatOutputHandler.chatError(src, "Guild name must be 2-16 characters.");
                    return 1;
                }
                if (GuildManager.nameTaken(name)) {
                    ChatOutputHandler.chatError(src, "That guild name is taken.");
                    return 1;
                }
                long cost = GuildManager.config().creationCost;
                if (cost > 0) {
                    if (!economyUsable(src)) return 1;
                    if (!EconomyManager.trySpend(uuid, cost)) {
                        ChatOutputHandler.chatError(src, "Founding a guild costs "
                            + EconomyManager.format(cost) + ".");
                        return 1;
                    }
                }
                // The founder is passed to GuildManager.create as the leader. Member power is
                // refreshed right after, as it is in join, the other path by which a player enters
                // a guild.
                Guild g = GuildManager.create(name, uuid);
                GuildManager.refreshMemberPower(player);
                ChatOutputHandler.chatConfirmation(src, "Founded guild '" + g.name + "'. You are its leader.");
                return 1;
            }

            case "disband" -> {
                Guild g = requireGuild(src, player);
                if (g == null) return 1;
                // Disbanding is tied to the leader, not to a guild permission, so no officer grant
                // can allow it.
                if (!g.isLeader(uuid)) {
                    ChatOutputHandler.chatError(src, "Only the guild leader can disband it.");
                    return 1;
                }
                GuildManager.disband(g);
                ChatOutputHandler.chatConfirmation(src, "Guild '" + g.name + "' disbanded.");
                return 1;
            }

            case "info", "info-other" -> {
                // info uses the caller's own guild and lets requireGuild print its error.
                // info-other looks the guild up by name, so the no-guild message is printed only
                // for that form and plain info never shows two errors.
                Guild g = params.equals("info") ? requireGuild(src, player)
                    : GuildManager.byName(StringArgumentType.getString(ctx, "name"));
                if (g == null) {
                    if (params.equals("info-other")) ChatOutputHandler.chatError(src, "No guild by that name.");
                    return 1;
                }
                sendInfo(src, g);
                return 1;
            }

            case "list" -> {
                // The manager's collection is copied before sorting, so the new order stays local.
                // The comparator compares b with a, which puts the largest guild first: guilds
                // with 5, 2 and 9 members are listed as 9, 5, 2.
                List<Guild> guilds = new ArrayList<>(GuildManager.allGuilds());
                if (guilds.isEmpty()) {
                    ChatOutputHandler.chatConfirmation(src, "No guilds exist yet.");
                    return 1;
                }
                guilds.sort((a, b) -> Integer.compare(b.memberCount(), a.memberCount()));
                ChatOutputHandler.chatConfirmation(src, "--- Guilds (" + guilds.size() + ") ---");
                for (Guild g : guilds) {
                    ChatOutputHandler.chatConfirmation(src, g.name + " - " + g.memberCount()
                        + " member(s), " + g.claims.size() + " claim(s)");
                }
                return 1;
            }

            case "map" -> { sendMap(src, player); return 1; }

            case "power" -> {
                // Serves both /guild power and /guild claims. Battle power is printed with
                // grouping separators and no decimals, so 12345.6 shows as 12,346 in an English
                // locale. The claim line adds the over-extended warning whenever isOverclaimable
                // holds, the same condition that lets enemies seize chunks in claimChunkKey.
                Guild g = requireGuild(src, player);
                if (g == null) return 1;
                ChatOutputHandler.chatConfirmation(src, "Battle power: "
                    + String.format("%,.0f", g.battlePower()));
                ChatOutputHandler.chatConfirmation(src, "Claims: " + g.claims.size() + " / "
                    + GuildManager.maxClaims(g) + (GuildManager.isOverclaimable(g) ? " (OVER-EXTENDED - raidable!)" : ""));
                return 1;
            }

            case "invite" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.INVITE)) return 1;
                // The member cap is checked here and again in join, because the guild can fill up
                // between the invite and the join. The entity argument only selects players online
                // now. The target must not belong to any guild when the invite is made.
                if (g.memberCount() >= GuildManager.config().maxMembers) {
                    ChatOutputHandler.chatError(src, "Your guild is full.");
                    return 1;
                }
                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                if (GuildManager.guildOf(target.m_20148_()) != null) {
                    ChatOutputHandler.chatError(src, target.m_36316_().getName() + " is already in a guild.");
                    return 1;
                }
                // Invites are stored as UUID strings and saved at once. join compares against the
                // same string form, and join is also the only branch that reads invites.
                g.invites.add(target.m_20148_().toString());
                GuildManager.save(g);
                ChatOutputHandler.chatConfirmation(src, "Invited " + target.m_36316_().getName() + ".");
                ChatOutputHandler.chatConfirmation(target, "You have been invited to guild '"
                    + g.name + "'. Use /guild join " + g.name);
                return 1;
            }

            case "uninvite" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.INVITE)) return 1;
                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                // The boolean from remove decides the outcome. Only an invite that was really
                // removed is saved and confirmed, and a player with no invite gets the error
                // without any write.
                if (g.invites.remove(target.m_20148_().toString())) {
                    GuildManager.save(g);
                    ChatOutputHandler.chatConfirmation(src, "Revoked invite for " + target.m_36316_().getName());
                } else {
                    ChatOutputHandler.chatError(src, "That player was not invited.");
                }
                return 1;
            }

            case "join" -> {
                if (GuildManager.guildOf(uuid) != null) {
                    ChatOutputHandler.chatError(src, "You are already in a guild.");
                    return 1;
                }
                Guild g = GuildManager.byName(StringArgumentType.getString(ctx, "name"));
                if (g == null) {
                    ChatOutputHandler.chatError(src, "No guild by that name.");
                    return 1;
                }
                // A player can join an open guild freely, or any other guild through a stored
                // invite for this UUID, and in both cases only with room under maxMembers.
                if (!g.open && !g.invites.contains(uuid.toString())) {
                    ChatOutputHandler.chatError(src, "That guild is invite-only and you have no invite.");
                    return 1;
                }
                if (g.memberCount() >= GuildManager.config().maxMembers) {
                    ChatOutputHandler.chatError(src, "That guild is full.");
                    return 1;
                }
                // New members always start as RECRUIT, with their current profile name passed
                // along. The guild chat announcement goes out only after the member has been
                // added.
                GuildManager.addMember(g, uuid, GuildRole.RECRUIT, player.m_36316_().getName());
                GuildManager.refreshMemberPower(player);
                ChatOutputHandler.chatConfirmation(src, "Joined guild '" + g.name + "'.");
                GuildChat.sendToGuild(g, GuildChat.formatGuild("Guild",
                    player.m_36316_().getName() + " joined."));
                return 1;
            }

            case "leave" -> {
                Guild g = requireGuild(src, player);
                if (g == null) return 1;
                // A leader with other members is refused until leadership moves to someone else. A
                // leader who is the only member disbands the guild instead of leaving it. Everyone
                // else leaves through removeMember.
                if (g.isLeader(uuid)) {
                    if (g.memberCount() > 1) {
                        ChatOutputHandler.chatError(src, "Transfer leadership (/guild leader <player>)"
                            + " or disband before leaving.");
                        return 1;
                    }
                    GuildManager.disband(g);
                    ChatOutputHandler.chatConfirmation(src, "You left and disbanded '" + g.name + "'.");
                    return 1;
                }
                GuildManager.removeMember(g, uuid);
                ChatOutputHandler.chatConfirmation(src, "You left '" + g.name + "'.");
                return 1;
            }

            case "kick" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.KICK)) return 1;
                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                if (!g.isMember(target.m_20148_())) {
                    ChatOutputHandler.chatError(src, "That player is not in your guild.");
                    return 1;
                }
                // The rank test comes after the permission test. Holding KICK is not enough when
                // GuildRole.outranks does not place the kicker above the target. The target must
                // also be online to be chosen by the entity argument.
                if (!g.roleOf(uuid).outranks(g.roleOf(target.m_20148_()))) {
                    ChatOutputHandler.chatError(src, "You can only kick members ranked below you.");
                    return 1;
                }
                GuildManager.removeMember(g, target.m_20148_());
                ChatOutputHandler.chatConfirmation(src, "Kicked " + target.m_36316_().getName() + ".");
                ChatOutputHandler.chatConfirmation(target, "You were kicked from guild '" + g.name + "'.");
                return 1;
            }

            case "promote", "demote" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.SET_ROLE)) return 1;
                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                // A member cannot change their own rank, and the target must belong to this guild.
                if (!g.isMember(target.m_20148_()) || target.m_20148_().equals(uuid)) {
                    ChatOutputHandler.chatError(src, "Pick another member of your guild.");
                    return 1;
                }
                GuildRole actor = g.roleOf(uuid);
                GuildRole current = g.roleOf(target.m_20148_());
                if (!actor.outranks(current)) {
                    ChatOutputHandler.chatError(src, "You can only change ranks below your own.");
                    return 1;
                }
                // Ranks move one step along this ladder. LEADER is not on it, so leadership
                // changes only through /guild leader. idx stays -1 for any role that is not
                // listed.
                GuildRole[] order = {GuildRole.RECRUIT, GuildRole.MEMBER, GuildRole.OFFICER};
                int idx = -1;
                for (int i = 0; i < order.length; i++) if (order[i] == current) idx = i;
                int next = params.equals("promote") ? idx + 1 : idx - 1;
                // The move is refused when the target is off the ladder, would fall below RECRUIT,
                // would rise above OFFICER, or would reach a rank the actor does not outrank. For
                // example, a MEMBER at index 1 who is promoted moves to index 2, OFFICER, but only
                // when the actor's role outranks OFFICER. A RECRUIT who is demoted gives next -1
                // and is refused.
                if (idx < 0 || next < 0 || next >= order.length || !actor.outranks(order[next])) {
                    ChatOutputHandler.chatError(src, "Cannot " + params + " further.");
                    return 1;
                }
                // The new role is written straight into the members map under the target's UUID
                // string, replacing the old one, and then saved.
                g.members.put(target.m_20148_().toString(), order[next]);
                GuildManager.save(g);
                ChatOutputHandler.chatConfirmation(src, target.m_36316_().getName()
                    + " is now " + order[next].display() + ".");
                return 1;
            }

            case "leader" -> {
                Guild g = requireGuild(src, player);
                if (g == null) return 1;
                // Only the current leader can hand over leadership, and only to a member of this
                // guild who is online to be selected. What becomes of the old leader's role is
                // left to GuildManager.transferLeader.
                if (!g.isLeader(uuid)) {
                    ChatOutputHandler.chatError(src, "Only the leader can transfer leadership.");
                    return 1;
                }
                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                if (!g.isMember(target.m_20148_())) {
                    ChatOutputHandler.chatError(src, "That player is not in your guild.");
                    return 1;
                }
                GuildManager.transferLeader(g, target.m_20148_());
                ChatOutputHandler.chatConfirmation(src, "Leadership transferred to "
                    + target.m_36316_().getName() + ".");
                ChatOutputHandler.chatConfirmation(target, "You are now the leader of '" + g.name + "'.");
                return 1;
            }

            case "claim" -> {
                Guild g = requireGuild(src, player);
                // claim, claimat, claimarea and autoclaim all require the CLAIM permission up
                // front. The rules for each chunk then come from claimChunkKey.
                if (g == null || !can(src, player, g, GuildPermission.CLAIM)) return 1;
                String err = claimCurrentChunk(player, g);
                if (err != null) {
                    ChatOutputHandler.chatError(src, err);
                } else {
                    ChatOutputHandler.chatConfirmation(src, "Chunk claimed ("
                        + g.claims.size() + "/" + GuildManager.maxClaims(g) + ").");
                }
                return 1;
            }

            case "claimat" -> {
                // Goes through claimChunkKey so the same claim rules apply as for the current chunk.
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.CLAIM)) return 1;
                int cx = IntegerArgumentType.getInteger(ctx, "cx");
                int cz = IntegerArgumentType.getInteger(ctx, "cz");
                // The chunk is placed in the caller's current dimension. cx and cz are chunk
                // coordinates, the same kind sendMap derives with a shift by 4, so chunk 3 covers
                // blocks 48 to 63 on its axis.
                String key = ChunkKey.of(player.m_9236_().m_46472_().m_135782_().toString(), cx, cz);
                String err = claimChunkKey(g, key);
                if (err != null) {
                    ChatOutputHandler.chatError(src, err);
                } else {
                    ChatOutputHandler.chatConfirmation(src, "Chunk [" + cx + ", " + cz + "] claimed ("
                        + g.claims.size() + "/" + GuildManager.maxClaims(g) + ").");
                }
                return 1;
            }

            case "claimarea" -> {
                // Rejected up front when the area is larger than MAX_AREA_CLAIM chunks.
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.CLAIM)) return 1;
                int x1 = IntegerArgumentType.getInteger(ctx, "cx1");
                int z1 = IntegerArgumentType.getInteger(ctx, "cz1");
                int x2 = IntegerArgumentType.getInteger(ctx, "cx2");
                int z2 = IntegerArgumentType.getInteger(ctx, "cz2");

                // The corners may be given in any order, and min and max put them in order. For
                // example, corners (3, 0) and (-2, 4) give x from -2 to 3 and z from 0 to 4, an
                // area of 6 by 5, or 30 chunks.
                int lowX = Math.min(x1, x2), highX = Math.max(x1, x2);
                int lowZ = Math.min(z1, z2), highZ = Math.max(z1, z2);
                // The side lengths are computed as longs and each is capped at Integer.MAX_VALUE
                // before multiplying. One side can span nearly 2^32 chunks, and two such sides
                // would overflow a long. Two capped sides multiply to less than 2^62, so the size
                // check always sees the true positive area.
                long area = Math.min((long) highX - lowX + 1, Integer.MAX_VALUE)
                    * Math.min((long) highZ - lowZ + 1, Integer.MAX_VALUE);
                if (area > MAX_AREA_CLAIM) {
                    ChatOutputHandler.chatError(src, "That area is " + area
                        + " chunks; " + MAX_AREA_CLAIM + " is the most in one go."
                        + " Zoom in or drag a smaller box.");
                    return 1;
                }

                String dim = player.m_9236_().m_46472_().m_135782_().toString();
                int claimed = 0;
                String firstError = null;
                // The loop counters are long so that a box touching Integer.MAX_VALUE still ends,
                // where an int counter would wrap negative instead of passing highX. The cast back
                // to int is exact, because every value lies between two int corners. Each chunk is
                // claimed on its own and the bank is charged per chunk, so earlier successes stay
                // even when later chunks fail.
                for (long cx = lowX; cx <= highX; cx++) {
                    for (long cz = lowZ; cz <= highZ; cz++) {
                        String err = claimChunkKey(g, ChunkKey.of(dim, (int) cx, (int) cz));
                        // Only the first refusal text is kept for the summary. Different reasons
                        // met later are not reported.
                        if (err == null) claimed++;
                        else if (firstError == null) firstError = err;
                    }
                }
                // No successes means one message, carrying the first refusal when one was
                // recorded.
                if (claimed == 0) {
                    ChatOutputHandler.chatError(src, firstError == null
                        ? "Nothing to claim in that area."
                        : "Claimed nothing: " + firstError);
                    return 1;
                }
                // Every chunk in the box was tried, so skipped is the area minus the claimed
                // count. The min keeps the int cast in range. For example, with 30 chunks, 4 of
                // them already owned and the limit reached after 20 new claims, the result is
                // claimed 20 and skipped 10, reported with the first reason met in x-then-z order.
                int skipped = (int) Math.min(Integer.MAX_VALUE, area - claimed);
                String tail = skipped == 0 ? "" : " " + skipped + " skipped: " + firstError;
                ChatOutputHandler.chatConfirmation(src, "Claimed " + claimed + " chunk" + (claimed == 1 ? "" : "s")
                    + " (" + g.claims.size() + "/" + GuildManager.maxClaims(g) + ")." + tail);
                return 1;
            }

            case "unclaim" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.UNCLAIM)) return 1;
                String key = ChunkKey.of(player.m_9236_(), player.m_20183_());
                Guild owner = GuildManager.claimOwner(key);
                // Only a chunk owned by the caller's guild can be unclaimed here. The null test
                // also covers wilderness.
                if (owner == null || !owner.id.equals(g.id)) {
                    ChatOutputHandler.chatError(src, "Your guild does not own this chunk.");
                    return 1;
                }
                GuildManager.unclaim(g, key);
                ChatOutputHandler.chatConfirmation(src, "Chunk unclaimed.");
                return 1;
            }

            case "unclaimall" -> {
                Guild g = requireGuild(src, player);
                if (g == null) return 1;
                // Clearing every claim at once is tied to the leader, not to the UNCLAIM
                // permission that single unclaims use.
                if (!g.isLeader(uuid)) {
                    ChatOutputHandler.chatError(src, "Only the leader can unclaim all land.");
                    return 1;
                }
                GuildManager.unclaimAll(g);
                ChatOutputHandler.chatConfirmation(src, "All land unclaimed.");
                return 1;
            }

            case "autoclaim" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.CLAIM)) return 1;
                // One command toggles both ways. remove returns the old value when the player was
                // enrolled, which turns auto-claim off, and only otherwise is an entry added.
                // Turning it off also needs CLAIM, because the permission test runs first. The
                // stored value only marks enrolment, and handleAutoClaim overwrites it with the
                // player's chunk key when it runs for them.
                if (autoClaimers.remove(uuid) != null) {
                    ChatOutputHandler.chatConfirmation(src, "Auto-claim disabled.");
                } else {
                    autoClaimers.put(uuid, "");
                    ChatOutputHandler.chatConfirmation(src, "Auto-claim enabled. Walk to claim chunks.");
                }
                return 1;
            }

            case "sethome" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.SET_HOME)) return 1;
                // A home can only be set in the home dimension that ShardHomes names. The new
                // WarpPoint is built from the player and replaces any earlier home.
                if (!ShardHomes.isHomeDimension(player.m_9236_().m_46472_())) {
                    ChatOutputHandler.chatError(src,
                        "A guild home can only be set on the %s server. Go there and try again.",
                        ShardHomes.restrictedTo());
                    return 1;
                }
                g.home = new WarpPoint(player);
                GuildManager.save(g);
                ChatOutputHandler.chatConfirmation(src, "Guild home set.");
                return 1;
            }

            case "home" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.USE_HOME)) return 1;
                if (g.home == null) {
                    ChatOutputHandler.chatError(src, "Your guild has no home. Set one with /guild sethome.");
                    return 1;
                }
                // ShardHomes.teleportTo is tried first. When it returns false, the same point is
                // reached through TeleportHelper. USE_HOME is separate from SET_HOME, so a rank
                // can be allowed to travel home without being able to move it.
                if (!ShardHomes.teleportTo(player, g.home, "guild home")) {
                    TeleportHelper.teleport(player, g.home);
                }
                return 1;
            }

            case "open" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.EDIT_INFO)) return 1;
                // Each call flips the flag, so running it twice restores the old access. An open
                // guild accepts join without an invite.
                g.open = !g.open;
                GuildManager.save(g);
                ChatOutputHandler.chatConfirmation(src, "Guild is now "
                    + (g.open ? "OPEN (anyone can join)." : "invite-only."));
                return 1;
            }

            case "rename" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.EDIT_INFO)) return 1;
                String name = StringArgumentType.getString(ctx, "name");
                // Uses the same 2 to 16 character rule as create. The taken-name test is left to
                // GuildManager.rename, and its false result is reported as a taken name.
                if (name.length() < 2 || name.length() > 16) {
                    ChatOutputHandler.chatError(src, "Guild name must be 2-16 characters.");
                    return 1;
                }
                if (!GuildManager.rename(g, name)) {
                    ChatOutputHandler.chatError(src, "That name is taken.");
                } else {
                    ChatOutputHandler.chatConfirmation(src, "Guild renamed to '" + name + "'.");
                }
                return 1;
            }

            case "desc", "motd" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.EDIT_INFO)) return 1;
                String text = StringArgumentType.getString(ctx, "text");
                // desc and motd share one branch, and the tag decides which field gets the text.
                // The text comes from a greedy string argument, so it is the rest of the line,
                // spaces included.
                if (params.equals("desc")) g.description = text; else g.motd = text;
                GuildManager.save(g);
                ChatOutputHandler.chatConfirmation(src, "Guild " + params + " updated.");
                return 1;
            }

            case "setwarp" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.SET_WARP)) return 1;
                // Setting a warp under an existing name replaces it. Warp names are single words
                // because of the word argument type.
                g.warps.put(StringArgumentType.getString(ctx, "warp"), new WarpPoint(player));
                GuildManager.save(g);
                ChatOutputHandler.chatConfirmation(src, "Warp set.");
                return 1;
            }

            case "warp" -> {
                Guild g = requireGuild(src, player);
                // Travelling needs USE_WARP, while creating or deleting needs SET_WARP, and
                // listing warps needs only membership. Warps go straight through TeleportHelper,
                // unlike home, which tries ShardHomes first.
                if (g == null || !can(src, player, g, GuildPermission.USE_WARP)) return 1;
                WarpPoint wp = g.warps.get(StringArgumentType.getString(ctx, "warp"));
                if (wp == null) {
                    ChatOutputHandler.chatError(src, "No such warp.");
                    return 1;
                }
                TeleportHelper.teleport(player, wp);
                return 1;
            }

            case "delwarp" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.SET_WARP)) return 1;
                // A null from remove means no warp had that name, and nothing is saved in that
                // case.
                if (g.warps.remove(StringArgumentType.getString(ctx, "warp")) != null) {
                    GuildManager.save(g);
                    ChatOutputHandler.chatConfirmation(src, "Warp removed.");
                } else {
                    ChatOutputHandler.chatError(src, "No such warp.");
                }
                return 1;
            }

            case "warps" -> {
                Guild g = requireGuild(src, player);
                if (g == null) return 1;
                if (g.warps.isEmpty()) {
                    ChatOutputHandler.chatConfirmation(src, "No guild warps set.");
                } else {
                    ChatOutputHandler.chatConfirmation(src, "Warps: " + String.join(", ", g.warps.keySet()));
                }
                return 1;
            }

            case "ally", "enemy", "truce", "neutral" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.SET_RELATION)) return 1;
                Guild other = GuildManager.byName(StringArgumentType.getString(ctx, "name"));
                // A guild cannot set a relation with itself, and the test compares ids rather than
                // names.
                if (other == null || other.id.equals(g.id)) {
                    ChatOutputHandler.chatError(src, "Pick another existing guild.");
                    return 1;
                }
                // The relation comes from the tag itself: ally becomes ALLY through
                // GuildRelation.valueOf, and the same for the other three. These four literals
                // must keep matching enum constant names, or valueOf throws. Only this guild's
                // declaration is stored here. The extra hint for ALLY and TRUCE tells the player
                // the other guild has to declare the same.
                GuildRelation rel = GuildRelation.valueOf(params.toUpperCase());
                GuildManager.setRelation(g, other, rel);
                ChatOutputHandler.chatConfirmation(src, "Set relation to " + other.name + ": "
                    + rel.display() + (rel == GuildRelation.ALLY || rel == GuildRelation.TRUCE
                        ? " (mutual once they reciprocate)" : ""));
                return 1;
            }

            case "relations" -> {
                Guild g = requireGuild(src, player);
                if (g == null) return 1;
                if (g.relations.isEmpty()) {
                    ChatOutputHandler.chatConfirmation(src, "No declared relations.");
                    return 1;
                }
                ChatOutputHandler.chatConfirmation(src, "--- Relations ---");
                // Relations are keyed by the other guild's id. When that id no longer resolves,
                // the raw id is shown and the declared value is also shown as the effective one,
                // because effectiveRelation needs both guilds.
                for (Map.Entry<String, GuildRelation> e : g.relations.entrySet()) {
                    Guild other = GuildManager.byId(e.getKey());
                    String on = other == null ? e.getKey() : other.name;
                    GuildRelation eff = other == null ? e.getValue()
                        : GuildManager.effectiveRelation(g, other);
                    ChatOutputHandler.chatConfirmation(src, on + ": declared "
                        + e.getValue().display() + ", effective " + eff.display());
                }
                return 1;
            }

            case "raid" -> {
                Guild g = requireGuild(src, player);
                // Declaring and aborting raids reuse the SET_RELATION permission. The defender is
                // null when no guild has that name, and declare receives null in that case. Any
                // refusal it returns is turned into text by sendRaidRefusal.
                if (g == null || !can(src, player, g, GuildPermission.SET_RELATION)) return 1;
                Guild defender = GuildManager.byName(StringArgumentType.getString(ctx, "name"));
                GuildRaidManager mgr = GuildRaidManager.get();
                // GuildRaidManager.get() can return null, and every raid branch checks for that
                // before use.
                if (mgr == null) {
                    ChatOutputHandler.chatError(src, "Raids are not available right now.");
                    return 1;
                }
                RaidCheck.Result result = mgr.declare(g.id,
                    defender == null ? null : defender.id, uuid);
                if (result.ok()) {
                    ChatOutputHandler.chatConfirmation(src, "Raid declared against %s.",
                        defender == null ? "?" : defender.name);
                } else {
                    sendRaidRefusal(src, result, g, defender);
                }
                return 1;
            }

            case "raidabort" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.SET_RELATION)) return 1;
                GuildRaidManager mgr = GuildRaidManager.get();
                // A missing manager and a false from abort both read as not being in a raid.
                if (mgr == null || !mgr.abort(g.id)) {
                    ChatOutputHandler.chatError(src, "Your guild is not in a raid.");
                } else {
                    ChatOutputHandler.chatConfirmation(src, "Raid aborted. It counts as a loss.");
                }
                return 1;
            }

            case "raiddefend" -> {
                Guild g = requireGuild(src, player);
                if (g == null) return 1;
                GuildRaidManager mgr = GuildRaidManager.get();
                // Volunteering needs only membership, no guild permission. The raid comes from the
                // manager's defendableRaid for this guild, and a player already registered gets a
                // notice instead of being added a second time.
                GuildRaid raid = mgr == null ? null : mgr.defendableRaid(g.id);
                if (raid == null) {
                    ChatOutputHandler.chatError(src, "There is no raid on your guild's planet to defend right now.");
                    return 1;
                }
                if (raid.hasVolunteer(uuid)) {
                    ChatOutputHandler.chatConfirmation(src, "You are already set to defend your planet.");
                    return 1;
                }
                raid.addVolunteer(uuid);
                ChatOutputHandler.chatConfirmation(src,
                    "You will defend your planet. One attacking clone will be replaced by you when the fight begins.");
                return 1;
            }

            case "raidstatus" -> {
                Guild g = requireGuild(src, player);
                if (g == null) return 1;
                sendRaidStatus(src, g);
                return 1;
            }

            case "flag-on", "flag-off" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.SET_FLAG)) return 1;
                GuildFlag flag = GuildFlag.fromString(StringArgumentType.getString(ctx, "flag"));
                if (flag == null) {
                    ChatOutputHandler.chatError(src, "Unknown flag. Options: pvp, monsters, explosions, firespread, mobgriefing");
                    return 1;
                }
                // The value is stored as a Boolean per flag and saved. Only switching PvP on
                // grants the death grace below, even when PvP was already on. Switching it off
                // grants nothing.
                boolean value = params.equals("flag-on");
                g.flags.put(flag, value);
                GuildManager.save(g);
                ChatOutputHandler.chatConfirmation(src, "Flag " + flag.id() + " = " + value);
                // Turning PvP on grants the player a PvP death grace.
                if (flag == GuildFlag.PVP && value) {
                    ProtectionEventHandler.grantPvpEnableDeathGrace(player, "guild claim flag");
                }
                return 1;
            }

            case "perm-on", "perm-off" -> {
                Guild g = requireGuild(src, player);
                if (g == null) return 1;
                if (!g.isLeader(uuid)) {
                    ChatOutputHandler.chatError(src, "Only the leader can edit role permissions.");
                    return 1;
                }
                GuildRole role = GuildRole.fromString(StringArgumentType.getString(ctx, "role"));
                GuildPermission perm = GuildPermission.fromString(StringArgumentType.getString(ctx, "permission"));
                // Role permissions are leader-only, and LEADER itself is refused as a target, so
                // this command cannot change the leader's own rights. Role and permission names
                // both go through their fromString parsers, and a null from either prints the
                // usage line.
                if (role == null || role == GuildRole.LEADER || perm == null) {
                    ChatOutputHandler.chatError(src, "Usage: /guild perm <recruit|member|officer> <permission> <on|off>");
                    return 1;
                }
                g.setRolePermission(role, perm, params.equals("perm-on"));
                GuildManager.save(g);
                ChatOutputHandler.chatConfirmation(src, role.display() + " " + perm.id()
                    + " = " + params.equals("perm-on"));
                return 1;
            }

            case "permuser-on", "permuser-off", "permuser-clear" -> {
                // Per-member permission override on top of the member's role.
                Guild g = requireGuild(src, player);
                if (g == null) return 1;
                if (!g.isLeader(uuid)) {
                    ChatOutputHandler.chatError(src, "Only the leader can edit member permissions.");
                    return 1;
                }
                // memberNames maps uuid -> name, which is the only handle the
                // command line has. Match it case-insensitively.
                String name = StringArgumentType.getString(ctx, "member");
                UUID targetId = null;
                // The first entry whose stored name matches wins. If its key is not a valid UUID
                // string, the loop still stops, targetId stays null, and the member is reported as
                // absent. When two members are stored under the same name, which one is found
                // depends on the map's iteration order.
                for (Map.Entry<String, String> e : g.memberNames.entrySet()) {
                    if (e.getValue() != null && e.getValue().equalsIgnoreCase(name)) {
                        try { targetId = UUID.fromString(e.getKey()); } catch (IllegalArgumentException ignored) { }
                        break;
                    }
                }
                // A null from roleOf also catches a name still in memberNames for someone who no
                // longer holds a role in this guild.
                if (targetId == null || g.roleOf(targetId) == null) {
                    ChatOutputHandler.chatError(src, name + " is not in this guild.");
                    return 1;
                }
                if (g.isLeader(targetId)) {
                    ChatOutputHandler.chatError(src, "The leader always has every permission.");
                    return 1;
                }
                GuildPermission perm = GuildPermission.fromString(StringArgumentType.getString(ctx, "permission"));
                if (perm == null) {
                    ChatOutputHandler.chatError(src, "Usage: /guild permuser <player> <permission> <on|off|clear>");
                    return 1;
                }
                // value has three states. TRUE or FALSE sets an override for this member, while
                // null from clear removes it so the member follows their role again.
                Boolean value = params.equals("permuser-clear") ? null
                    : Boolean.valueOf(params.equals("permuser-on"));
                g.setMemberPermission(targetId, perm, value);
                GuildManager.save(g);
                ChatOutputHandler.chatConfirmation(src, value == null
                    ? name + " " + perm.id() + " now follows their role"
                    : name + " " + perm.id() + " = " + value);
                return 1;
            }

            case "bank" -> {
                Guild g = requireGuild(src, player);
                // Viewing the balance needs only membership, with no economy gate and no
                // permission.
                if (g == null) return 1;
                ChatOutputHandler.chatConfirmation(src, "Guild bank: " + EconomyManager.format(g.bank));
                return 1;
            }

            case "deposit" -> {
                // The spam guard and the economy gate run before the guild lookup, so a throttled
                // or disabled call sends no guild errors.
                if (!CommandSpamGuard.allowEconomyAction(player)) return 1;
                if (!economyUsable(src)) return 1;
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.BANK_DEPOSIT)) return 1;
                long amount = LongArgumentType.getLong(ctx, "amount");
                // The player's Zeni is taken first through trySpend, and the bank is credited only
                // when that succeeds. A failed spend leaves both balances as they were.
                if (!EconomyManager.trySpend(uuid, amount)) {
                    ChatOutputHandler.chatError(src, "You don't have that much Zeni.");
                    return 1;
                }
                g.bank += amount;
                GuildManager.save(g);
                ChatOutputHandler.chatConfirmation(src, "Deposited " + EconomyManager.format(amount)
                    + ". Guild bank: " + EconomyManager.format(g.bank));
                return 1;
            }

            case "withdraw" -> {
                if (!CommandSpamGuard.allowEconomyAction(player)) return 1;
                if (!economyUsable(src)) return 1;
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.BANK_WITHDRAW)) return 1;
                long amount = LongArgumentType.getLong(ctx, "amount");
                // The argument type makes the amount at least 1, and the bank must hold all of it.
                // A bank of 300 allows a withdrawal of 300 but not 301. The bank is lowered and
                // saved before the player is paid.
                if (g.bank < amount) {
                    ChatOutputHandler.chatError(src, "The guild bank doesn't have that much.");
                    return 1;
                }
                g.bank -= amount;
                GuildManager.save(g);
                EconomyManager.add(uuid, amount);
                ChatOutputHandler.chatConfirmation(src, "Withdrew " + EconomyManager.format(amount)
                    + ". Guild bank: " + EconomyManager.format(g.bank));
                return 1;
            }

            // Guild raid salvage: take one slot by index, or everything at once.
            case "salvage-take" -> {
                Guild g = requireGuild(src, player);
                // Taking salvage reuses the BANK_WITHDRAW permission. The vault is looked up per
                // server and reads this guild's slots by guild id.
                if (g == null || !can(src, player, g, GuildPermission.BANK_WITHDRAW)) return 1;
                int index = IntegerArgumentType.getInteger(ctx, "index");
                GuildRaidSalvageVault vault = GuildRaidSalvageVault.get(player.m_20194_());
                ItemStack taken = vault.take(g.id, index);
                if (taken.m_41619_()) {
                    ChatOutputHandler.chatError(src, "There is no salvage in that slot.");
                    return 1;
                }
                // The name and count are read before giveOrDrop, which works on this same stack
                // object and can leave it changed.
                String name = taken.m_41786_().getString();
                int count = taken.m_41613_();

                giveOrDrop(player, taken);
                ChatOutputHandler.chatConfirmation(src, "Withdrew %s x%s from guild salvage.", name, String.valueOf(count));
                return 1;
            }

            case "salvage-takeall" -> {
                Guild g = requireGuild(src, player);
                if (g == null || !can(src, player, g, GuildPermission.BANK_WITHDRAW)) return 1;
                GuildRaidSalvageVault vault = GuildRaidSalvageVault.get(player.m_20194_());
                // takeAll returns every stack at once. The count reported is the number of stacks,
                // not the number of items.
                List<ItemStack> all = vault.takeAll(g.id);
                if (all.isEmpty()) {
                    ChatOutputHandler.chatError(src, "Your guild has no salvage waiting.");
                    return 1;
                }
                for (ItemStack stack : all) giveOrDrop(player, stack);
                ChatOutputHandler.chatConfirmation(src, "Withdrew %s stack(s) of guild salvage.", String.valueOf(all.size()));
                return 1;
            }

            case "admin-salvage-container" -> {
                double rate = DoubleArgumentType.getDouble(ctx, "rate");
                // The admin salvage branches write straight into the live GuildManager config and
                // persist it with saveConfig. Rates are fractions from 0 to 1 and are shown as
                // rounded percentages: 0.375 gives 37.5, which Math.round turns into 38%.
                GuildManager.config().salvageContainerRate = rate;
                GuildManager.saveConfig();
                ChatOutputHandler.chatConfirmation(src, "[Admin] Salvage container rate set to %s%%.", String.valueOf(Math.round(rate * 100)));
                return 1;
            }

            case "admin-salvage-block" -> {
                double rate = DoubleArgumentType.getDouble(ctx, "rate");
                GuildManager.config().salvageBlockRate = rate;
                GuildManager.saveConfig();
                ChatOutputHandler.chatConfirmation(src, "[Admin] Salvage block rate set to %s%%.", String.valueOf(Math.round(rate * 100)));
                return 1;
            }

            case "admin-salvage-scanheight" -> {
                int blocks = IntegerArgumentType.getInteger(ctx, "blocks");
                // The height is a block count of zero or more, shown with a plus sign in the
                // confirmation.
                GuildManager.config().salvageScanHeightAbove = blocks;
                GuildManager.saveConfig();
                ChatOutputHandler.chatConfirmation(src, "[Admin] Salvage scan height set to +%s blocks.", String.valueOf(blocks));
                return 1;
            }

            case "admin-salvage-override" -> {
                String block = StringArgumentType.getString(ctx, "block");
                double rate = DoubleArgumentType.getDouble(ctx, "rate");
                // Overrides are keyed by the block string exactly as typed, with no registry
                // lookup here. Setting the same key again replaces its rate.
                GuildManager.config().salvageBlockRateOverrides.put(block, rate);
                GuildManager.saveConfig();
                ChatOutputHandler.chatConfirmation(src, "[Admin] Salvage override %s = %s%%.", block, String.valueOf(Math.round(rate * 100)));
                return 1;
            }

            case "admin-salvage-removeoverride" -> {
                String block = StringArgumentType.getString(ctx, "block");
                // Nothing is saved when the key had no override.
                if (GuildManager.config().salvageBlockRateOverrides.remove(block) != null) {
                    GuildManager.saveConfig();
                    ChatOutputHandler.chatConfirmation(src, "[Admin] Removed salvage override for %s.", block);
                } else {
                    ChatOutputHandler.chatError(src, "No salvage override for %s.", block);
                }
                return 1;
            }

            case "admin-salvage-clearoverrides" -> {
                GuildManager.config().salvageBlockRateOverrides.clear();
                GuildManager.saveConfig();
                ChatOutputHandler.chatConfirmation(src, "[Admin] Cleared all salvage overrides.");
                return 1;
            }

            case "admin-salvage-tickets" -> {
                int amount = IntegerArgumentType.getInteger(ctx, "amount");
                // Sets the number of raid tickets each raider receives on a win, and zero is
                // accepted.
                GuildManager.config().raidWinTicketReward = amount;
                GuildManager.saveConfig();
                ChatOutputHandler.chatConfirmation(src, "[Admin] Raid win ticket reward set to %s per raider.", String.valueOf(amount));
                return 1;
            }

            case "admin-ticket-give" -> {
                Item ticket = ForgeRegistries.ITEMS
                    .getValue(new ResourceLocation("dmz_ragnarok", "ss_ticket"));
                // The ticket item is looked up in the Forge item registry under
                // dmz_ragnarok:ss_ticket. A null result and Items.f_41852_ both count as missing,
                // and then no target receives anything.
                if (ticket == null || ticket == Items.f_41852_) {
                    ChatOutputHandler.chatError(src, "The raid ticket item is missing from the registry.");
                    return 1;
                }
                int amount = IntegerArgumentType.getInteger(ctx, "amount");
                Collection<ServerPlayer> targets =
                    EntityArgument.m_91477_(ctx, "targets");
                List<String> names = new ArrayList<>();
                // Each target gets a fresh stack of amount tickets through giveOrDrop, plus a
                // translated chat message. The confirmation then lists every name. The argument
                // limits amount to 1 to 64.
                for (ServerPlayer target : targets) {
                    giveOrDrop(target, new ItemStack(ticket, amount));
                    target.m_5661_(Component
                        .m_237110_("message.dmz_ragnarok.core.guild_raid_tickets_admin_granted",
                            Integer.toString(amount)), false);
                    names.add(target.m_36316_().getName());
                }
                ChatOutputHandler.chatConfirmation(src, "[Admin] Gave %s raid ticket(s) to %s.",
                    String.valueOf(amount), String.join(", ", names));
                return 1;
            }

            case "gui" -> {
                // The player and admin screens are opened by GuildGuiServer. The admin variant is
                // reachable only through the admin node.
                GuildGuiServer.openPlayer(player);
                return 1;
            }

            case "admin-gui" -> {
                GuildGuiServer.openAdmin(player);
                return 1;
            }

            case "admin-disband" -> {
                // The admin branches find guilds by name and need no membership of their own.
                Guild g = GuildManager.byName(StringArgumentType.getString(ctx, "name"));
                if (g == null) { ChatOutputHandler.chatError(src, "No guild by that name."); return 1; }
                GuildManager.disband(g);
                ChatOutputHandler.chatConfirmation(src, "[Admin] Disbanded guild '" + g.name + "'.");
                return 1;
            }

            case "admin-raidwin" -> {
                Guild g = GuildManager.byName(StringArgumentType.getString(ctx, "name"));
                if (g == null) { ChatOutputHandler.chatError(src, "No guild by that name."); return 1; }
                GuildRaidManager mgr = GuildRaidManager.get();
                // forceWin takes the guild id. A missing manager or a false result reports that
                // there is no active raid for this guild.
                if (mgr == null || !mgr.forceWin(g.id)) {
                    ChatOutputHandler.chatError(src, "That guild has no active raid to win.");
                } else {
                    ChatOutputHandler.chatConfirmation(src, "[Admin] Forced a raid victory involving '" + g.name + "'.");
                }
                return 1;
            }

            case "admin-inspect" -> {
                Guild g = GuildManager.byName(StringArgumentType.getString(ctx, "name"));
                if (g == null) { ChatOutputHandler.chatError(src, "No guild by that name."); return 1; }
                ChatOutputHandler.chatConfirmation(src, "=== Raw members of %s (id %s) ===", g.name, g.id);
                ChatOutputHandler.chatConfirmation(src, "Members: %s | leader uuid: %s",
                    String.valueOf(g.memberCount()), g.leader);
                // Prints one line per stored member key: its role, the name stored in the guild,
                // the name from the server's profile cache, and any other guild listing the same
                // key. A null role prints as <null> instead of stopping the listing.
                for (Map.Entry<String, GuildRole> e : g.members.entrySet()) {
                    String key = e.getKey();
                    String role = e.getValue() == null ? "<null>" : e.getValue().name();
                    String stored = g.memberNames.get(key);
                    String cache = GuildManager.profileCacheName(src.m_81377_(), key);
                    Guild alsoIn = GuildManager.otherGuildWith(g, key);
                    ChatOutputHandler.chatConfirmation(src, "%s | role=%s | name=%s | cache=%s | alsoIn=%s",
                        key, role,
                        stored == null ? "<none>" : stored,
                        cache == null ? "<unresolved>" : cache,
                        alsoIn == null ? "no" : alsoIn.name);
                }
                return 1;
            }

            default -> { sendHelp(src); return 1; }
        }
    }

    /** Spell out why RaidCheck refused a raid declaration. */
    private void sendRaidRefusal(CommandSourceStack src, RaidCheck.Result result,
                                 Guild attacker, Guild defender) {
        // Falls back to "that guild" when the name did not resolve, so the messages that include a
        // name still read in full.
        String defName = defender == null ? "that guild" : defender.name;
        switch (result) {
            case NO_ATTACKER_GUILD -> ChatOutputHandler.chatError(src,
                "You are not in a guild, so you cannot lead a raid.");
            case NO_DEFENDER_GUILD -> ChatOutputHandler.chatError(src,
                "No guild by that name exists to raid.");
            case SAME_GUILD -> ChatOutputHandler.chatError(src,
                "A guild cannot raid itself.");
            case NOT_ENEMY -> ChatOutputHandler.chatError(src,
                "You can only raid a guild you have declared an enemy. Use /guild enemy %s first.", defName);
            case NOT_MUTUAL_ENEMY -> ChatOutputHandler.chatError(src,
                "You can only raid a guild that has also declared you an enemy. %s has not marked you as an enemy.",
                defName);
            case DEFENDER_HAS_NO_PLANET -> ChatOutputHandler.chatError(src,
                "%s does not own a claimed planet, so there is nothing to raid.", defName);
            case ATTACKER_ALREADY_RAIDING -> ChatOutputHandler.chatError(src,
                "Your guild is already involved in a raid. Finish or abort it first.");
            case DEFENDER_ALREADY_RAIDING -> ChatOutputHandler.chatError(src,
                "%s is already involved in a raid. Try again once it ends.", defName);
            case LOCKED_OUT -> {
                // The remaining cooldown comes in milliseconds and is shown in seconds through
                // integer division, so 90500 ms becomes 90 seconds before formatting.
                long remaining = raidLockoutRemainingMillis(src, attacker, defender);
                ChatOutputHandler.chatError(src,
                    "Your guild is still on raid cooldown against %s: %s remaining.",
                    defName, StringUtil.formatDuration(remaining / 1000));
            }
            // Any result not named above, including a successful one, gets the generic refusal.
            default -> ChatOutputHandler.chatError(src, "That raid cannot be declared right now.");
        }
    }

    private long raidLockoutRemainingMillis(CommandSourceStack src, Guild attacker, Guild defender) {
        // Returns 0 instead of querying when there is no server or either guild is null, as
        // happens for a defender name that did not resolve.
        if (src.m_81377_() == null || attacker == null || defender == null) return 0;
        return GuildRaidLockouts.get(src.m_81377_()).remainingMillis(attacker.id, defender.id);
    }

    /** {@code /guild raidstatus} - this guild's raid state and its raid cooldowns. */
    private void sendRaidStatus(CommandSourceStack src, Guild g) {
        GuildRaidManager mgr = GuildRaidManager.get();
        GuildRaid raid = mgr == null ? null : mgr.raidInvolving(g.id);
        if (raid == null) {
            ChatOutputHandler.chatConfirmation(src, "Your guild is not currently in a raid.");
        } else {
            // The guild can be on either side of the raid. The attacker id decides how the message
            // reads and which id names the other guild.
            boolean attacking = raid.attackerGuildId().equals(g.id);
            Guild other = GuildManager.byId(attacking ? raid.defenderGuildId() : raid.attackerGuildId());
            String otherName = other == null ? "?" : other.name;
            if (attacking) {
                ChatOutputHandler.chatConfirmation(src, "Raiding %s. Phase: %s (%s seconds left).",
                    otherName, raid.state().name(), String.valueOf(raid.phaseSecondsRemaining()));
            } else {
                ChatOutputHandler.chatConfirmation(src, "Being raided by %s. Phase: %s (%s seconds left).",
                    otherName, raid.state().name(), String.valueOf(raid.phaseSecondsRemaining()));
            }
        }

        // The guilds this one is still on raid cooldown against.
        if (src.m_81377_() == null) return;
        // Every other guild is checked for a cooldown, so the work grows with the number of
        // guilds. The header is printed on the first hit only, and the fallback line is printed
        // only when nothing was found.
        GuildRaidLockouts store = GuildRaidLockouts.get(src.m_81377_());
        boolean any = false;
        for (Guild other : GuildManager.allGuilds()) {
            if (other.id.equals(g.id)) continue;
            // Only cooldowns with this guild as the first id are listed, the same
            // attacker-then-defender order used for LOCKED_OUT refusals.
            long remaining = store.remainingMillis(g.id, other.id);
            if (remaining <= 0) continue;
            if (!any) {
                ChatOutputHandler.chatConfirmation(src, "--- Raid cooldowns ---");
                any = true;
            }
            ChatOutputHandler.chatConfirmation(src, "%s: %s remaining",
                other.name, StringUtil.formatDuration(remaining / 1000));
        }
        if (!any) ChatOutputHandler.chatConfirmation(src, "No active raid cooldowns.");
    }

    private void sendInfo(CommandSourceStack src, Guild g) {
        ChatOutputHandler.chatConfirmation(src, "=== Guild: " + g.name + " ===");
        // The description and MOTD lines are skipped when empty. The roster is built from the
        // members map, each entry shown with its role's display name, and joined into one line.
        if (!g.description.isEmpty()) ChatOutputHandler.chatConfirmation(src, "Description: " + g.description);
        if (!g.motd.isEmpty()) ChatOutputHandler.chatConfirmation(src, "MOTD: " + g.motd);
        ChatOutputHandler.chatConfirmation(src, "Leader: "
            + GuildManager.memberDisplayName(src.m_81377_(), g, g.leader));
        ChatOutputHandler.chatConfirmation(src, "Members: " + g.memberCount() + "/"
            + GuildManager.config().maxMembers);
        ChatOutputHandler.chatConfirmation(src, "Battle power: " + String.format("%,.0f", g.battlePower()));
        ChatOutputHandler.chatConfirmation(src, "Claims: " + g.claims.size() + "/"
            + GuildManager.maxClaims(g) + (GuildManager.isOverclaimable(g) ? " (raidable!)" : ""));
        ChatOutputHandler.chatConfirmation(src, "Bank: " + EconomyManager.format(g.bank));
        ChatOutputHandler.chatConfirmation(src, "Access: " + (g.open ? "open" : "invite-only"));
        List<String> roster = new ArrayList<>();
        for (Map.Entry<String, GuildRole> e : g.members.entrySet()) {
            roster.add(GuildManager.memberDisplayName(src.m_81377_(), g, e.getKey())
                + " (" + e.getValue().display() + ")");
        }
        ChatOutputHandler.chatConfirmation(src, "Roster: " + String.join(", ", roster));
    }

    private void sendMap(CommandSourceStack src, ServerPlayer player) {
        Guild mine = GuildManager.guildOf(player.m_20148_());
        // Draws a 13 by 9 grid centred on the player's chunk. dx runs from -6 to 6 across each row
        // and dz from -4 to 4 down the rows, so the top row has the smallest z. Shifting by 4
        // floors toward negative infinity, so block x -1 lies in chunk -1 and block x 35 lies in
        // chunk 2.
        int cx = player.m_20183_().m_123341_() >> 4;
        int cz = player.m_20183_().m_123343_() >> 4;
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        ChatOutputHandler.chatConfirmation(src, "--- Territory around you (C=you) ---");
        for (int dz = -4; dz <= 4; dz++) {
            StringBuilder row = new StringBuilder();
            for (int dx = -6; dx <= 6; dx++) {
                Guild owner = GuildManager.claimOwner(ChunkKey.of(dim, cx + dx, cz + dz));
                // Each cell is tested in order: the player's cell, then wilderness, then the
                // player's own guild, then any other guild. The centre always shows C, even when
                // it is claimed. A player without a guild sees # on every claimed chunk.
                if (dx == 0 && dz == 0) row.append('C');
                else if (owner == null) row.append('-');
                else if (mine != null && owner.id.equals(mine.id)) row.append('+');
                else row.append('#');
            }
            ChatOutputHandler.chatConfirmation(src, row.toString());
        }
        ChatOutputHandler.chatConfirmation(src, "+ your guild   # other guild   - wilderness");
    }

    private void sendHelp(CommandSourceStack src) {
        // The help text is written by hand, separate from the tree in setExecution, so both need
        // editing when a command is added or changed.
        String[] lines = {
            "=== Guild commands ===",
            "/guild create <name> | disband | info [name] | list | map | power",
            "/guild invite|uninvite|kick|promote|demote|leader <player>",
            "/guild join <name> | leave | open",
            "/guild claim | unclaim | unclaimall | autoclaim",
            "/guild sethome | home | setwarp|warp|delwarp <name> | warps",
            "/guild desc|motd <text> | rename <name>",
            "/guild ally|enemy|truce|neutral <guild> | relations",
            "/guild raid <guild> | raidabort | raiddefend | raidstatus",
            "/guild flag <flag> <on|off> | perm <role> <perm> <on|off>",
            "/guild bank | bank deposit|withdraw <amount>",
            "/guild salvage take <index> | salvage takeall",
            "/gc [msg] guild chat | /ac [msg] ally chat"
        };
        for (String l : lines) ChatOutputHandler.chatConfirmation(src, l);
    }
}
