/*
 * Builds the operator-only /hologram command (alias holo), which creates, edits, styles, moves and
 * removes holograms kept by the manager from ModuleHologram. Each leaf of the Brigadier tree calls
 * execute with a key string that matches one case in processCommandPlayer. Most handlers fetch a
 * Hologram by name through require, change its lines, position or style fields in place, and then
 * hand it back with mgr.put. Style values pass through applyStyle and a few parse helpers that
 * return null instead of throwing, so one error message covers every bad option or value.
 */
package net.bravotec.shuruisutilities.hologram.commands;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.hologram.Hologram;
import net.bravotec.shuruisutilities.hologram.HologramGifs;
import net.bravotec.shuruisutilities.hologram.HologramManager;
import net.bravotec.shuruisutilities.hologram.HologramText;
import net.bravotec.shuruisutilities.hologram.ModuleHologram;
import net.bravotec.shuruisutilities.util.ServerUtil;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * /hologram — create, edit and remove lines of floating text.
 *
 * <p>create/addline/setline/insertline take everything after the position as free text.</p>
 */
public class CommandHologram extends ShuruisUtilitiesCommandBuilder {

	/**
	 * Passes the enabled flag straight to the base command builder.
	 */
	public CommandHologram(boolean enabledIn) {
		super(enabledIn);
	}

	/**
	 * Suggests the names of existing holograms for every name argument except create's; when
	 * getManager returns null it offers an empty list instead of failing.
	 */
	public static final SuggestionProvider<CommandSourceStack> SUGGEST_HOLOS = (ctx, builder) ->
			SharedSuggestionProvider.m_82970_(ModuleHologram.getManager() == null ? Collections.emptyList() : ModuleHologram.getManager().getNames(), builder);

	/**
	 * Holds the completions for the style option argument. applyStyle has a case for each of these
	 * 18 keys and no others, so adding an option means changing both places.
	 */
	private static final String[] OPTIONS = new String[] { "scale", "gifsize", "billboard", "background", "opacity", "shadow", "seethrough", "glow", "glowcolor", "align", "linewidth", "yaw", "pitch", "viewrange",
			"item", "backlight", "textoffset", "gifoffset" };
	private static final SuggestionProvider<CommandSourceStack> SUGGEST_OPTIONS = (ctx, builder) -> SharedSuggestionProvider.m_82967_(OPTIONS, builder);
	// Suggests values fitting the chosen option.
	private static final SuggestionProvider<CommandSourceStack> SUGGEST_VALUES = (ctx, builder) -> {
		// The option argument is already parsed at this point. It is lowercased the same way as in
		// the style handler, so "Billboard" gets the same suggestions that are applied later.
		return switch (StringArgumentType.getString(ctx, "option").toLowerCase(Locale.ROOT)) {
			case "billboard"                             -> SharedSuggestionProvider.m_82967_(new String[] { "center", "vertical", "horizontal", "fixed" }, builder);
			case "align"                                 -> SharedSuggestionProvider.m_82967_(new String[] { "center", "left", "right" }, builder);
			// These are only sample widths. applyStyle accepts any gifsize above 0 up to 64.
			case "gifsize"                               -> SharedSuggestionProvider.m_82967_(new String[] { "1", "2", "4", "6", "8", "12", "16" }, builder);
			case "shadow", "seethrough", "glow",
			     "backlight"                             -> SharedSuggestionProvider.m_82967_(new String[] { "true", "false" }, builder);
			// Both six-digit and eight-digit hex forms are offered; parseColor keeps the top byte
			// for background and drops it for glowcolor.
			case "background", "glowcolor"               -> SharedSuggestionProvider.m_82967_(new String[] { "none", "#000000", "#40000000" }, builder);
			// Offers every registered item id; applyStyle checks the chosen id against the same
			// registry.
			case "item"                                  -> SharedSuggestionProvider.m_82926_(ForgeRegistries.ITEMS.getKeys(), builder);
			// Offsets are x,y,z from the anchor point.
			case "textoffset", "gifoffset"               -> SharedSuggestionProvider.m_82967_(new String[] { "0,0,0", "0,0.5,0", "0,-0.5,0", "0.5,0,0" }, builder);
			// Numeric options such as scale, opacity, yaw or viewrange get no suggestions.
			default                                      -> builder.buildFuture();
		};
	};

	/** A hologram further away than this is not listed by /hologram near. */
	private static final double NEAR_RADIUS = 64;
	/** Images and text may be nudged anywhere within this many blocks of the anchor. */
	private static final float MAX_OFFSET = 64f;

	@Override
	public String getPrimaryAlias() { return "hologram"; }

	@Override
	public String[] getDefaultSecondaryAliases() { return new String[] { "holo" }; }

	/**
	 * processCommandPlayer calls getServerPlayer without checking the source, so the command is
	 * limited to players.
	 */
	@Override
	public boolean canConsoleUseCommand() { return false; }

	@Override
	public DefaultPermissionLevel getPermissionLevel() { return DefaultPermissionLevel.OP; }

	@Override
	public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
		// Every text and value argument is a greedyString and comes last in its branch, because it
		// takes the rest of the input, spaces included. The integer(0) bound rejects negative
		// indexes while parsing; the handlers still check the upper bound against the current line
		// count. The gifs literal runs on its own and also has a reload child, which maps to the
		// gifs_reload key.
		return baseBuilder.then(Commands.m_82127_("create").then(Commands.m_82129_("name", StringArgumentType.word())
						.then(Commands.m_82129_("text", StringArgumentType.greedyString()).executes((c) -> execute(c, "create")))))
				.then(Commands.m_82127_("addline").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_HOLOS)
						.then(Commands.m_82129_("text", StringArgumentType.greedyString()).executes((c) -> execute(c, "addline")))))
				.then(Commands.m_82127_("setline").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_HOLOS)
						.then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
								.then(Commands.m_82129_("text", StringArgumentType.greedyString()).executes((c) -> execute(c, "setline"))))))
				.then(Commands.m_82127_("removeline").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_HOLOS)
						.then(Commands.m_82129_("index", IntegerArgumentType.integer(0)).executes((c) -> execute(c, "removeline")))))
				.then(Commands.m_82127_("insertline").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_HOLOS)
						.then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
								.then(Commands.m_82129_("text", StringArgumentType.greedyString()).executes((c) -> execute(c, "insertline"))))))
				.then(Commands.m_82127_("move").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_HOLOS)
						.executes((c) -> execute(c, "move"))))
				.then(Commands.m_82127_("movevertical").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_HOLOS)
						.then(Commands.m_82129_("offset", DoubleArgumentType.doubleArg()).executes((c) -> execute(c, "movevertical")))))
				.then(Commands.m_82127_("teleport").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_HOLOS)
						.executes((c) -> execute(c, "teleport"))))
				.then(Commands.m_82127_("near").executes((c) -> execute(c, "near")))
				.then(Commands.m_82127_("style").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_HOLOS)
						.then(Commands.m_82129_("option", StringArgumentType.word()).suggests(SUGGEST_OPTIONS)
								.then(Commands.m_82129_("value", StringArgumentType.greedyString()).suggests(SUGGEST_VALUES).executes((c) -> execute(c, "style"))))))
				.then(Commands.m_82127_("placeholders").executes((c) -> execute(c, "placeholders")))
				.then(Commands.m_82127_("gifs").executes((c) -> execute(c, "gifs"))
						.then(Commands.m_82127_("reload").executes((c) -> execute(c, "gifs_reload"))))
				.then(Commands.m_82127_("delete").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_HOLOS)
						.executes((c) -> execute(c, "delete"))))
				.then(Commands.m_82127_("info").then(Commands.m_82129_("name", StringArgumentType.word()).suggests(SUGGEST_HOLOS)
						.executes((c) -> execute(c, "info"))))
				.then(Commands.m_82127_("list").executes((c) -> execute(c, "list")))
				.then(Commands.m_82127_("refresh").executes((c) -> execute(c, "refresh")));
	}

	/**
	 * Every path returns 1, including those that only report an error, and a key with no case does
	 * nothing. Each case exits early with break after it sends an error message.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	public int processCommandPlayer(CommandContext<CommandSourceStack> context, String params) throws CommandSyntaxException {
		HologramManager mgr = ModuleHologram.getManager();
		ServerPlayer player = getServerPlayer(context.getSource());
		switch (params) {
		case "create" -> {
			String name = StringArgumentType.getString(context, "name");
			// Blocks duplicate names so that create never replaces an existing hologram; the name
			// is looked up exactly as typed.
			if (mgr.get(name) != null) {
				ChatOutputHandler.chatError(context.getSource(), "A hologram named '%s' already exists.", name);
				break;
			}
			// The dimension string built here is also built in near and move, and teleport turns
			// holo.dim back into a level with ServerUtil.getWorldFromString, so all of these must
			// keep the same format. The 1.5 is added to y, the same lift that move uses.
			Hologram holo = new Hologram(name, player.m_9236_().m_46472_().m_135782_().toString(), player.m_20185_(), player.m_20186_() + 1.5, player.m_20189_());
			// A new hologram starts with exactly one line, the raw greedy text.
			holo.lines.add(StringArgumentType.getString(context, "text"));
			// Each edit in this switch ends with mgr.put, which hands the changed object back to
			// the manager after it was changed in place.
			mgr.put(holo);
			ChatOutputHandler.chatConfirmation(context.getSource(), "Created hologram '%s'.", name);
		}
		case "addline" -> {
			Hologram holo = require(context, mgr);
			if (holo == null) {
				break;
			}
			holo.lines.add(StringArgumentType.getString(context, "text"));
			mgr.put(holo);
			ChatOutputHandler.chatConfirmation(context.getSource(), "Added a line to '%s' (now %s line(s)).", holo.name, holo.lines.size());
		}
		case "setline" -> {
			Hologram holo = require(context, mgr);
			if (holo == null) {
				break;
			}
			int index = IntegerArgumentType.getInteger(context, "index");
			// The valid range is 0 to size minus 1; for example, a hologram with three lines
			// accepts indexes 0, 1 and 2.
			if (index < 0 || index >= holo.lines.size()) {
				ChatOutputHandler.chatError(context.getSource(), "No line at index %s.", index);
				break;
			}
			holo.lines.set(index, StringArgumentType.getString(context, "text"));
			mgr.put(holo);
			ChatOutputHandler.chatConfirmation(context.getSource(), "Updated line %s of '%s'.", index, holo.name);
		}
		case "removeline" -> {
			Hologram holo = require(context, mgr);
			if (holo == null) {
				break;
			}
			int index = IntegerArgumentType.getInteger(context, "index");
			if (index < 0 || index >= holo.lines.size()) {
				ChatOutputHandler.chatError(context.getSource(), "No line at index %s.", index);
				break;
			}
			holo.lines.remove(index);
			// A hologram is never left with zero lines: removing the only line deletes the whole
			// hologram through mgr.delete, and its return value is ignored here.
			if (holo.lines.isEmpty()) {
				mgr.delete(holo.name);
				ChatOutputHandler.chatConfirmation(context.getSource(), "Removed the last line; deleted hologram '%s'.", holo.name);
				break;
			}
			mgr.put(holo);
			ChatOutputHandler.chatConfirmation(context.getSource(), "Removed line %s of '%s'.", index, holo.name);
		}
		case "insertline" -> {
			Hologram holo = require(context, mgr);
			if (holo == null) {
				break;
			}
			int index = IntegerArgumentType.getInteger(context, "index");
			// Unlike setline, index may equal the size, which appends. With three lines, 0 to 3
			// are accepted and 3 adds a fourth line at the end.
			if (index < 0 || index > holo.lines.size()) {
				ChatOutputHandler.chatError(context.getSource(), "Index %s is outside '%s' (0 to %s).", index, holo.name, holo.lines.size());
				break;
			}
			holo.lines.add(index, StringArgumentType.getString(context, "text"));
			mgr.put(holo);
			ChatOutputHandler.chatConfirmation(context.getSource(), "Inserted a line at %s of '%s'.", index, holo.name);
		}
		case "movevertical" -> {
			Hologram holo = require(context, mgr);
			if (holo == null) {
				break;
			}
			// The offset is relative and may be negative to lower the hologram. MAX_OFFSET does
			// not apply to it.
			holo.y += DoubleArgumentType.getDouble(context, "offset");
			mgr.put(holo);
			ChatOutputHandler.chatConfirmation(context.getSource(), "Moved '%s' to Y %s.", holo.name, String.format("%.2f", holo.y));
		}
		case "teleport" -> {
			Hologram holo = require(context, mgr);
			if (holo == null) {
				break;
			}
			ServerLevel level = ServerUtil.getWorldFromString(holo.dim);
			// The lookup gives null when the stored dimension has no loaded level, so the player
			// stays where they are.
			if (level == null) {
				ChatOutputHandler.chatError(context.getSource(), "'%s' lives in %s, which isn't loaded.", holo.name, holo.dim);
				break;
			}
			player.m_8999_(level, holo.x, holo.y, holo.z, player.m_146908_(), player.m_146909_());
			ChatOutputHandler.chatConfirmation(context.getSource(), "Teleported to '%s'.", holo.name);
		}
		case "near" -> {
			// Only holograms in the player's own dimension are considered.
			String dim = player.m_9236_().m_46472_().m_135782_().toString();
			List<String> found = new ArrayList<>();
			// Goes through the names and looks each one up again. A name that gives no hologram is
			// skipped, as is any hologram in another dimension.
			for (String name : mgr.getNames()) {
				Hologram holo = mgr.get(name);
				if (holo == null || !dim.equals(holo.dim)) {
					continue;
				}
				// The square root of the m_20275_ value is compared with NEAR_RADIUS. The %.0f
				// format rounds, so 12.6 is listed as "13m".
				double distance = Math.sqrt(player.m_20275_(holo.x, holo.y, holo.z));
				if (distance <= NEAR_RADIUS) {
					found.add(String.format("%s (%.0fm)", name, distance));
				}
			}
			if (found.isEmpty()) {
				// NEAR_RADIUS is a double, so the message reads "64.0 blocks".
				ChatOutputHandler.chatConfirmation(context.getSource(), "No holograms within %s blocks.", NEAR_RADIUS);
				break;
			}
			ChatOutputHandler.chatConfirmation(context.getSource(), "Nearby: %s", String.join(", ", found));
		}
		case "gifs" -> {
			Set<String> names = HologramGifs.names();
			// When nothing is loaded, it shows the folder that HologramGifs reads from; the two
			// usage hints below are printed in either case.
			if (names.isEmpty()) {
				ChatOutputHandler.chatConfirmation(context.getSource(), "No images loaded. Drop .gif, .png or .jpg files in %s and run /hologram gifs reload.",
						HologramGifs.folder().getPath());
			}
			else {
				ChatOutputHandler.chatConfirmation(context.getSource(), "Images: %s", String.join(", ", names));
			}
			ChatOutputHandler.chatConfirmation(context.getSource(), "Use one as a hologram line by writing <gif:name> on its own.");
			ChatOutputHandler.chatConfirmation(context.getSource(), "Set how big it is drawn with /hologram style <name> gifsize <blocks wide>.");
		}
		case "gifs_reload" -> {
			// The count returned by reload is only used for the confirmation message.
			int loaded = HologramGifs.reload();
			// Respawn all holograms and resend images so changed images show up for everyone online.
			mgr.spawnAll();
			MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
			// Sending is skipped when no server instance is available, but spawnAll has already
			// run by then.
			if (server != null) {
				// Each online player gets the images and the billboard data, in that order, after
				// all holograms have been respawned.
				for (ServerPlayer online : server.m_6846_().m_11314_()) {
					HologramGifs.sendTo(online);
					mgr.sendBillboards(online);
				}
			}
			ChatOutputHandler.chatConfirmation(context.getSource(), "Reloaded %s image(s).", loaded);
		}
		case "placeholders" -> {
			// Only prints help; the placeholder names come from HologramText.
			ChatOutputHandler.chatConfirmation(context.getSource(), "Placeholders: %s", String.join(", ", HologramText.placeholderNames()));
			ChatOutputHandler.chatConfirmation(context.getSource(), "Leaderboards: %top:<objective>:<rank>% for a name and score.");
			ChatOutputHandler.chatConfirmation(context.getSource(), "Effects: &a codes, &#rrggbb, <rainbow>text</rainbow>, <gradient:#ff0000:#0000ff>text</gradient>.");
			ChatOutputHandler.chatConfirmation(context.getSource(), "Animate a line by separating frames with || (for example: Tip one||Tip two).");
		}
		case "style" -> {
			Hologram holo = require(context, mgr);
			if (holo == null) {
				break;
			}
			// The value is trimmed before parsing, so stray spaces around numbers, colours or
			// offsets do not make them fail.
			String option = StringArgumentType.getString(context, "option").toLowerCase(Locale.ROOT);
			String value = StringArgumentType.getString(context, "value").trim();
			String applied = applyStyle(holo, option, value);
			// A null result means either an unknown option or a bad value. applyStyle changes no
			// field in that case, so nothing is stored.
			if (applied == null) {
				ChatOutputHandler.chatError(context.getSource(), "'%s' isn't a style option, or '%s' isn't a valid value.", option, value);
				break;
			}
			mgr.put(holo);
			ChatOutputHandler.chatConfirmation(context.getSource(), "Set %s of '%s' to %s.", option, holo.name, applied);
		}
		case "move" -> {
			Hologram holo = require(context, mgr);
			if (holo == null) {
				break;
			}
			// Move can also change the dimension, which lets a hologram be moved between worlds.
			holo.dim = player.m_9236_().m_46472_().m_135782_().toString();
			holo.x = player.m_20185_();
			holo.y = player.m_20186_() + 1.5;
			holo.z = player.m_20189_();
			mgr.put(holo);
			ChatOutputHandler.chatConfirmation(context.getSource(), "Moved hologram '%s' to you.", holo.name);
		}
		case "delete" -> {
			String name = StringArgumentType.getString(context, "name");
			// The result of mgr.delete is read by its sign: below zero gives the "not found"
			// error, above zero gives the count of entities removed, and zero gives the
			// unloaded-chunk message.
			int removed = mgr.delete(name);
			if (removed < 0) {
				ChatOutputHandler.chatError(context.getSource(), "No hologram named '%s'.", name);
			}
			else if (removed > 0) {
				ChatOutputHandler.chatConfirmation(context.getSource(), "Deleted hologram '%s' (%s display entity(s) removed).", name, removed);
			}
			else {
				ChatOutputHandler.chatConfirmation(context.getSource(), "Deleted hologram '%s'. Its chunk isn't loaded; leftover display entities will be cleaned automatically when it next loads.", name);
			}
		}
		case "info" -> {
			// Coordinates are shown to one decimal place, and each line is listed with the index
			// that setline, removeline and insertline expect.
			Hologram holo = require(context, mgr);
			if (holo == null) {
				break;
			}
			ChatOutputHandler.chatConfirmation(context.getSource(), "Hologram '%s' @ %s [%s, %s, %s]:", holo.name, holo.dim, String.format("%.1f", holo.x), String.format("%.1f", holo.y),
					String.format("%.1f", holo.z));
			for (int i = 0; i < holo.lines.size(); i++) {
				ChatOutputHandler.chatConfirmation(context.getSource(), "  [%s] %s", i, holo.lines.get(i));
			}
			ChatOutputHandler.chatConfirmation(context.getSource(), "  scale %s, gif size %s blocks wide, %s, align %s, width %s, view %s", holo.scale, holo.gifSize, holo.billboard, holo.align,
					holo.lineWidth, holo.viewRange);
			ChatOutputHandler.chatConfirmation(context.getSource(), "  glow %s, backlight %s, shadow %s, see-through %s",
					holo.glow, holo.backlight, holo.shadow, holo.seeThrough);
			// Sentinels from applyStyle are shown as words here: background 0 as "none", a
			// negative opacity (the -1 allowed by applyStyle) as "default", and a null or empty
			// item as "none". An explicit "#00000000" background also parses to 0 and is shown as
			// "none".
			ChatOutputHandler.chatConfirmation(context.getSource(), "  background %s, opacity %s, item %s",
					holo.background == 0 ? "none" : String.format("#%08X", holo.background),
					holo.textOpacity < 0 ? "default" : holo.textOpacity,
					holo.item == null || holo.item.isEmpty() ? "none" : holo.item);
		}
		case "list" -> {
			if (mgr.getNames().isEmpty()) {
				ChatOutputHandler.chatConfirmation(context.getSource(), "No holograms defined.");
			}
			else {
				ChatOutputHandler.chatConfirmation(context.getSource(), "Holograms: %s", String.join(", ", mgr.getNames()));
			}
		}
		case "refresh" -> {
			// Unlike gifs reload, this respawns holograms but does not resend images or billboards
			// to players.
			mgr.spawnAll();
			ChatOutputHandler.chatConfirmation(context.getSource(), "Re-rendered all holograms.");
		}
		}
		return 1;
	}

	/**
	 * Change one cosmetic option on a hologram and return the value as it was applied
	 * (for the confirmation message), or null if the option or value is not valid.
	 */
	private static String applyStyle(Hologram holo, String option, String value) {
		// Each case parses the value, checks its range, assigns one group of fields and returns
		// the value as applied. Every failure returns before any assignment, so a rejected value
		// leaves the hologram unchanged.
		switch (option) {
		case "scale" -> {
			Float f = floatOrNull(value);

			if (f == null || f <= 0) return null;
			holo.scale = f;
			return Float.toString(holo.scale);
		}
		case "gifsize" -> {
			Float f = floatOrNull(value);

			// gifsize is limited to above 0 and at most 64, in blocks wide.
			if (f == null || f <= 0 || f > 64) return null;
			holo.gifSize = f;
			return Float.toString(holo.gifSize);
		}
		case "textoffset" -> {
			float[] o = offsetOrNull(value);

			// The three offset parts are assigned together, so a bad value never leaves a partly
			// changed offset.
			if (o == null) return null;
			holo.textOffsetX = o[0];
			holo.textOffsetY = o[1];
			holo.textOffsetZ = o[2];
			return offsetText(o);
		}
		case "gifoffset" -> {
			float[] o = offsetOrNull(value);

			if (o == null) return null;
			holo.gifOffsetX = o[0];
			holo.gifOffsetY = o[1];
			holo.gifOffsetZ = o[2];
			return offsetText(o);
		}
		case "billboard" -> {
			String v = value.toLowerCase(Locale.ROOT);

			// Only these four modes are stored, always in lowercase.
			if (!v.equals("center") && !v.equals("vertical") && !v.equals("horizontal") && !v.equals("fixed")) return null;
			holo.billboard = v;
			return v;
		}
		case "align" -> {
			String v = value.toLowerCase(Locale.ROOT);

			if (!v.equals("center") && !v.equals("left") && !v.equals("right")) return null;
			holo.align = v;
			return v;
		}
		case "background" -> {
			if (value.equalsIgnoreCase("none")) {
				// A background of 0 is the value that info reports as "none".
				holo.background = 0;
				return "none";
			}
			// With alpha on, a six-digit colour becomes fully opaque: "#202020" is stored as
			// 0xFF202020.
			Integer argb = parseColor(value, true);

			if (argb == null) return null;
			holo.background = argb;
			return String.format("#%08X", argb);
		}
		case "glowcolor" -> {
			if (value.equalsIgnoreCase("none")) {
				// -1 marks an unset glow colour, which a parsed six-digit value can never equal.
				holo.glowColor = -1;
				return "none";
			}
			// Alpha is dropped here, so "#40112233" is stored as 0x112233 and echoed as "#112233".
			Integer rgb = parseColor(value, false);

			if (rgb == null) return null;
			holo.glowColor = rgb;
			return String.format("#%06X", rgb);
		}
		case "opacity" -> {
			Integer i = intOrNull(value);

			// Accepts 0 to 255, plus -1, which info shows as "default".
			if (i == null || i < -1 || i > 255) return null;
			holo.textOpacity = i;
			return Integer.toString(i);
		}
		case "linewidth" -> {
			Integer i = intOrNull(value);

			// Line width must be at least 1; there is no upper limit.
			if (i == null || i < 1) return null;
			holo.lineWidth = i;
			return Integer.toString(i);
		}
		case "yaw" -> {
			Float f = floatOrNull(value);

			// Yaw and pitch accept any float that parses, with no range or wrapping applied.
			if (f == null) return null;
			holo.yaw = f;
			return Float.toString(f);
		}
		case "pitch" -> {
			Float f = floatOrNull(value);

			if (f == null) return null;
			holo.pitch = f;
			return Float.toString(f);
		}
		case "viewrange" -> {
			Float f = floatOrNull(value);

			// View range must be above zero.
			if (f == null || f <= 0) return null;
			holo.viewRange = f;
			return Float.toString(f);
		}
		case "shadow" -> {
			Boolean b = boolOrNull(value);

			if (b == null) return null;
			holo.shadow = b;
			return b.toString();
		}
		case "seethrough" -> {
			Boolean b = boolOrNull(value);

			if (b == null) return null;
			holo.seeThrough = b;
			return b.toString();
		}
		case "glow" -> {
			Boolean b = boolOrNull(value);

			if (b == null) return null;
			holo.glow = b;
			return b.toString();
		}
		case "backlight" -> {
			Boolean b = boolOrNull(value);

			if (b == null) return null;
			holo.backlight = b;
			return b.toString();
		}
		case "item" -> {
			if (value.equalsIgnoreCase("none")) {
				// An empty string means no item, which matches the check in info.
				holo.item = "";
				return "none";
			}
			ResourceLocation id = ResourceLocation.m_135820_(value);

			// A value that gives no id, or an id that is not in the item registry, is rejected.
			// The stored and echoed value is the id's string form, not the raw input.
			if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) return null;
			holo.item = id.toString();
			return holo.item;
		}
		default -> { return null; }
		}
	}

	/**
	 * Accepts true, on or yes and false, off or no in any case; anything else, including "1" or
	 * "0", gives null.
	 */
	private static Boolean boolOrNull(String value) {
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("yes")) return true;
		if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("off") || value.equalsIgnoreCase("no")) return false;
		return null;
	}

	/**
	 * Converts a parse failure into null so that callers can check a single result.
	 */
	private static Float floatOrNull(String value) {
		try {
			return Float.parseFloat(value);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * "x,y,z" (or "x y z") into up to three finite numbers within MAX_OFFSET;
	 * missing parts stay 0. null if anything is off.
	 */
	private static float[] offsetOrNull(String value) {
		if (value == null) {
			return null;
		}
		// Splits on runs of commas and whitespace, so "0, 0.5 ,0" gives three parts. A leading
		// separator keeps an empty first part, so ",1" sets x to 0 and y to 1. Input made only of
		// separators gives zero parts and is rejected, and four or more parts are rejected too.
		String[] parts = value.trim().split("[,\\s]+");
		if (parts.length == 0 || parts.length > 3) {
			return null;
		}
		float[] out = new float[3];
		// Parts fill x, y and z in order, and missing trailing parts stay 0: "1 2" gives {1, 2,
		// 0}. A part beyond MAX_OFFSET fails the whole value, so "0,65,0" gives null.
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].isEmpty()) {
				continue;
			}
			Float f = floatOrNull(parts[i]);
			if (f == null || !Float.isFinite(f) || Math.abs(f) > MAX_OFFSET) {
				return null;
			}
			out[i] = f;
		}
		return out;
	}

	/**
	 * Float concatenation always shows a decimal, so {0, 0.5, 0} is echoed as "0.0, 0.5, 0.0".
	 */
	private static String offsetText(float[] offset) {
		return offset[0] + ", " + offset[1] + ", " + offset[2];
	}

	/**
	 * Only whole numbers parse, so an opacity of "1.5" is rejected.
	 */
	private static Integer intOrNull(String value) {
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/** "#rrggbb" or "#aarrggbb" (leading # optional). */
	private static Integer parseColor(String value, boolean withAlpha) {
		// Strips at most one leading # before the digits are counted.
		String s = value.startsWith("#") ? value.substring(1) : value;
		try {
			// Eight digits go through Long because values from 80000000 upward overflow
			// Integer.parseInt. The int cast keeps all 32 bits, so "#40000000" gives 0x40000000
			// with alpha in the top byte. Without withAlpha the top byte is dropped.
			if (s.length() == 8) return (int) Long.parseLong(s, 16) & (withAlpha ? 0xFFFFFFFF : 0x00FFFFFF);
			// Any length other than six or eight digits is rejected, so short forms such as "#fff"
			// do not parse.
			if (s.length() != 6) return null;
			// Six hex digits are at most 0xFFFFFF, which fits in an int without the Long step used
			// for eight digits.
			int rgb = Integer.parseInt(s, 16);
			return withAlpha ? 0xFF000000 | rgb : rgb;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Reads the name argument, reports the missing-hologram error itself and returns null, so
	 * callers only need to break on null. The delete case does not use it because it needs the
	 * result of mgr.delete instead.
	 */
	private static Hologram require(CommandContext<CommandSourceStack> context, HologramManager mgr) {
		String name = StringArgumentType.getString(context, "name");
		Hologram holo = mgr.get(name);
		if (holo == null) {
			ChatOutputHandler.chatError(context.getSource(), "No hologram named '%s'.", name);
		}
		return holo;
	}
}
