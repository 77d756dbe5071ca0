/*
 * Checks that the shared schema setup copes with servers starting together. Six threads run
 * ShardDatabase.ensureSchema at once on freshly dropped tables, and six more add the same column
 * through the auction's and then the ghosts' addColumnIfMissing. No server is started: the game
 * directory and network settings are set by hand before ShardConfig.reload reads them.
 */
package net.bravotec.shuruisutilities.shard;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraftforge.fml.loading.FMLPaths;

/** Servers starting at the same moment on fresh tables each set up the shared schema; here each start is a thread. */
class ShardSchemaRaceTest {

    /**
     * A fixed prefix, so the drop before the tests clears any tables a previous run left behind.
     */
    static final String PREFIX = "ssr_";

    @AfterAll
    static void drop() throws Exception {
        TestServer.dropTables(PREFIX);
    }

    @BeforeAll
    static void network() throws Exception {
        Path dir = TestServer.freshDir("shard-schema-race-test");
        FMLPaths.setGameDir(dir);
        TestServer.writeShard(dir, TestServer.network("a", PREFIX));
        ShardConfig.reload();
        TestServer.dropTables(PREFIX);
    }

    @Test
    void serversStartingTogetherOnFreshTablesAllComeUp() throws Exception {
        // Six copies of one task on six threads, so all can hit the empty schema at once; get
        // rethrows a task's failure wrapped in ExecutionException, which assertDoesNotThrow
        // catches.
        List<Callable<Void>> starts = Collections.nCopies(6, () -> {
            ShardDatabase.ensureSchema();
            return null;
        });
        for (Future<Void> start : Executors.newFixedThreadPool(6).invokeAll(starts)) {
            assertDoesNotThrow(() -> start.get());
        }
    }

    /** The auction's and the ghosts' own columns: one that another server added after the probe is taken as added. */
    @Test
    void theAuctionAndTheGhostsTakeAColumnAnotherServerAddedAsAdded() throws Exception {
        String table = ShardConfig.table("columns");
        Connection c = ShardDatabase.borrow();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE " + table + " (id INT)");
        } finally {
            ShardDatabase.release(c);
        }
        for (Class<?> owner : List.of(ShardAuction.class, ShardGhosts.class)) {
            // Reached by reflection and invoked with a null receiver, so the method is static. The
            // column is named after each owner's simple name, so its six threads race on one
            // column, each on its own borrowed connection.
            Method add = owner.getDeclaredMethod("addColumnIfMissing", Connection.class, String.class, String.class, String.class);
            add.setAccessible(true);
            List<Callable<Void>> starts = Collections.nCopies(6, () -> {
                Connection own = ShardDatabase.borrow();
                try {
                    add.invoke(null, own, table, owner.getSimpleName(), "INT NULL");
                } finally {
                    ShardDatabase.release(own);
                }
                return null;
            });
            for (Future<Void> start : Executors.newFixedThreadPool(6).invokeAll(starts)) {
                assertDoesNotThrow(() -> start.get());
            }
        }
    }
}
