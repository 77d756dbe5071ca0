/*
 * Runs one server, staff-a, against a shared MariaDB database, then writes rows into the same
 * prefixed staff tables as a second server, staff-b, would, and checks that the roster and the
 * time totals merge both servers. sql and number each open their own connection for every call, so
 * the test's writes and reads are separate from the server's own. number returns -1 when a query
 * yields no row, so an assertion expecting 1 fails on a missing row. The order of steps matters:
 * the tables are dropped before the server starts, Ann's local shift is recorded before the
 * staff-b rows go in, and waits give the server time to write and to read back.
 */
package net.bravotec.shuruisutilities.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.staff.commands.CommandClock;
import net.bravotec.shuruisutilities.staff.commands.CommandStaff;

/**
 * The roster and the time totals on a network: this server is "staff-a"; the rows of "staff-b" are
 * written into the shared tables as that server would write them.
 */
class StaffNetworkTest extends TestServer {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";
    static final String PREFIX = "t10staff_";

    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            for (String q : statements) s.execute(q);
        }
    }

    static long number(String query) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(query)) {
            // -1 marks an empty result, kept apart from a real count of 0.
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    @Test
    void rosterAndTotalsAcrossServers() throws Exception {
        // All five prefixed staff tables are dropped, not just the two queried, so no rows from an
        // earlier run can change the roster or the totals.
        for (String t : List.of("staff_roster", "staff_time", "staff_week", "staff_week_eval", "staff_notice")) {
            sql("DROP TABLE IF EXISTS " + PREFIX + t);
        }
        Path dir = freshDir("staff-network-test");
        Files.createDirectories(dir.resolve("ShuruisUtilities"));
        // shard.json puts this server on the shared database as staff-a with the test's own table
        // prefix; it is written before start(dir, ...) is called.
        Files.writeString(dir.resolve("ShuruisUtilities/shard.json"), "{\"enabled\":true,\"serverId\":\"staff-a\",\"jdbcUrl\":\""
                + URL + "\",\"username\":\"root\",\"password\":\"\",\"tablePrefix\":\"" + PREFIX + "\"}");
        start(dir, "Ann");
        register(new CommandStaff(true), new CommandClock.In(true), new CommandClock.Out(true));
        run("staff add Ann helper");
        run(":as Ann clockin");
        run(":as Ann clockout");
        // The wait gives the server time to write Ann's roster row and her session to the shared
        // tables before they are queried.
        run(":wait 20");
        String ann = player("Ann").m_20148_().toString();
        // updated_by names the server that wrote the row, so a count of 1 shows this server wrote
        // it as staff-a.
        assertEquals(1, number("SELECT COUNT(*) FROM " + PREFIX + "staff_roster WHERE uuid='" + ann + "' AND updated_by='staff-a'"));
        assertEquals(1, number("SELECT sessions FROM " + PREFIX + "staff_time WHERE uuid='" + ann + "' AND server_id='staff-a'"));

        // staff-b: Ann worked an hour there, and it put Cid on the roster, who clocked out there two hours ago.
        long now = System.currentTimeMillis();
        UUID cid = UUID.nameUUIDFromBytes("OfflinePlayer:Cid".getBytes());
        // Ann's staff-b row adds 3600000 ms (1h), 2 sessions, 3 completed tasks and 1 approved
        // task to her single local session, which gives the 1h in the list and the 'over 3
        // shift(s)'. Cid's last_clock_out of now minus 7200000 ms is what shows as 2h 0m ago.
        sql("INSERT INTO " + PREFIX + "staff_time (uuid, server_id, total_millis, sessions, tasks_approved, tasks_completed,"
                + " last_clock_in, last_clock_out, updated_at) VALUES ('" + ann + "', 'staff-b', 3600000, 2, 1, 3, 0, 0, " + now + "),"
                + " ('" + cid + "', 'staff-b', 60000, 1, 0, 0, 0, " + (now - 7_200_000) + ", " + now + ")",
                "INSERT INTO " + PREFIX + "staff_roster (uuid, role, name, granted_at, flagged, deleted, updated_at, updated_by)"
                + " VALUES ('" + cid + "', 'MODERATOR', 'Cid', " + now + ", 0, 0, " + (now + 1000) + ", 'staff-b')");
        run(":wait 60");
        List<String> list = run("staff list");
        assertTrue(has(list, "Cid - Moderator"), String.join("\n", list));
        assertTrue(has(list, "Ann - Helper - 1h"), String.join("\n", list));
        List<String> status = run(":as Ann staff status");
        assertTrue(has(status, "over 3 shift(s)") && has(status, "Tasks completed: 3, approved: 1"), String.join("\n", status));
        // Cid has only staff-b rows, so the status Dee reads for him must come from the shared
        // tables; Dee is made admin before asking.
        run(":join Cid", ":join Dee", "staff add Dee admin");
        List<String> cidStatus = run(":as Dee staff status Cid");
        assertTrue(has(cidStatus, "Last shift ended: 2h 0m ago"), String.join("\n", cidStatus));
    }
}
