package net.bravotec.shuruisutilities.shard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * A shared table that one class of the shard layer owns (command log, punishments, chat events):
 * created on first use, worked on through a borrowed connection that is always handed back.
 */
final class ShardTable {

    /** Work on a borrowed connection. */
    interface Work {
        void run(Connection c) throws Exception;
    }

    /** Turns the current row into an entry. */
    interface Row<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private final String suffix;

    private final String columns;

    private volatile boolean ready;

    /** {@code columns} is the body of the table's CREATE statement. */
    ShardTable(String suffix, String columns) {
        this.suffix = suffix;
        this.columns = columns;
    }

    /** The table's name under the network's prefix. */
    String name() {
        return ShardConfig.table(suffix);
    }

    /** Runs the work on a borrowed connection, creating the table first if this server has not yet. */
    void use(Work work) throws Exception {
        Connection c = ShardDatabase.borrow();
        try {
            if (!ready) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CREATE TABLE IF NOT EXISTS " + name() + " (" + columns
                            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
                }
                ready = true;
            }
            work.run(c);
        } finally {
            ShardDatabase.release(c);
        }
    }

    /** {@link #use} in the background; a failure is logged as "Could not {@code what}". */
    void submit(String what, Work work) {
        ShardExecutor.submit(() -> {
            try {
                use(work);
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[shard] Could not {}: {}", what, t.toString());
            }
        });
    }

    /**
     * Runs a player's query in the background, its parameters the id (empty if unknown), the name,
     * the limit and the offset; the rows, or the failure, come on that thread.
     */
    <T> void lookup(String query, UUID id, String name, int limit, int offset, Row<T> row,
                    Consumer<List<T>> rows, Consumer<Throwable> error) {
        ShardExecutor.submit(() -> {
            List<T> out = new ArrayList<>();
            try {
                use(c -> {
                    try (PreparedStatement ps = c.prepareStatement(query)) {
                        ps.setString(1, id == null ? "" : id.toString());
                        ps.setString(2, name);
                        ps.setInt(3, limit);
                        ps.setInt(4, offset);
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) out.add(row.read(rs));
                        }
                    }
                });
            } catch (Throwable t) {
                error.accept(t);
                return;
            }
            rows.accept(out);
        });
    }
}
