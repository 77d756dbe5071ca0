// Stand-in for the host's command system: the dispatcher, node builders, and running a typed line.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

import java.util.ArrayList;
import java.util.List;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The vanilla commands the stand-in keeps: the private message /msg with its aliases /tell and /w, and /scoreboard's objectives and scores. */
    public Commands() {
        // Minecraft's /msg takes a signed message argument; here the message is a plain greedy
        // string.
        com.mojang.brigadier.tree.LiteralCommandNode<CommandSourceStack> msg = dispatcher.register(m_82127_("msg")
                .then(m_82129_("targets", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                        .then(m_82129_("message", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    Component text = Component.m_237113_(com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "message"));
                                    java.util.Collection<ServerPlayer> targets = net.minecraft.commands.arguments.EntityArgument.m_91477_(ctx, "targets");
                                    for (ServerPlayer target : targets) {
                                        ctx.getSource().m_288197_(() -> Component.m_237110_("commands.message.display.outgoing", target.m_5446_(), text), false);
                                        target.m_213846_(Component.m_237110_("commands.message.display.incoming", ctx.getSource().m_81357_(), text));
                                    }
                                    return targets.size();
                                }))));
        dispatcher.register(m_82127_("tell").redirect(msg));
        dispatcher.register(m_82127_("w").redirect(msg));
        dispatcher.register(m_82127_("scoreboard").requires(s -> s.m_6761_(2))
                .then(m_82127_("objectives").then(m_82127_("add")
                        .then(m_82129_("objective", com.mojang.brigadier.arguments.StringArgumentType.word())
                                .then(m_82129_("criteria", com.mojang.brigadier.arguments.StringArgumentType.word())
                                        .executes(ctx -> {
                                            // The criteria word is parsed but never read, where
                                            // Minecraft checks it against known criteria and also
                                            // takes an optional display name.
                                            String name = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "objective");
                                            net.minecraft.world.scores.Scoreboard board = ctx.getSource().m_81377_().m_129896_();
                                            if (board.m_83477_(name) != null) {
                                                ctx.getSource().m_81352_(Component.m_237113_("An objective already exists by that name"));
                                                return 0;
                                            }
                                            board.addObjective(name);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Created new objective [" + name + "]"), true);
                                            return 1;
                                        })))))
                .then(m_82127_("players").then(score("set")).then(score("add"))));
    }

    /** /scoreboard players set|add &lt;holder&gt; &lt;objective&gt; &lt;score&gt;. */
    private static LiteralArgumentBuilder<CommandSourceStack> score(String how) {
        // Holders here are plain words, not the selectors and wildcard that Minecraft's score
        // holder argument accepts.
        return m_82127_(how).then(m_82129_("target", com.mojang.brigadier.arguments.StringArgumentType.word())
                .then(m_82129_("objective", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .then(m_82129_("score", com.mojang.brigadier.arguments.IntegerArgumentType.integer()).executes(ctx -> {
                            String holder = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "target");
                            String name = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "objective");
                            net.minecraft.world.scores.Scoreboard board = ctx.getSource().m_81377_().m_129896_();
                            net.minecraft.world.scores.Objective objective = board.m_83477_(name);
                            if (objective == null) {
                                ctx.getSource().m_81352_(Component.m_237113_("Unknown scoreboard objective '" + name + "'"));
                                return 0;
                            }
                            net.minecraft.world.scores.Score score = board.m_83471_(holder, objective);
                            int value = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "score");
                            score.m_83402_(how.equals("set") ? value : score.m_83400_() + value);
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Set [" + name + "] for " + holder + " to " + score.m_83400_()), true);
                            return score.m_83400_();
                        }))));
    }

    /** m_82127_: literal. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** m_82129_: argument. */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** m_82094_: getDispatcher. */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /** m_230957_: performPrefixedCommand, a line with or without its leading slash. */
    public int m_230957_(CommandSourceStack source, String line) {
        return run(source, line.startsWith("/") ? line.substring(1) : line);
    }

    /**
     * Parses and runs a line. Forge's CommandEvent comes first and may cancel it. A syntax error, or an
     * unknown or incomplete command, is reported to the source as a failure and gives 0.
     */
    public int run(CommandSourceStack source, String line) {
        ParseResults<CommandSourceStack> parse = dispatcher.parse(line, source);
        // Unlike Forge, a parse result the event replaces and an exception it sets are both
        // ignored here.
        if (MinecraftForge.EVENT_BUS.post(new CommandEvent(parse))) return 1;
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            // Minecraft also shows the typed command up to the error position; here only the
            // message is sent.
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            e.printStackTrace();
            return 0;
        }
    }

    /** m_82095_: sendCommands, the command tree a player may use: each node's requires is asked for the player. */
    public void m_82095_(ServerPlayer player) {
        player.f_8906_.m_9829_(new ClientboundCommandsPacket(usable(dispatcher.getRoot(), player.m_20203_())));
    }

    private static List<ClientboundCommandsPacket.Node> usable(CommandNode<CommandSourceStack> node, CommandSourceStack source) {
        List<ClientboundCommandsPacket.Node> out = new ArrayList<>();
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            // Only names and children are kept, so redirects such as /tell to /msg, argument types
            // and executability are dropped, all of which Minecraft's packet carries.
            if (child.canUse(source)) out.add(new ClientboundCommandsPacket.Node(child.getName(), usable(child, source)));
        }
        return out;
    }
}
