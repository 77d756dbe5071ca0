/*
 * Handles the warn command: it checks the reason, resolves the named player to a profile with a
 * UUID, and records the warning before trying to deliver it. A player online on this server gets a
 * chat warning plus a red "Warning" title with the reason as subtitle. When shard sync is active
 * and presence places the player on a different server, the same message and title go through
 * shard chat instead. Otherwise the issuer is told the warning was only recorded.
 */
package net.bravotec.shuruisutilities.commands.player;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.core.misc.Translator;
import net.bravotec.shuruisutilities.shard.ShardChat;
import net.bravotec.shuruisutilities.shard.ShardConfig;
import net.bravotec.shuruisutilities.shard.ShardPresence;
import net.bravotec.shuruisutilities.shard.ShardPunishments;
import net.bravotec.shuruisutilities.shard.ShardSync;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandWarn extends ShuruisUtilitiesCommandBuilder {

	public CommandWarn(boolean enabled) {
		super(enabled);
	}

	@Override
	@NotNull
	public String getPrimaryAlias() {
		return "warn";
	}

	@Override
	public boolean canConsoleUseCommand() {
		return true;
	}

	@Override
	public DefaultPermissionLevel getPermissionLevel() {
		return DefaultPermissionLevel.OP;
	}

	@Override
	public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
		// The player name is a single word, and the reason takes the rest of the input, spaces
		// included.
		return baseBuilder.then(Commands.m_82129_("player", StringArgumentType.word())
				.then(Commands.m_82129_("reason", StringArgumentType.greedyString())
						.executes(ctx -> execute(ctx, "blank"))));
	}

	@Override
	public int execute(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
		var src = ctx.getSource();
		var name = StringArgumentType.getString(ctx, "player");
		// The reason is trimmed so that one made only of spaces counts as empty and is refused
		// below.
		var reason = StringArgumentType.getString(ctx, "reason").trim();
		var server = src.m_81377_();

		if (reason.isEmpty()) {
			ChatOutputHandler.chatError(src, "A warning needs a reason.");
			return 1;
		}

		// The server's profile cache is consulted only when it exists; otherwise the lookup is
		// simply empty.
		var cached = server.m_129927_() == null ? Optional.<GameProfile>empty() : server.m_129927_().m_10996_(name);
		var ident = UserIdent.get(name, src, true);
		// A cached profile wins, and UserIdent is the fallback only when it has a UUID. A profile
		// without an id is treated as not found, since the record and the online lookup both key
		// on the UUID.
		var profile = cached.orElse(ident != null && ident.hasUuid() ? ident.getGameProfile() : null);
		if (profile == null || profile.getId() == null) {
			ChatOutputHandler.chatError(src, "Player %s not found", name);
			return 1;
		}

		// Record the warning either way, whether or not the player sees it.
		ShardPunishments.record(src, "WARN", profile.getId(), profile.getName(), reason, 0L);
		// The issuer is shown by the source's display name, which also covers console use.
		var issuer = src.m_81368_();

		var online = server.m_6846_().m_11259_(profile.getId());
		if (online != null) {
			ChatOutputHandler.chatWarning(online, "You have been warned by " + issuer + ": " + reason);
			// The title timing is fade-in 10, stay 70 and fade-out 20 ticks, so 100 ticks, about
			// five seconds at 20 ticks per second. It is sent before the title text so the text
			// uses it.
			online.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
			online.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_("Warning")
					.m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)));
			online.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_(reason).m_130940_(ChatFormatting.GOLD)));
			ChatOutputHandler.chatConfirmation(src, Translator.format("Warned %s: %s", profile.getName(), reason));
			return 1;
		}

		// Not on this server. If the shared presence layer places them on another
		// shard, deliver the warning there.
		if (ShardSync.active()) {
			var loc = ShardPresence.find(profile.getName());
			// Only a case-insensitive match on a different server id counts as remote. If presence
			// names this server although the player isn't online here, the code falls through to
			// the recorded-only message.
			if (loc != null && !loc.serverId().equalsIgnoreCase(ShardConfig.get().serverId)) {
				ShardChat.sendWarning(profile.getId(), ChatOutputHandler.warning("You have been warned by " + issuer + ": " + reason),
						Component.m_237113_("Warning").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
						Component.m_237113_(reason).m_130940_(ChatFormatting.GOLD), 10, 70, 20);
				ChatOutputHandler.chatConfirmation(src,
						Translator.format("Warned %s on %s: %s", profile.getName(), loc.serverId(), reason));
				return 1;
			}
			// Warning was only recorded; tell the issuer where the player was last seen, if anywhere.
			var msg = Translator.format("Warning recorded for %s: %s.", profile.getName(), reason)
					+ (loc != null ? Translator.format(" They are on %s and did not see it here.", loc.serverId())
							: " They are not online, so they did not see it.");
			ChatOutputHandler.sendMessage(src, msg);
			return 1;
		}

		// No shard context: the warning was only recorded.
		ChatOutputHandler.sendMessage(src, Translator.format("Warning recorded for %s: %s.", profile.getName(), reason)
				+ " They are not online, so they did not see it.");
		// Every path returns 1, including the error replies.
		return 1;
	}
}
