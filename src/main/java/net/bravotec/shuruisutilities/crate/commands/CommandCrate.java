/*
 * Implements the operator-only /crate command as a Brigadier tree in which each leaf calls execute
 * with a keyword matching a case in processCommandPlayer's switch. Those cases create, delete,
 * list and edit crates held by the CrateManager, bind looked-at blocks and give keys; editing
 * cases look the crate up through require() and call mgr.save() right after changing it. Optional
 * arguments are read through getOptionalInt and getOptionalPlayer, which fall back to defaults
 * when a shorter command form was typed. Every outcome, success or error, is reported in chat.
 */
package net.bravotec.shuruisutilities.crate.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collections;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.crate.Crate;
import net.bravotec.shuruisutilities.crate.CrateManager;
import net.bravotec.shuruisutilities.crate.CrateReward;
import net.bravotec.shuruisutilities.crate.ModuleCrate;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

public class CommandCrate extends ShuruisUtilitiesCommandBuilder {
	public CommandCrate(boolean enabled) {
		super(enabled);
	}

	/**
	 * Tab completion offers current crate names, or nothing while the manager is not yet created.
	 */
	public static final SuggestionProvider<CommandSourceStack> SUGGEST_CRATES = (ctx, builder) -> SharedSuggestionProvider.m_82970_(
			ModuleCrate.getManager() == null ? Collections.emptyList() : ModuleCrate.getManager().getCrateNames(), builder);

	@Override
	public String getPrimaryAlias(){
		return "crate";
	}

	@Override
	public boolean canConsoleUseCommand() {
		// Subcommands act on the sending player (held item, line of sight, inventory), so the
		// console is refused.
		return false;
	}

	@Override
	public DefaultPermissionLevel getPermissionLevel() {
		return DefaultPermissionLevel.OP;
	}

	@Override
	public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
		// Argument types enforce weight ≥ 1, index ≥ 0 and count ≥ 1 before execution; additem and
		// givekey have executes on several nodes so trailing arguments can be omitted, while
		// addcommand requires both weight and the command text.
		return baseBuilder
				.then(Commands.m_82127_("create")
						.then(Commands.m_82129_("name", StringArgumentType.word())
								.executes(c -> execute(c, "create"))))
				.then(Commands.m_82127_("delete")
						.then(Commands.m_82129_("name", StringArgumentType.word())
								.suggests(SUGGEST_CRATES)
								.executes(c -> execute(c, "delete"))))
				.then(Commands.m_82127_("list")
						.executes(c -> execute(c, "list")))
				.then(Commands.m_82127_("setkey")
						.then(Commands.m_82129_("name", StringArgumentType.word())
								.suggests(SUGGEST_CRATES)
								.executes(c -> execute(c, "setkey"))))
				.then(Commands.m_82127_("additem")
						.then(Commands.m_82129_("name", StringArgumentType.word())
								.suggests(SUGGEST_CRATES)
								.executes(c -> execute(c, "additem"))
								.then(Commands.m_82129_("weight", IntegerArgumentType.integer(1))
										.executes(c -> execute(c, "additem")))))
				.then(Commands.m_82127_("addcommand")
						.then(Commands.m_82129_("name", StringArgumentType.word())
								.suggests(SUGGEST_CRATES)
								.then(Commands.m_82129_("weight", IntegerArgumentType.integer(1))
										.then(Commands.m_82129_("command", StringArgumentType.greedyString())
												.executes(c -> execute(c, "addcommand"))))))
				.then(Commands.m_82127_("items")
						.then(Commands.m_82129_("name", StringArgumentType.word())
								.suggests(SUGGEST_CRATES)
								.executes(c -> execute(c, "items"))))
				.then(Commands.m_82127_("removeitem")
						.then(Commands.m_82129_("name", StringArgumentType.word())
								.suggests(SUGGEST_CRATES)
								.then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
										.executes(c -> execute(c, "removeitem")))))
				.then(Commands.m_82127_("bind")
						.then(Commands.m_82129_("name", StringArgumentType.word())
								.suggests(SUGGEST_CRATES)
								.executes(c -> execute(c, "bind"))))
				.then(Commands.m_82127_("unbind")
						.executes(c -> execute(c, "unbind")))
				.then(Commands.m_82127_("givekey")
						.then(Commands.m_82129_("name", StringArgumentType.word())
								.suggests(SUGGEST_CRATES)
								.executes(c -> execute(c, "givekey"))
								.then(Commands.m_82129_("player", EntityArgument.m_91466_())
										.executes(c -> execute(c, "givekey"))
										.then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
												.executes(c -> execute(c, "givekey"))))));
	}

	@Override
	public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
		var mgr = ModuleCrate.getManager();
		// Guards against commands run before serverStarting has created the manager.
		if (mgr == null) {
			ChatOutputHandler.chatError(ctx.getSource(), "Crate system not ready.");
			// All branches, failures included, return 1; the outcome is only visible in chat.
			return 1;
		}

		// Fetched once and used by setkey, additem, bind, unbind and givekey.
		var player = getServerPlayer(ctx.getSource());

		switch (params) {
			case "create" -> {
				var name = StringArgumentType.getString(ctx, "name");
				// createCrate returning false is reported as a name clash.
				if (mgr.createCrate(name)) {
					ChatOutputHandler.chatConfirmation(ctx.getSource(), "Created crate '%s'. Set its key with /crate setkey %s (while holding the key item).", name, name);
				} else {
					ChatOutputHandler.chatError(ctx.getSource(), "A crate named '%s' already exists.", name);
				}
			}
			case "delete" -> {
				var name = StringArgumentType.getString(ctx, "name");
				if (mgr.deleteCrate(name)) {
					ChatOutputHandler.chatConfirmation(ctx.getSource(), "Deleted crate '%s'.", name);
				} else {
					ChatOutputHandler.chatError(ctx.getSource(), "No crate named '%s'.", name);
				}
			}
			case "list" -> {
				if (mgr.getCrateNames().isEmpty()) {
					ChatOutputHandler.chatConfirmation(ctx.getSource(), "No crates defined.");
				} else {
					ChatOutputHandler.chatConfirmation(ctx.getSource(), "Crates:");
					for (var n : mgr.getCrateNames()) {
						var c = mgr.getCrate(n);
						ChatOutputHandler.chatConfirmation(ctx.getSource(), "- %s (key: %s, rewards: %s)", n, c.keyItem, c.rewards.size());
					}
				}
			}
			case "setkey" -> {
				var crate = require(ctx, mgr);
				if (crate == null) return 1;
				var held = player.m_21205_();
				// An empty held stack stops setkey here before the crate is touched; additem has
				// the same check.
				if (held.m_41619_()) {
					ChatOutputHandler.chatError(ctx.getSource(), "Hold the item you want to use as the key.");
					return 1;
				}
				// The key is stored as the item's registry id in its namespace:path text form.
				ResourceLocation id = ForgeRegistries.ITEMS.getKey(held.m_41720_());
				crate.keyItem = id.toString();
				// Each editing subcommand calls save() right after its change rather than relying
				// on the save in serverStopping.
				mgr.save();
				ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set key of '%s' to %s.", crate.name, crate.keyItem);
			}
			case "additem" -> {
				var crate = require(ctx, mgr);
				if (crate == null) return 1;
				var held = player.m_21205_();
				if (held.m_41619_()) {
					ChatOutputHandler.chatError(ctx.getSource(), "Hold the item you want to add as a reward.");
					return 1;
				}
				// Falls back to weight 1 when the short form "/crate additem <name>" is used.
				int weight = getOptionalInt(ctx, "weight", 1);
				crate.rewards.add(new CrateReward(held.m_41777_(), weight));
				mgr.save();
				ChatOutputHandler.chatConfirmation(ctx.getSource(), "Added %s (weight %s) to crate '%s'.", held.m_41613_() + "x " + held.m_41786_().getString(), weight, crate.name);
			}
			case "addcommand" -> {
				var crate = require(ctx, mgr);
				if (crate == null) return 1;
				int weight = IntegerArgumentType.getInteger(ctx, "weight");
				var command = StringArgumentType.getString(ctx, "command");
				// Command rewards are built with the no-argument constructor, with only weight and
				// command set.
				var reward = new CrateReward();
				reward.weight = weight;
				reward.command = command;
				crate.rewards.add(reward);
				mgr.save();
				ChatOutputHandler.chatConfirmation(ctx.getSource(), "Added command reward (weight %s) to crate '%s'.", weight, crate.name);
			}
			case "items" -> {
				var crate = require(ctx, mgr);
				if (crate == null) return 1;
				if (crate.rewards.isEmpty()) {
					ChatOutputHandler.chatConfirmation(ctx.getSource(), "Crate '%s' has no rewards.", crate.name);
				} else {
					ChatOutputHandler.chatConfirmation(ctx.getSource(), "Rewards of '%s' (total weight %s):", crate.name, crate.totalWeight());
					for (int i = 0; i < crate.rewards.size(); i++) {
						var r = crate.rewards.get(i);
						// The printed index is the one removeitem expects.
						ChatOutputHandler.chatConfirmation(ctx.getSource(), "  [%s] %s (weight %s)", i, r.describe(), r.weight);
					}
				}
			}
			case "removeitem" -> {
				var crate = require(ctx, mgr);
				if (crate == null) return 1;
				int index = IntegerArgumentType.getInteger(ctx, "index");
				// The argument type already rejects negatives, so the real check is the upper
				// bound: with 3 rewards, index 3 is refused.
				if (index < 0 || index >= crate.rewards.size()) {
					ChatOutputHandler.chatError(ctx.getSource(), "No reward at index %s.", index);
					return 1;
				}
				// Removing shifts later rewards down one, so indices shown by an earlier "items"
				// listing go stale: after removing [0], the old [2] becomes [1].
				var removed = crate.rewards.remove(index);
				mgr.save();
				ChatOutputHandler.chatConfirmation(ctx.getSource(), "Removed reward %s from '%s'.", removed.describe(), crate.name);
			}
			case "bind" -> {
				var name = StringArgumentType.getString(ctx, "name");
				// bind reads the name directly instead of through require() but gives the same
				// error message.
				if (mgr.getCrate(name) == null) {
					ChatOutputHandler.chatError(ctx.getSource(), "No crate named '%s'.", name);
					return 1;
				}
				var hit = raytrace(player);
				if (hit == null) {
					ChatOutputHandler.chatError(ctx.getSource(), "Look at a block to bind it as a crate.");
					return 1;
				}
				mgr.bind(player.m_284548_(), hit.m_82425_(), name);
				ChatOutputHandler.chatConfirmation(ctx.getSource(), "Bound block %s to crate '%s'.", hit.m_82425_().m_123344_(), name);
			}
			case "unbind" -> {
				var hit = raytrace(player);
				if (hit == null) {
					ChatOutputHandler.chatError(ctx.getSource(), "Look at the crate block to unbind it.");
					return 1;
				}
				// A false result means nothing was bound at that position in the player's level.
				if (mgr.unbind(player.m_284548_(), hit.m_82425_())) {
					ChatOutputHandler.chatConfirmation(ctx.getSource(), "Unbound crate block %s.", hit.m_82425_().m_123344_());
				} else {
					ChatOutputHandler.chatError(ctx.getSource(), "That block is not bound to a crate.");
				}
			}
			case "givekey" -> {
				var crate = require(ctx, mgr);
				if (crate == null) return 1;
				// Without a player argument the key goes to the sender; without a count one key is
				// made.
				var target = getOptionalPlayer(ctx, "player", player);
				int count = getOptionalInt(ctx, "count", 1);
				var key = CrateManager.makeKey(crate, count);
				target.m_150109_().m_36054_(key);
				// Whatever did not fit in the inventory is dropped at the player's feet
				if (!key.m_41619_()) {
					target.m_36176_(key, false);
				}
				// The message reports the requested count, including any keys dropped rather than
				// placed in the inventory.
				ChatOutputHandler.chatConfirmation(ctx.getSource(), "Gave %s key(s) for '%s' to %s.", count, crate.name, target.m_36316_().getName());
			}
		}

		return 1;
	}

	/**
	 * Reports the missing crate itself and returns null, so each caller just returns 1 on null.
	 */
	private static Crate require(CommandContext<CommandSourceStack> ctx, CrateManager mgr) {
		var name = StringArgumentType.getString(ctx, "name");
		var crate = mgr.getCrate(name);
		if (crate == null) {
			ChatOutputHandler.chatError(ctx.getSource(), "No crate named '%s'.", name);
		}
		return crate;
	}

	private static BlockHitResult raytrace(ServerPlayer player) {
		// Traces up to 6.0 blocks from the player.
		HitResult hit = player.m_19907_(6.0, 1.0f, false);
		// Misses and non-block results become null, which bind and unbind report as an error.
		return hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK ? bhr : null;
	}

	/**
	 * Brigadier throws IllegalArgumentException when the named argument is absent from the
	 * context, which happens on the shorter command forms, so the default is returned instead.
	 */
	private static int getOptionalInt(CommandContext<CommandSourceStack> ctx, String name, int def) {
		try {
			return IntegerArgumentType.getInteger(ctx, name);
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	/**
	 * Same fallback for the player argument; only IllegalArgumentException is caught, so a
	 * CommandSyntaxException propagates to the caller.
	 */
	private static ServerPlayer getOptionalPlayer(CommandContext<CommandSourceStack> ctx, String name, ServerPlayer def) throws CommandSyntaxException {
		try {
			return EntityArgument.m_91474_(ctx, name);
		} catch (IllegalArgumentException e) {
			return def;
		}
	}
}
