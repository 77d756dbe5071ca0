/*
 * Player-only operator diagnostic that finds the nearest CustomNPC mob around the caller and
 * prints its saved movement tags, its registered AI goals and a few runtime flags.
 * processCommandPlayer drives the whole probe. nearestNpc picks the target, then the mob's data is
 * written into a fresh CompoundTag and read back key by key. goalNames and intField read private
 * fields by reflection, and send writes each colour-coded line to the caller. Each save or
 * reflective step catches its own errors and falls back to empty or sentinel values, so a failed
 * read shows as a default in the report.
 */
package net.bravotec.shuruisutilities.commands.world;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Read-only diagnostic: run it next to a CustomNPC to see its saved movement settings, the goals
 * actually running server-side, and the conditions that make the wander goal refuse to start.
 */
public class CommandNpcProbe extends ShuruisUtilitiesCommandBuilder {

    /**
     * This is the half-width of a box, not a radius. The error text in processCommandPlayer
     * repeats the number 24, so change both together.
     */
    private static final double SEARCH_RADIUS = 24.0;
    private static final String SRG_GOAL_SELECTOR = "f_21345_";
    private static final String SRG_NO_ACTION_TIME = "f_20889_";

    public CommandNpcProbe(boolean enabled) {
        super(enabled);
    }

    @Override
    public @NotNull String getPrimaryAlias() {
        return "npcprobe";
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
        return baseBuilder.executes(ctx -> execute(ctx, "run"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        Mob target = nearestNpc(player);
        if (target == null) {
            ChatOutputHandler.chatError(ctx.getSource(),
                    "No CustomNPC within 24 blocks. Stand next to one and try again.");
            return Command.SINGLE_SUCCESS;
        }

        // If saving fails the tag stays empty and every key below reads as its default.
        CompoundTag tag = new CompoundTag();
        try {
            target.m_20240_(tag);
        } catch (Throwable ignored) {
        }

        send(ctx, ChatFormatting.AQUA, "NPC probe: " + target.m_7755_().getString() + " (" + ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()) + ")");
        send(ctx, ChatFormatting.WHITE, "  MovingState=" + tag.m_128451_("MovingState")
                + " (0 stand, 1 wander, 2 route)  WalkingRange=" + tag.m_128451_("WalkingRange")
                + "  MovingPause=" + tag.m_128445_("MovingPause") + "  ReturnToStart=" + tag.m_128445_("ReturnToStart"));
        send(ctx, ChatFormatting.WHITE, "  StandingState=" + tag.m_128451_("StandingState")
                + "  MoveState=" + tag.m_128451_("MoveState") + "  MoveSpeed=" + tag.m_128451_("MoveSpeed")
                + "  IsStatue=" + tag.m_128445_("IsStatue") + "  StartPosNew=" + (tag.m_128441_("StartPosNew") ? "present" : "absent"));

        List<String> goals = goalNames(target);
        // The goals line is green when any entry contains "Wander" and red otherwise, which
        // includes an empty list after a failed read.
        send(ctx, goals.stream().anyMatch(g -> g.contains("Wander")) ? ChatFormatting.GREEN : ChatFormatting.RED,
                "  goals: " + (goals.isEmpty() ? "<could not read>" : String.join(", ", goals)));

        // -1 means the field could not be read.
        int noAction = intField(target, SRG_NO_ACTION_TIME, -1);
        // Defaults to true, so a navigation lookup that throws is reported as idle rather than
        // aborting the probe.
        boolean navDone = true;
        try {
            navDone = target.m_21573_().m_26571_();
        } catch (Throwable ignored) {
        }
        // Values of 100 or more are shown in red. The -1 sentinel for an unreadable field stays
        // white.
        send(ctx, noAction >= 100 ? ChatFormatting.RED : ChatFormatting.WHITE,
                "  noActionTime=" + noAction + " (the wander goal refuses at 100+)  navigationIdle=" + navDone
                        + "  persistent=" + target.m_21532_() + "  noAi=" + target.m_21525_());
        return Command.SINGLE_SUCCESS;
    }

    private static Mob nearestNpc(ServerPlayer player) {
        // Growing the player's bounding box by 24 on every side gives a cube, so a mob near a
        // corner can be farther than 24 blocks away and still be considered.
        AABB box = player.m_20191_().m_82400_(SEARCH_RADIUS);
        Mob best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : player.m_284548_().m_45933_(player, box)) {
            // Entities that are not a Mob, and mobs failing the m_6084_ check, are skipped.
            if (!(e instanceof Mob mob) || !mob.m_6084_()) {
                continue;
            }
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
            // A substring test on the full registry id accepts any entity type whose namespace or
            // path contains "customnpc". A null key is skipped before toString is reached.
            if (key == null || !key.toString().contains("customnpc")) {
                continue;
            }
            double d = mob.m_20280_(player);
            // Strict less-than keeps the first-seen mob on a tie. If no candidate matched, best
            // stays null and the caller reports that no NPC was found.
            if (d < bestDist) {
                bestDist = d;
                best = mob;
            }
        }
        return best;
    }

    private static List<String> goalNames(Mob mob) {
        List<String> out = new ArrayList<>();
        try {
            // Reads the private GoalSelector from Mob by field name. A null selector or any
            // exception leaves the list empty, and the caller prints that as <could not read>.
            GoalSelector selector = ObfuscationReflectionHelper.getPrivateValue(Mob.class, mob, SRG_GOAL_SELECTOR);
            if (selector == null) {
                return out;
            }
            for (WrappedGoal wrapped : selector.m_148105_()) {
                // Each entry is the wrapped goal's simple class name, then "@", then another value
                // from the wrapper. The caller's "Wander" test therefore matches against class
                // names.
                out.add(wrapped.m_26015_().getClass().getSimpleName() + "@" + wrapped.m_26012_());
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static int intField(Object owner, String srg, int fallback) {
        try {
            // The cast requires owner to be a LivingEntity. A failed cast, a missing field or a
            // null value all return fallback.
            Integer v = ObfuscationReflectionHelper.getPrivateValue(LivingEntity.class, (LivingEntity) owner, srg);
            return v == null ? fallback : v;
        } catch (Throwable t) {
            return fallback;
        }
    }

    private static void send(CommandContext<CommandSourceStack> ctx, ChatFormatting colour, String line) {
        // Each line becomes a literal text component styled with the given colour.
        ctx.getSource().m_288197_(() -> Component.m_237113_(line).m_130940_(colour), false);
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        // Does nothing and reports success. The probe needs a player's position, and
        // canConsoleUseCommand returns false.
        return Command.SINGLE_SUCCESS;
    }
}
