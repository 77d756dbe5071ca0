// Stand-in for the host's game profile argument: a selector of online players, or any name (offline profiles too).
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("That player does not exist"));

    /** m_94584_: gameProfile. */
    public static GameProfileArgument m_94584_() {
        return new GameProfileArgument();
    }

    /** m_94590_: getGameProfiles. */
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Result.class).getNames(ctx.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            // Minecraft rejects a selector that can match non-players here; this stub accepts it
            // and keeps only the players it finds.
            EntitySelector selector = EntitySelector.parse(reader);
            return source -> {
                List<GameProfile> out = new ArrayList<>();
                for (ServerPlayer p : selector.findPlayers(source)) out.add(p.m_36316_());
                // Minecraft reports "No player was found" for an empty selector, not this
                // unknown-player error.
                if (out.isEmpty()) throw ERROR_UNKNOWN_PLAYER.create();
                return out;
            };
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        return source -> {
            var profile = source.m_81377_().m_129927_().m_10996_(name);
            if (profile.isEmpty()) throw ERROR_UNKNOWN_PLAYER.create();
            return List.of(profile.get());
        };
    }

    /** The profiles an argument names, resolved when the command runs. */
    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}
