package net.bravotec.shuruisutilities.restart;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Synchronised scheduled restart for shard-network servers.
 *
 * <h3>How it works</h3>
 * Each server computes its next restart instant from the configured times of day
 * in a configured timezone, then ticks down to it. At each warning offset it
 * broadcasts to this server's players; in the final seconds it prints a
 * per-second countdown. At T-0 it optionally halts the server.
 *
 * <h3>Per-server scheduling, not a leader</h3>
 * There is no cross-server coordination: every server computes its own copy of
 * the same schedule from shared config (identical times, identical TimeZone),
 * so they all fire at about the same moment.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ScheduledRestartHandler {

	private ScheduledRestartHandler() {}

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static final long UNSET = Long.MIN_VALUE;
	/** Epoch millis of the next restart instant, 0 to reschedule, or {@link #NO_SCHEDULE}. */
	private static volatile long nextFireMillis = 0L;
	/**
	 * Long.MIN_VALUE means "not yet observed". The first tick after it only records a position and
	 * never announces.
	 */
	private static long lastSecondsLeft = Long.MIN_VALUE;

	/** Whole-second countdown points we will broadcast at, ascending. */
	private static int[] thresholds = new int[0];

	/** Force a reschedule on the next tick (config load/reload). */
	public static void onConfigBaked() {
		// A reload also clears NO_SCHEDULE, so fixing Times and reloading recovers without a
		// server restart.
		nextFireMillis = 0L;
		lastSecondsLeft = Long.MIN_VALUE;
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		if (!RestartConfig.enabled) return;
		schedule();
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Runs once per tick. Ticks in other phases are ignored so the countdown does not advance
		// twice per tick.
		if (event.phase != TickEvent.Phase.END) return;
		// Clearing the state here means that re-enabling computes a fresh schedule and starts with
		// a silent first observation.
		if (!RestartConfig.enabled) {
			nextFireMillis = 0L;
			lastSecondsLeft = Long.MIN_VALUE;
			return;
		}

		MinecraftServer server = event.getServer();
		if (server == null) return;

		if (nextFireMillis == NO_SCHEDULE) return; // no usable times configured
		// Zero means "reschedule". The schedule is computed on this tick and counting starts on
		// the next one.
		if (nextFireMillis == 0L) {
			schedule();
			return;
		}

		long now = System.currentTimeMillis();
		long msLeft = nextFireMillis - now;
		// floorDiv rounds down rather than toward zero. So 5999 ms gives 5, 999 ms gives 0, and -1
		// ms gives -1, never 0.
		long secondsLeft = Math.floorDiv(msLeft, 1000L);

		// First observation: just record the position, never announce. This keeps a
		// mod added or enabled MID-warning-window from dumping a stack of stale
		// catch-up lines on the next tick; it only speaks for boundaries it
		// actually crosses from now on.
		if (lastSecondsLeft == Long.MIN_VALUE) {
			lastSecondsLeft = secondsLeft;
			return;
		}

		// Announce for every whole-second threshold we crossed since last tick.
		for (int threshold : thresholds)
			if (lastSecondsLeft > threshold && secondsLeft <= threshold) announce(server, threshold);

		// T-0 crossed: act. A PerformHalt=false run re-arms for the next occurrence.
		if (lastSecondsLeft > 0 && secondsLeft <= 0) {
			// This fires once fewer than 1000 ms remain, because secondsLeft reaches 0 then.
			// lastSecondsLeft is left alone because schedule() resets it.
			fire(server);
			return;
		}

		// Updated only after both checks, so every threshold crossed during a lag spike is still
		// announced on the next tick.
		lastSecondsLeft = secondsLeft;
	}

	private static final long NO_SCHEDULE = -1L;

	/** Compute the next future instant and arm the countdown. Safe to call at startup. */
	private static void schedule() {
		long now = System.currentTimeMillis();
		long next = computeNextFireMillis(now);
		lastSecondsLeft = Long.MIN_VALUE;
		// Thresholds are rebuilt only when rescheduling. A WarningSeconds change therefore takes
		// effect through onConfigBaked.
		thresholds = buildThresholds();
		// computeNextFireMillis returns 0 only when there are no times.
		if (next <= 0) {
			// No usable times. Mark "no schedule" so we do not re-run computeNextFireMillis
			// every tick.
			nextFireMillis = NO_SCHEDULE;
			return;
		}
		nextFireMillis = next;
		logNext(now);
	}

	/**
	 * The soonest future instant among the configured times-of-day.
	 *
	 * @param nowMillis the current epoch millis to schedule strictly after
	 * @return the next restart as epoch millis, or {@code 0} if there are no times
	 */
	static long computeNextFireMillis(long nowMillis) {
		ZonedDateTime now = Instant.ofEpochMilli(nowMillis).atZone(RestartConfig.zone);
		ZonedDateTime best = null;
		for (LocalTime time : RestartConfig.times) {
			// atZone moves a local time that falls in a daylight-saving gap later, and takes the
			// earlier offset in an overlap. UTC has neither.
			ZonedDateTime candidate = now.toLocalDate().atTime(time).atZone(RestartConfig.zone);
			// .isAfter is strict, so a time equal to now rolls over to the next day.
			if (!candidate.isAfter(now)) candidate = candidate.plusDays(1);
			// Example: at 20:00 with times 08:00 and 20:00, both roll to tomorrow, and tomorrow's
			// 08:00 wins.
			if (best == null || candidate.isBefore(best)) best = candidate;
		}
		return best == null ? 0L : best.toInstant().toEpochMilli();
	}

	/** Union of configured warnings and the whole-second final countdown. */
	private static int[] buildThresholds() {
		// Example: warnings {5, 15, 30, 300, 900, 1800} with a countdown of 5 give {1, 2, 3, 4, 5,
		// 15, 30, 300, 900, 1800}, with 5 appearing once.
		TreeSet<Integer> set = new TreeSet<>(RestartConfig.warningSeconds);
		for (int i = 1; i <= RestartConfig.finalCountdownSeconds; i++)
			set.add(i);
		int[] out = new int[set.size()];
		int i = 0;
		for (int t : set)
			out[i++] = t;
		return out;
	}

	private static void announce(MinecraftServer server, int secondsRemaining) {
		Component line;
		// A threshold inside the countdown gets the countdown message, even when it is also a
		// configured warning.
		if (secondsRemaining <= RestartConfig.finalCountdownSeconds)
			line = Component.m_237110_("message.dmz_ragnarok.core.restart.countdown", Integer.toString(secondsRemaining));
		else line = Component.m_237110_("message.dmz_ragnarok.core.restart.warning", humanise(secondsRemaining), scheduleSummary());

		server.m_6846_().m_240416_(line, false);
		LoggingHandler.sulog.info("[restart] Warned this server's players: {}s until restart.", secondsRemaining);
	}

	private static void fire(MinecraftServer server) {
		if (RestartConfig.performHalt) {
			LoggingHandler.sulog.warn("[restart] Scheduled restart time reached; halting this server now (PerformHalt=true).");
			server.m_7570_(false);
			return;
		}

		// PerformHalt=false: only log, then re-arm for the next occurrence.
		LoggingHandler.sulog.error("[restart] Scheduled restart time reached, but PerformHalt is FALSE, so this server is "
				+ "NOT halting itself. The warnings and countdown were shown regardless. "
				+ "Do ONE of: leave your host panel's own scheduled restart to do the actual stop at "
				+ "these same times (recommended), OR set PerformHalt=true only after confirming your "
				+ "panel restarts the server on a clean exit. On Pterodactyl a clean exit is marked "
				+ "offline and is NOT auto-restarted, which is why halting is off by default.");
		long firedAt = nextFireMillis;
		schedule();
		// Up to a second can remain at this point, so the same instant may be picked again.
		if (nextFireMillis == firedAt) {
			nextFireMillis = computeNextFireMillis(firedAt);
			logNext(System.currentTimeMillis());
		}
	}

	// ---- formatting helpers -------------------------------------------------

	private static void logNext(long nowMillis) {
		ZonedDateTime when = Instant.ofEpochMilli(nextFireMillis).atZone(RestartConfig.zone);
		// Integer division truncates. For example, 12,345,000 ms is 12345 s, which logs as 3h 25m.
		// The max keeps a past instant from logging negative values.
		long totalSeconds = Math.max(0, (nextFireMillis - nowMillis) / 1000L);
		long hours = totalSeconds / 3600L;
		long minutes = (totalSeconds % 3600L) / 60L;
		LoggingHandler.sulog.info("[restart] Next scheduled restart at {} {} (in {}h {}m). PerformHalt={}.", when.format(STAMP),
				RestartConfig.zone.getId(), hours, minutes, RestartConfig.performHalt);
	}

	/** "Daily restarts: 08:00 and 20:00 UTC." for the warning body. */
	private static String scheduleSummary() {
		List<LocalTime> ts = RestartConfig.times;
		if (ts == null || ts.isEmpty()) return "";

		List<String> parts = new ArrayList<>(ts.size());
		for (LocalTime t : ts)
			parts.add(t.format(HHMM_DISPLAY));

		String joined;
		if (parts.size() == 1) joined = parts.get(0);
		else joined = String.join(", ", parts.subList(0, parts.size() - 1)) + " and " + parts.get(parts.size() - 1);

		// Example: "Daily restarts: 08:00, 14:00 and 20:00 UTC." An empty Times yields "".
		return "Daily restarts: " + joined + " " + RestartConfig.zone + ".";
	}

	private static final DateTimeFormatter HHMM_DISPLAY = DateTimeFormatter.ofPattern("HH:mm");

	private static String humanise(int seconds) {
		// 1800 gives "30 minutes" and 60 gives "1 minute". 90 is not a whole minute, so it gives
		// "90 seconds".
		if (seconds >= 60 && seconds % 60 == 0) {
			int m = seconds / 60;
			return m + (m == 1 ? " minute" : " minutes");
		}
		return seconds + (seconds == 1 ? " second" : " seconds");
	}
}
