/*
 * Checks the /guild, /gc and /ac commands on a test server: founding and renaming, membership and
 * ranks, role and per-member permissions, land claims and their protection, homes and warps,
 * relations, flags and the bank, chat channels with social spy, and the GUI packets. start first
 * proves the commands are unknown until register is called, while the module's join hook still
 * sends its claims packet. disbandAll removes every guild after each test and puts baseClaims back
 * to 8, which the "/8" counts rely on. Tests that lower baseClaims change the shared config
 * directly. blastAndGrief and zombieJoins run on the server thread and post real Forge events or
 * spawns to see what the claim rules let through.
 */
package net.bravotec.shuruisutilities.guilds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.server.world.data.DragonBallSavedData;
import com.mojang.datafixers.util.Pair;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.bravotec.shuruisutilities.chat.ChatChannels;
import net.bravotec.shuruisutilities.guilds.commands.CommandAllyChat;
import net.bravotec.shuruisutilities.guilds.commands.CommandGuild;
import net.bravotec.shuruisutilities.guilds.commands.CommandGuildChat;
import net.bravotec.shuruisutilities.guilds.model.GuildRole;

/**
 * /guild, /gc and /ac behind the licence gate: the test registers them, as an entitled server
 * would, after showing they are absent at start.
 */
class GuildTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        start("GuildTest");
        // Without a key the module registers no command, while its hooks run.
        List<String> out = run(":join Ann");
        // An empty claims packet on join shows the module's hooks are active even though no
        // command is registered yet.
        assertTrue(has(out, "[Ann] packet PacketGuildClaims rows=[]"));
        assertTrue(has(run(":as Ann guild create Alpha"), "[Ann] Unknown or incomplete command"));
        assertTrue(has(run(":as Ann gc hi"), "[Ann] Unknown or incomplete command"));
        // From here on, the three command trees exist for every test.
        register(new CommandGuild(true), new CommandGuildChat(true), new CommandAllyChat(true));
        run(":join Ben", ":join Cid", ":join Dee", ":join Eve");
    }

    /** Each test starts with no guild and the default claim allowance. */
    @AfterEach
    void disbandAll() {
        onServer(() -> {
            for (var g : new java.util.ArrayList<>(GuildManager.allGuilds())) GuildManager.disband(g);
            // Tests that change the allowance would otherwise leak it into tests expecting "/8".
            GuildManager.config().baseClaims = 8;
            return null;
        });
    }

    @Test
    void foundRenameDescribeOpenAndDisband() {
        // A one-character name falls below the 2-16 range.
        assertTrue(has(run(":as Eve guild create E"), "Guild name must be 2-16 characters."));
        assertTrue(has(run(":as Eve guild create Echo"), "[Eve] Founded guild 'Echo'. You are its leader."));
        String id = GuildManager.byName("Echo").id;
        // Each guild is saved as its own JSON file named by its id, and disbanding deletes it
        // (checked below).
        assertTrue(Files.isRegularFile(Path.of("target/GuildTest/ShuruisUtilities/sudata/json/Guild", id + ".json")));
        assertTrue(has(run(":as Eve guild rename Echoes"), "Guild renamed to 'Echoes'."));
        run(":as Eve guild desc Quiet folk", ":as Eve guild motd Be kind", ":as Eve guild open");
        List<String> info = run(":as Eve guild info");
        assertTrue(has(info, "=== Guild: Echoes ==="));
        assertTrue(has(info, "Description: Quiet folk"));
        assertTrue(has(info, "MOTD: Be kind"));
        assertTrue(has(info, "Access: open"));
        assertTrue(has(run(":as Eve guild list"), "Echoes - 1 member(s), 0 claim(s)"));
        assertTrue(has(run(":as Eve guild disband"), "Guild 'Echoes' disbanded."));
        assertFalse(Files.exists(Path.of("target/GuildTest/ShuruisUtilities/sudata/json/Guild", id + ".json")));
        assertTrue(has(run(":as Eve guild info"), "You are not in a guild."));
    }

    @Test
    void membershipAndRanks() {
        run(":as Ann guild create Alpha");
        assertTrue(has(run(":as Ben guild join Alpha"), "That guild is invite-only and you have no invite."));
        run(":as Ann guild invite Ben");
        assertTrue(has(run(":as Ben guild join Alpha"), "[Ben] Joined guild 'Alpha'."));
        run(":as Ann guild invite Cid", ":as Cid guild join Alpha");
        // Recruit -> member -> officer; an officer may raise a recruit, not a member to his own rank.
        assertTrue(has(run(":as Ann guild promote Ben"), "Ben is now Member."));
        assertTrue(has(run(":as Ann guild promote Ben"), "Ben is now Officer."));
        assertTrue(has(run(":as Ann guild promote Ben"), "Cannot promote further."));
        assertTrue(has(run(":as Ben guild promote Cid"), "Cid is now Member."));
        assertTrue(has(run(":as Ben guild promote Cid"), "Cannot promote further."));
        assertTrue(has(run(":as Ben guild kick Ann"), "You can only kick members ranked below you."));
        assertTrue(has(run(":as Cid guild kick Ben"), "Your guild rank lacks permission: kick"));
        assertTrue(has(run(":as Ben guild demote Cid"), "Cid is now Recruit."));
        assertTrue(has(run(":as Ben guild kick Cid"), "[Cid] You were kicked from guild 'Alpha'."));
        // A leader with other members cannot just leave; leadership must be handed over first.
        assertTrue(has(run(":as Ann guild leave"), "Transfer leadership"));
        assertTrue(has(run(":as Ann guild leader Ben"), "[Ben] You are now the leader of 'Alpha'."));
        // Handing over leadership leaves the old leader as an Officer, not a plain member.
        assertEquals(GuildRole.OFFICER, GuildManager.byName("Alpha").roleOf(player("Ann").m_20148_()));
        assertTrue(has(run(":as Ann guild leave"), "You left 'Alpha'."));
        // A sole leader who leaves disbands the guild.
        assertTrue(has(run(":as Ben guild leave"), "You left and disbanded 'Alpha'."));
        assertEquals(null, GuildManager.byName("Alpha"));
    }

    @Test
    void roleAndMemberPermissions() {
        run(":as Dee guild create Delta", ":as Dee guild invite Eve", ":as Eve guild join Delta");
        assertTrue(has(run(":as Eve guild setwarp camp"), "Your guild rank lacks permission: set_warp"));
        assertTrue(has(run(":as Eve guild perm recruit set_warp on"), "Only the leader can edit role permissions."));
        assertTrue(has(run(":as Dee guild perm recruit set_warp on"), "Recruit set_warp = true"));
        assertTrue(has(run(":as Eve guild setwarp camp"), "Warp set."));
        // A per-member override beats the role setting; "clear" removes it so the role applies
        // again.
        assertTrue(has(run(":as Dee guild permuser Eve set_warp off"), "Eve set_warp = false"));
        assertTrue(has(run(":as Eve guild delwarp camp"), "Your guild rank lacks permission: set_warp"));
        assertTrue(has(run(":as Dee guild permuser Eve set_warp clear"), "Eve set_warp now follows their role"));
        assertTrue(has(run(":as Eve guild delwarp camp"), "Warp removed."));
        // Overrides on the leader are refused.
        assertTrue(has(run(":as Dee guild permuser Dee invite off"), "The leader always has every permission."));
    }

    @Test
    void claimsAndTheirRefusals() {
        run(":as Ann guild create Gamma", ":tp Ann 1000 -60 1000");
        assertTrue(has(run(":as Ann guild claim"), "Chunk claimed (1/8)."));
        assertTrue(has(run(":as Ann guild claim"), "Your guild already owns this chunk."));
        // The counts run 1 + 1 = 2, then the 2×2 area adds 4 for 6.
        assertTrue(has(run(":as Ann guild claimat 70 70"), "Chunk [70, 70] claimed (2/8)."));
        assertTrue(has(run(":as Ann guild claimarea 80 80 81 81"), "Claimed 4 chunks (6/8)."));
        assertTrue(has(run(":as Ann guild claimarea 90 90 91 91"),
                "Claimed 2 chunks (8/8). 2 skipped: Claim limit reached (8/8)."));
        // Chunks 0..20 on both axes make a 21×21 area of 441 chunks, over the 256 cap, so nothing
        // is claimed.
        assertTrue(has(run(":as Ann guild claimarea 0 0 20 20"), "256 is the most in one go"));
        assertTrue(has(run(":as Ann guild map"), "------C------"));
        assertTrue(has(run(":as Ann guild unclaim"), "Chunk unclaimed."));
        assertTrue(has(run(":as Ann guild unclaimall"), "All land unclaimed."));
        assertEquals(0, GuildManager.byName("Gamma").claims.size());

        // A chunk holding a dragon ball cannot be claimed.
        onServer(() -> DragonBallSavedData.get(main.server().m_129783_())
                .getActiveBalls(DragonBallDefinitions.getBallSets().get(0).getId()).get(1).add(new BlockPos(1605, -60, 1605)));
        assertTrue(has(run(":as Ann guild claimat 100 100"), "a dragon ball is inside it"));

        // Another guild's chunk: only when that guild holds more than its power allows, and only by an enemy.
        GuildManager.config().baseClaims = 2;
        run(":as Ben guild create Omega", ":as Ben guild claimat 200 200", ":as Ben guild claimat 201 200");
        // Omega holds 2 claims under a limit of 2, so it is not over-extended.
        assertTrue(has(run(":as Ann guild claimat 200 200"), "This chunk belongs to Omega and is not raidable."));
        // Lowering the limit to 1 leaves Omega at 2/1 and so open to seizure, but only by an
        // enemy.
        GuildManager.config().baseClaims = 1;
        assertTrue(has(run(":as Ben guild power"), "Claims: 2 / 1 (OVER-EXTENDED - raidable!)"));
        assertTrue(has(run(":as Ann guild claimat 200 200"), "You can only seize land from enemies."));
        run(":as Ann guild enemy Omega");
        // Ann's guild had unclaimed everything, so the seized chunk is its first of 1, and Omega
        // is left with one.
        assertTrue(has(run(":as Ann guild claimat 200 200"), "Chunk [200, 200] claimed (1/1)."));
        assertEquals(1, GuildManager.byName("Omega").claims.size());
    }

    @Test
    void autoclaimFollowsThePlayerUntilTheLimit() {
        GuildManager.config().baseClaims = 2;
        run(":as Cid guild create Kappa", ":tp Cid 3000 -60 3000");
        assertTrue(has(run(":as Cid guild autoclaim"), "Auto-claim enabled."));
        assertTrue(await("Auto-claimed this chunk (1/2)."));
        // x 3020 is in chunk 188, next to 187 at x 3000, so walking there claims a second chunk.
        assertTrue(await("Auto-claimed this chunk (2/2).", ":tp Cid 3020 -60 3000"));
        // Walking into a third chunk at the limit refuses the claim and switches auto-claim off.
        assertTrue(await("Claim limit reached (2/2). Raise your guild's battle power. Auto-claim disabled.", ":tp Cid 3040 -60 3000"));
        // A member whose role loses the claim permission stops claiming as he walks.
        GuildManager.config().baseClaims = 4;
        // Eve is promoted to Member so that the "member" role permission switched off next governs
        // her.
        run(":as Cid guild invite Eve", ":as Eve guild join Kappa", ":as Cid guild promote Eve", ":tp Eve 3000 -60 3000");
        assertTrue(has(run(":as Eve guild autoclaim"), "Auto-claim enabled."));
        assertTrue(has(run(":as Cid guild perm member claim off"), "Member claim = false"));
        // Eve walks into a new chunk, yet no auto-claim line appears.
        assertFalse(has(run(":tp Eve 3060 -60 3000", ":wait 10"), "Auto-claimed"));
    }

    @Test
    void claimProtectionStopsStrangersNotMembers() {
        run(":as Dee guild create Sigma", ":as Dee guild invite Eve", ":as Eve guild join Sigma",
                ":tp Dee 4000 -60 4000", ":as Dee guild claim",
                ":give Cid minecraft:dirt 2", ":give Eve minecraft:dirt 2");
        List<String> out = run(":break Cid 4001 -61 4001");
        assertTrue(has(out, "[Cid] This land belongs to the guild Sigma."));
        // The refusal message is not enough on its own; the block must also stay unbroken.
        assertTrue(has(out, "Cid did not break the block"));
        assertTrue(has(run(":use Cid 4002 -61 4002"), "[Cid] This land belongs to the guild Sigma."));
        assertTrue(has(run(":break Eve 4001 -61 4001"), "Eve broke the block"));
        // Members can use blocks on their own guild's land, so no ownership warning is sent.
        assertFalse(has(run(":use Eve 4002 -61 4002"), "belongs to"));
        // Fights on the land need its PvP flag; su.guilds.admin.bypass (operators) passes the build rule.
        run(":tp Cid 4003 -60 4003", ":tp Eve 4004 -60 4004");
        // Both players stand on Sigma's chunk (x and z 4000 to 4015), where the pvp flag is off by
        // default.
        assertTrue(has(run(":attack Cid Eve"), "[Cid] PvP is off on Sigma's land."));
        run(":op Cid");
        assertTrue(has(run(":break Cid 4005 -61 4005"), "Cid broke the block"));
        run(":op Cid 0");
        // Monsters stay off the land until the guild lets them in.
        assertFalse(zombieJoins(4006, 4006));
        assertTrue(has(run(":as Dee guild flag monsters on"), "Flag monsters = true"));
        assertTrue(zombieJoins(4006, 4006));
        // The host's explosions and mobs leave the land's blocks be until the guild switches them on.
        var before = blastAndGrief();
        // The claimed block at 4007 is removed from the blast list, leaving only the one at 4100
        // outside the chunk.
        assertEquals(List.of(new BlockPos(4100, -61, 4100)), before.getFirst());
        assertEquals(Event.Result.DENY, before.getSecond());
        run(":as Dee guild flag explosions on", ":as Dee guild flag mobgriefing on");
        var after = blastAndGrief();
        // With both flags on, both blocks stay in the blast list and the griefing event gets no
        // answer.
        assertEquals(2, after.getFirst().size());
        assertEquals(Event.Result.DEFAULT, after.getSecond());
    }

    /** What an explosion would still break of a block on Sigma's land and one beyond, and the answer to a zombie there changing a block. */
    static Pair<List<BlockPos>, Event.Result> blastAndGrief() {
        return onServer(() -> {
            var level = main.server().m_129783_();
            // The list is a mutable ArrayList because handlers remove protected positions from it.
            var blast = new ExplosionEvent.Detonate(level, new ArrayList<>(List.of(new BlockPos(4007, -61, 4007), new BlockPos(4100, -61, 4100))));
            MinecraftForge.EVENT_BUS.post(blast);
            var zombie = net.minecraft.world.entity.EntityType.f_20501_.m_20615_(level);
            zombie.m_6027_(4007, -60, 4007);
            var grief = new EntityMobGriefingEvent(zombie);
            MinecraftForge.EVENT_BUS.post(grief);
            return Pair.of(blast.getAffectedBlocks(), grief.getResult());
        });
    }

    static boolean zombieJoins(int x, int z) {
        return onServer(() -> {
            var level = main.server().m_129783_();
            var zombie = net.minecraft.world.entity.EntityType.f_20501_.m_20615_(level);
            zombie.m_6027_(x, -60, z);
            // The boolean from the level for the new zombie at (x, -60, z) tells the caller
            // whether it joined.
            return level.m_7967_(zombie);
        });
    }

    @Test
    void homeAndWarps() {
        run(":as Eve guild create Tau", ":tp Eve 500 -60 500");
        assertTrue(has(run(":as Eve guild home"), "Your guild has no home."));
        run(":as Eve guild sethome", ":as Eve guild setwarp mine", ":tp Eve 0 -60 0");
        assertTrue(has(run(":as Eve guild warps"), "Warps: mine"));
        run(":as Eve guild home");
        // Teleporting home puts Eve back at x 500, where she set it; the warp test below checks
        // the same.
        assertEquals(500.0, player("Eve").m_20185_());
        run(":tp Eve 0 -60 0", ":as Eve guild warp mine");
        assertEquals(500.0, player("Eve").m_20185_());
        assertTrue(has(run(":as Eve guild warp nowhere"), "No such warp."));
    }

    @Test
    void relationsNeedBothSidesForAllyAndTruce() {
        run(":as Ann guild create Red", ":as Ben guild create Blue");
        // An ally declaration takes effect only when the other side declares it too, so Red sees
        // Blue as Neutral until Ben answers.
        assertTrue(has(run(":as Ann guild ally Blue"), "Set relation to Blue: Ally (mutual once they reciprocate)"));
        assertTrue(has(run(":as Ann guild relations"), "Blue: declared Ally, effective Neutral"));
        run(":as Ben guild ally Red");
        assertTrue(has(run(":as Ann guild relations"), "Blue: declared Ally, effective Ally"));
        run(":as Ben guild truce Red");
        // When the sides declare different friendly relations, the effective one shown is Truce.
        assertTrue(has(run(":as Ann guild relations"), "Blue: declared Ally, effective Truce"));
        // One side's enemy declaration makes both enemies.
        run(":as Ben guild enemy Red");
        assertTrue(has(run(":as Ann guild relations"), "Blue: declared Ally, effective Enemy"));
        run(":as Ann guild neutral Blue");
        // Declaring neutral removes Red's entry, so no declared relations remain.
        assertTrue(has(run(":as Ann guild relations"), "No declared relations."));
        // A guild cannot take itself as an ally.
        assertTrue(has(run(":as Ann guild ally Red"), "Pick another existing guild."));
    }

    @Test
    void flagsBankAndReadOuts() {
        run(":as Cid guild create Zeta");
        assertTrue(has(run(":as Cid guild flag lava on"), "Unknown flag."));
        assertTrue(has(run(":as Cid guild flag pvp on"), "Flag pvp = true"));
        assertTrue(GuildManager.byName("Zeta").flags.get(net.bravotec.shuruisutilities.guilds.model.GuildFlag.PVP));
        // Zeni moves only with the full key; the bank read-out works without.
        assertTrue(has(run(":as Cid guild bank deposit 100"), "The Zeni economy is not available on this server."));
        assertTrue(has(run(":as Cid guild bank"), "Guild bank: 0"));
        List<String> power = run(":as Cid guild power");
        assertTrue(has(power, "Battle power:"));
        assertTrue(has(power, "Claims: 0 / 8"));
        // A bare /guild prints the command help.
        assertTrue(has(run(":as Cid guild"), "=== Guild commands ==="));
    }

    @Test
    void guildAndAllyChannelsWithSocialSpy() {
        run(":as Ann guild create Cats", ":as Ann guild invite Ben", ":as Ben guild join Cats",
                ":as Cid guild create Dogs", ":as Ann guild ally Dogs", ":as Cid guild ally Cats", ":op Dee");
        onServer(() -> {
            // Spy is switched on directly for Dee, an operator, so he receives copies of guild and
            // ally lines.
            ChatChannels.setSpy(player("Dee").m_20148_(), true);
            return null;
        });
        assertTrue(has(run(":as Ann gc"), "Now chatting in guild chat."));
        List<String> out = run(":chat Ann meet at base");
        assertTrue(has(out, "[Ben] [Guild] Ann: meet at base"));
        // Cid is in Dogs, so Cats' guild chat does not reach him.
        assertFalse(has(out, "[Cid]"));
        assertTrue(has(out, "[Dee]") && has(out, "meet at base"));
        out = run(":as Ben ac allies unite");
        assertTrue(has(out, "[Cid] [Ally] Ben: allies unite"));
        assertTrue(has(out, "[Ann] [Ally] Ben: allies unite"));
        assertTrue(has(out, "[Dee] [Spy] [Cats] Ben: allies unite"), "one-line messages reach the spies too");
        assertTrue(has(run(":as Ben gc one line"), "[Dee] [Spy] [Cats] Ben: one line"));
        // This line has no ":" prefix, so it runs as a plain server command that mutes Ben for one
        // minute.
        run("tempmute Ben 1m");
        out = run(":as Ben gc muted line");
        assertTrue(has(out, "[Ben] You are muted for another "));
        assertFalse(has(out, "muted line"), "a muted member's line goes nowhere");
        assertTrue(has(run(":as Ann gc"), "Back to public chat."));
        // Once back in public chat, Ann's line reaches players outside her guild in the normal
        // format.
        assertTrue(has(run(":chat Ann hello"), "[Cid] <Ann> hello"));
    }

    @Test
    void guiAndAdminGuiSendTheirPackets() {
        run(":as Eve guild create Omicron");
        assertTrue(has(run(":as Eve guild gui"), "[Eve] packet PacketGuildGui screen=player data={\"hasGuild\":true"));
        // Eve is not an operator yet, so the admin branch does not parse.
        assertTrue(has(run(":as Eve guild admin gui"), "Incorrect argument for command"));
        run(":op Eve");
        assertTrue(has(run(":as Eve guild admin gui"), "[Eve] packet PacketGuildGui screen=admin data={\"guilds\":[{\"name\":\"Omicron\""));
        // It opens too on a server with a few hundred guilds.
        onServer(() -> { for (int i = 0; i < 400; i++) GuildManager.create("Guild" + i, java.util.UUID.randomUUID()); return null; });
        assertTrue(has(run(":as Eve guild admin gui"), "[Eve] packet PacketGuildGui screen=admin"));
        assertTrue(has(run(":as Eve guild admin inspect Omicron"), "=== Raw members of Omicron"));
        assertTrue(has(run(":as Eve guild admin disband Omicron"), "[Admin] Disbanded guild 'Omicron'."));
    }
}
