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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.Main;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.staff.commands.CommandClock;
import net.bravotec.shuruisutilities.staff.commands.CommandStaff;

/**
 * The roster and the time totals on a network: this server is "staff-a"; the rows of "staff-b" are
 * written into the shared tables as that server would write them.
 */
class StaffNetworkTest {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";
    static final String PREFIX = "t10staff_";

    @AfterAll
    static void stop() {
        StaffTest.main.stop();
    }

    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            for (String q : statements) s.execute(q);
        }
    }

    static long number(String query) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(query)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    @Test
    void rosterAndTotalsAcrossServers() throws Exception {
        for (String t : List.of("staff_roster", "staff_time", "staff_week", "staff_week_eval", "staff_notice")) {
            sql("DROP TABLE IF EXISTS " + PREFIX + t);
        }
        Path dir = StaffTest.freshDir("staff-network-test");
        Files.createDirectories(dir.resolve("ShuruisUtilities"));
        Files.writeString(dir.resolve("ShuruisUtilities/shard.json"), "{\"enabled\":true,\"serverId\":\"staff-a\",\"jdbcUrl\":\""
                + URL + "\",\"username\":\"root\",\"password\":\"\",\"tablePrefix\":\"" + PREFIX + "\"}");
        StaffTest.main = Main.start(dir);
        StaffTest.main.run(":join Ann");
        StaffTest.onServer(() -> {
            var dispatcher = StaffTest.main.server().m_129892_().m_82094_();
            SUCommandManager.registerCommand(new CommandStaff(true), dispatcher);
            SUCommandManager.registerCommand(new CommandClock.In(true), dispatcher);
            SUCommandManager.registerCommand(new CommandClock.Out(true), dispatcher);
            return null;
        });
        StaffTest.main.run("staff add Ann helper");
        StaffTest.main.run(":as Ann clockin");
        StaffTest.main.run(":as Ann clockout");
        StaffTest.main.run(":wait 20");
        String ann = StaffTest.onServer(() -> StaffTest.main.server().m_6846_().m_11255_("Ann").m_20148_().toString());
        assertEquals(1, number("SELECT COUNT(*) FROM " + PREFIX + "staff_roster WHERE uuid='" + ann + "' AND updated_by='staff-a'"));
        assertEquals(1, number("SELECT sessions FROM " + PREFIX + "staff_time WHERE uuid='" + ann + "' AND server_id='staff-a'"));

        // staff-b: Ann worked an hour there, and it put Cid on the roster.
        long now = System.currentTimeMillis();
        UUID cid = UUID.nameUUIDFromBytes("OfflinePlayer:Cid".getBytes());
        sql("INSERT INTO " + PREFIX + "staff_time (uuid, server_id, total_millis, sessions, tasks_approved, tasks_completed,"
                + " last_clock_in, last_clock_out, updated_at) VALUES ('" + ann + "', 'staff-b', 3600000, 2, 1, 3, 0, 0, " + now + ")",
                "INSERT INTO " + PREFIX + "staff_roster (uuid, role, name, granted_at, flagged, deleted, updated_at, updated_by)"
                + " VALUES ('" + cid + "', 'MODERATOR', 'Cid', " + now + ", 0, 0, " + (now + 1000) + ", 'staff-b')");
        StaffTest.main.run(":wait 60");
        List<String> list = StaffTest.main.run("staff list");
        assertTrue(StaffTest.has(list, "Cid - Moderator"), String.join("\n", list));
        assertTrue(StaffTest.has(list, "Ann - Helper - 1h"), String.join("\n", list));
        List<String> status = StaffTest.main.run(":as Ann staff status");
        assertTrue(StaffTest.has(status, "over 3 shift(s)") && StaffTest.has(status, "Tasks completed: 3, approved: 1"), String.join("\n", status));
    }
}
