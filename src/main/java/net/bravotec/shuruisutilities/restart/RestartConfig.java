/*
 * Defines the ScheduledRestart config section and turns its raw values into validated fields that
 * ScheduledRestartHandler reads each tick. load must run first to create the spec handles.
 * bakeConfig then reads those handles, resolves the zone, parses times and warnings, and finally
 * tells the handler to reschedule. The public fields are volatile and each one is replaced whole
 * with an unmodifiable list or a plain value, so a reader on another thread sees either the old
 * value or the new one. Until the first bake, the feature is off, uses UTC and has empty lists.
 */
package net.bravotec.shuruisutilities.restart;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraftforge.common.ForgeConfigSpec;
import net.bravotec.shuruisutilities.core.config.ConfigBase;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Config to tune the scheduled restart, the zone it is read in, and
 * whether the server actually halts itself at T-0.
 */
@SuppressWarnings({ "PublicField", "WeakerAccess" })
public final class RestartConfig {

	private RestartConfig() {}

	private static final String CATEGORY = "ScheduledRestart";

	// ---- Defaults -----------------------------------------------------------
	// 08:00 and 20:00 every day.
	private static final List<String> DEFAULT_TIMES = List.of("08:00", "20:00");

	// Six warnings per restart: 30m, 15m, 5m, 30s, 15s, 5s.
	private static final List<Integer> DEFAULT_WARNINGS = List.of(1800, 900, 300, 30, 15, 5);

	// The pattern HH needs a two-digit hour, so an entry like "8:00" fails to parse and is
	// skipped, while "08:00" is accepted.
	private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");

	// ---- Validated, baked state read on the hot path ------------------------

	public static volatile boolean enabled = false;
	public static volatile ZoneId zone = ZoneOffset.UTC;
	// Stays empty until a bake, and with no times the handler finds no next instant, so nothing is
	// scheduled.
	public static volatile List<LocalTime> times = List.of();
	// After baking this holds distinct, positive seconds in ascending order, for example [5, 15,
	// 30, 300, 900, 1800] from the defaults.
	public static volatile List<Integer> warningSeconds = List.of();
	// Bounded to 0..60 by the range declared in load; 0 means no per-second countdown.
	public static volatile int finalCountdownSeconds = 5;
	public static volatile boolean performHalt = true;

	// ---- ForgeConfigSpec values ---------------------------------------------

	static ForgeConfigSpec.BooleanValue SUenabled;
	// These spec handles are null until load runs, so calling bakeConfig first would throw when it
	// reads them.
	static ForgeConfigSpec.ConfigValue<List<? extends String>> SUtimes;
	static ForgeConfigSpec.ConfigValue<String> SUtimeZone;
	static ForgeConfigSpec.ConfigValue<List<? extends Integer>> SUwarningSeconds;
	static ForgeConfigSpec.IntValue SUfinalCountdown;
	static ForgeConfigSpec.BooleanValue SUperformHalt;

	// ---- Definition ---------------------------------------------------------

	public static void load(ForgeConfigSpec.Builder BUILDER, boolean isReload) {
		// push opens the category, and the pop at the end must match it, or any later definitions
		// would be nested inside this section.
		BUILDER.comment(
						"Synchronised scheduled restart. On a shard network, restart EVERY server at the same times so a",
						"restart never fails its players over to a sibling in a login burst. See the class docs for why.")
				.push(CATEGORY);

		SUenabled = BUILDER.comment(
						"Master switch. When false (default), this feature does nothing at all: no warnings, no",
						"countdown, no halt. Turn it on only once every server on the network is configured with the",
						"same Times and TimeZone, so they restart together.")
				.define("Enabled", false);

		// The list validator only checks each element's type. The HH:mm format is checked at bake
		// time by parseTimes, so a bad entry is dropped there rather than rejected here.
		SUtimes = BUILDER.comment(
						"Times of day to restart, each \"HH:mm\" (24-hour) in TimeZone below. Every server on the",
						"network must list the SAME times, or a restart on one still fails players over to another.",
						"An unparseable entry is skipped with a warning; the rest still schedule.")
				.defineList("Times", DEFAULT_TIMES, ConfigBase.stringValidator);

		SUtimeZone = BUILDER.comment(
						"Zone the Times above are read in. Defaults to UTC ON PURPOSE: a zone that observes daylight",
						"saving makes the servers disagree by an hour twice a year, or fire a restart twice, which",
						"defeats the synchronisation this feature exists for. UTC has no such transitions. If you set",
						"a local zone you are accepting that risk. An id java cannot parse falls back to UTC with a",
						"loud error in the log rather than guessing.")
				.define("TimeZone", "UTC");

		SUwarningSeconds = BUILDER.comment(
						"Seconds before each restart at which a warning is broadcast to THIS server's players. The",
						"defaults are 30m, 15m, 5m, 30s, 15s, 5s. Order does not matter; duplicates are ignored. An",
						"offset larger than the gap between two restarts simply never comes up.")
				.defineList("WarningSeconds", DEFAULT_WARNINGS, ConfigBase.intValidator);

		SUfinalCountdown = BUILDER.comment(
						"Length, in seconds, of the per-second \"5... 4... 3... 2... 1...\" countdown immediately",
						"before the restart. This deliberately overlaps the WarningSeconds entry at the same value",
						"(5 by default): the two are merged so exactly one line is shown at that second, never two.",
						"Set to 0 for no per-second countdown at all.")
				.defineInRange("FinalCountdownSeconds", 5, 0, 60);

		SUperformHalt = BUILDER.comment(
						"Whether this server HALTS ITSELF at T-0.",
						"",
						"READ THIS BEFORE ENABLING. On Pterodactyl (and most panels) a process that exits CLEANLY is",
						"treated as a deliberate stop, not a crash, and is NOT brought back automatically. This",
						"feature stops the server; it cannot start it again. Something else must do that.",
						"",
						"So if you turn this on, you MUST also give the panel a scheduled 'start' action a few",
						"minutes after each time in Times. Starting an already running server is a no-op, so that",
						"action is harmless if your panel does happen to restart on exit.",
						"",
						"Allow generous headroom on that buffer, and note the asymmetry: being a few minutes early",
						"costs a little uptime, while being late enough that the start lands while the process is",
						"still stopping can be REJECTED, leaving the server down until the next scheduled start. On a",
						"twice daily schedule that is half a day. Three to five minutes is a sensible buffer, and a",
						"second start action a few minutes after the first is free insurance.",
						"",
						"The shutdown flush is logged with timings on every stop, so after one cycle you will know",
						"exactly how long yours takes and can tighten the buffer with real numbers.")
				.define("PerformHalt", true);

		BUILDER.pop();
	}

	// ---- Baking -------------------------------------------------------------

	public static void bakeConfig(boolean reload) {
		// All fields are assigned before onConfigBaked runs, so the reschedule it triggers sees
		// the complete new schedule.
		enabled = SUenabled.get();
		finalCountdownSeconds = SUfinalCountdown.get();
		performHalt = SUperformHalt.get();

		zone = resolveZone(SUtimeZone.get());
		times = parseTimes(SUtimes.get());
		warningSeconds = parseWarnings(SUwarningSeconds.get());

		// This warns only when enabled, because an empty schedule on a disabled feature is
		// harmless.
		if (enabled && times.isEmpty())
			LoggingHandler.sulog.warn("[restart] The feature is enabled but Times is empty (or every entry was unparseable), "
					+ "so nothing is scheduled. Fix Times and reload, or disable the feature.");

		// Let the scheduler recompute against the new schedule.
		ScheduledRestartHandler.onConfigBaked();
	}

	// A null or blank id quietly becomes UTC, and an unparseable id logs an error and also becomes
	// UTC. Surrounding spaces are trimmed first, so " Europe/London " resolves to that region.
	private static ZoneId resolveZone(String id) {
		String raw = id == null ? "" : id.trim();
		if (raw.isEmpty()) return ZoneOffset.UTC;
		try {
			return ZoneId.of(raw);
		} catch (Exception e) {
			LoggingHandler.sulog.error("[restart] TimeZone '{}' is not a valid zone id; falling back to UTC. "
					+ "Set a real id (for example UTC, or Europe/London) if you meant something else.", raw);
			return ZoneOffset.UTC;
		}
	}

	private static List<LocalTime> parseTimes(List<? extends String> raw) {
		List<LocalTime> out = new ArrayList<>();
		if (raw == null) return out;
		for (String entry : raw) {
			// Null and blank entries are skipped without a warning, unlike malformed ones.
			if (entry == null || entry.trim().isEmpty()) continue;
			try {
				// "20:00" parses to 20:00, while "25:00" throws, is logged, and is skipped, so the
				// other times still schedule.
				out.add(LocalTime.parse(entry.trim(), HHMM));
			} catch (Exception e) {
				LoggingHandler.sulog.warn("[restart] Ignoring restart time '{}': it is not a valid HH:mm value.", entry);
			}
		}
		// The copy keeps the configured order and any duplicates. It is unmodifiable, so it can be
		// published through the volatile field.
		return List.copyOf(out);
	}

	// The TreeSet removes duplicates and sorts ascending, and null, zero and negative entries are
	// dropped. For example, [300, 5, 300, 0, -2] becomes [5, 300].
	private static List<Integer> parseWarnings(List<? extends Integer> raw) {
		TreeSet<Integer> set = new TreeSet<>();
		if (raw != null) {
			for (Integer seconds : raw) {
				if (seconds != null && seconds > 0) set.add(seconds);
			}
		}
		// An unmodifiable snapshot in ascending order, which the handler merges with the
		// final-countdown seconds.
		return List.copyOf(set);
	}
}
