package net.bravotec.shuruisutilities.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.auction.AuctionServer;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.shard.PlayerVault;
import net.bravotec.shuruisutilities.shard.ShardAuction;
import net.bravotec.shuruisutilities.shard.ShardExecutor;

/**
 * A network login applies the player's vault row, so after a crash a stack staged in a trade or
 * listed at the auction must have left that row as it left the inventory, as TradeTest and
 * AuctionTest check of the player file.
 */
class EscrowNetworkTest extends TestServer {

    static final String PREFIX = "en" + (System.currentTimeMillis() % 1_000_000) + "_";

    @BeforeAll
    static void start() throws Exception {
        Path dir = freshDir("EscrowNetworkTest");
        writeShard(dir, network("a", PREFIX));
        start(dir, "Ann", "Ben");
        // Logged out once, so their vault rows hold what they carry.
        run(":give Ben minecraft:wheat 3", ":give Ann minecraft:stone 4", ":leave Ben", ":leave Ann", ":join Ann", ":join Ben");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        dropTables(PREFIX);
    }

    /** How many of the item the player's vault row holds, once this server's writes for them are done. */
    static int vaultCount(String name, String item) throws Exception {
        UUID id = player(name).m_20148_();
        ShardExecutor.submit(id, () -> {}).get(10, TimeUnit.SECONDS);
        ListTag inventory = PlayerVault.readById(id).data().m_128469_("character").m_128437_("inv", 10);
        int n = 0;
        for (int i = 0; i < inventory.size(); i++) {
            if (inventory.m_128728_(i).m_128461_("id").endsWith(item)) n += inventory.m_128728_(i).m_128445_("Count");
        }
        return n;
    }

    @Test
    void stagedAndListedStacksLeaveTheVaultRow() throws Exception {
        assertEquals(3, vaultCount("Ben", "wheat"));
        TradeSession s = TradeTest.open(player("Ben"), player("Ann"));
        onServer(() -> s.add(player("Ben"), 0));
        assertEquals(0, vaultCount("Ben", "wheat"));
        onServer(s::cancel);
        assertEquals(3, vaultCount("Ben", "wheat"), "a stack handed back is in the row again");

        EconomyManager.setBalance(player("Ann").m_20148_(), 1000);
        Method create = AuctionServer.class.getDeclaredMethod("handleCreate", ServerPlayer.class, List.class, String.class, boolean.class);
        create.setAccessible(true);
        onServer(() -> {
            try {
                create.invoke(null, player("Ann"), List.of("10", "0"), "", true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(await("[Ann] Item listed."));
        assertEquals(1, ShardAuction.activeCountFor(player("Ann").m_20148_()));
        assertEquals(0, vaultCount("Ann", "stone"));
    }
}
