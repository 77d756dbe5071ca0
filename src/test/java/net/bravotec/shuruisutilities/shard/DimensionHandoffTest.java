/*
 * Tests a hand-off between two shard servers that run one after the other in the same JVM. Both
 * read a network config that names b as the owner of the nether, and both share storage tables
 * under a per-run prefix. Server b sets a warp in the nether and flushes its writes. Server a then
 * sees the warp, and both its players are proxied to b. When b starts again it places both players
 * in the nether, Bo at the warp's spot.
 */
package net.bravotec.shuruisutilities.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;

/**
 * Server a sends players bound for the nether, which b hosts, to b, and b lands them there: one who
 * stepped through to it anywhere, one who warped to a spot in it.
 */
class DimensionHandoffTest extends TestServer {

    /**
     * The prefix takes its digits from the current time, so separate runs use their own tables.
     * All of them are dropped after the tests.
     */
    static final String PREFIX = "dh" + (System.currentTimeMillis() % 1_000_000) + "_";

    /**
     * Each server id gets a fresh directory and the same dimension-owner map, so a and b agree
     * that b owns the nether.
     */
    static void startAs(String serverId) throws Exception {
        Path dir = freshDir("DimensionHandoffTest-" + serverId);
        JsonObject cfg = network(serverId, PREFIX);
        JsonObject owners = new JsonObject();
        owners.addProperty("minecraft:the_nether", "b");
        cfg.add("dimensionOwners", owners);
        writeShard(dir, cfg);
        start(dir, "Ann", "Bo");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        dropTables(PREFIX);
    }

    @Test
    void playersBoundForAnotherServersDimensionLandInItThere() throws Exception {
        startAs("b");
        // Ann goes to x 20 in the nether on b and sets the warp forge there.
        run(":op Ann", ":tp Ann 20 -60 20 minecraft:the_nether", ":as Ann warp set forge");
        // Pending shard writes are flushed before stopping, so the warp and the players' state are
        // stored for the next server.
        ShardExecutor.flush(5_000);
        stop();

        startAs("a");
        // Server a may see the shared warp late, so the test polls up to 50 times with a short
        // wait in between.
        for (int i = 0; i < 50 && !has(run(":as Bo warp"), "Warps: forge"); i++) run(":wait 4");
        assertTrue(await("[proxy] Bo -> b", ":as Bo warp forge"));
        // Teleporting into the nether, a dimension that b owns, proxies Ann to b just as the warp
        // proxies Bo.
        assertTrue(await("[proxy] Ann -> b", ":tp Ann 5 70 5 minecraft:the_nether"));
        ShardExecutor.flush(5_000);
        stop();

        startAs("b");
        for (String name : new String[] {"Ann", "Bo"}) {
            assertEquals("minecraft:the_nether", onServer(() -> player(name).m_9236_().m_46472_().m_135782_().toString()), name);
        }
        // Bo lands at x 20.5, where Ann stood after teleporting to 20 when she set the warp.
        assertEquals(20.5, onServer(() -> player("Bo").m_20185_()), 0.01, "the warp's spot");
    }
}
