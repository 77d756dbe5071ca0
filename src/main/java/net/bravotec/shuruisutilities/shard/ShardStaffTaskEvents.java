/*
 * Records staff task lifecycle events in two places. Every call to record with a task writes one
 * audit log line at once. When the shard database is enabled, it also queues one INSERT into the
 * staff_task_events table on the shard executor. record reads and clips all values on the calling
 * thread, so the queued write uses a fixed copy of the task. write creates the table on first use
 * through ensureSchema, and a database failure ends as a warning without reaching the caller.
 */
package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.UUID;

import net.bravotec.shuruisutilities.audit.AuditLog;
import net.bravotec.shuruisutilities.staff.StaffTask;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

public final class ShardStaffTaskEvents {

    public static final String CREATED   = "CREATED";
    public static final String ACCEPTED  = "ACCEPTED";
    public static final String ABANDONED = "ABANDONED";
    public static final String COMPLETED = "COMPLETED";
    public static final String APPROVED  = "APPROVED";
    public static final String DENIED    = "DENIED";
    public static final String DELETED   = "DELETED";
    public static final String RELEASED  = "RELEASED";

    /**
     * Becomes true after the CREATE TABLE succeeds, so later writes skip it; volatile so executor
     * threads see the change. Two early writes can both run the CREATE, which IF NOT EXISTS
     * tolerates.
     */
    private static volatile boolean ready = false;

    private ShardStaffTaskEvents() {}

    private static boolean dbActive() {
        try { return ShardConfig.get().enabled; }
        catch (Throwable t) { return false; }
    }

    private static String table() { return ShardConfig.table("staff_task_events"); }

    /**
     * Does nothing for a null task. A null or blank actor name becomes System, while a blank
     * holder name or detail becomes null and is stored as SQL NULL. Text is cut to the column
     * widths, so a 200-character title is stored as its first 128 characters.
     */
    public static void record(String event, StaffTask task, UUID actorId, String actorName,
                              UUID holderId, String holderName, String detail) {
        if (task == null) return;
        final String ev = clip(event == null ? "?" : event, 16);
        final String taskId = task.id == null ? "" : task.id;
        final String title = clip(task.title == null ? "" : task.title, 128);
        // The description is kept only on CREATED events and an empty one becomes NULL, so the
        // full text is stored once per task; it is not clipped because its column is TEXT.
        final String description = CREATED.equals(ev)
                ? (task.description != null && !task.description.isEmpty() ? task.description : null)
                : null;
        // Roles are joined with commas, so [mod, admin] becomes mod,admin, then cut at 255
        // characters, which can end the string inside a role name.
        final String roles = clip(task.roles == null ? "" : String.join(",", task.roles), 255);
        final UUID aId = actorId;
        final String aName = clip(actorName != null && !actorName.isBlank() ? actorName : "System", 64);
        final UUID hId = holderId;
        final String hName = holderName != null && !holderName.isBlank() ? clip(holderName, 64) : null;
        final String det = detail != null && !detail.isBlank() ? clip(detail, 512) : null;
        // Read now rather than in the queued task, so the row holds the denial count as it was
        // when the event happened.
        final int denials = task.denials;
        // Logged before the database check, so the line appears whether or not sharding is
        // enabled; shortId shows only the first 8 characters of the task id.
        AuditLog.log("staff task {} {} \"{}\" by {}{}{}",
                ev, shortId(taskId), title, aName,
                hName == null ? "" : " (holder: " + hName + ")",
                det == null ? "" : " (detail: " + det + ")");
        if (!dbActive()) return;
        final String shard = clip(safeServerId(), 32);
        ShardExecutor.submit(() -> write(ev, taskId, title, description, roles,
                aId, aName, hId, hName, det, denials, shard));
    }

    private static void write(String event, String taskId, String title, String description, String roles,
                              UUID actorId, String actorName, UUID holderId, String holderName,
                              String detail, int denials, String shard) {
        Connection c = null;
        try {
            ensureSchema();
            c = ShardDatabase.borrow();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + table() + " (task_id, event, title, description, roles,"
                            + " actor_uuid, actor_name, holder_uuid, "
                            + " holder_name, detail, denials, shard)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, taskId);
                ps.setString(2, event);
                ps.setString(3, title);
                // Nullable columns get setNull with a type matching the schema: LONGVARCHAR for
                // TEXT, CHAR for the UUID columns and VARCHAR for the others.
                if (description == null) ps.setNull(4, Types.LONGVARCHAR);
                else ps.setString(4, description);
                ps.setString(5, roles == null ? "" : roles);
                if (actorId == null) ps.setNull(6, Types.CHAR);
                else ps.setString(6, actorId.toString());
                ps.setString(7, actorName);
                if (holderId == null) ps.setNull(8, Types.CHAR);
                else ps.setString(8, holderId.toString());
                if (holderName == null) ps.setNull(9, Types.VARCHAR);
                else ps.setString(9, holderName);
                if (detail == null) ps.setNull(10, Types.VARCHAR);
                else ps.setString(10, detail);
                ps.setInt(11, denials);
                if (shard == null) ps.setNull(12, Types.VARCHAR);
                else ps.setString(12, shard);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            // Any error, including a failed schema creation, ends here, so the row is lost while
            // the audit line from record remains.
            LoggingHandler.sulog.warn("[shard] Could not record staff task event {} for {}: {}",
                    event, shortId(taskId), t.toString());
        } finally {
            ShardDatabase.release(c);
        }
    }

    /**
     * Creates the shared shard schema first, then this table; ready is set only after the
     * statement succeeds, so a failed attempt is retried on the next write.
     */
    private static void ensureSchema() throws SQLException {
        if (ready) return;
        ShardDatabase.ensureSchema();
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            // The column widths here are the limits record clips to, so changing one needs the
            // matching clip changed too; the database fills created_at with millisecond precision.
            s.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS " + table() + " ("
                            + "  id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                            + "  task_id CHAR(36) NOT NULL,"
                            + "  event VARCHAR(16) NOT NULL,"
                            + "  title VARCHAR(128) NOT NULL,"
                            + "  description TEXT NULL,"
                            + "  roles VARCHAR(255) NOT NULL,"
                            + "  actor_uuid CHAR(36) NULL,"
                            + "  actor_name VARCHAR(64) NOT NULL,"
                            + "  holder_uuid CHAR(36) NULL,"
                            + "  holder_name VARCHAR(64) NULL,"
                            + "  detail VARCHAR(512) NULL,"
                            + "  denials INT NOT NULL DEFAULT 0,"
                            + "  shard VARCHAR(32) NULL,"
                            + "  created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),"
                            + "  INDEX idx_staff_task_events_task (task_id),"
                            + "  INDEX idx_staff_task_events_created (created_at)"
                            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            ready = true;
        } finally {
            ShardDatabase.release(c);
        }
    }

    private static String safeServerId() {
        try { return ShardConfig.get().serverId; } catch (Throwable t) { return null; }
    }

    private static String shortId(String id) {
        if (id == null) return "?";
        return id.length() < 8 ? id : id.substring(0, 8);
    }

    private static String clip(String s, int max) {
        if (s == null) return null;
        return s.length() <= max ? s : s.substring(0, max);
    }
}
