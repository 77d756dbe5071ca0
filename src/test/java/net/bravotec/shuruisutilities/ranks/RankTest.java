package net.bravotec.shuruisutilities.ranks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.Main;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.ranks.commands.CommandRank;

/** /rank behind the licence gate; ranks from group properties, and the rank map left empty while locked. */
class RankTest {

    static Main main;

    static <T> T onServer(Supplier<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        main.server().execute(() -> {
            try { result.complete(call.get()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.join();
    }

    static boolean has(List<String> out, String fragment) {
        return out.stream().anyMatch(l -> l.contains(fragment));
    }

    static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(main.run(line));
        return out;
    }

    @BeforeAll
    static void start() throws IOException {
        Path dir = Path.of("target", "RankTest");
        if (Files.exists(dir)) try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
        Files.createDirectories(dir.resolve("ShuruisUtilities/ranks"));
        Files.write(dir.resolve("ShuruisUtilities/ranks/Gold.png"), new byte[] {1, 2, 3});
        main = Main.start(dir);
        List<String> out = run(":join Ann", ":op Ann");
        assertTrue(has(out, "[Ann] packet PacketRankSync ranks={}"), "no rank shows while the approved content is locked");
        assertTrue(has(out, "[Ann] packet PacketRankBadge rank=Gold"));
        assertTrue(has(run(":as Ann rank"), "[Ann] Unknown or incomplete command"));
        onServer(() -> {
            SUCommandManager.registerCommand(new CommandRank(true), main.server().m_129892_().m_82094_());
            return null;
        });
    }

    @AfterAll
    static void stop() {
        if (main != null) main.stop();
    }

    @Test
    void listSetAndClearGroupRanks() throws IOException {
        assertTrue(has(run(":as Ann rank list"), "Ranks: Gold"));
        assertTrue(has(run(":as Ann rank setgroup _OPS_ Silver"), "No such rank: Silver"));
        List<String> out = run(":as Ann rank setgroup _OPS_ gold");
        assertTrue(has(out, "Group '_OPS_' rank set to gold.") && has(out, "[Ann] packet PacketRankSync ranks={}"));
        assertEquals("Gold", onServer(() -> RankManager.rankForPlayer(main.server().m_6846_().m_11255_("Ann")).name()));
        assertNull(RankManager.rankForUuid(java.util.UUID.randomUUID(), "Nobody"));
        assertTrue(has(run(":as Ann rank cleargroup _OPS_"), "Group '_OPS_' rank cleared."));
        assertEquals("", APIRegistry.perms.getGroupPermissionProperty("_OPS_", "su.rank"));
        assertNull(onServer(() -> RankManager.rankForPlayer(main.server().m_6846_().m_11255_("Ann"))));

        Files.write(RankManager.folder().toPath().resolve("Silver.png"), new byte[] {4});
        out = run(":as Ann rank reloadassets");
        assertTrue(has(out, "[Ann] packet PacketRankBadge rank=Silver") && has(out, "Re-read the rank badge folder"));
        assertTrue(has(run(":as Ann rank"), "Ranks: Gold, Silver"));
    }
}
