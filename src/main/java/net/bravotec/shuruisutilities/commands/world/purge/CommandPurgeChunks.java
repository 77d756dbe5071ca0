/*
 * Registers the operator-only /purgechunks command, usable from the console, which turns a
 * dimension argument into a ChunkPurgeJob: without confirm it runs a dry run, with confirm it
 * deletes. Settings come from chunkpurge.json in the mod directory, loaded on first use and
 * cached.
 */
package net.bravotec.shuruisutilities.commands.world.purge;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.File;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.server.level.ServerLevel;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandPurgeChunks extends ShuruisUtilitiesCommandBuilder {

    private static ChunkPurgeConfig config;

    public CommandPurgeChunks(boolean enabled) { super(enabled); }

    @Override
    public @NotNull String getPrimaryAlias() { return "purgechunks"; }

    @Override
    public boolean canConsoleUseCommand() { return true; }

    @Override
    public DefaultPermissionLevel getPermissionLevel() { return DefaultPermissionLevel.OP; }

    /**
     * Loads once and then returns the cached instance, so edits to chunkpurge.json take effect
     * only after a restart. When DataManager.load returns null, defaults are built and saved so
     * the file exists to edit.
     */
    static ChunkPurgeConfig config() {
        if (config == null) {
            File file = new File(ShuruisUtilities.getSUDirectory(), "chunkpurge.json");
            ChunkPurgeConfig loaded = DataManager.load(ChunkPurgeConfig.class, file);
            if (loaded == null) {
                loaded = new ChunkPurgeConfig();
                DataManager.save(loaded, file);
            }
            config = loaded;
        }
        return config;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Three paths: bare /purgechunks prints usage, /purgechunks <dimension> runs a dry run,
        // and /purgechunks <dimension> confirm applies; the confirm literal is the only route to
        // apply=true.
        return baseBuilder
                .then(Commands.m_82129_("dimension", DimensionArgument.m_88805_())
                        .then(Commands.m_82127_("confirm")
                                .executes(ctx -> run(ctx, true)))
                        .executes(ctx -> run(ctx, false)))
                .executes(ctx -> {
                    ChatOutputHandler.chatWarning(ctx.getSource(), "Usage: /purgechunks <dimension> [confirm]");
                    ChatOutputHandler.chatWarning(ctx.getSource(), "Deletes unclaimed, untouched wilderness chunks in that dimension so they regenerate and free disk space.");
                    ChatOutputHandler.chatWarning(ctx.getSource(), "Without 'confirm' it is a dry run and changes nothing. With 'confirm' it permanently deletes terrain; any unclaimed but built area there is lost.");
                    return 1;
                });
    }

    private int run(CommandContext<CommandSourceStack> ctx, boolean apply) throws CommandSyntaxException {
        // An unknown dimension throws CommandSyntaxException here, before any warning is sent or
        // scan starts.
        ServerLevel level = DimensionArgument.m_88808_(ctx, "dimension");
        CommandSourceStack src = ctx.getSource();

        if (apply) {
            ChatOutputHandler.chatWarning(src, "Purging unclaimed chunks. This permanently deletes terrain and any unclaimed builds there will be lost.");
        } else {
            ChatOutputHandler.chatConfirmation(src, "Dry run: scanning for deletable chunks. Nothing will be changed. Re-run with 'confirm' to delete.");
        }

        // Job output goes to whoever ran the command, player or console.
        ChunkPurgeJob.Reporter reporter = s -> ChatOutputHandler.chatNotification(src, s);

        // snapshot runs on the command's thread and returns null, after reporting, when the
        // dimension has no region folder; otherwise start returns at once and results arrive later
        // through the reporter.
        ChunkPurgeJob job = ChunkPurgeJob.snapshot(level, apply, config(), reporter);
        if (job != null) job.start();
        // Returns 1 as soon as the scan is launched, so the result says nothing about what was
        // deleted.
        return 1;
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> context, String args) { return 1; }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> context, String args) { return 1; }
}
