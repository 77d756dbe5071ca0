/*
 * Registers an `/rg dungeon` command tree, but only when the "Dungeons.Tickets" module is on, and
 * runs its handlers. The `ticket` subcommands give floor tickets, unlock or lock a floor per
 * player, and list a player's unlocks; `bossreset` re-locks a defeated floor boss. Each `ticket`
 * leaf has two forms: without targets it acts on the sender through self(), and with an entity
 * selector it acts on the selected players. Most handlers check the dungeon floors, the floor
 * number and the target list before acting, then report the result. The `ticket` handlers then
 * call maybeFanOut with the command text, so that network-wide selectors also reach players on
 * other shards.
 */
package net.bravotec.dev.shuruis_dmz_dungeons.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.dev.sdu.modules.SuiteModules;
import net.bravotec.dev.shuruis_dmz_dungeons.KeyGate;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonFloors;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.DungeonTicketUnlocks;
import net.bravotec.dev.shuruis_dmz_dungeons.item.FloorTicketItem;
import net.bravotec.shuruisutilities.shard.ShardSelectorFanout;

@Mod.EventBusSubscriber
public final class TicketCommand {

    private TicketCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // When the module is off, this method registers nothing, so the whole tree is absent
        // rather than failing when used.
        if (!SuiteModules.on("Dungeons.Tickets")) return;
        // `dungeon` requires m_6761_(2), while `ticket` and `bossreset` repeat that check and add
        // KeyGate.unlocked(), so both must hold. IntegerArgumentType.integer(1) rejects floors
        // below 1 during parsing, and the upper bound is checked later against the configured
        // floor count.
        event.getDispatcher().register(Commands.m_82127_("rg")
                .then(Commands.m_82127_("dungeon")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("ticket")
                                // Only available once the key gate is unlocked.
                                .requires(src -> src.m_6761_(2) && KeyGate.unlocked())
                                .then(Commands.m_82127_("give")
                                        .then(Commands.m_82129_("floor", IntegerArgumentType.integer(1))
                                                .executes(ctx -> giveTicket(ctx, self(ctx)))
                                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                        .executes(ctx -> giveTicket(ctx,
                                                                EntityArgument.m_91477_(ctx, "targets"))))))
                                .then(Commands.m_82127_("unlock")
                                        .then(Commands.m_82129_("floor", IntegerArgumentType.integer(1))
                                                .executes(ctx -> setUnlock(ctx, self(ctx), true))
                                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                        .executes(ctx -> setUnlock(ctx,
                                                                EntityArgument.m_91477_(ctx, "targets"), true)))))
                                .then(Commands.m_82127_("lock")
                                        .then(Commands.m_82129_("floor", IntegerArgumentType.integer(1))
                                                .executes(ctx -> setUnlock(ctx, self(ctx), false))
                                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                        .executes(ctx -> setUnlock(ctx,
                                                                EntityArgument.m_91477_(ctx, "targets"), false)))))
                                .then(Commands.m_82127_("unlocks")
                                        .executes(ctx -> listUnlocks(ctx, self(ctx)))
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(ctx -> listUnlocks(ctx,
                                                        EntityArgument.m_91477_(ctx, "targets"))))))
                        .then(Commands.m_82127_("bossreset")
                                // Only available once the key gate is unlocked.
                                .requires(src -> src.m_6761_(2) && KeyGate.unlocked())
                                .then(Commands.m_82129_("floor", IntegerArgumentType.integer(1))
                                        .executes(TicketCommand::bossReset))))
        );
    }

    /** The command source as a single target, or no targets if it is not a player. */
    private static java.util.Collection<net.minecraft.server.level.ServerPlayer> self(
            CommandContext<CommandSourceStack> ctx) {
        // Any source whose m_81373_() is not a ServerPlayer gets an empty list, which the handlers
        // answer with the "No target player" message.
        return ctx.getSource().m_81373_() instanceof net.minecraft.server.level.ServerPlayer p
                ? java.util.Collections.singletonList(p) : java.util.Collections.emptyList();
    }

    /**
     * Cross-shard reach. A network-wide selector is forwarded to the other shards, skipping the players
     * already handled here; a predicated selector only ran on this shard, so the sender is told so.
     */
    private static void maybeFanOut(CommandContext<CommandSourceStack> ctx, String before, String after) {
        // Fan-out is tied to a player sender; for any other source this returns without forwarding
        // or warning.
        if (!(ctx.getSource().m_81373_() instanceof net.minecraft.server.level.ServerPlayer sender)) return;
        // Classification reads the raw input of the whole command, so it sees the selector exactly
        // as typed.
        ShardSelectorFanout.Scope scope = ShardSelectorFanout.classify(ctx.getInput());
        if (scope == ShardSelectorFanout.Scope.NETWORK) {
            // Collects the UUIDs of players already served on this shard, so the other shards can
            // skip them and nobody is handled twice.
            java.util.Set<java.util.UUID> local = new java.util.HashSet<>();
            try {
                for (net.minecraft.server.level.ServerPlayer p : EntityArgument.m_91477_(ctx, "targets"))
                    local.add(p.m_20148_());
            } catch (Exception ignored) { /* no targets argument: nobody handled locally by selector */ }
            // Callers pass the command text up to the targets argument as `before` and an empty
            // `after`; for giving a floor 3 ticket, `before` is "rg dungeon ticket give 3 ".
            ShardSelectorFanout.fanOutByName(sender, before, after, local);
        } else if (scope == ShardSelectorFanout.Scope.LOCAL_PREDICATED) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("That selector ran on this shard only. Use a bare @a to reach players on the other shards."), false);
        }
    }

    private static int giveTicket(CommandContext<CommandSourceStack> ctx,
                                  Collection<ServerPlayer> targets) {
        CommandSourceStack src = ctx.getSource();
        // The floor argument is always at least 1 here, because the argument type enforces that.
        int floor = IntegerArgumentType.getInteger(ctx, "floor");
        // A null result stops the command with "Dungeon dimension is not loaded." before the floor
        // is checked.
        DungeonFloors floors = DungeonFloors.get(src.m_81377_());
        if (floors == null) {
            src.m_81352_(Component.m_237113_("Dungeon dimension is not loaded."));
            return 0;
        }
        // For example, floor 7 with five configured floors produces "No such floor: 7 (configured
        // floors: 1..5)." and a result of 0.
        if (!floors.isValidFloor(floor)) {
            src.m_81352_(Component.m_237113_("No such floor: " + floor
                    + " (configured floors: 1.." + floors.count() + ")."));
            return 0;
        }
        // This is reached when a non-player runs the form without targets, because self() returned
        // an empty list.
        if (targets.isEmpty()) {
            src.m_81352_(Component.m_237113_("No target player. Run as a player or pass a target selector."));
            return 0;
        }
        // A new one-item stack is built for each target, because the insertion below takes from
        // that stack and whatever is left over is dropped.
        for (ServerPlayer target : targets) {
            // The ticket item itself is chosen by the compat layer.
            ItemStack stack = FloorTicketItem.forFloor(
                    net.bravotec.dev.shuruis_dmz_dungeons.compat.UtilitiesTicketCompat.floorTicketItem(), floor, 1);
            target.m_150109_().m_36054_(stack);
            if (!stack.m_41619_()) target.m_36176_(stack, false); // inventory full -> drop the rest at their feet
        }
        // The reported count is every target, including players whose ticket was dropped rather
        // than inserted.
        src.m_288197_(() -> Component.m_237113_("Gave a Floor " + floor + " ticket to "
                + targets.size() + " player(s)."), true);
        // Fan-out runs after local delivery, so the players just served count as handled here.
        maybeFanOut(ctx, "rg dungeon ticket give " + floor + " ", "");
        return targets.size();
    }

    /** Shared core for the unlock/lock subcommands; returns how many players actually changed. */
    private static int setUnlock(CommandContext<CommandSourceStack> ctx,
                                 Collection<ServerPlayer> targets, boolean unlock) {
        CommandSourceStack src = ctx.getSource();
        int floor = IntegerArgumentType.getInteger(ctx, "floor");
        DungeonFloors floors = DungeonFloors.get(src.m_81377_());
        if (floors == null) {
            src.m_81352_(Component.m_237113_("Dungeon dimension is not loaded."));
            return 0;
        }
        if (!floors.isValidFloor(floor)) {
            src.m_81352_(Component.m_237113_("No such floor: " + floor
                    + " (configured floors: 1.." + floors.count() + ")."));
            return 0;
        }
        if (targets.isEmpty()) {
            src.m_81352_(Component.m_237113_("No target player. Run as a player or pass a target selector."));
            return 0;
        }
        // Unlock state lives in DungeonTicketUnlocks, keyed by player UUID and floor, not on the
        // players themselves.
        DungeonTicketUnlocks unlocks = DungeonTicketUnlocks.get(src.m_81377_());
        int changed = 0;
        for (ServerPlayer target : targets) {
            // unlock() and lock() return true only when the state actually changed, so players who
            // were already in the target state are not counted.
            boolean did = unlock ? unlocks.unlock(target.m_20148_(), floor)
                                 : unlocks.lock(target.m_20148_(), floor);
            if (did) changed++;
        }
        // The lambda below needs an effectively final copy of the counter. For example, with 3
        // targets of which 1 was already unlocked, the message reads "Unlocked floor 2 for 2 of 3
        // player(s); the rest were already unlocked."
        final int n = changed;
        src.m_288197_(() -> Component.m_237113_((unlock ? "Unlocked" : "Locked") + " floor " + floor
                + " for " + n + " of " + targets.size() + " player(s); the rest were already "
                + (unlock ? "unlocked." : "locked.")), true);
        maybeFanOut(ctx, "rg dungeon ticket " + (unlock ? "unlock " : "lock ") + floor + " ", "");
        // The command result is the number of players changed, so a run in which everyone was
        // already in the target state returns 0.
        return changed;
    }

    /** {@code /rg dungeon ticket unlocks [targets]} — lists the floors each target has unlocked. */
    private static int listUnlocks(CommandContext<CommandSourceStack> ctx,
                                   Collection<ServerPlayer> targets) {
        CommandSourceStack src = ctx.getSource();
        // No floor argument is taken here, so unlike the other handlers there is no dungeon-floor
        // check.
        if (targets.isEmpty()) {
            src.m_81352_(Component.m_237113_("No target player. Run as a player or pass a target selector."));
            return 0;
        }
        DungeonTicketUnlocks unlocks = DungeonTicketUnlocks.get(src.m_81377_());
        for (ServerPlayer target : targets) {
            java.util.Set<Integer> floors = unlocks.floorsFor(target.m_20148_());
            // An empty set prints "none"; otherwise the set's own toString() text is shown.
            final String list = floors.isEmpty() ? "none" : floors.toString();
            // Each target gets its own line in the reply.
            src.m_288197_(() -> Component.m_237113_(target.m_36316_().getName()
                    + " has unlocked: " + list), false);
        }
        maybeFanOut(ctx, "rg dungeon ticket unlocks ", "");
        // Returns the number of targets listed, including those shown as "none".
        return targets.size();
    }

    /** {@code /rg dungeon bossreset <floor>} — operator re-lock of an already-defeated floor boss. */
    private static int bossReset(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int floor = IntegerArgumentType.getInteger(ctx, "floor");
        DungeonFloors floors = DungeonFloors.get(src.m_81377_());
        if (floors == null) {
            src.m_81352_(Component.m_237113_("Dungeon dimension is not loaded."));
            return 0;
        }
        // This message omits the configured range that the ticket commands show.
        if (!floors.isValidFloor(floor)) {
            src.m_81352_(Component.m_237113_("No such floor: " + floor));
            return 0;
        }
        // clearBossDefeated() returning false means there was nothing to clear, so the command
        // reports this and returns 0 without changing anything.
        if (!floors.clearBossDefeated(floor)) {
            src.m_288197_(() -> Component.m_237113_("Floor " + floor
                    + " boss was not marked defeated; nothing to reset."), false);
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("Floor " + floor
                + " boss re-locked; the guardian respawns and the next-floor portal seals again on the next visit."), true);
        // Unlike the ticket commands, a boss reset is never forwarded to other shards.
        return 1;
    }
}
