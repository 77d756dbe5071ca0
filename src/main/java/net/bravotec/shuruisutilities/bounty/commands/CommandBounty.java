/*
 * Registers the player-only bounty command with four branches (set, accept, list and clear). Each
 * branch passes a tag string to the inherited execute, and processCommandPlayer switches on that
 * same tag. Set, accept and clear first resolve the player argument through single, which turns
 * any selector that does not match exactly one profile into an error message. They then hand the
 * work to the BountyManager from ModuleBounty. Clear is gated twice, by the builder's requires
 * filter and again inside the handler, while list prints one line per open bounty.
 */
package net.bravotec.shuruisutilities.bounty.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.bounty.BountyManager;
import net.bravotec.shuruisutilities.bounty.ModuleBounty;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/** Sets, accepts, lists and clears player bounties. */
public class CommandBounty extends ShuruisUtilitiesCommandBuilder {
    public CommandBounty(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "bounty";
    }

    @Override
    public boolean canConsoleUseCommand() {
        // Console is refused; set, accept and list all read the sender through getServerPlayer.
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        // Any player may run the command, but the clear branch adds its own su.bounty.admin gate.
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // The tag strings passed to execute must match the case labels in processCommandPlayer.
        // longArg(1) makes Brigadier reject an amount of zero or below before the handler runs.
        return baseBuilder
            .then(Commands.m_82127_("set")
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                        .executes(ctx -> execute(ctx, "set")))))
            .then(Commands.m_82127_("accept")
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .executes(ctx -> execute(ctx, "accept"))))
            .then(Commands.m_82127_("list")
                .executes(ctx -> execute(ctx, "list")))
            .then(Commands.m_82127_("clear")
                .requires(s -> hasPermission(s, "su.bounty.admin"))
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .executes(ctx -> execute(ctx, "clear"))));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        BountyManager mgr = ModuleBounty.getManager();
        switch (params) {
            case "set" -> {
                // The amount is at least 1 here because of the argument minimum, so setBounty
                // never sees zero or a negative value.
                ServerPlayer setter = getServerPlayer(ctx.getSource());
                GameProfile target = single(ctx);
                if (target == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Please specify exactly one player.");
                    return 1;
                }
                long amount = LongArgumentType.getLong(ctx, "amount");
                mgr.setBounty(setter, target, amount);
            }
            case "accept" -> {
                ServerPlayer hunter = getServerPlayer(ctx.getSource());
                GameProfile target = single(ctx);
                if (target == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Please specify exactly one player.");
                    return 1;
                }
                // Accept passes only the target's UUID; set passes the whole profile.
                mgr.accept(hunter, target.getId());
            }
            case "list" -> listBounties(ctx, mgr);
            case "clear" -> {
                // This check runs again even though the builder's requires filter already hides
                // the clear branch from players without the node.
                if (!hasPermission(ctx.getSource(), "su.bounty.admin")) {
                    ChatOutputHandler.chatError(ctx.getSource(), "You don't have permission to clear bounties.");
                    return 1;
                }
                GameProfile target = single(ctx);
                if (target == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Please specify exactly one player.");
                    return 1;
                }
                // Clear gets the command source along with the target's id and name, so the
                // manager can report back to whoever ran it.
                mgr.clear(ctx.getSource(), target.getId(), target.getName());
            }
            // This runs only if a tag other than the four wired in setExecution arrives.
            default -> ChatOutputHandler.chatError(ctx.getSource(), "Unknown bounty action.");
        }
        // Every path returns 1, including the ones that only print an error.
        return 1;
    }

    private void listBounties(CommandContext<CommandSourceStack> ctx, BountyManager mgr) {
        ServerPlayer viewer = getServerPlayer(ctx.getSource());
        // When no player is behind the source, a constant UUID built from two zero longs is passed
        // so that list always receives a non-null id.
        UUID id = viewer != null ? viewer.m_20148_() : new UUID(0, 0);

        List<BountyManager.BountyView> views = mgr.list(id);
        if (views.isEmpty()) {
            ChatOutputHandler.chatConfirmation(ctx.getSource(), "There are no open bounties.");
            return;
        }

        // For example, three views produce the header "Open bounties (3):", followed by one
        // notification line each.
        ChatOutputHandler.chatConfirmation(ctx.getSource(), "Open bounties (" + views.size() + "):");
        for (BountyManager.BountyView v : views) {
            // The format is name, formatted pool and hunter count, with the plural chosen on the
            // count: 1 gives "1 hunter", while 0 or 2 give "0 hunters" or "2 hunters".
            ChatOutputHandler.chatNotification(ctx.getSource(),
                v.targetName() + " - " + EconomyManager.format(v.pool())
                    + " - " + v.hunterCount() + " hunter" + (v.hunterCount() == 1 ? "" : "s"));
        }
    }

    /** Resolves the single player argument, or null when the selector did not match exactly one profile. */
    private static GameProfile single(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        // A selector such as @a matching three players, or a name matching nobody, gives a size
        // other than 1 and therefore null.
        if (profiles.size() != 1) return null;
        return profiles.iterator().next();
    }

}
