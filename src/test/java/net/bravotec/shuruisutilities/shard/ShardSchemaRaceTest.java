package net.bravotec.shuruisutilities.shard;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraftforge.fml.loading.FMLPaths;

/** Servers starting at the same moment on fresh tables each set up the shared schema; here each start is a thread. */
class ShardSchemaRaceTest {

    static final String PREFIX = "ssr_";

    @AfterAll
    static void drop() throws Exception {
        TestServer.dropTables(PREFIX);
    }

    @Test
    void serversStartingTogetherOnFreshTablesAllComeUp() throws Exception {
        Path dir = TestServer.freshDir("shard-schema-race-test");
        FMLPaths.setGameDir(dir);
        TestServer.writeShard(dir, TestServer.network("a", PREFIX));
        ShardConfig.reload();
        TestServer.dropTables(PREFIX);
        List<Callable<Void>> starts = Collections.nCopies(6, () -> {
            ShardDatabase.ensureSchema();
            return null;
        });
        for (Future<Void> start : Executors.newFixedThreadPool(6).invokeAll(starts)) {
            assertDoesNotThrow(() -> start.get());
        }
    }
}
