package net.bravotec.shuruisutilities.tablist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.Main;
import net.bravotec.shuruisutilities.staff.StaffTest;

/** On a network, players of the other servers appear in the tab list and in {online}. */
class TabListNetworkTest {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";
    static final String PREFIX = "t10tab_";

    @AfterAll
    static void stop() {
        StaffTest.main.stop();
    }

    @Test
    void remotePlayersListed() throws Exception {
        Path dir = StaffTest.freshDir("tablist-network-test");
        Files.createDirectories(dir.resolve("ShuruisUtilities"));
        Files.writeString(dir.resolve("ShuruisUtilities/shard.json"), "{\"enabled\":true,\"serverId\":\"tab-a\",\"jdbcUrl\":\""
                + URL + "\",\"username\":\"root\",\"password\":\"\",\"tablePrefix\":\"" + PREFIX + "\"}");
        StaffTest.main = Main.start(dir);
        StaffTest.main.run(":join Ann");
        StaffTest.main.run(":wait 20");
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            s.execute("DELETE FROM " + PREFIX + "presence WHERE server_id <> 'tab-a'");
            s.execute("INSERT INTO " + PREFIX + "presence (uuid, name, server_id, seen_at) VALUES ('"
                    + UUID.nameUUIDFromBytes("OfflinePlayer:Zed".getBytes()) + "', 'Zed', 'tab-b', " + (System.currentTimeMillis() + 60_000) + ")");
        }
        List<String> out = StaffTest.main.run(":wait 100");
        assertTrue(StaffTest.has(out, "[Ann] packet ClientboundPlayerInfoUpdatePacket") && StaffTest.has(out, "Zed"), String.join("\n", out));
        assertTrue(StaffTest.has(out, "footer=2/"), "the network count: " + String.join("\n", out));
    }
}
