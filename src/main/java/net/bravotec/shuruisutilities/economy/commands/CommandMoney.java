/*
 * Serves the balance command as a Brigadier tree in which each branch calls execute with a mode
 * string. processCommandPlayer forwards that string to handle, and processCommandConsole does the
 * same for every mode except the own-balance one. handle switches on the string to read the
 * sender's or another player's balance, list the ten highest balances, or write a new absolute
 * balance.
 */
package net.bravotec.shuruisutilities.economy.commands;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.economy.ModuleEconomy;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /money} — check your Zeni, look up another player, view the top
 * balances, or (admin) give/take/set.
 */
public class CommandMoney extends ShuruisUtilitiesCommandBuilder {

    /**
     * The flag goes to the base builder unchanged; ModuleEconomy passes true.
     */
    public CommandMoney(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "money";
    }

    @Override
    public String[] getDefaultSecondaryAliases() {
        return new String[] { "balance", "bal", "zeni" };
    }

    @Override
    public boolean canConsoleUseCommand() {
        // Console may run top, lookup and the admin branches; its own-balance request is refused
        // in processCommandConsole.
        return true;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        // This base level lets everyone reach the root, and the admin branches and the player
        // lookup each add a PERM_ADMIN requirement on top of it.
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Brigadier picks a literal child over the player argument when the typed word matches it,
        // so top, give, take and set are read as subcommands. give and take require an amount of
        // at least 1, while set accepts 0. The bare player lookup also needs PERM_ADMIN, so other
        // users can reach only the own-balance and top forms.
        return baseBuilder
                // /money  (yourself — players only)
                // /money <player>  (look up another)
                .then(Commands.m_82127_("top").executes(ctx -> execute(ctx, "top")))
                .then(Commands.m_82127_("give")
                        .requires(s -> hasPermission(s, ModuleEconomy.PERM_ADMIN))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                                        .executes(ctx -> execute(ctx, "give")))))
                .then(Commands.m_82127_("take")
                        .requires(s -> hasPermission(s, ModuleEconomy.PERM_ADMIN))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                                        .executes(ctx -> execute(ctx, "take")))))
                .then(Commands.m_82127_("set")
                        .requires(s -> hasPermission(s, ModuleEconomy.PERM_ADMIN))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", LongArgumentType.longArg(0))
                                        .executes(ctx -> execute(ctx, "set")))))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .requires(s -> hasPermission(s, ModuleEconomy.PERM_ADMIN))
                        .executes(ctx -> execute(ctx, "lookup")))
                .executes(ctx -> execute(ctx, "self"));
    }

    /**
     * Every mode string produced by setExecution has a case, and each path ends at the shared
     * return 1, including the early exit for an empty top list.
     */
    private int handle(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        switch (params) {
            case "self" -> {
                ServerPlayer p = getServerPlayer(ctx.getSource());
                ChatOutputHandler.chatConfirmation(ctx.getSource(),
                        "Your balance: " + EconomyManager.format(EconomyManager.getBalance(p.m_20148_())));
            }
            case "lookup" -> {
                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                ChatOutputHandler.chatConfirmation(ctx.getSource(),
                        target.m_36316_().getName() + "'s balance: "
                                + EconomyManager.format(EconomyManager.getBalance(target.m_20148_())));
            }
            case "top" -> {
                // Sorts in descending order by comparing b to a, then keeps the first ten;
                // balances of 50, 300 and 120 print as 300, 120, 50.
                List<Map.Entry<UUID, Long>> top = EconomyManager.allBalances().entrySet().stream()
                        .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                        .limit(10).toList();
                if (top.isEmpty()) {
                    ChatOutputHandler.chatConfirmation(ctx.getSource(), "No balances recorded yet.");
                    // This break leaves the switch, not a loop, so the header line is not printed
                    // when the ledger is empty.
                    break;
                }
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "--- Richest players ---");
                // rank is post-incremented inside the message, so the first line reads 1. and the
                // tenth reads 10.
                int rank = 1;
                net.minecraft.server.MinecraftServer server = ctx.getSource().m_81377_();
                for (Map.Entry<UUID, Long> e : top) {
                    // Resolve the name from the server's profile cache, falling back to the raw UUID.
                    String name = server.m_129927_() != null
                            ? server.m_129927_().m_11002_(e.getKey()).map(p -> p.getName()).orElse(e.getKey().toString())
                            : e.getKey().toString();
                    ChatOutputHandler.chatConfirmation(ctx.getSource(),
                            rank++ + ". " + name + " - " + EconomyManager.format(e.getValue()));
                }
            }
            // All three modes read the current balance and write an absolute result through
            // setBalance. Starting from a balance of 30, give 100 gives 130, take 50 gives max(0,
            // -20) = 0 so take never leaves a negative balance, and set 75 gives 75.
            case "give", "take", "set" -> {
                ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                long amount = LongArgumentType.getLong(ctx, "amount");
                UUID id = target.m_20148_();
                long current = EconomyManager.getBalance(id);
                long updated = params.equals("give") ? current + amount
                        : params.equals("take") ? Math.max(0, current - amount) : amount;
                EconomyManager.setBalance(id, updated);
                // The same "Set" wording is used for give, take and set, and it reports the final
                // balance rather than the change.
                ChatOutputHandler.chatConfirmation(ctx.getSource(),
                        "Set " + target.m_36316_().getName() + "'s balance to "
                                + EconomyManager.format(updated));
                // The target gets its own message, so an admin who adjusts their own balance sees
                // two lines.
                ChatOutputHandler.chatConfirmation(target,
                        "Your balance is now " + EconomyManager.format(updated));
            }
        }
        return 1;
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return handle(ctx, params);
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        // Console is refused only for the own-balance mode; every other mode goes through handle
        // unchanged.
        if (params.equals("self")) {
            ChatOutputHandler.chatError(ctx.getSource(),
                    "Console has no balance. Use /money <player> to look one up.");
            return 1;
        }
        return handle(ctx, params);
    }
}
