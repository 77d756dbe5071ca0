/*
 * Tests /rank and how ranks are resolved. Before the server starts, the test writes a ranks folder
 * containing Gold.png, so the Gold badge exists at startup. Until CommandRank is registered the
 * command is unknown, and the rank sync map stays empty throughout. A group's rank is kept in its
 * su.rank property: setgroup stores it there and cleargroup empties it. rankForPlayer resolves a
 * player's rank through his groups.
 */
package net.bravotec.shuruisutilities.ranks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.ranks.commands.CommandRank;

/** /rank behind the licence gate; ranks from group properties, and the rank map left empty while locked. */
class RankTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        // The badge file is written into the server directory before start so it is loaded with
        // the server. The rank takes its name from the file name.
        Path dir = freshDir("RankTest");
        Files.createDirectories(dir.resolve("ShuruisUtilities/ranks"));
        Files.write(dir.resolve("ShuruisUtilities/ranks/Gold.png"), new byte[] {1, 2, 3});
        start(dir);
        // Ann receives the Gold badge as she joins, but the rank map she is sent is empty.
        List<String> out = run(":join Ann", ":op Ann");
        assertTrue(has(out, "[Ann] packet PacketRankSync ranks={}"), "no rank shows while the approved content is locked");
        assertTrue(has(out, "[Ann] packet PacketRankBadge rank=Gold"));
        assertTrue(has(run(":as Ann rank"), "[Ann] Unknown or incomplete command"));
        // The command is registered only after checking that it was absent, so that the rest of
        // the test can use it.
        register(new CommandRank(true));
    }

    @Test
    void listSetAndClearGroupRanks() throws IOException {
        assertTrue(has(run(":as Ann rank list"), "Ranks: Gold"));
        // A name with no badge file is refused. Lower-case gold is accepted, and the reply keeps
        // the case given.
        assertTrue(has(run(":as Ann rank setgroup _OPS_ Silver"), "No such rank: Silver"));
        List<String> out = run(":as Ann rank setgroup _OPS_ gold");
        assertTrue(has(out, "Group '_OPS_' rank set to gold.") && has(out, "[Ann] packet PacketRankSync ranks={}"));
        // Ann is an operator, so her rank is resolved through the _OPS_ group as Gold.
        assertEquals("Gold", onServer(() -> RankManager.rankForPlayer(player("Ann")).name()));
        // A player with no group rank resolves to null.
        assertNull(RankManager.rankForUuid(java.util.UUID.randomUUID(), "Nobody"));
        assertTrue(has(run(":as Ann rank cleargroup _OPS_"), "Group '_OPS_' rank cleared."));
        // Clearing leaves the group's su.rank property as an empty string.
        assertEquals("", APIRegistry.perms.getGroupPermissionProperty("_OPS_", "su.rank"));
        assertNull(onServer(() -> RankManager.rankForPlayer(player("Ann"))));

        // A badge added after startup is only picked up when the folder is re-read. Bare /rank
        // then lists it.
        Files.write(RankManager.folder().toPath().resolve("Silver.png"), new byte[] {4});
        out = run(":as Ann rank reloadassets");
        assertTrue(has(out, "[Ann] packet PacketRankBadge rank=Silver") && has(out, "Re-read the rank badge folder"));
        assertTrue(has(run(":as Ann rank"), "Ranks: Gold, Silver"));
    }
}
