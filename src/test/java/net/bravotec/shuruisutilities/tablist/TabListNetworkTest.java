/*
 * Starts a server as tab-a on the shared database, waits while it records Ann's presence, then
 * writes a presence row for a player Zed on tab-b and waits again for the tab list to refresh. The
 * test expects Zed in the player-info packet sent to Ann and a network count of 2, Ann plus Zed,
 * in the footer.
 */
package net.bravotec.shuruisutilities.tablist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;

/** On a network, players of the other servers appear in the tab list and in {online}. */
class TabListNetworkTest extends TestServer {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";
    static final String PREFIX = "t10tab_";

    @Test
    void remotePlayersListed() throws Exception {
        Path dir = freshDir("tablist-network-test");
        Files.createDirectories(dir.resolve("ShuruisUtilities"));
        Files.writeString(dir.resolve("ShuruisUtilities/shard.json"), "{\"enabled\":true,\"serverId\":\"tab-a\",\"jdbcUrl\":\""
                + URL + "\",\"username\":\"root\",\"password\":\"\",\"tablePrefix\":\"" + PREFIX + "\"}");
        start(dir, "Ann");
        run(":wait 20");
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            // Rows left by other servers in earlier runs are cleared, so the count is exactly Ann
            // and Zed.
            s.execute("DELETE FROM " + PREFIX + "presence WHERE server_id <> 'tab-a'");
            // seen_at is a minute ahead of now, so the row is not older than the current time at
            // any point during the wait.
            s.execute("INSERT INTO " + PREFIX + "presence (uuid, name, server_id, seen_at) VALUES ('"
                    + UUID.nameUUIDFromBytes("OfflinePlayer:Zed".getBytes()) + "', 'Zed', 'tab-b', " + (System.currentTimeMillis() + 60_000) + ")");
        }
        List<String> out = run(":wait 100");
        assertTrue(has(out, "[Ann] packet ClientboundPlayerInfoUpdatePacket") && has(out, "Zed"), String.join("\n", out));
        assertTrue(has(out, "footer=2/"), "the network count: " + String.join("\n", out));
    }
}
