package net.bravotec.shuruisutilities.chat.command;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /r <message>}: answers whoever last exchanged a private message with the player, here or
 * on another server. The reply goes out as {@code /msg <name> <message>}, so it takes the same
 * path as a typed /msg, cross-server delivery included.
 */
public class CommandReply extends ShuruisUtilitiesCommandBuilder {

    private record Correspondent(UUID id, String name) {}

    /** Player to the one their next /r answers. */
    private static final Map<UUID, Correspondent> LAST = new ConcurrentHashMap<>();

    public CommandReply(boolean enabled) {
        super(enabled);
    }

    /** Marks {@code other} as the one {@code player}'s next /r answers. */
    public static void recordCorrespondent(ServerPlayer player, UUID other, String otherName) {
        LAST.put(player.m_20148_(), new Correspondent(other, otherName));
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "r";
    }

    @Override
    public String @NotNull [] getDefaultSecondaryAliases() {
        return new String[] {"reply"};
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        return baseBuilder.then(Commands.m_82129_("message", StringArgumentType.greedyString())
                .executes(ctx -> execute(ctx, StringArgumentType.getString(ctx, "message"))));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String message) {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        Correspondent to = LAST.get(player.m_20148_());
        if (to == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "You have nobody to reply to.");
            return 0;
        }
        return player.m_20194_().m_129892_().m_230957_(player.m_20203_(), "msg " + to.name() + " " + message);
    }
}
