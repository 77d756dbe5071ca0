/*
 * Starts a server with only the shipped network settings and checks that the network stays off.
 * The written shard.json has "enabled": false and ShardSync reports inactive. Both server commands
 * say this server is not in a network, and history says it needs the shared database.
 */
package net.bravotec.shuruisutilities.shard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;

/** A server outside any network: the default shard.json leaves it alone, with no database. */
class ShardOffTest extends TestServer {

    @BeforeAll
    static void start() throws Exception {
        start("ShardOffTest", "Steve");
    }

    @Test
    void networkCommandsSayThisServerIsNotInANetwork() throws Exception {
        // The shipped settings were written, with the network off.
        String written = Files.readString(Path.of("target", "ShardOffTest", "ShuruisUtilities", "shard.json"));
        // A plain text match, so it holds only while the writer puts one space after the colon.
        assertTrue(written.contains("\"enabled\": false"));
        assertFalse(ShardSync.active());
        assertTrue(main.run(":as Steve servers").contains("[Steve] This server is not part of a network."));
        assertTrue(main.run(":as Steve server b").contains("[Steve] This server is not part of a network."));
        List<String> out = main.run("history Steve");
        assertTrue(out.stream().anyMatch(l -> l.contains("Punishment history needs the shared database")));
    }
}
