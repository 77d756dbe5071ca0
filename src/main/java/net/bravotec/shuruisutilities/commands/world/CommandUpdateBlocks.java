package net.bravotec.shuruisutilities.commands.world;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Starts a block update around the player, driven by {@link TickTaskBlockUpdater}
 * (radius around the player) or {@link TickTaskAreaBlockUpdater} (chunk radius).
 *
 * <p>Only one update may run per player at a time; a running one can be stopped
 * with {@code /updateblocks cancel}.
 */
public class CommandUpdateBlocks extends ShuruisUtilitiesCommandBuilder {

    /** Largest radius the brigadier argument accepts. A CLI argument type is
     *  fixed at registration, so this is the hard ceiling; the config can only
     *  lower {@link UpdateBlocksConfig#maxRadius()} beneath it. */
    public static final int MAX_RADIUS = 160;

    /** Largest {@code /updateblocks area} chunk radius the brigadier argument
     *  accepts. */
    public static final int MAX_CHUNK_RADIUS = 512;

    public CommandUpdateBlocks(boolean enabled) {
        super(enabled);
    }

    @Override
    public @NotNull String getPrimaryAlias() {
        return "updateblocks";
    }

    @Override
    public String @NotNull [] getDefaultSecondaryAliases() {
        return new String[]{"fixblocks", "ub"};
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {

        // Both integer arguments accept 0. Values above MAX_CHUNK_RADIUS or MAX_RADIUS fail at
        // parse time and never reach processCommandPlayer.
        return baseBuilder
                .then(Commands.m_82127_("cancel")
                        .executes((ctx) -> execute(ctx, "cancel")))
                .then(Commands.m_82127_("area")
                        .then(Commands.m_82129_("chunkRadius",
                                        IntegerArgumentType.integer(0, MAX_CHUNK_RADIUS))
                                .executes((ctx) -> execute(ctx, "area"))))
                .then(Commands.m_82129_("radius",
                                IntegerArgumentType.integer(0, MAX_RADIUS))
                        .executes((ctx) -> execute(ctx, "run")));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ServerPlayer player = getServerPlayer(ctx.getSource());

        if ("cancel".equals(params)) {
            boolean stopped = TickTaskBlockUpdater.cancel(player.m_20148_());
            // The non-short-circuit |= runs both cancels even when the first one already stopped
            // something, so one cancel clears either variant.
            stopped |= TickTaskAreaBlockUpdater.cancel(player.m_20148_());
            if (stopped) {
                ChatOutputHandler.chatConfirmation(ctx.getSource(),
                        "Stopping your running block update.");
            } else {
                ChatOutputHandler.chatError(ctx.getSource(),
                        "You have no block update running.");
            }
            // Returns 1 whether or not anything was stopped; the outcome reaches the player only
            // through chat.
            return 1;
        }

        if ("area".equals(params)) {
            // A second update is refused here, before start() is called. start() can still refuse
            // for its own reasons, which are relayed below.
            if (busy(ctx, player)) return 1;
            int chunkRadius = IntegerArgumentType.getInteger(ctx, "chunkRadius");
            // start() returns the reason it refused, or null when the sweep started.
            String refusal = TickTaskAreaBlockUpdater.start(player, chunkRadius);
            if (refusal != null) {
                ChatOutputHandler.chatError(ctx.getSource(), refusal);
            }
            return 1;
        }

        int radius = IntegerArgumentType.getInteger(ctx, "radius");

        // Clamp to the operator-configured cap instead of rejecting.
        int cap = UpdateBlocksConfig.maxRadius();
        // The cap can be as low as 0, which turns every request into a radius-0 update. For
        // example, with a cap of 64, a request for 100 runs at 64 and prints a warning.
        if (radius > cap) {
            radius = cap;
            ChatOutputHandler.chatWarning(ctx.getSource(),
                    String.format("Radius capped to the configured maximum of %d.", cap));
        }

        // This runs after clamping, so a busy player may see the cap warning followed by the busy
        // error, and no update starts.
        if (busy(ctx, player)) return 1;

        TickTaskBlockUpdater.start(player, radius);
        return 1;
    }

    /** One running update per player across both variants; reports an error
     * and returns true if one is already running. */
    private boolean busy(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        if (TickTaskBlockUpdater.isRunning(player.m_20148_())
                || TickTaskAreaBlockUpdater.isRunning(player.m_20148_())) {
            ChatOutputHandler.chatError(ctx.getSource(),
                    "You already have a block update running. Use /updateblocks cancel to stop it first.");
            return true;
        }
        return false;
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return 1;
    }
}
