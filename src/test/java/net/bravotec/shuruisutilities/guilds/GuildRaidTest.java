/*
 * Drives guild raids end to end on a test server: declaring, the defender opt-in, the countdown,
 * the fight against a clone or a volunteer, and ending by win, timeout or abort, plus the admin
 * tools that change rewards. start shortens every raid timer in the shared config and writes
 * planet settings; twoEnemyGuilds and keepersOwnAPlanet build the situation each test needs;
 * endRaidsAndGuilds clears it again. Each test sends script lines through run and reads results
 * with has, heard and itemIn. Because the config is one static object shared by all tests,
 * adminSalvageAndTicketTools puts the ticket reward back to 2 at its end.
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.bravotec.shuruisutilities.guilds.commands.CommandGuild;
import net.bravotec.shuruisutilities.guilds.raid.GuildRaidManager;
import net.bravotec.shuruisutilities.guilds.raid.clone.GuildRaidCloneEntity;
import net.bravotec.shuruisutilities.space.SurfaceDimension;

/** Guild raids on a claimed planet, behind the licence gate (the test registers /guild). */
class GuildRaidTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        start("GuildRaidTest");
        register(new CommandGuild(true));
        onServer(() -> {
            GuildManager.Config cfg = GuildManager.config();
            // One-second opt-in and countdown windows let a single ":wait 45" carry a raid from
            // OPT_IN into the fight.
            cfg.raidDefenderOptInSeconds = 1;
            cfg.raidCountdownSeconds = 1;
            // A five-second limit lets a raid time out within one ":wait 140" when no side wins.
            cfg.raidTimeLimitSeconds = 5;
            // The won-raid test expects exactly this many tickets ("2 raid ticket(s)").
            cfg.raidWinTicketReward = 2;
            return null;
        });
        // Dee is made operator so that only his "guild admin" commands pass; Cid's attempt at the
        // end of adminSalvageAndTicketTools is refused.
        run(":join Ann", ":join Ben", ":join Cid", ":op Dee", ":join Dee");
        // Spoils last five seconds here, where the server owner would give them an hour.
        Files.createDirectories(Path.of("target/GuildRaidTest/ShuruisUtilities/Space"));
        Files.writeString(Path.of("target/GuildRaidTest/ShuruisUtilities/Space/planets.json"), "{\"guildRaidSpoilsSeconds\": 5}");
    }

    /** Ann's Raiders and Ben's Keepers (with Cid), enemies of each other. */
    static void twoEnemyGuilds() {
        run(":as Ann guild create Raiders", ":as Ben guild create Keepers", ":as Ben guild invite Cid",
                ":as Cid guild join Keepers", ":as Ann guild enemy Keepers", ":as Ben guild enemy Raiders");
    }

    /** Gives Keepers the planet "3_4", stamped 16 blocks wide, and Raiders (if any) "5_6". */
    static void keepersOwnAPlanet() throws IOException {
        Path file = Path.of("target/GuildRaidTest/ShuruisUtilities/Space/planet_claims.json");
        Files.createDirectories(file.getParent());
        var raiders = GuildManager.byName("Raiders");
        // With both guilds present the text becomes {"owners":{"3_4":"<Keepers
        // id>","5_6":"<Raiders id>"},"stampedSizes":{"3_4":16}}. The quote at the start of the
        // Raiders part closes the Keepers id; without Raiders, the quote before "}" closes it
        // instead.
        Files.writeString(file, "{\"owners\":{\"3_4\":\"" + GuildManager.byName("Keepers").id
                + (raiders == null ? "" : "\",\"5_6\":\"" + raiders.id)
                + "\"},\"stampedSizes\":{\"3_4\":16}}");
        // A later write in the same millisecond would look unchanged.
        file.toFile().setLastModified(System.currentTimeMillis() + 1000);
    }

    @AfterEach
    void endRaidsAndGuilds() throws IOException {
        onServer(() -> {
            // Aborting hands every raider's stash back before the next test.
            for (var g : GuildManager.allGuilds()) GuildRaidManager.get().abort(g.id);
            // Re-initialising happens only after every raid has been aborted, so the next test
            // gets a fresh raid manager for the same server.
            GuildRaidManager.init(main.server());
            // The loop walks a copy, so disbanding cannot disturb iteration over the guild
            // collection.
            for (var g : new ArrayList<>(GuildManager.allGuilds())) GuildManager.disband(g);
            return null;
        });
        // Without the claims file no guild owns a planet, which raidPreconditionsInOrder relies on
        // for its "does not own a claimed planet" step.
        Files.deleteIfExists(Path.of("target/GuildRaidTest/ShuruisUtilities/Space/planet_claims.json"));
    }

    @Test
    void raidPreconditionsInOrder() throws IOException {
        run(":as Ann guild create Raiders", ":as Ben guild create Keepers");
        // The checks come in a fixed order: the target exists, it is not the raider's own guild,
        // the raider declared it an enemy, the enemy status is mutual, it owns a planet, and then
        // no raid is already running.
        assertTrue(has(run(":as Ann guild raid Nobody"), "No guild by that name exists to raid."));
        assertTrue(has(run(":as Ann guild raid Raiders"), "A guild cannot raid itself."));
        assertTrue(has(run(":as Ann guild raid Keepers"), "Use /guild enemy Keepers first."));
        run(":as Ann guild enemy Keepers");
        assertTrue(has(run(":as Ann guild raid Keepers"), "Keepers has not marked you as an enemy."));
        run(":as Ben guild enemy Raiders");
        assertTrue(has(run(":as Ann guild raid Keepers"), "Keepers does not own a claimed planet"));
        keepersOwnAPlanet();
        assertTrue(has(run(":as Ann guild raid Keepers"), "Raid declared against Keepers."));
        assertTrue(has(run(":as Ann guild raid Keepers"), "Your guild is already involved in a raid."));
        // No wait has passed since the declaration, so the raid is still in its opt-in phase.
        assertTrue(has(run(":as Ann guild raidstatus"), "Raiding Keepers. Phase: OPT_IN"));
    }

    @Test
    void raidWonAgainstClonesPaysSpoilsTicketsAndSalvage() throws IOException {
        twoEnemyGuilds();
        keepersOwnAPlanet();
        // Ten blocks built on the planet; the salvage block rate is set to one in two.
        onServer(() -> {
            ServerLevel surface = SurfaceDimension.level(main.server());
            // These ten blocks are the salvage source: at the rate of 0.5 set next, 10 × 0.5 gives
            // the "x5" taken from guild salvage later on.
            for (int i = 0; i < 10; i++) surface.m_46597_(new BlockPos(7168 + i - 5, -60, 9216), Blocks.f_50069_.m_49966_());
            return null;
        });
        assertTrue(has(run(":as Dee guild admin salvage block 0.5"), "[Admin] Salvage block rate set to 50%."));
        // Keepers claim a corner of the planet, away from the landing; until the raid is won Ann may not break there.
        run(":tp Ben 7162 -60 9210 dmz_ragnarok:planet_surface", ":as Ben guild claim", ":tp Ben 0 -60 0 minecraft:overworld",
                ":tp Ann 7163 -60 9210 dmz_ragnarok:planet_surface");
        assertTrue(has(run(":break Ann 7163 -61 9210"), "This land belongs to the guild Keepers."));
        run(":tp Ann 0 -60 0 minecraft:overworld");
        // The three dirt go into the raider's stash when he lands. The assertions later expect a
        // senzu bean in slot 0 during the fight and the dirt back in slot 0 after the win.
        run(":give Ann minecraft:dirt 3");
        List<String> out = run(":as Ann guild raid Keepers");
        assertTrue(has(out, "[Ben] Your planet is under attack! You have 1 seconds to join the defence. [Defend]"));
        // Nobody volunteered, so once opt-in and countdown pass, a clone is spawned as the single
        // defender.
        out = run(":wait 45");
        assertTrue(has(out, "[Ann] You have landed on the enemy planet. Defeat its defenders!"));
        assertTrue(has(out, "[Ann] 1 defender(s) rise against you!"));
        // Keepers claim the land the clone stands on (the landing scatters it, maybe into the corner they hold
        // already): their raider still fights it there.
        BlockPos at = onServer(() -> SurfaceDimension.level(main.server()).entityList().stream()
                .filter(e -> e instanceof GuildRaidCloneEntity).findFirst().orElseThrow().m_20183_());
        out = run(String.format(":tp Ben %d %d %d dmz_ragnarok:planet_surface", at.m_123341_(), at.m_123342_(), at.m_123343_()),
                ":as Ben guild claim");
        // The claim may be new or may fall in the corner already held, so either reply is
        // accepted; the chat dump is the failure message.
        assertTrue(has(out, "[Ben] Chunk claimed") || has(out, "[Ben] Your guild already owns this chunk."), String.join("\n", out));
        assertEquals(SurfaceDimension.KEY, player("Ann").m_9236_().m_46472_());
        List<String> status = run(":as Ann guild raidstatus");
        // The raid must be ACTIVE with time left, or the coming attack could not end it as a win.
        assertTrue(has(status, "Raiding Keepers. Phase: ACTIVE (") && !has(status, "(0 seconds left)"), String.join("\n", status));
        // The stash holds the raider's own things; the raid gives a senzu bean.
        assertEquals("dragonminez:senzu_bean", itemIn(player("Ann"), 0));
        // A strong blow fells the clone.
        onServer(() -> {
            player("Ann").m_21051_(Attributes.f_22281_).m_22100_(1000);
            return null;
        });
        run(":attack Ann dmz_ragnarok:guild_raid_clone", ":wait 2");
        // Everything Ann has been sent is read at once, because the win, spoils and ticket lines
        // arrive during the wait rather than in the attack's own output.
        String heard = heard("Ann");
        assertTrue(heard.contains("All defenders have fallen!"));
        assertTrue(heard.contains("Your guild won destruction spoils on this planet for 1 hour(s)."));
        assertTrue(heard.contains("Raid won: 2 raid ticket(s) added to your stash."));
        assertEquals("minecraft:dirt", itemIn(player("Ann"), 0));
        // The returned stash takes slot 0, so the reward tickets land in slot 1.
        assertEquals("dmz_ragnarok:ss_ticket", itemIn(player("Ann"), 1));
        assertTrue(has(run(":as Ann guild salvage take 0"), "x5 from guild salvage."));
        // After the one entry at index 0 is taken, nothing remains, which shows the salvage came
        // as a single stack of five.
        assertTrue(has(run(":as Ann guild salvage takeall"), "Your guild has no salvage waiting."));
        // For the hour of spoils the winners break on the planet whatever its claims.
        run(":tp Ann 7163 -60 9210 dmz_ragnarok:planet_surface", ":break Ann 7163 -61 9210");
        assertTrue(onServer(() -> SurfaceDimension.level(main.server()).m_8055_(new BlockPos(7163, -61, 9210)).m_60795_()));
        run(":wait 25");
        // A won raid still puts the ordered pair Raiders→Keepers on cooldown.
        assertTrue(has(run(":as Ann guild raid Keepers"), "Your guild is still on raid cooldown against Keepers"));
        // After the further waits the five-second spoils from planets.json are over, so Keepers'
        // claim protects the land again.
        assertTrue(has(run(":wait 80", ":break Ann 7164 -61 9210"), "This land belongs to the guild Keepers."), "the spoils have run out");
    }

    @Test
    void aVolunteerHoldsTheFieldUntilTimeoutAndAStrandedRaiderGetsHisStashAtLogin() throws IOException {
        twoEnemyGuilds();
        keepersOwnAPlanet();
        run(":give Ann minecraft:dirt 3", ":as Ann guild raid Keepers");
        // A volunteer replaces the clone, so no "defender(s) rise" line is expected.
        assertTrue(has(run(":as Cid guild raiddefend"), "You will defend your planet."));
        List<String> out = run(":wait 45");
        assertTrue(has(out, "[Cid] You joined the defence of your planet."));
        assertFalse(has(out, "defender(s) rise"));
        // The raider leaves mid-fight; the raid times out as a loss while he is away.
        run(":leave Ann", ":wait 140");
        assertTrue(has(run(":as Ben guild raidstatus"), "Your guild is not currently in a raid."));
        run(":join Ann");
        // The stash is handed back at login because Ann was offline when the raid ended.
        assertEquals("minecraft:dirt", itemIn(player("Ann"), 0));
        assertTrue(has(run(":as Ann guild raid Keepers"), "Your guild is still on raid cooldown against Keepers"));
    }

    @Test
    void abortCountsAsALossAndAdminsCanForceAWin() throws IOException {
        twoEnemyGuilds();
        keepersOwnAPlanet();
        run(":as Ann guild raid Keepers");
        // The raid is still in opt-in, so there is no active raid for the admin to force a win on.
        assertTrue(has(run(":as Dee guild admin raidwin Keepers"), "That guild has no active raid to win."));
        assertTrue(has(run(":as Ann guild raidabort"), "Raid aborted. It counts as a loss."));
        run(":wait 25");
        assertTrue(has(run(":as Ann guild raidabort"), "Your guild is not in a raid."));
        assertTrue(has(run(":as Ann guild raid Keepers"), "Your guild is still on raid cooldown against Keepers"));
        // The lockout is per ordered pair: Keepers may still raid Raiders.
        assertTrue(has(run(":as Ben guild raid Raiders"), "Raid declared against Raiders."));
        // The wait brings Keepers' raid to the active phase, which an admin can then force to a
        // win.
        run(":wait 45");
        assertTrue(has(run(":as Dee guild admin raidwin Raiders"), "[Admin] Forced a raid victory involving 'Raiders'."));
    }

    @Test
    void adminSalvageAndTicketTools() throws IOException {
        // A rate of 1 is reported as 100%, and the next assertion reads it back as 1.0 from the
        // config map.
        assertTrue(has(run(":as Dee guild admin salvage override \"minecraft:stone\" 1"), "[Admin] Salvage override minecraft:stone = 100%."));
        assertEquals(1.0, GuildManager.config().salvageBlockRateOverrides.get("minecraft:stone"));
        assertTrue(has(run(":as Dee guild admin salvage removeoverride \"minecraft:stone\""), "Removed salvage override"));
        assertTrue(has(run(":as Dee guild admin salvage tickets 3"), "Raid win ticket reward set to 3 per raider."));
        assertTrue(Files.readString(Path.of("target/GuildRaidTest/ShuruisUtilities/Guilds/config.json").toAbsolutePath())
                .contains("\"raidWinTicketReward\": 3"));
        List<String> out = run(":as Dee guild admin ticket give Cid 4");
        assertTrue(has(out, "[Cid] You received 4 raid ticket(s)."));
        assertEquals("dmz_ragnarok:ss_ticket", itemIn(player("Cid"), 0));
        // Cid is not an operator, so the admin branch fails to parse rather than reporting a
        // permission error.
        assertTrue(has(run(":as Cid guild admin ticket give Cid 4"), "Incorrect argument for command"));
        onServer(() -> {
            // The reward goes back to 2 so the won-raid test passes whichever test JUnit runs
            // first.
            GuildManager.config().raidWinTicketReward = 2;
            return null;
        });
    }

    /** Every chat line the player's client has been sent, one a line. */
    static String heard(String name) {
        // Only system chat packets are kept from the recorded packets, each turned to its plain
        // string, which is where feedback lines like "Raid won" appear.
        return onServer(() -> String.join("\n", player(name).f_8906_.sent().stream()
                .filter(p -> p instanceof ClientboundSystemChatPacket)
                .map(p -> ((ClientboundSystemChatPacket) p).content().getString()).toList()));
    }

    /**
     * Gives the registry id of the item in the slot as text, such as "minecraft:dirt", for direct
     * string comparison.
     */
    static String itemIn(ServerPlayer p, int slot) {
        return onServer(() -> String.valueOf(net.minecraft.core.registries.BuiltInRegistries.f_257033_
                .m_7981_(p.m_150109_().m_8020_(slot).m_41720_())));
    }
}
