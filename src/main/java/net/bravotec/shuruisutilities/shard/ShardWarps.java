package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.commons.selections.WarpPoint;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.teleport.commands.CommandPersonalWarp;
import net.bravotec.shuruisutilities.teleport.commands.CommandWarp;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Cross-server warps: one global set and one personal set per player, both
 * keyed by name and last-write-wins, mirrored in memory.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardWarps {

	/**
	 * Holds only static members, so instances are never made.
	 */
	private ShardWarps() {
	}

	public static boolean active() {
		return ShardSync.active();
	}

	private static String globalTable() { return ShardConfig.table("warp_global"); }
	private static String personalTable() { return ShardConfig.table("warp_personal"); }
	private static String migrationTable() { return ShardConfig.table("warp_migration"); }

	/** How long a personal-warp tombstone is kept before it is purged. */
	private static final long PERSONAL_TOMBSTONE_TTL_MILLIS = 30L * 24 * 60 * 60 * 1000;

	// ------------------------------------------------------------ GLOBAL

	private static final Map<String, WarpPoint> GLOBAL = new ConcurrentHashMap<>();
	private static volatile boolean globalLoaded;
	private static volatile long globalWatermark = -1;
	private static volatile String globalWatermarkName = "";

	/** A snapshot of the shared warps, safe to read from the server thread. */
	public static Map<String, WarpPoint> globalWarps() {
		// The map is copied so that callers can iterate it while a poll changes GLOBAL.
		return new LinkedHashMap<>(GLOBAL);
	}

	/** One shared warp, or null. Lookups never touch the database. */
	public static WarpPoint global(String name) {
		return GLOBAL.get(name);
	}

	/** Whether the first load from the shared table has landed. */
	public static boolean globalReady() {
		return globalLoaded;
	}

	/**
	 * The shared warps, raising the load first if it has not landed.
	 * {@code onReady} is called on the server thread with a snapshot taken
	 * there, never blocking.
	 */
	public static void requireGlobalWarps(ServerPlayer player, Consumer<Map<String, WarpPoint>> onReady) {
		if (globalLoaded) {
			onReady.accept(globalWarps());
			return;
		}
		MinecraftServer server = player.m_20194_();
		ShardExecutor.submit(() -> {
			// This is checked again on the executor because an earlier task may have finished the
			// load while this one was waiting.
			if (!globalLoaded) {
				bootstrapGlobal();
			}
			Map<String, WarpPoint> snapshot = globalWarps();
			// With no server, onReady runs on the executor thread instead of the server thread.
			if (server != null) {
				server.execute(() -> onReady.accept(snapshot));
			} else {
				onReady.accept(snapshot);
			}
		});
	}

	/** Sets a shared warp, readable from every server. */
	public static void saveGlobal(String name, WarpPoint point) {
		String json = DataManager.getGson().toJson(point);
		Connection c = null;
		try {
			ensureSchema();
			c = ShardDatabase.borrow();
			long now = System.currentTimeMillis();
			try (PreparedStatement ps = c.prepareStatement(
					"INSERT INTO " + globalTable() + " (name, data, updated_at, updated_by, deleted)"
							+ " VALUES (?, ?, ?, ?, 0)"
							+ " ON DUPLICATE KEY UPDATE data = VALUES(data),"
							+ " updated_at = VALUES(updated_at), updated_by = VALUES(updated_by), deleted = 0")) {
				ps.setString(1, name);
				ps.setString(2, json);
				ps.setLong(3, now);
				ps.setString(4, ShardConfig.get().serverId);
				ps.executeUpdate();
			}
			// Memory changes only after the database write succeeds. On failure the error is
			// logged and GLOBAL stays as it was.
			GLOBAL.put(name, point);
		} catch (Throwable t) {
			LoggingHandler.sulog.error("[shard] Could not save global warp {}: {}", name, t.toString());
		} finally {
			ShardDatabase.release(c);
		}
	}

	/** Removes a shared warp from every server. */
	public static void deleteGlobal(String name) {
		Connection c = null;
		try {
			ensureSchema();
			c = ShardDatabase.borrow();
			long now = System.currentTimeMillis();
			try (PreparedStatement ps = c.prepareStatement(
					"UPDATE " + globalTable() + " SET deleted = 1, updated_at = ?, updated_by = ? WHERE name = ?")) {
				ps.setLong(1, now);
				ps.setString(2, ShardConfig.get().serverId);
				ps.setString(3, name);
				ps.executeUpdate();
			}
			GLOBAL.remove(name);
		} catch (Throwable t) {
			LoggingHandler.sulog.error("[shard] Could not delete global warp {}: {}", name, t.toString());
		} finally {
			ShardDatabase.release(c);
		}
	}

	private static Map<String, WarpPoint> readAllGlobal() {
		Map<String, WarpPoint> out = new LinkedHashMap<>();
		Connection c = null;
		try {
			ensureSchema();
			c = ShardDatabase.borrow();
			try (Statement s = c.createStatement();
				 ResultSet rs = s.executeQuery("SELECT name, data FROM " + globalTable() + " WHERE deleted = 0")) {
				while (rs.next()) {
					WarpPoint p = parse(rs.getString(2));
					if (p != null) {
						out.put(rs.getString(1), p);
					}
				}
			}
		} catch (Throwable t) {
			LoggingHandler.sulog.error("[shard] Could not read the shared warps: {}", t.toString());
			throw new RuntimeException(t);
		} finally {
			ShardDatabase.release(c);
		}
		return out;
	}

	static void bootstrapGlobal() {
		try {
			// The local warps are imported before the shared table is read, so they show up in
			// this same load.
			importGlobalLocal(localGlobal());
			Map<String, WarpPoint> shared = readAllGlobal();
			GLOBAL.clear();
			GLOBAL.putAll(shared);
			primeGlobalWatermark();
			// This is set only when the load gets this far. If an exception is thrown,
			// globalLoaded stays false and requireGlobalWarps starts the load again.
			globalLoaded = true;
			LoggingHandler.sulog.info("[shard] Loaded {} shared warp(s).", GLOBAL.size());
		} catch (Throwable t) {
			LoggingHandler.sulog.error("[shard] Could not load the shared warps at boot: {}", t.toString());
		}
	}

	private static void primeGlobalWatermark() {
		Connection c = null;
		try {
			c = ShardDatabase.borrow();
			try (Statement s = c.createStatement();
				 ResultSet rs = s.executeQuery("SELECT COALESCE(MAX(updated_at), 0) FROM " + globalTable())) {
				// COALESCE turns an empty table into 0, so the first poll reads every row with
				// updated_at > 0.
				globalWatermark = rs.next() ? rs.getLong(1) : 0;
				globalWatermarkName = "";
			}
		} catch (Throwable t) {
			LoggingHandler.sulog.warn("[shard] Could not prime the warp watermark: {}", t.toString());
		} finally {
			ShardDatabase.release(c);
		}
	}

	/** Folds in shared warps changed on other servers. */
	public static void pollGlobal() {
		if (!active()) {
			return;
		}
		Connection c = null;
		try {
			ensureSchema();
			c = ShardDatabase.borrow();
			// -1 means no mark has been set yet. This poll only sets the mark and reads nothing,
			// because bootstrapGlobal loads the full table.
			if (globalWatermark < 0) {
				primeGlobalWatermark();
				return;
			}
			String self = ShardConfig.get().serverId;
			// Rows are read 200 at a time in updated_at and name order, so the last stamp and name
			// seen are where the next poll resumes. Own rows still move the mark forward even
			// though they are skipped.
			long high = globalWatermark;
			String highName = globalWatermarkName;
			try (PreparedStatement ps = c.prepareStatement(
					"SELECT name, data, deleted, updated_at, updated_by FROM " + globalTable()
							+ " WHERE updated_at > ? OR (updated_at = ? AND name > ?)"
							+ " ORDER BY updated_at ASC, name ASC LIMIT 200")) {
				ps.setLong(1, globalWatermark);
				ps.setLong(2, globalWatermark);
				ps.setString(3, globalWatermarkName);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						high = rs.getLong(4);
						highName = rs.getString(1);
						// This server's own writes were already put into GLOBAL by saveGlobal or
						// deleteGlobal, so they are not applied a second time.
						if (self.equals(rs.getString(5))) {
							continue;
						}
						String name = rs.getString(1);
						// A tombstone (deleted = 1) is how a removal made on another server
						// reaches this one.
						if (rs.getInt(3) == 1) {
							GLOBAL.remove(name);
						} else {
							WarpPoint p = parse(rs.getString(2));
							if (p != null) {
								GLOBAL.put(name, p);
							}
						}
					}
				}
			}
			globalWatermark = high;
			globalWatermarkName = highName;
		} catch (Throwable t) {
			LoggingHandler.sulog.warn("[shard] Warp poll failed: {}", t.toString());
		} finally {
			ShardDatabase.release(c);
		}
	}

	// ----------------------------------------------------------- IMPORTER

	/**
	 * Carries local global warps into the shared table. Insert-if-absent is
	 * idempotent on its own: on a second run every row is already there,
	 * nothing is inserted, nothing is overwritten. No marker table needed.
	 */
	static int importGlobalLocal(Map<String, WarpPoint> local) {
		if (local.isEmpty()) {
			return 0;
		}
		Connection c = null;
		try {
			ensureSchema();
			c = ShardDatabase.borrow();
			int imported = 0;
			long now = System.currentTimeMillis();
			try (PreparedStatement ps = c.prepareStatement(
					"INSERT IGNORE INTO " + globalTable() + " (name, data, updated_at, updated_by, deleted)"
							+ " VALUES (?, ?, ?, ?, 0)")) {
				for (Map.Entry<String, WarpPoint> e : local.entrySet()) {
					if (e.getValue() == null) {
						continue;
					}
					ps.setString(1, e.getKey());
					ps.setString(2, DataManager.getGson().toJson(e.getValue()));
					ps.setLong(3, now);
					ps.setString(4, ShardConfig.get().serverId);
					ps.addBatch();
				}
				for (int r : ps.executeBatch()) {
					// Only positive counts are added. A driver that reports
					// Statement.SUCCESS_NO_INFO (-2) leaves those rows out of the total.
					if (r > 0) {
						imported++;
					}
				}
			}
			if (imported > 0) {
				LoggingHandler.sulog.warn("[shard] Carried {} local global warp(s) into the shared table."
						+ " Warps already there were left alone.", imported);
			}
			return imported;
		} catch (Throwable t) {
			LoggingHandler.sulog.error("[shard] Could not carry local global warps over: {}", t.toString());
			return 0;
		} finally {
			ShardDatabase.release(c);
		}
	}

	// ---------------------------------------------------------- PERSONAL

	/**
	 * Personal warps, held per player. The set is loaded when the player
	 * logs in; {@link #requirePersonal} is the read gate for a path that can
	 * see an unloaded set.
	 */
	private static final Map<UUID, Map<String, WarpPoint>> PERSONAL = new ConcurrentHashMap<>();

	/** A snapshot of a player's personal warps, or empty when not loaded. */
	public static Map<String, WarpPoint> personal(UUID id) {
		Map<String, WarpPoint> held = PERSONAL.get(id);
		// The empty map is immutable. A copy of a loaded set can be changed without affecting
		// PERSONAL.
		return held == null ? Collections.emptyMap() : new LinkedHashMap<>(held);
	}

	/** Whether a player's personal warps are loaded. */
	public static boolean personalReady(UUID id) {
		return PERSONAL.containsKey(id);
	}

	/**
	 * The player's personal warps, loading them first when needed.
	 * {@code onReady} is called on the server thread with a snapshot taken
	 * there, never blocking.
	 */
	public static void requirePersonal(ServerPlayer player, Consumer<Map<String, WarpPoint>> onReady) {
		UUID id = player.m_20148_();
		Map<String, WarpPoint> held = PERSONAL.get(id);
		if (held != null) {
			onReady.accept(new LinkedHashMap<>(held));
			return;
		}
		MinecraftServer server = player.m_20194_();
		ShardExecutor.submit(() -> {
			Map<String, WarpPoint> now = PERSONAL.get(id);
			if (now == null) {
				// putIfAbsent keeps a set that another task stored first. The map is read again
				// afterwards so this task uses whichever set was stored.
				PERSONAL.putIfAbsent(id, new ConcurrentHashMap<>(readPersonal(id)));
				now = PERSONAL.get(id);
			}
			Map<String, WarpPoint> snapshot = new LinkedHashMap<>(now);
			if (server != null) {
				server.execute(() -> onReady.accept(snapshot));
			} else {
				onReady.accept(snapshot);
			}
		});
	}

	/** Loads a player's personal warps. */
	public static void attachPersonal(UUID id) {
		// put replaces any set already held for this player with a fresh read.
		PERSONAL.put(id, new ConcurrentHashMap<>(readPersonal(id)));
	}

	/** Drops a player's personal warps from memory. */
	public static void detachPersonal(UUID id) {
		PERSONAL.remove(id);
	}

	public static void savePersonal(UUID id, String name, WarpPoint point) {
		String json = DataManager.getGson().toJson(point);
		Connection c = null;
		try {
			ensureSchema();
			c = ShardDatabase.borrow();
			try (PreparedStatement ps = c.prepareStatement(
					"INSERT INTO " + personalTable() + " (owner, name, data, updated_at, deleted)"
							+ " VALUES (?, ?, ?, ?, 0)"
							+ " ON DUPLICATE KEY UPDATE data = VALUES(data),"
							+ " updated_at = VALUES(updated_at), deleted = 0")) {
				ps.setString(1, id.toString());
				ps.setString(2, name);
				ps.setString(3, json);
				ps.setLong(4, System.currentTimeMillis());
				ps.executeUpdate();
			}
			Map<String, WarpPoint> held = PERSONAL.get(id);
			// An unloaded set is not created here. It would hold only this one warp until the full
			// read.
			if (held != null) { // not loaded: the write is picked up when the set is read
				held.put(name, point);
			}
		} catch (Throwable t) {
			LoggingHandler.sulog.error("[shard] Could not save personal warp {} for {}: {}", name, id, t.toString());
		} finally {
			ShardDatabase.release(c);
		}
	}

	public static void deletePersonal(UUID id, String name) {
		Connection c = null;
		try {
			ensureSchema();
			c = ShardDatabase.borrow();
			try (PreparedStatement ps = c.prepareStatement(
					"UPDATE " + personalTable() + " SET deleted = 1, updated_at = ? WHERE owner = ? AND name = ?")) {
				ps.setLong(1, System.currentTimeMillis());
				ps.setString(2, id.toString());
				ps.setString(3, name);
				ps.executeUpdate();
			}
			Map<String, WarpPoint> held = PERSONAL.get(id);
			if (held != null) {
				held.remove(name);
			}
		} catch (Throwable t) {
			LoggingHandler.sulog.error("[shard] Could not delete personal warp {} for {}: {}", name, id, t.toString());
		} finally {
			ShardDatabase.release(c);
		}
	}

	private static Map<String, WarpPoint> readPersonal(UUID id) {
		Map<String, WarpPoint> out = new LinkedHashMap<>();
		Connection c = null;
		try {
			ensureSchema();
			c = ShardDatabase.borrow();
			try (PreparedStatement ps = c.prepareStatement(
					"SELECT name, data FROM " + personalTable() + " WHERE owner = ? AND deleted = 0")) {
				ps.setString(1, id.toString());
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						WarpPoint p = parse(rs.getString(2));
						if (p != null) {
							out.put(rs.getString(1), p);
						}
					}
				}
			}
		} catch (Throwable t) {
			LoggingHandler.sulog.error("[shard] Could not read personal warps for {}: {}", id, t.toString());
			throw new RuntimeException(t);
		} finally {
			ShardDatabase.release(c);
		}
		return out;
	}

	/**
	 * Carries this server's local personal warps over to the shared table
	 * exactly once per server. A marker row in the migration table is
	 * inserted in the same transaction as the warps, before any warp row is
	 * written: if the marker is already there, nothing is imported, and an
	 * import that fails rolls back together with its marker.
	 *
	 * <p>Warps already in the shared table are left alone.
	 *
	 * @return how many personal warps were carried over, or 0 when this
	 *         server had already carried its set over.
	 */
	static int importPersonalLocal(Map<UUID, Map<String, WarpPoint>> local) {
		Connection c = null;
		try {
			ensureSchema();
			c = ShardDatabase.borrow();
			// The marker and the warp rows share one transaction. A failure rolls back both, so
			// the import can run again on the next start.
			c.setAutoCommit(false);
			try {
				long now = System.currentTimeMillis();
				boolean first;
				try (PreparedStatement ps = c.prepareStatement(
						"INSERT IGNORE INTO " + migrationTable() + " (server_id, scope, done_at)"
								+ " VALUES (?, 'personal', ?)")) {
					ps.setString(1, ShardConfig.get().serverId);
					ps.setLong(2, now);
					first = ps.executeUpdate() > 0;
				}
				// The marker row already exists for this server and scope, so the import has run
				// before. The empty transaction is rolled back.
				if (!first) {
					c.rollback();
					return 0;
				}
				int imported = 0;
				// With no local warps, the marker is still committed, so this server never imports
				// personal warps again.
				if (!local.isEmpty()) {
					try (PreparedStatement ps = c.prepareStatement(
							"INSERT IGNORE INTO " + personalTable() + " (owner, name, data, updated_at, deleted)"
									+ " VALUES (?, ?, ?, ?, 0)")) {
						for (Map.Entry<UUID, Map<String, WarpPoint>> owner : local.entrySet()) {
							if (owner.getValue() == null) {
								continue;
							}
							for (Map.Entry<String, WarpPoint> w : owner.getValue().entrySet()) {
								if (w.getValue() == null) {
									continue;
								}
								ps.setString(1, owner.getKey().toString());
								ps.setString(2, w.getKey());
								ps.setString(3, DataManager.getGson().toJson(w.getValue()));
								ps.setLong(4, now);
								ps.addBatch();
							}
						}
						for (int r : ps.executeBatch()) {
							if (r > 0) {
								imported++;
							}
						}
					}
				}
				c.commit();
				if (imported > 0) {
					LoggingHandler.sulog.warn("[shard] Carried {} local personal warp(s) into the shared table,"
							+ " once. Warps already there were left alone. This will not run again on this server.",
							imported);
				}
				return imported;
			} catch (SQLException | RuntimeException t) {
				try {
					c.rollback();
				} catch (SQLException ignored) {
					// the connection is already broken
				}
				throw t;
			} finally {
				try {
					// Autocommit is switched back on before the connection is released to
					// ShardDatabase.
					c.setAutoCommit(true);
				} catch (SQLException ignored) {
					// as above
				}
			}
		} catch (Throwable t) {
			LoggingHandler.sulog.error("[shard] Could not carry local personal warps over: {}", t.toString());
			return 0;
		} finally {
			ShardDatabase.release(c);
		}
	}

	/** Deletes personal-warp tombstones older than the horizon. */
	static void prunePersonalTombstones() {
		Connection c = null;
		try {
			ensureSchema();
			c = ShardDatabase.borrow();
			// With the 30-day horizon, the cutoff is the current time minus 2,592,000,000 ms.
			long cutoff = System.currentTimeMillis() - PERSONAL_TOMBSTONE_TTL_MILLIS;
			int pruned;
			try (PreparedStatement ps = c.prepareStatement(
					"DELETE FROM " + personalTable() + " WHERE deleted = 1 AND updated_at < ?")) {
				ps.setLong(1, cutoff);
				pruned = ps.executeUpdate();
			}
			if (pruned > 0) {
				LoggingHandler.sulog.info("[shard] Pruned {} expired personal warp tombstone(s).", pruned);
			}
		} catch (Throwable t) {
			LoggingHandler.sulog.warn("[shard] Could not prune personal warp tombstones: {}", t.toString());
		} finally {
			ShardDatabase.release(c);
		}
	}

	/**
	 * Bad JSON gives null, and every caller skips nulls, so one unreadable row does not stop a
	 * load.
	 */
	private static WarpPoint parse(String json) {
		try {
			return DataManager.getGson().fromJson(json, WarpPoint.class);
		} catch (Throwable t) {
			LoggingHandler.sulog.error("[shard] A shared warp could not be read: {}", t.toString());
			return null;
		}
	}

	private static volatile boolean ready;

	private static void ensureSchema() throws SQLException {
		// ready is set only after every statement below succeeds. Two first calls may both run
		// them, and CREATE TABLE IF NOT EXISTS makes the second run harmless.
		if (ready) {
			return;
		}
		ShardDatabase.ensureSchema();
		Connection c = ShardDatabase.borrow();
		try (Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE IF NOT EXISTS " + globalTable() + " ("
					+ "  name VARCHAR(64) NOT NULL PRIMARY KEY,"
					+ "  data TEXT NOT NULL,"
					+ "  updated_at BIGINT NOT NULL,"
					+ "  updated_by VARCHAR(64) NOT NULL,"
					+ "  deleted TINYINT NOT NULL DEFAULT 0,"
					+ "  INDEX idx_updated (updated_at)"
					+ ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
			s.executeUpdate("CREATE TABLE IF NOT EXISTS " + personalTable() + " ("
					+ "  owner CHAR(36) NOT NULL,"
					+ "  name VARCHAR(64) NOT NULL,"
					+ "  data TEXT NOT NULL,"
					+ "  updated_at BIGINT NOT NULL,"
					+ "  deleted TINYINT NOT NULL DEFAULT 0,"
					+ "  PRIMARY KEY (owner, name)"
					+ ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
			s.executeUpdate("CREATE TABLE IF NOT EXISTS " + migrationTable() + " ("
					+ "  server_id VARCHAR(64) NOT NULL,"
					+ "  scope VARCHAR(16) NOT NULL,"
					+ "  done_at BIGINT NOT NULL,"
					+ "  PRIMARY KEY (server_id, scope)"
					+ ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
			// an existing personal table may lack the tombstone column
			addColumnIfMissing(c, personalTable(), "deleted", "TINYINT NOT NULL DEFAULT 0");
			ready = true;
		} finally {
			ShardDatabase.release(c);
		}
	}

	private static void addColumnIfMissing(Connection c, String table, String column, String definition)
			throws SQLException {
		// The check looks in information_schema for the current DATABASE(), because MySQL's ADD
		// COLUMN has no IF NOT EXISTS form.
		try (PreparedStatement ps = c.prepareStatement(
				"SELECT COUNT(*) FROM information_schema.COLUMNS"
						+ " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
			ps.setString(1, table);
			ps.setString(2, column);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getInt(1) > 0) {
					return;
				}
			}
		}
		try (Statement s = c.createStatement()) {
			s.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
			LoggingHandler.sulog.info("[shard] Added {}.{} for personal warp tombstones.", table, column);
		}
	}

	// -------------------------------------------------------------- EVENTS

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		if (!active()) {
			return;
		}
		// The local files are read on the calling thread before the task is submitted. The task
		// then loads globals, imports personal warps once, and prunes tombstones, in that order.
		Map<UUID, Map<String, WarpPoint>> localPersonal = localPersonal();
		ShardExecutor.submit(() -> {
			bootstrapGlobal();
			importPersonalLocal(localPersonal);
			prunePersonalTombstones();
		});
	}

	@SubscribeEvent
	public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!active()) {
			return;
		}
		if (event.getEntity() instanceof ServerPlayer player) {
			UUID id = player.m_20148_();
			// The read runs off the server thread. personalReady stays false until it lands.
			ShardExecutor.submit(() -> attachPersonal(id));
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!active()) {
			return;
		}
		if (event.getEntity() instanceof ServerPlayer player) {
			detachPersonal(player.m_20148_());
		}
	}

	/** The global warps stored locally on this server, for the importer. */
	private static Map<String, WarpPoint> localGlobal() {
		Map<String, WarpPoint> out = new LinkedHashMap<>();
		try {
			Map<String, ? extends WarpPoint> files = DataManager.getInstance().loadAll(CommandWarp.Warp.class);
			for (Map.Entry<String, ? extends WarpPoint> e : files.entrySet()) {
				if (e.getValue() != null) {
					out.put(e.getKey(), e.getValue());
				}
			}
		} catch (Throwable t) {
			LoggingHandler.sulog.warn("[shard] Could not read local global warps for import: {}", t.toString());
		}
		return out;
	}

	/** The personal warps stored locally on this server, for the importer. */
	private static Map<UUID, Map<String, WarpPoint>> localPersonal() {
		Map<UUID, Map<String, WarpPoint>> out = new LinkedHashMap<>();
		try {
			Map<String, CommandPersonalWarp.PersonalWarp> files =
					DataManager.getInstance().loadAll(CommandPersonalWarp.PersonalWarp.class);
			for (Map.Entry<String, CommandPersonalWarp.PersonalWarp> e : files.entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				try {
					// File names must be player UUIDs. Any other name is logged and skipped rather
					// than failing the whole import.
					out.put(UUID.fromString(e.getKey()), new LinkedHashMap<>(e.getValue()));
				} catch (IllegalArgumentException notAUuid) {
					LoggingHandler.sulog.warn("[shard] Skipping personal warp file with a non-uuid name: {}", e.getKey());
				}
			}
		} catch (Throwable t) {
			LoggingHandler.sulog.warn("[shard] Could not read local personal warps for import: {}", t.toString());
		}
		return out;
	}
}
