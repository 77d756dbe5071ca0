package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/** network-wide economy storage, with the balances of players resident on this server cached. */
public final class ShardEconomy {

  private ShardEconomy() {}

  /* balances of players resident on this server */
  private static final Map<UUID, Long> CACHE = new ConcurrentHashMap<>();

  public static boolean active() {
    return ShardSync.active();
  }

  private static String table() {
    return ShardConfig.table("economy");
  }

  /** a player's balance, from the cache when resident, otherwise read from the database */
  public static long balance(UUID id, long startingBalance) {
    Long cached = CACHE.get(id);
    if (cached != null) return cached;
    // A non-resident player's balance is read fresh each time and is not cached.
    return read(id, startingBalance);
  }

  private static long read(UUID id, long startingBalance) {
    Connection c = null;
    try {
      ensureSchema();
      c = ShardDatabase.borrow();
      try (PreparedStatement ps =
          c.prepareStatement("SELECT balance FROM " + table() + " WHERE uuid = ?")) {
        ps.setString(1, id.toString());
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) return rs.getLong(1);
        }
      }
      // no row yet: the starting amount stands in for the account
      return startingBalance;
    } catch (Throwable t) {
      LoggingHandler.sulog.error(
          "[shard] Could not read the balance for {}: {}", id, t.toString());
      // answer with the starting amount rather than zero
      return startingBalance;
    } finally {
      ShardDatabase.release(c);
    }
  }

  /* the stored balance, or null when the database could not be read */
  private static Long tryRead(UUID id, long startingBalance) {
    Connection c = null;
    try {
      ensureSchema();
      c = ShardDatabase.borrow();
      return readOn(c, id, startingBalance);
    } catch (Throwable t) {
      LoggingHandler.sulog.error(
          "[shard] Could not read the balance for {}: {}", id, t.toString());
      return null;
    } finally {
      ShardDatabase.release(c);
    }
  }

  /** cache a resident player's balance */
  public static void attach(UUID id, long startingBalance) {
    Long value = tryRead(id, startingBalance);
    if (value != null) CACHE.put(id, value);
  }

  public static void detach(UUID id) {
    CACHE.remove(id);
  }

  /* refresh the cached balances of resident players, so changes made on other servers show up */

  public static void refresh(Collection<UUID> online, long startingBalance) {
    if (online.isEmpty()) return;
    Connection c = null;
    try {
      ensureSchema();
      StringBuilder in = new StringBuilder();
      // There is one placeholder per player, e.g. three players give "?,?,?".
      for (int i = 0; i < online.size(); i++) in.append(i == 0 ? "?" : ",?");
      c = ShardDatabase.borrow();
      try (PreparedStatement ps =
          c.prepareStatement(
              "SELECT uuid, balance FROM " + table() + " WHERE uuid IN (" + in + ")")) {
        int i = 1;
        for (UUID id : online) ps.setString(i++, id.toString());
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) CACHE.replace(UUID.fromString(rs.getString(1)), rs.getLong(2));
        }
      }
    } catch (Throwable t) {
      LoggingHandler.sulog.warn("[shard] Balance refresh failed: {}", t.toString());
    } finally {
      ShardDatabase.release(c);
    }
  }

  public static long add(UUID id, long delta, long startingBalance) {
    if (delta > 0) {
      return creditAsync(id, delta, startingBalance);
    }
    // zero and negative changes are applied inline
    return addSync(id, delta, startingBalance);
  }

  /* credits are written on a background thread so the caller never waits on the pool; the cached
     balance is bumped optimistically and returned right away. */
  private static long creditAsync(UUID id, long delta, long startingBalance) {
    // The bump runs atomically inside the map and only for a resident player, so a detach is never
    // undone by a late credit; it is clamped at zero like the database update.
    Long bumped = CACHE.computeIfPresent(id, (k, v) -> Math.max(0, v + delta));
    // A non-resident player gets a guess that assumes no row exists yet, e.g. start 100 and delta
    // 25 give 125, even when the stored balance differs.
    long optimistic = bumped != null ? bumped : Math.max(0, startingBalance + delta);
    try {
      // One worker thread runs the queued credits one at a time, in the order they were queued.
      CREDITS.execute(() -> creditDurable(id, delta, startingBalance));
    } catch (Throwable t) {
      LoggingHandler.sulog.error(
          "[shard] CREDIT LOST: could not queue {} to {} ({}); must be reconciled by hand",
          delta,
          id,
          t.toString());
    }
    return optimistic;
  }

  /* a credit is retried with a short backoff before it is reported lost */
  private static final int CREDIT_ATTEMPTS = 4;

  private static final ExecutorService CREDITS =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "su-shard-credits");
            // A daemon thread does not keep the JVM alive on shutdown.
            t.setDaemon(true);
            return t;
          });

  /** Waits until the credits queued so far have been written, or the time is up (server stop). */
  static void flushCredits(long maxMillis) {
    try {
      CREDITS.submit(() -> {}).get(maxMillis, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      LoggingHandler.sulog.error(
          "[shard] CREDIT LOST: credits still queued at stop may not be written ({}); they must be reconciled by hand",
          e.toString());
    }
  }

  private static volatile boolean ready;

  private static void creditDurable(UUID id, long delta, long startingBalance) {
    // Waits between attempts are 150, 300 and 450 ms, and there is no wait after the fourth.
    for (int attempt = 1; attempt <= CREDIT_ATTEMPTS; attempt++) {
      Connection c = null;
      try {
        ensureSchema();
        c = ShardDatabase.borrow();
        // A new row is created with max(0, start + delta), and an existing row is raised by delta,
        // floored at 0.
        try (PreparedStatement ps =
            c.prepareStatement(
                "INSERT INTO "
                    + table()
                    + " (uuid, balance) VALUES (?, ?)"
                    + " ON DUPLICATE KEY UPDATE balance = GREATEST(0, balance + ?)")) {
          ps.setString(1, id.toString());
          ps.setLong(2, Math.max(0, startingBalance + delta));
          ps.setLong(3, delta);
          ps.executeUpdate();
        }
        return;
      } catch (Throwable t) {
        LoggingHandler.sulog.warn(
            "[shard] Credit of {} to {} failed (attempt {}/{}): {}",
            delta,
            id,
            attempt,
            CREDIT_ATTEMPTS,
            t.toString());
        if (attempt < CREDIT_ATTEMPTS) {
          // brief backoff between attempts
          try {
            Thread.sleep(150L * attempt);
          } catch (InterruptedException ie) {
            // The interrupt flag is restored, and the loop stops retrying and falls through to the
            // lost-credit path.
            Thread.currentThread().interrupt();
            break;
          }
        }
      } finally {
        ShardDatabase.release(c);
      }
    }
    LoggingHandler.sulog.error(
        "[shard] CREDIT LOST: could not apply {} to {} after {} attempts. This must be reconciled by hand: the player's cached balance is being reset to the database value.",
        delta,
        id,
        CREDIT_ATTEMPTS);
    // re-converge the hot cache to the truth on this server so the player isn't left showing a
    // balance that was optimistically bumped for a credit that never landed
    syncCacheIfPresent(id, startingBalance);
  }

  private static long addSync(UUID id, long delta, long startingBalance) {
    Connection c = null;
    try {
      ensureSchema();
      c = ShardDatabase.borrow();
      try (PreparedStatement ps =
          c.prepareStatement(
              "INSERT INTO "
                  + table()
                  + " (uuid, balance) VALUES (?, ?)"
                  + " ON DUPLICATE KEY UPDATE balance = GREATEST(0, balance + ?)")) {
        ps.setString(1, id.toString());
        // value for a brand new row; an existing row gets the delta instead
        ps.setLong(2, Math.max(0, startingBalance + delta));
        ps.setLong(3, delta);
        ps.executeUpdate();
      }
      // A resident player's new value comes from the cache plus delta, not from a re-read, so a
      // change made on another server since the last refresh is not picked up here.
      // computeIfPresent applies the delta atomically and keeps a detached player from being
      // re-added.
      Long now = CACHE.computeIfPresent(id, (k, v) -> Math.max(0, v + delta));
      if (now != null) return now;
      // This reads on the same connection so it sees the row just written.
      return readOn(c, id, startingBalance);
    } catch (Throwable t) {
      LoggingHandler.sulog.error(
          "[shard] Could not change the balance for {}: {}", id, t.toString());
      // On failure the current balance is returned, with no change assumed.
      return balance(id, startingBalance);
    } finally {
      ShardDatabase.release(c);
    }
  }

  /**
   * credit one player inside its own transaction, seeding a brand new account first. returns
   * false, with nothing credited, if the transaction could not be committed.
   */
  public static boolean addChecked(UUID id, long delta, long startingBalance) {
    Connection c = null;
    try {
      ensureSchema();
      c = ShardDatabase.borrow();
      // Seeding the row and crediting it commit together or not at all.
      c.setAutoCommit(false);
      try {
        creditOn(c, id, delta, startingBalance);
        c.commit();
      } catch (SQLException | RuntimeException e) {
        try {
          c.rollback();
        } catch (SQLException ignored) {
        }
        throw e;
      } finally {
        try {
          // Autocommit is restored before the connection goes back to the pool, so the next
          // borrower does not inherit an open transaction.
          c.setAutoCommit(true);
        } catch (SQLException ignored) {
        }
      }
      // the cache follows the database only after the commit
      final long now = readOn(c, id, startingBalance);
      CACHE.computeIfPresent(id, (k, v) -> now);
      return true;
    } catch (Throwable t) {
      LoggingHandler.sulog.error(
          "[shard] Credit of {} to {} FAILED and was NOT applied: {}", delta, id, t.toString());
      return false;
    } finally {
      ShardDatabase.release(c);
    }
  }

  static void creditOn(Connection c, UUID id, long delta, long startingBalance)
      throws SQLException {
    // The row must exist first, because the UPDATE below matches nothing for an account with no
    // row.
    seed(c, id, startingBalance);
    try (PreparedStatement ps =
        c.prepareStatement(
            "UPDATE " + table() + " SET balance = GREATEST(0, balance + ?) WHERE uuid = ?")) {
      ps.setLong(1, delta);
      ps.setString(2, id.toString());
      ps.executeUpdate();
    }
  }

  /** spend check-and-take inside the caller's transaction; the predicate in the UPDATE decides */
  static boolean spendOn(Connection c, UUID id, long amount, long startingBalance)
      throws SQLException {
    // A negative amount is declined and zero always succeeds without touching the database.
    if (amount < 0) return false;
    if (amount == 0) return true;
    seed(c, id, startingBalance);
    try (PreparedStatement ps =
        c.prepareStatement(
            "UPDATE " + table() + " SET balance = balance - ? WHERE uuid = ? AND balance >= ?")) {
      ps.setLong(1, amount);
      ps.setString(2, id.toString());
      ps.setLong(3, amount);
      // When the balance is too low, zero rows match and the spend is refused, with nothing
      // changed.
      return ps.executeUpdate() > 0;
    }
  }

  static void ensureReady() throws SQLException {
    ensureSchema();
  }

  static void syncCacheIfPresent(UUID id, long startingBalance) {
    if (!CACHE.containsKey(id)) return;
    // The read happens outside the map operation, so no database call runs while the entry is
    // locked.
    final Long fresh = tryRead(id, startingBalance);
    if (fresh != null) CACHE.computeIfPresent(id, (k, v) -> fresh);
  }

  /**
   * conditional spend. a resident player whose cached balance is known to be too low is declined
   * outright; otherwise one atomic UPDATE guarded by balance >= amount does the real take, so two
   * simultaneous spends across servers can never both succeed and drive the wallet negative.
   */
  public static boolean trySpend(UUID id, long amount, long startingBalance) {
    if (amount < 0) return false;
    if (amount == 0) return true;
    Long cached = CACHE.get(id);
    // The cache can only decline a spend and never approves one; the guarded UPDATE is the real
    // check.
    if (cached != null && cached < amount) return false;
    Connection c = null;
    try {
      ensureSchema();
      c = ShardDatabase.borrow();
      // With a start of 0, seeding is skipped, since a zero row could never cover an amount of at
      // least 1.
      if (startingBalance > 0) seed(c, id, startingBalance);
      boolean spent;
      try (PreparedStatement ps =
          c.prepareStatement(
              "UPDATE " + table() + " SET balance = balance - ? WHERE uuid = ? AND balance >= ?")) {
        ps.setLong(1, amount);
        ps.setString(2, id.toString());
        ps.setLong(3, amount);
        spent = ps.executeUpdate() > 0;
      }
      if (spent) {
        // Only a resident player's cached balance is lowered, and only after the database accepted
        // the take.
        CACHE.computeIfPresent(id, (k, v) -> Math.max(0, v - amount));
      }
      return spent;
    } catch (Throwable t) {
      LoggingHandler.sulog.error(
          "[shard] Could not take {} from {}: {}", amount, id, t.toString());
      return false;
    } finally {
      ShardDatabase.release(c);
    }
  }

  public static void set(UUID id, long amount, long startingBalance) {
    // A negative amount is stored as 0, and an existing row is overwritten outright.
    long value = Math.max(0, amount);
    Connection c = null;
    try {
      ensureSchema();
      c = ShardDatabase.borrow();
      try (PreparedStatement ps =
          c.prepareStatement(
              "INSERT INTO "
                  + table()
                  + " (uuid, balance) VALUES (?, ?)"
                  + " ON DUPLICATE KEY UPDATE balance = VALUES(balance)")) {
        ps.setString(1, id.toString());
        ps.setLong(2, value);
        ps.executeUpdate();
      }
      CACHE.computeIfPresent(id, (k, v) -> value);
    } catch (Throwable t) {
      LoggingHandler.sulog.error(
          "[shard] Could not set the balance for {}: {}", id, t.toString());
    } finally {
      ShardDatabase.release(c);
    }
  }

  /**
   * accounts on the network wallet, richest first, capped at 500. the map is also empty when the
   * read fails.
   */
  public static Map<UUID, Long> all() {
    // A LinkedHashMap keeps the richest-first order of the query.
    Map<UUID, Long> out = new LinkedHashMap<>();
    Connection c = null;
    try {
      ensureSchema();
      c = ShardDatabase.borrow();
      try (java.sql.Statement s = c.createStatement();
          ResultSet rs =
              s.executeQuery(
                  "SELECT uuid, balance FROM " + table() + " ORDER BY balance DESC LIMIT 500")) {
        while (rs.next()) out.put(UUID.fromString(rs.getString(1)), rs.getLong(2));
      }
    } catch (Throwable t) {
      LoggingHandler.sulog.warn("[shard] Could not list balances: {}", t.toString());
    } finally {
      ShardDatabase.release(c);
    }
    return out;
  }

  /**
   * carry the local balances over into the shared wallet. INSERT IGNORE means a row that already
   * exists is never touched. Returns the number of balances actually carried over.
   */
  public static int importLocal(Map<UUID, Long> local) {
    if (local.isEmpty()) return 0;
    Connection c = null;
    try {
      ensureSchema();
      c = ShardDatabase.borrow();
      int imported = 0;
      try (PreparedStatement ps =
          c.prepareStatement(
              "INSERT IGNORE INTO " + table() + " (uuid, balance) VALUES (?, ?)")) {
        for (Map.Entry<UUID, Long> e : local.entrySet()) {
          ps.setString(1, e.getKey().toString());
          // A null value is carried over as 0 and a negative value as 0.
          ps.setLong(2, Math.max(0, e.getValue() == null ? 0 : e.getValue()));
          ps.addBatch();
        }
        // Rows skipped by INSERT IGNORE report 0 and are not counted.
        for (int r : ps.executeBatch()) if (r > 0) imported++;
      }
      if (imported > 0)
        LoggingHandler.sulog.warn(
            "[shard] Carried {} local balance(s) into the shared wallet. Existing shared balances"
                + " were left alone. This should only report a number once, on the first server to"
                + " start against a new database.",
            imported);
      return imported;
    } catch (Throwable t) {
      LoggingHandler.sulog.error("[shard] Could not carry local balances over: {}", t.toString());
      return 0;
    } finally {
      ShardDatabase.release(c);
    }
  }

  private static void seed(Connection c, UUID id, long startingBalance) throws SQLException {
    try (PreparedStatement ps =
        c.prepareStatement(
            "INSERT IGNORE INTO " + table() + " (uuid, balance) VALUES (?, ?)")) {
      ps.setString(1, id.toString());
      ps.setLong(2, Math.max(0, startingBalance));
      ps.executeUpdate();
    }
  }

  private static long readOn(Connection c, UUID id, long startingBalance) throws SQLException {
    try (PreparedStatement ps =
        c.prepareStatement("SELECT balance FROM " + table() + " WHERE uuid = ?")) {
      ps.setString(1, id.toString());
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getLong(1) : startingBalance;
      }
    }
  }

  private static void ensureSchema() throws SQLException {
    // ready is set only after the CREATE succeeds, so a failed attempt is tried again on the next
    // call.
    if (ready) return;
    // make sure the shared pool and its schema exist before borrowing
    ShardDatabase.ensureSchema();
    Connection c = ShardDatabase.borrow();
    try (java.sql.Statement s = c.createStatement()) {
      // Two threads may both get here on first use, and IF NOT EXISTS makes the second CREATE
      // harmless.
      s.executeUpdate(
          "CREATE TABLE IF NOT EXISTS "
              + table()
              + " (  uuid CHAR(36) NOT NULL PRIMARY KEY,  balance BIGINT NOT NULL DEFAULT 0,  INDEX"
              + " idx_balance (balance)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
      ready = true;
    } finally {
      ShardDatabase.release(c);
    }
  }
}
