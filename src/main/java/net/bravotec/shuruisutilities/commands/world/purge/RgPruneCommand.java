package net.bravotec.shuruisutilities.commands.world.purge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * {@code /rg prune confirm} purges, in one run, every loaded dimension that
 * {@code chunkpurge.json} allows to be pruned. Without {@code confirm} it is a
 * dry run that changes nothing.
 *
 * <p>Runs one dimension at a time (never two purges at once); the next
 * dimension starts when the previous job completes.
 */
public final class RgPruneCommand {
    private RgPruneCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.m_82127_("rg")
                        .then(Commands.m_82127_("prune")
                                .requires(src -> src.m_6761_(2))
                                .then(Commands.m_82127_("confirm")
                                        .executes(ctx -> run(ctx, true)))
                                .executes(ctx -> run(ctx, false)))
        );
    }

    /**
     * Returns 1 as soon as the first job is started. Later dimensions run from completion
     * callbacks, so the result says nothing about how the purge went.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, boolean apply) {
        CommandSourceStack src = ctx.getSource();
        ChunkPurgeConfig config = CommandPurgeChunks.config();

        Deque<ServerLevel> queue = new ArrayDeque<>();
        List<String> skipped = new ArrayList<>();
        // Queue order follows the server's level iteration order. Each loaded level lands in
        // exactly one of the queue or the skipped list.
        for (ServerLevel level : src.m_81377_().m_129785_()) {
            String id = level.m_46472_().m_135782_().toString();
            if (config.isPrunable(id)) {
                queue.add(level);
            } else {
                skipped.add(id);
            }
        }

        // No runNext call here, so the "finished" message is never sent when nothing is in scope.
        if (queue.isEmpty()) {
            ChatOutputHandler.chatWarning(src, "Nothing to prune: no loaded dimension is on the allow-list in chunkpurge.json.");
            return 1;
        }

        ChatOutputHandler.chatNotification(src, "In scope: " + String.join(", ", dimIds(queue)));
        if (!skipped.isEmpty()) {
            ChatOutputHandler.chatNotification(src, "Skipped " + skipped.size()
                    + " not on the allow-list: " + String.join(", ", skipped));
        }
        if (apply) {
            ChatOutputHandler.chatWarning(src, "Pruning " + queue.size() + " dimension(s). "
                    + "This permanently deletes terrain and any unclaimed builds there will be lost.");
        } else {
            ChatOutputHandler.chatConfirmation(src, "Dry run over " + queue.size()
                    + " dimension(s). Nothing will be changed. Re-run with 'confirm' to delete.");
        }

        // Apply and dry run share the same chain; the apply flag is only passed through to each
        // job.
        runNext(src, queue, apply, config);
        return 1;
    }

    private static List<String> dimIds(Deque<ServerLevel> levels) {
        List<String> out = new ArrayList<>();
        for (ServerLevel l : levels) {
            out.add(l.m_46472_().m_135782_().toString());
        }
        return out;
    }

    /**
     * Each call polls before snapshotting, so a dimension is tried at most once per command. If
     * every remaining dimension yields no job, the finished message is sent straight away.
     */
    private static void runNext(CommandSourceStack src, Deque<ServerLevel> queue,
                                boolean apply, ChunkPurgeConfig config) {
        // Find the next dimension that yields a purge job; dimensions for which
        // no job is created are skipped and the queue keeps draining.
        while (!queue.isEmpty()) {
            ServerLevel level = queue.poll();
            // Job progress goes to whoever ran the command.
            ChunkPurgeJob.Reporter reporter = msg -> ChatOutputHandler.chatNotification(src, msg);
            ChunkPurgeJob job = ChunkPurgeJob.snapshot(level, apply, config, reporter);
            if (job != null) {
                // The next dimension is only polled from this job's completion, which keeps purges
                // strictly one after another.
                job.onComplete(() -> runNext(src, queue, apply, config)).start();
                return; // resume from the onComplete callback, after this dim finishes
            }
        }
        ChatOutputHandler.chatConfirmation(src, apply
                ? "Prune finished across every dimension."
                : "Prune dry run finished across every dimension. Nothing was changed.");
    }
}
