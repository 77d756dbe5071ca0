/*
 * Registers the rg dungeon bossunlock command tree, which grants, revokes or lists each player's
 * record of cleared floors kept by DungeonBossUnlocks. Each branch gets its targets either from an
 * optional selector argument or from self, which falls back to the sending player. setUnlock
 * checks the floor against DungeonFloors before touching any record and reports how many targets
 * actually changed, while listUnlocks prints one line per target. Both then call maybeFanOut,
 * which passes the command to other shards through ShardSelectorFanout when the typed selector is
 * classified as network-wide.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.dev.sdu.modules.SuiteModules;
import net.bravotec.dev.shuruis_dmz_dungeons.KeyGate;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonBossUnlocks;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloorConfig;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloors;
import net.bravotec.shuruisutilities.shard.ShardSelectorFanout;

@Mod.EventBusSubscriber
public final class BossUnlockCommand {

    private BossUnlockCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // When the Dungeons module is off, registration is skipped entirely, so the command does
        // not exist on that server at all.
        if (!SuiteModules.on("Dungeons")) return;
        // Each of grant, revoke and list has two executes: one before the targets argument, which
        // uses self, and one after it, which makes the selector optional. floor is parsed with a
        // minimum of 1, so zero or a negative number is rejected by the parser before setUnlock
        // runs. The bossunlock node repeats the same check with 2 and also needs
        // KeyGate.unlocked().
        event.getDispatcher().register(
                Commands.m_82127_("rg")
                        .then(Commands.m_82127_("dungeon")
                                .requires(src -> src.m_6761_(2))
                                .then(Commands.m_82127_("bossunlock")
                                        .requires(src -> src.m_6761_(2) && KeyGate.unlocked())
                                        // grant <floor> [targets]  (selector is optional; omitted -> sender)
                                        .then(Commands.m_82127_("grant")
                                                .then(Commands.m_82129_("floor", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> setUnlock(ctx, self(ctx), true))
                                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                                .executes(ctx -> setUnlock(
                                                                        ctx, EntityArgument.m_91477_(ctx, "targets"), true)))))
                                        // revoke <floor> [targets]  (undo, same optional selector)
                                        .then(Commands.m_82127_("revoke")
                                                .then(Commands.m_82129_("floor", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> setUnlock(ctx, self(ctx), false))
                                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                                .executes(ctx -> setUnlock(
                                                                        ctx, EntityArgument.m_91477_(ctx, "targets"), false)))))
                                        // list [targets]  (defaults to the sender)
                                        .then(Commands.m_82127_("list")
                                                .executes(ctx -> listUnlocks(ctx, self(ctx)))
                                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                        .executes(ctx -> listUnlocks(
                                                                ctx, EntityArgument.m_91477_(ctx, "targets")))))))
        );
    }

    /** Fallback target collection when no selector is supplied: the command sender if it's a player. */
    private static Collection<ServerPlayer> self(CommandContext<CommandSourceStack> ctx) {
        // A non-player source such as the console yields an empty list, which setUnlock and
        // listUnlocks turn into an error message and a result of 0.
        return ctx.getSource().m_81373_() instanceof ServerPlayer p
                ? Collections.singletonList(p) : Collections.emptyList();
    }

    /**
     * When a player issues this with a network-wide selector, runs the same command on the other shards,
     * excluding the targets already handled locally. A shard-local predicated selector only gets a notice.
     * Non-player senders are left alone.
     */
    private static void maybeFanOut(CommandContext<CommandSourceStack> ctx, String before, String after) {
        // Only player senders fan out, because fanOutByName takes the sender as a ServerPlayer.
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer sender)) return;
        ShardSelectorFanout.Scope scope = ShardSelectorFanout.classify(ctx.getInput());
        if (scope == ShardSelectorFanout.Scope.NETWORK) {
            Set<UUID> local = new HashSet<>();
            try {
                // Collects the UUIDs of the players the selector matched on this shard so the
                // relayed command can skip them. If reading the targets argument fails, as on the
                // self path, the exception is swallowed and the set stays empty.
                for (ServerPlayer p : EntityArgument.m_91477_(ctx, "targets")) local.add(p.m_20148_());
            } catch (Exception ignored) {}
            // before and after are the text the caller places around the selector part; both shown
            // callers pass an empty after.
            ShardSelectorFanout.fanOutByName(sender, before, after, local);
        } else if (scope == ShardSelectorFanout.Scope.LOCAL_PREDICATED) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "That selector ran on this shard only. Use a bare @a to reach players on the other shards."), false);
        }
    }

    private static int setUnlock(CommandContext<CommandSourceStack> ctx,
                                 Collection<ServerPlayer> targets, boolean grant) {
        CommandSourceStack src = ctx.getSource();
        int floor = IntegerArgumentType.getInteger(ctx, "floor");

        DungeonFloors floors = DungeonFloors.get(src.m_81377_());
        // A null DungeonFloors ends the command with 0 before any record is touched.
        if (floors == null) {
            src.m_81352_(Component.m_237113_("Dungeon dimension is not loaded."));
            return 0;
        }
        // With 5 configured floors, floor 7 fails here with "No such floor: 7 (configured floors:
        // 1..5)."; the message assumes the valid floors are 1 through count.
        if (!floors.isValidFloor(floor)) {
            src.m_81352_(Component.m_237113_(
                    "No such floor: " + floor + " (configured floors: 1.." + floors.count() + ")."));
            return 0;
        }
        if (targets.isEmpty()) {
            // Reached when no selector was given AND the sender isn't a player (e.g. the console).
            src.m_81352_(Component.m_237113_("No target player. Run as a player or pass a target selector."));
            return 0;
        }

        DungeonFloorConfig config = floors.get(floor);
        // A missing config counts as a non-boss floor. That only adds the NOTE to the feedback;
        // the record is still written.
        boolean boss = config != null && config.isBoss();

        int changed = 0;
        // recordCleared and removeCleared report whether anything changed, so granting to a player
        // who already has the floor counts as unchanged. For example, granting floor 3 to 4
        // players, one of whom already had it, gives changed = 3 and "for 3 of 4 player(s)".
        for (ServerPlayer target : targets) {
            boolean did = grant
                    ? DungeonBossUnlocks.recordCleared(target, floor)
                    : DungeonBossUnlocks.removeCleared(target, floor);
            if (did) changed++;
        }
        // The feedback lambda needs an effectively final copy of changed.
        final int changedCount = changed;
        String verb = grant ? "Granted" : "Revoked";
        // grant and revoke pass true as the second argument, while list and the shard notice pass
        // false.
        src.m_288197_(() -> Component.m_237113_(verb + " a personal boss clear of floor " + floor
                + " for " + changedCount + " of " + targets.size() + " player(s); the rest already "
                + (grant ? "had it." : "lacked it.")
                + (boss ? "" : " NOTE: floor " + floor + " is not a boss floor, so "
                + "this record does not gate anything.")), true);
        // The prefix rebuilds the command up to and including the floor, and the selector part
        // follows it. This runs only after the local changes are made and reported.
        maybeFanOut(ctx, "rg dungeon bossunlock " + (grant ? "grant " : "revoke ") + floor + " ", "");
        // Returns the number of players whose record changed, not the number of players targeted.
        return changed;
    }

    private static int listUnlocks(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets) {
        CommandSourceStack src = ctx.getSource();
        if (targets.isEmpty()) {
            // Reached when no selector was given AND the sender isn't a player (e.g. the console).
            src.m_81352_(Component.m_237113_("No target player. Run as a player or pass a target selector."));
            return 0;
        }
        for (ServerPlayer target : targets) {
            Set<Integer> floors = DungeonBossUnlocks.clearedFloors(target);
            // For a non-empty set the standard Set toString gives text like [1, 3]. The order is
            // whatever the set returned by DungeonBossUnlocks yields.
            String list = floors.isEmpty() ? "none" : floors.toString();
            src.m_288197_(() -> Component.m_237113_(target.m_36316_().getName()
                    + " has personally cleared boss floor(s): " + list), false);
        }
        maybeFanOut(ctx, "rg dungeon bossunlock list ", "");
        // Counts every player listed, including those shown as none.
        return targets.size();
    }
}
