/*
 * Registers a player-only operator command that sends a target's DragonMineZ stats to the viewer
 * through DmzNet.sendPlayerInfo. If the target is connected to this server, their live stats
 * capability is saved to NBT and sent at once. Otherwise, when the shard network is active, the
 * saved player data is read from PlayerVault on ShardExecutor and the "dmz" tag is taken from its
 * "character" compound. The send, or an error, is then posted back with server.execute.
 */
package net.bravotec.shuruisutilities.commands.player;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.dev.sdu.network.DmzNet;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.shard.PlayerVault;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.shard.ShardSync;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandDmzInfo extends ShuruisUtilitiesCommandBuilder {

	public CommandDmzInfo(boolean enabled) {
		super(enabled);
	}

	@Override
	@NotNull
	public String getPrimaryAlias() {
		return "dmzinfo";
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
		// The "player" string passed as params is not read by execute, which takes the name from
		// the context.
		return baseBuilder.then(Commands.m_82129_("player", StringArgumentType.word()).suggests(SUGGEST_PLAYERS).executes(ctx -> execute(ctx, "player")));
	}

	/**
	 * Suggestions leave out every known name that contains "$" or "_".
	 */
	public final SuggestionProvider<CommandSourceStack> SUGGEST_PLAYERS = (ctx, builder) -> {
		List<String> names = new ArrayList<>();
		for (String s : getAllPlayernames()) {
			if (!s.contains("$") && !s.contains("_")) {
				names.add(s);
			}
		}
		return SharedSuggestionProvider.m_82970_(names, builder);
	};

	@Override
	public int execute(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
		CommandSourceStack source = ctx.getSource();
		// A viewer player is required because the result goes to that player's client as a DmzNet
		// packet, not into chat.
		ServerPlayer viewer = getServerPlayer(source);
		if (viewer == null) {
			ChatOutputHandler.chatError(source, "This command can only be used by a player");
			return 1;
		}

		String name = StringArgumentType.getString(ctx, "player");
		UserIdent target = UserIdent.get(name, false);

		// Target is on this shard right now and still connected: its state is live here.
		if (target.hasPlayer() && !target.getPlayerMP().m_9232_()) {
			ServerPlayer tp = target.getPlayerMP();
			// A missing capability and a save that yields an empty tag both lead to the "no
			// DragonMineZ data" error.
			CompoundTag nbt = StatsProvider.get(StatsCapability.INSTANCE, tp).resolve().map(StatsData::save).orElse(null);
			if (nbt != null && !nbt.m_128456_()) {
				DmzNet.sendPlayerInfo(viewer, tp.m_36316_().getName(), tp.m_20148_(), nbt);
				return 1;
			}
			ChatOutputHandler.chatError(source, "%s has no DragonMineZ data", tp.m_36316_().getName());
			return 1;
		}

		// Not here: with the shard network, read their saved DragonMineZ data from the shared store.
		if (!ShardSync.active()) {
			ChatOutputHandler.chatError(source, "%s is not online here. Viewing offline players needs the shard network.", name);
			return 1;
		}

		// Without a known UUID the vault is searched by the typed name.
		UUID uuid = target.hasUuid() ? target.getUuid() : null;
		MinecraftServer server = source.m_81377_();
		ShardExecutor.submit(() -> {
			// This read runs on ShardExecutor rather than inside the command call. Its results are
			// copied into final locals below so the server-thread lambda can capture them.
			PlayerVault.View view = uuid != null ? PlayerVault.readById(uuid) : PlayerVault.readByName(name);
			CompoundTag dmz = null;
			String display = name;
			UUID resolved = uuid;
			if (view != null && view.data() != null) {
				CompoundTag character = view.data().m_128469_("character");
				// dmz stays null unless the character compound holds a "dmz" entry.
				if (character.m_128441_("dmz")) {
					dmz = character.m_128469_("dmz");
				}
				// The display name falls back to the typed name, and the UUID is taken from the
				// vault only when none was known.
				if (view.name() != null && !view.name().isEmpty()) {
					display = view.name();
				}
				if (resolved == null) {
					resolved = view.id();
				}
			}
			final CompoundTag sendNbt = dmz;
			final String sendName = display;
			final UUID sendUuid = resolved;
			// With no server reference nothing is sent, and the viewer gets no message.
			if (server == null) {
				return;
			}
			server.execute(() -> {
				// A null or empty tag produces the error message instead of an empty packet.
				if (sendNbt != null && !sendNbt.m_128456_()) {
					DmzNet.sendPlayerInfo(viewer, sendName, sendUuid, sendNbt);
				} else {
					ChatOutputHandler.chatError(source, "No stored DragonMineZ data found for %s", sendName);
				}
			});
		});

		return 1;
	}

}
