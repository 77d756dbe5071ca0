/*
 * Registers an operator command, usable from the console as well, that pages through a player's
 * logged command history from the shared database. run resolves the typed name through the
 * server's profile cache, turns count and page into a limit and offset, and hands them to
 * ShardCommandLog.lookup along with two callbacks. Both callbacks post their work to the server
 * with server.execute before writing chat. printRows then prints a header and one line per entry,
 * and line builds each line from optional pieces: relative time, shard, outcome, a click-to-copy
 * command and a position.
 */
package net.bravotec.shuruisutilities.commands.player;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.shard.ShardCommandLog;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandCommandLookup extends ShuruisUtilitiesCommandBuilder {

	/**
	 * DEFAULT_COUNT is used when no count is given, and MAX_COUNT is the upper bound that both the
	 * argument type and run enforce.
	 */
	private static final int DEFAULT_COUNT = 15;
	private static final int MAX_COUNT = 100;
	/**
	 * The zone is needed because an Instant carries no calendar fields of its own; this formatter
	 * only feeds the hover text on a row's time.
	 */
	private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

	public CommandCommandLookup(boolean enabled) {
		super(enabled);
	}

	@Override
	@NotNull
	public String getPrimaryAlias() {
		return "commandlookup";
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
		// The argument chain is player, then an optional count from 1 to MAX_COUNT, then an
		// optional page of at least 1, so a page can only be given after a count. Online names are
		// only suggestions: any single word is accepted, which allows looking up players who are
		// not online.
		return baseBuilder.then(Commands.m_82129_("player", StringArgumentType.word()).suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(ctx.getSource().m_81377_().m_6846_().m_11314_().stream().map(p -> p.m_36316_().getName()), builder)).executes(c -> run(c, DEFAULT_COUNT, 1)).then(Commands.m_82129_("count", IntegerArgumentType.integer(1, MAX_COUNT)).executes(c -> run(c, IntegerArgumentType.getInteger(c, "count"), 1)).then(Commands.m_82129_("page", IntegerArgumentType.integer(1)).executes(c -> run(c, IntegerArgumentType.getInteger(c, "count"), IntegerArgumentType.getInteger(c, "page"))))));
	}

	@Override
	public int execute(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
		// Falls back to the defaults of the player-only form, so it still reads the "player"
		// argument.
		return run(ctx, DEFAULT_COUNT, 1);
	}

	private int run(CommandContext<CommandSourceStack> ctx, int count, int page) throws CommandSyntaxException {
		CommandSourceStack src = ctx.getSource();
		String name = StringArgumentType.getString(ctx, "player");

		// Stops with an error before any paging work when the shared database is not available.
		if (!ShardCommandLog.available()) {
			ChatOutputHandler.chatError(src, "Command lookup needs the shared database, which is not configured on this server.");
			return 1;
		}

		// The clamp repeats the argument bounds for callers such as execute. For example, count 15
		// and page 3 give an offset of 30, so entries 31 to 45 are requested.
		int limit = Math.min(Math.max(1, count), MAX_COUNT);
		int p = Math.max(1, page);
		int offset = (p - 1) * limit;

		MinecraftServer server = src.m_81377_();
		// With no profile cache, or no cached profile, the id stays null and the name is shown
		// exactly as typed.
		Optional<GameProfile> cached = server.m_129927_() == null ? Optional.empty() : server.m_129927_().m_10996_(name);
		UUID id = cached.map(GameProfile::getId).orElse(null);
		String display = cached.map(GameProfile::getName).orElse(name);

		// run does not wait for rows here and returns 1 at once, so output appears only when a
		// callback fires.
		ShardCommandLog.lookup(id, display, limit, offset, rows -> server.execute(() -> printRows(src, display, p, rows)), err -> server.execute(() -> ChatOutputHandler.chatError(src, "Could not read %s's command history: %s", display, err.toString())));
		return 1;
	}

	private static void printRows(CommandSourceStack src, String name, int page, List<ShardCommandLog.Entry> rows) {
		// A null or empty result gets a different message when the page is beyond 1, so an
		// overshot page is not reported as a player with no history.
		if (rows == null || rows.isEmpty()) {
			ChatOutputHandler.chatConfirmation(src, page > 1 ? "No more commands for %s on page %d." : "No commands found for %s.", name, page);
			return;
		}
		ChatOutputHandler.chatConfirmation(src, "Last command(s) for %s (page %d):", name, page);
		// now is read once, so every row's relative time is measured against the same instant.
		long now = System.currentTimeMillis();
		for (ShardCommandLog.Entry e : rows) {
			ChatOutputHandler.sendMessageI(src, line(now, e));
		}
	}

	// 5m ago [lobby1] OK /gamemode creative @ overworld 123, 64, 456
	private static MutableComponent line(long now, ShardCommandLog.Entry e) {
		// Each piece is appended in a fixed order, and optional pieces are skipped so no stray
		// separators appear.
		MutableComponent out = Component.m_237119_();

		// A missing timestamp shows "?" and gets no UTC hover.
		String rel = e.createdAt == null ? "?" : relative(now - e.createdAt.getTime());
		MutableComponent time = Component.m_237113_(rel).m_130940_(ChatFormatting.GRAY);
		if (e.createdAt != null) {
			time = time.m_130938_(s -> s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(UTC.format(Instant.ofEpochMilli(e.createdAt.getTime()))))));
		}
		out.m_7220_(time);

		if (e.shard != null && !e.shard.isBlank()) {
			out.m_7220_(Component.m_237113_(" [" + e.shard + "]").m_130940_(ChatFormatting.DARK_AQUA));
		}

		if (e.outcome != null && !e.outcome.isBlank()) {
			out.m_7220_(Component.m_237113_(" " + e.outcome).m_130940_(outcomeColor(e.outcome)));
		}

		// A null command still renders and copies as a bare "/".
		String cmd = e.command == null ? "" : e.command;
		MutableComponent command = Component.m_237113_(" /" + cmd).m_130940_(ChatFormatting.WHITE);
		command = command.m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, "/" + cmd)).m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to copy"))));
		out.m_7220_(command);

		// The position is shown only when the dimension and all three coordinates are present.
		if (e.dimension != null && e.x != null && e.y != null && e.z != null) {
			out.m_7220_(Component.m_237113_(" @ " + shortDim(e.dimension) + " " + e.x + ", " + e.y + ", " + e.z).m_130940_(ChatFormatting.DARK_GRAY));
		}
		return out;
	}

	private static ChatFormatting outcomeColor(String outcome) {
		// line only calls this with a non-blank outcome, which matters because a switch on a null
		// String throws. Any value not listed here falls to GOLD.
		return switch (outcome) {
		case "OK" -> ChatFormatting.GREEN;
		case "NO_PERMISSION" -> ChatFormatting.RED;
		case "UNKNOWN_COMMAND" -> ChatFormatting.YELLOW;
		default -> ChatFormatting.GOLD;
		};
	}

	private static String relative(long millis) {
		// A timestamp later than now is shown as "0s ago" instead of a negative age.
		if (millis < 0) {
			millis = 0;
		}
		// Each step truncates: 5,400,000 ms is 5400 s, then 90 m, then 1 h, so it prints "1h ago".
		long s = millis / 1000;
		if (s < 60) {
			return s + "s ago";
		}
		long m = s / 60;
		if (m < 60) {
			return m + "m ago";
		}
		long h = m / 60;
		if (h < 24) {
			return h + "h ago";
		}
		long d = h / 24;
		return d + "d ago";
	}

	private static String shortDim(String dim) {
		// Only the "minecraft:" namespace is stripped; other namespaces are shown in full.
		return dim.startsWith("minecraft:") ? dim.substring("minecraft:".length()) : dim;
	}

}
