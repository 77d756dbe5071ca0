/*
 * Runs an operator-only /history command that reads a player's punishment records from a shared
 * store and prints them one page at a time. run first checks that the store is available, then
 * resolves the typed name and computes a row offset from page and count. It asks ShardPunishments
 * for one row more than the page size. Both the result and error callbacks are handed to
 * server.execute before anything is printed. printRows uses that extra row only to decide whether
 * to offer a next-page hint.
 */
package net.bravotec.shuruisutilities.commands.player;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.MinecraftServer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.shard.ShardPunishments;
import net.bravotec.shuruisutilities.util.StringUtil;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * /history <player> [count] [page] : show a player's recorded punishments. The name is
 * looked up in the local profile cache rather than among online players, so offline players work;
 * the UUID is only used for the lookup when it can be resolved from that cache.
 */
public class CommandHistory extends ShuruisUtilitiesCommandBuilder {

    /**
     * Page size used when count is omitted, and by execute.
     */
    private static final int DEFAULT_COUNT = 10;
    /**
     * Enforced only through the count argument's range; page has a lower bound of 1 and no upper
     * bound.
     */
    private static final int MAX_COUNT = 100;

    public CommandHistory(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "history";
    }

    @Override
    public boolean canConsoleUseCommand() {
        return true;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Three forms: player alone gives 10 rows of page 1, player count gives page 1, and player
        // count page gives any page. Suggestions do not restrict the word, so names of players not
        // listed can still be typed.
        return baseBuilder
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(
                                ctx.getSource().m_81377_().m_6846_().m_11314_().stream()
                                        .map(p -> p.m_36316_().getName()),
                                builder))
                        .executes(c -> run(c, DEFAULT_COUNT, 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, MAX_COUNT))
                                .executes(c -> run(c, IntegerArgumentType.getInteger(c, "count"), 1))
                                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                        .executes(c -> run(c,
                                                IntegerArgumentType.getInteger(c, "count"),
                                                IntegerArgumentType.getInteger(c, "page"))))));
    }

    @Override
    public int execute(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return run(ctx, DEFAULT_COUNT, 1);
    }

    private int run(CommandContext<CommandSourceStack> ctx, int count, int page) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "player");

        // Checked before any lookup, so an unconfigured server gets an error message but the
        // command still reports success.
        if (!ShardPunishments.available()) {
            ChatOutputHandler.chatError(src,
                    "Punishment history needs the shared database, which is not configured on this server.");
            return Command.SINGLE_SUCCESS;
        }

        MinecraftServer server = src.m_81377_();
        // Without a profile cache, or when the name is not cached, the UUID stays null and the
        // typed name is used both for the query and for display.
        Optional<GameProfile> cached = server.m_129927_() == null
                ? Optional.empty() : server.m_129927_().m_10996_(name);
        UUID id = cached.map(GameProfile::getId).orElse(null);
        String display = cached.map(GameProfile::getName).orElse(name);

        // Example: page 3 with count 10 gives offset 20, so the query asks for 11 rows starting
        // after the first 20.
        int offset = (page - 1) * count;
        // Fetch one extra row to learn whether there's a next page.
        ShardPunishments.history(id, display, count + 1, offset,
                rows -> server.execute(() -> printRows(src, display, rows, count, page)),
                err -> server.execute(() -> ChatOutputHandler.chatError(src,
                        "Could not read %s's punishment history: %s", display, err.toString())));
        // Returned before the query finishes, so the result says nothing about how many rows were
        // found.
        return Command.SINGLE_SUCCESS;
    }

    private static void printRows(CommandSourceStack src, String name, List<ShardPunishments.Entry> rows,
                                  int count, int page) {
        // An empty result on a later page means the caller paged past the end, which gets a
        // different message from having no history at all.
        if (rows == null || rows.isEmpty()) {
            if (page > 1) {
                ChatOutputHandler.chatConfirmation(src, "No more punishment history for %s (page %d is empty).",
                        name, page);
            } else {
                ChatOutputHandler.chatConfirmation(src, "No punishment history found for %s.", name);
            }
            return;
        }

        // Example with count 10: 11 rows returned sets more and shows the first 10; exactly 10
        // rows shows all of them with no hint.
        boolean more = rows.size() > count;
        List<ShardPunishments.Entry> shown = more ? rows.subList(0, count) : rows;

        ChatOutputHandler.chatConfirmation(src, "Punishment history for %s, page %d (%d shown):",
                name, page, shown.size());
        for (ShardPunishments.Entry e : shown) {
            StringBuilder line = new StringBuilder();
            // A missing timestamp or issuer prints "?". Duration appears only when positive, and
            // shard and reason are left out when null or blank.
            line.append(e.createdAt == null ? "?" : e.createdAt.toString());
            line.append(" ").append(e.action);
            line.append(" by ").append(e.issuerName == null ? "?" : e.issuerName);
            if (e.durationSeconds > 0) {
                line.append(" (").append(StringUtil.formatDuration(e.durationSeconds)).append(")");
            }
            if (e.shard != null && !e.shard.isBlank()) {
                line.append(" [").append(e.shard).append("]");
            }
            if (e.reason != null && !e.reason.isBlank()) {
                line.append(": ").append(e.reason);
            }
            ChatOutputHandler.sendMessage(src, line.toString());
        }
        if (more) {
            // The hint repeats the same count, so the next page's offset continues exactly where
            // this one stopped.
            ChatOutputHandler.chatConfirmation(src, "More on page %d: /history %s %d %d",
                    page + 1, name, count, page + 1);
        }
    }
}
