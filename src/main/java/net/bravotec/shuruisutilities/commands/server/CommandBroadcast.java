/*
 * Sends an operator's message to every player, either as chat or as an on-screen title with an
 * optional subtitle. Each command route calls execute with a params string, and
 * processCommandPlayer and processCommandConsole both pick broadcastTitle for "title" and
 * broadcast for anything else. Each mode converts color codes, delivers the result to the players
 * on this server, forwards the same component through ShardChat, and writes the plain text to the
 * log.
 */
package net.bravotec.shuruisutilities.commands.server;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.shard.ShardChat;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /broadcast} — push a server-wide message to every player.
 *
 * Two modes:
 *   /broadcast <message>             chat message
 *   /broadcast title <text>          title only
 *   /broadcast title <title | sub>   title + subtitle separated by "|"
 *
 * Titles are pushed straight at every {@link ServerPlayer}. Both modes are
 * also announced through {@link ShardChat} for the other shards.
 */
public class CommandBroadcast extends ShuruisUtilitiesCommandBuilder {

    /* Title timing (ticks): 0.5s fade-in, 5s hold, 1s fade-out. */
    private static final int TITLE_FADE_IN = 10;
    private static final int TITLE_STAY = 100;
    private static final int TITLE_FADE_OUT = 20;

    public CommandBroadcast(boolean enabled) { super(enabled); }

    @Override
    @NotNull
    public String getPrimaryAlias() { return "broadcast"; }

    @Override
    public boolean canConsoleUseCommand() { return true; }

    @Override
    public DefaultPermissionLevel getPermissionLevel() { return DefaultPermissionLevel.OP; }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Two routes: the word title followed by a greedy message runs with params "title", and a
        // greedy message alone runs with "blank". A greedy string takes the rest of the input,
        // spaces included, so "/broadcast hello all" yields the message "hello all".
        return this.baseBuilder
                .then(Commands.m_82127_("title")
                        .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                                .executes(ctx -> this.execute(ctx, "title"))))
                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                        .executes(ctx -> this.execute(ctx, "blank")));
    }

    private int broadcastTitle(CommandContext<CommandSourceStack> ctx) {
        String raw = StringArgumentType.getString(ctx, "message");
        String titleText = raw;
        String subtitleText = null;
        // Only the first bar splits. For example, "Boss | at | spawn" gives the title "Boss" and
        // the subtitle "at | spawn". Without a bar, the title keeps the raw text untrimmed and
        // there is no subtitle.
        int bar = raw.indexOf('|');
        if (bar >= 0) {
            titleText = raw.substring(0, bar).trim();
            subtitleText = raw.substring(bar + 1).trim();
        }
        Component title = Component.m_237113_(ChatOutputHandler.formatColors(titleText));
        // A bar with nothing after it, as in "Boss |", leaves an empty subtitle string, which is
        // treated the same as no subtitle.
        Component subtitle = subtitleText == null || subtitleText.isEmpty() ? null
                : Component.m_237113_(ChatOutputHandler.formatColors(subtitleText));

        // Only players on this server receive packets here; other shards get the title from the
        // announce call after the loop.
        for (ServerPlayer p : ctx.getSource().m_81377_().m_6846_().m_11314_()) {
            // Timing goes out before the text packets, so the title that follows uses these fade
            // and hold values.
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(TITLE_FADE_IN, TITLE_STAY, TITLE_FADE_OUT));
            /* Subtitle is sent before the title; an empty one clears any previous subtitle. */
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle == null ? Component.m_237119_() : subtitle));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
        }
        // The subtitle is passed on as null when absent, not as the empty component that local
        // players receive.
        ShardChat.announceTitleRemote(title, subtitle, TITLE_FADE_IN, TITLE_STAY, TITLE_FADE_OUT);
        // Adds the subtitle after a bar separator only when one exists, so the log mirrors the
        // input format.
        LoggingHandler.sulog.info("[Broadcast] [title] " + title.getString()
                + (subtitle == null ? "" : " | " + subtitle.getString()));
        return 1;
    }

    private int broadcast(CommandContext<CommandSourceStack> ctx) {
        String message = ChatOutputHandler.formatColors(StringArgumentType.getString(ctx, "message"));
        Component component = Component.m_237113_(message);
        // Local delivery, the cross-shard announce and the log all use this one formatted
        // component.
        ChatOutputHandler.broadcast(component);
        /* Also announce to the other shards. */
        ShardChat.announceRemote(component);
        LoggingHandler.sulog.info("[Broadcast] " + component.getString());
        return 1;
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        // Any params other than "title", including "blank", falls through to the chat broadcast;
        // the console override below routes the same way.
        return "title".equals(params) ? broadcastTitle(ctx) : broadcast(ctx);
    }

    @Override
    public int processCommandConsole(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        return "title".equals(params) ? broadcastTitle(ctx) : broadcast(ctx);
    }
}
