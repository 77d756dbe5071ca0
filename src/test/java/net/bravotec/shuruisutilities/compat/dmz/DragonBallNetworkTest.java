package net.bravotec.shuruisutilities.compat.dmz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.dragonminez.common.init.block.custom.DragonBallBlock;
import com.dragonminez.server.world.data.DragonBallSavedData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.patreon.PatreonGrants;
import net.bravotec.shuruisutilities.shard.ShardDragonBalls;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dragon balls across twin servers: this server ("dbA", twin "dbB") reconciles and scatters the
 * earth set, publishes its balls, places a ball its twin moved, runs the one-shot rescatter with its
 * confiscation at login; its Patreon grants are shared.
 */
class DragonBallNetworkTest extends TestServer {

    static JsonObject settings;

    @BeforeAll
    static void start() throws Exception {
        // The tables a run before this one left.
        dropTables("sdudb_");
        Path dir = freshDir("DragonBallNetworkTest");
        // Before the network: Ann leaves with a ball in her pack.
        start(dir, "Ann");
        main.run(":give Ann dragonminez:earth_dragon_ball_1");
        main.run(":leave Ann");
        stop();

        settings = network("dbA", "sdudb_");
        settings.add("ghostPeers", JsonParser.parseString("[\"dbB\"]"));
        settings.addProperty("dragonBallAuthority", true);
        settings.addProperty("dragonBallReconcile", true);
        writeShard(dir, settings);
        Files.writeString(dir.resolve("ShuruisUtilities/patreon_grants.json"),
                "[{\"name\":\"Ann\",\"rewards\":[\"aura_gold\",\" \"]}]");
        start(dir);
        main.run(":wait 120");
    }

    static Connection connect() throws Exception {
        return DriverManager.getConnection(settings.get("jdbcUrl").getAsString(),
                settings.get("username").getAsString(), settings.get("password").getAsString());
    }

    static int balls(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            if (p.m_150109_().m_8020_(i).m_41720_() instanceof BlockItem b && b.m_40614_() instanceof DragonBallBlock) {
                n += p.m_150109_().m_8020_(i).m_41613_();
            }
        }
        return n;
    }

    @Test
    void reconcileScatterPublishAndMirror() throws Exception {
        // The reconcile adopted and scattered the earth set, and its balls were published.
        List<ShardDragonBalls.Row> published = ShardDragonBalls.readAll();
        assertTrue(published.stream().anyMatch(r -> r.set().equals("earth") && !r.deleted()), published.toString());
        // The reconcile and the one-shot both scattered it on this boot, yet one set stands: each star once.
        Map<Integer, List<BlockPos>> stars = onServer(() -> Map.copyOf(
                DragonBallSavedData.get(main.server().m_129783_()).getActiveBalls("earth")));
        assertTrue(stars.values().stream().allMatch(l -> l.size() == 1), stars.toString());

        // The twin moves star 1: its row is mirrored into this world, and star 1 stands here once.
        ShardDragonBalls.Row one = published.stream().filter(r -> r.set().equals("earth") && r.star() == 1)
                .findFirst().orElseThrow();
        BlockPos moved = new BlockPos(40, 0, 40);
        ShardDragonBalls.upsert(List.of(new ShardDragonBalls.Row("earth", moved.m_121878_(), 1, one.dim(), false, 0L)),
                System.currentTimeMillis(), "dbB");
        main.run(":wait 100");
        List<BlockPos> star1 = onServer(() -> List.copyOf(DragonBallSavedData.get(main.server().m_129783_())
                .getActiveBalls("earth").get(1)));
        assertTrue(star1.stream().anyMatch(p -> p.m_123341_() == 40 && p.m_123343_() == 40), "not mirrored " + star1);
        assertEquals(1, star1.size(), "star 1 stands twice " + star1);
        List<ShardDragonBalls.Row> after = ShardDragonBalls.readAll();
        assertTrue(after.stream().noneMatch(r -> r.set().equals("earth") && r.star() == 1
                && r.pos() != moved.m_121878_()), "the twin's ball was published back " + after);
        // The twin puts star 4 in the same column: it stands there beside star 1, not in its place.
        ShardDragonBalls.upsert(List.of(new ShardDragonBalls.Row("earth", moved.m_121878_(), 4, one.dim(), false, 0L)),
                System.currentTimeMillis(), "dbB");
        main.run(":wait 60");
        List<BlockPos> star4 = onServer(() -> List.copyOf(DragonBallSavedData.get(main.server().m_129783_())
                .getActiveBalls("earth").get(4)));
        assertTrue(star4.stream().anyMatch(p -> p.m_123341_() == 40 && p.m_123343_() == 40 && !star1.contains(p)), star4 + " " + star1);
    }

    /** A twin's ball whose column cannot see the sky waits for a chunk of its own dimension, not one of another. */
    @Test
    void pendingBallWaitsForItsOwnDimension() throws Exception {
        ServerLevel overworld = main.server().m_129783_();
        BlockPos roof = new BlockPos(200, overworld.m_151558_() - 1, 200);
        onServer(() -> overworld.m_7731_(roof, Blocks.f_50069_.m_49966_(), 3));
        ShardDragonBalls.upsert(List.of(new ShardDragonBalls.Row("earth", new BlockPos(200, 0, 200).m_121878_(), 2,
                "minecraft:overworld", false, 0L)), System.currentTimeMillis(), "dbB");
        main.run(":wait 60");
        Supplier<Boolean> placed = () -> DragonBallSavedData.get(overworld).getActiveBalls("earth").get(2).stream()
                .anyMatch(p -> p.m_123341_() == 200 && p.m_123343_() == 200);
        assertTrue(!onServer(placed), "placed under a roof");
        // The roof goes; the nether's chunk at the same x and z loads first, then the overworld's.
        onServer(() -> {
            overworld.m_7731_(roof, Blocks.f_50016_.m_49966_(), 3);
            ServerLevel nether = main.server().m_129880_(Level.f_46429_);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(nether, nether.m_6325_(12, 12)));
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(overworld, overworld.m_6325_(12, 12)));
            return null;
        });
        assertTrue(onServer(placed), "the waiting ball was dropped");
        // A waiting ball the twin then takes away is not placed when its chunk loads.
        BlockPos roof2 = roof.m_7918_(10, 0, 10);
        onServer(() -> overworld.m_7731_(roof2, Blocks.f_50069_.m_49966_(), 3));
        ShardDragonBalls.Row three = new ShardDragonBalls.Row("earth", new BlockPos(210, 0, 210).m_121878_(), 3,
                "minecraft:overworld", false, 0L);
        ShardDragonBalls.upsert(List.of(three), System.currentTimeMillis(), "dbB");
        main.run(":wait 60");
        ShardDragonBalls.upsert(List.of(new ShardDragonBalls.Row(three.set(), three.pos(), 3, three.dim(), true, 0L)),
                System.currentTimeMillis() + 1, "dbB");
        main.run(":wait 60");
        onServer(() -> {
            overworld.m_7731_(roof2, Blocks.f_50016_.m_49966_(), 3);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(overworld, overworld.m_6325_(13, 13)));
            return null;
        });
        assertTrue(onServer(() -> DragonBallSavedData.get(overworld).getActiveBalls("earth").get(3).stream()
                .noneMatch(p -> p.m_123341_() == 210 && p.m_123343_() == 210)), "a removed ball was placed");
    }

    /** The epoch is claimed once; a player's balls are taken and paid for at their first login of the epoch only. */
    @Test
    void oneShotClaimedAndBallsConfiscatedAtLogin() throws Exception {
        assertTrue(ShardDragonBalls.oneShotClaimed(DragonBallOneShot.EPOCH));
        main.run(":join Ann");
        ServerPlayer ann = player("Ann");
        // The check runs behind the shard layer's database work: give it up to fifteen seconds.
        for (int i = 0; i < 15 && onServer(() -> balls(ann)) > 0; i++) main.run(":wait 20");
        assertEquals(0, (int) onServer(() -> balls(ann)));
        int paid = onServer(() -> DmzBridge.stats(ann).getResources().getTrainingPoints());
        assertTrue(paid >= DragonBallCompensation.tpsAmountForSet("earth") && paid > 0, "paid " + paid);
        // A later login in the same epoch takes nothing.
        main.run(":give Ann dragonminez:earth_dragon_ball_2");
        main.run(":leave Ann");
        main.run(":join Ann");
        main.run(":wait 60");
        assertEquals(1, (int) onServer(() -> balls(main.server().m_6846_().m_11255_("Ann"))));
    }

    /** Grants from the file go into the shared table; a grant the twin writes comes into force here. */
    @Test
    void patreonGrantsShared() throws Exception {
        List<PatreonGrants.GrantEntry> grants = PatreonGrants.grants();
        assertTrue(grants.size() == 1 && "Ann".equalsIgnoreCase(grants.get(0).name)
                && grants.get(0).rewards.equals(List.of("aura_gold")), grants.toString());
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("INSERT INTO sdudb_patreon_grants"
                + " (grant_key, match_type, match_value, rewards, updated_at, updated_by) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, "n:ben");
            ps.setString(2, "name");
            ps.setString(3, "ben");
            ps.setString(4, "[\"halo\"]");
            ps.setLong(5, System.currentTimeMillis());
            ps.setString(6, "dbB");
            ps.executeUpdate();
        }
        main.run(":wait 140");
        assertTrue(PatreonGrants.grants().stream()
                .anyMatch(g -> "ben".equals(g.name) && g.rewards.equals(List.of("halo"))));
    }
}
