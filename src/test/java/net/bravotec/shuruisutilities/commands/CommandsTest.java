/*
 * Drives the admin and player commands on one test server, started once, with the operator Op and
 * the player Pat, and checks the exact text lines each command answers with. Each test sends
 * command lines through run, which returns the lines they produced, and expect asserts that every
 * wanted line is among them. A line that begins with a bracketed name, such as "[Pat]", is what
 * that player received. All tests share the one server, so what a test leaves on Pat, such as his
 * position, items or records, is still there for the tests after it.
 */
package net.bravotec.shuruisutilities.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.world.InteractionHand;

/** The admin and player commands of the Commands and Teleport modules, run as the console and players type them. */
class CommandsTest extends TestServer {

    /**
     * Runs once before any test; Op is made an operator here so that the admin commands later run
     * as Op get past permission checks.
     */
    @BeforeAll
    static void start() throws Exception {
        start("commands-test", "Op", "Pat");
        run(":op Op");
    }

    /**
     * Checks containment only, so extra lines and their order are ignored; a missing line fails
     * with the command and the whole output in the message.
     */
    static void expect(String line, String... wanted) {
        List<String> out = run(line);
        for (String w : wanted) assertTrue(out.contains(w), line + " -> missing '" + w + "' in\n" + String.join("\n", out));
    }

    @Test
    void freezeHoldsAtTheAnchor() {
        // Pat stands at 5 -60 5 before he is frozen, so this spot becomes the anchor the later
        // check compares against.
        run(":tp Pat 5 -60 5");
        expect("freeze Pat", "Pat is now frozen.", "[Pat] You have been frozen by staff. Logging out will not release you.");
        // Moves the frozen player away; after the wait the value read back must be the anchor's 5
        // again, within 0.01.
        run(":tp Pat 20 -60 20");
        run(":wait 2");
        assertEquals(5.0, onServer(() -> player("Pat").m_20185_()), 0.01, "a frozen player is put back on the anchor");
        expect(":break Pat 5 -61 5", "[Pat] You are frozen and cannot interact with the world.");
        run(":give Pat wheat 2");
        // Records the hand count before the drop, so the check below holds however many wheat the
        // give added.
        int held = onServer(() -> player("Pat").m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        run(":drop Pat");
        assertEquals(held, onServer(() -> player("Pat").m_21120_(InteractionHand.MAIN_HAND).m_41613_()), "a frozen player's drop stays in his hand");
        // Once unfrozen, the same teleport sticks and the value reads 20.
        expect("freeze Pat false", "Pat is now unfrozen.");
        run(":tp Pat 20 -60 20");
        run(":wait 2");
        assertEquals(20.0, onServer(() -> player("Pat").m_20185_()), 0.01);
    }

    @Test
    void staffRecordsOnASingleServer() {
        // The warning reaches Pat as a subtitle packet carrying the reason.
        expect("warn Pat griefing", "Warned Pat: griefing", "[Pat] packet ClientboundSetSubtitleTextPacket text=griefing");
        expect("unban Pat", "Player Pat is not banned");
        // With no shared database, history and command lookup answer with a notice, while warn and
        // unban still answer locally.
        expect("history Pat", "Punishment history needs the shared database, which is not configured on this server.");
        expect("commandlookup Pat", "Command lookup needs the shared database, which is not configured on this server.");
    }

    @Test
    void playtimeOwnOtherAndTop() {
        // A newly joined Pat reads 0s, both when he asks and when the console asks about him.
        expect(":as Pat playtime", "[Pat] You have played for 0s.");
        expect("playtime Pat", "Pat has played for 0s.");
        // Only the heading is checked, since the entries depend on which players other tests
        // brought in.
        assertTrue(run("playtime top").contains("Most time played:"));
        // The time played is kept in the world's stats file, read for a player who left and at his return.
        run(":join Quin", ":wait 40", ":leave Quin");
        // The pattern allows no "0s": the first digit must be 1 to 9, and text may follow the
        // seconds while he is offline.
        assertTrue(run("playtime Quin").stream().anyMatch(l -> l.matches("Quin has played for [1-9]\\d*s .*")));
        run(":join Quin");
        // After he rejoins, his own readout must also be above zero and end exactly in "s.".
        assertTrue(run(":as Quin playtime").stream().anyMatch(l -> l.matches("\\[Quin\\] You have played for [1-9]\\d*s\\.")));
    }

    @Test
    void dmzCommands() {
        // Before a character exists, dmzinfo reports no data.
        expect(":as Op dmzinfo Pat", "[Op] Pat has no DragonMineZ data");
        run(":packet Pat CreateCharacterC2S saiyan male 1");
        // After the character packet, dmzinfo answers Op with a player info packet naming Pat.
        assertTrue(run(":as Op dmzinfo Pat").stream().anyMatch(l -> l.startsWith("[Op] packet PlayerInfoPacket name=Pat")));
        expect("sagadifficulty Pat hard", "Set saga difficulty for Pat to HARD.", "[Pat] Your saga difficulty was set to HARD.");
        // Op needs a character of his own before the one-argument form can set his own difficulty.
        run(":packet Op CreateCharacterC2S saiyan male 1");
        expect(":as Op sagadifficulty easy", "[Op] Set saga difficulty for Op to EASY.");
        expect("shadowdragonform grant Pat", "Granted the shadow dragon transformation to Pat.");
        expect("shadowdragonform revoke Pat", "Revoked the shadow dragon transformation from Pat.");
    }

    @Test
    void raceUnlocksAndReset() {
        // A grant is pushed to Pat at once as a lock packet listing the unlocked id.
        expect("raceunlock grant Pat shadow_dragon", "Granted shadow_dragon for Pat.", "[Pat] packet PacketRaceLock unlocked=[shadow_dragon]");
        expect("raceunlock query Pat shadow_dragon", "Pat shadow_dragon: unlocked");
        // An unknown id is refused with the list of valid ids.
        expect("raceunlock grant Pat bogus", "Unknown unlock: bogus. Valid: shadow_dragon, omega_shenron, shadow_dragon_form");
        expect("raceunlock revoke Pat shadow_dragon", "Revoked shadow_dragon for Pat.");
        // A query with no id lists each unlock on its own line, indented two spaces.
        expect("raceunlock query Pat", "  shadow_dragon: locked");
        expect("rgreset Pat", "Reset prestige, economy, Z-Souls, and tournament titles for Pat.");
    }

    @Test
    void meleeClashScores() {
        List<String> out = run(":as Op meleeclash Pat");
        // Starting a clash sends Pat a packet naming Op as his opponent with a 200-tick duration.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Pat] packet PacketMeleeClash ") && l.endsWith("opponent=Op durationTicks=200")), String.join("\n", out));
        run(":packet Op PacketMeleeClashScore 12");
        // The result only comes once both scores are in, so the messages follow Pat's score: 12
        // against 3 is a win for Op and a loss for Pat.
        expect(":packet Pat PacketMeleeClashScore 3", "[Op] You won the clash (12 to 3).", "[Pat] You lost the clash (3 to 12).");
        // A second clash straight after the first is refused.
        expect(":as Op meleeclash Pat", "[Op] Could not start a clash. One of you is already in one, or just finished one.");
    }

    @Test
    void broadcastAndStore() {
        expect("broadcast Server restarts soon", "[Pat] Server restarts soon");
        // The text is split at "|": "Big" becomes the title and "small" the subtitle.
        expect("broadcast title Big|small", "[Pat] packet ClientboundSetTitleTextPacket text=Big", "[Pat] packet ClientboundSetSubtitleTextPacket text=small");
        // This server has no store link; PurgeTest writes one and checks the other answer.
        expect(":as Pat buy", "[Pat] This server has not set a store link. An admin can set StoreUrl in the Misc section of the config.");
    }

    @Test
    void wishTrackingCycle() {
        expect("wishtracking arm", "Wish tracking armed.");
        expect("wishtracking status", "  armed: true", "  savedGenerateDragonBalls: true");
        // Reset reports the use count before and after, and sets the saved value back to null.
        expect("wishtracking reset", "Wish tracking reset: use count 0 -> 0, swap disarmed.");
        expect("wishtracking status", "  armed: false", "  savedGenerateDragonBalls: null");
        expect(":as Op wishtracking trigger", "[Op] Wish tracking triggered.");
        expect("wishtracking status", "  cinematic running: true");
    }

    @Test
    void clearItemsNowAndAfterCountdown() {
        run(":give Pat wheat");
        run(":drop Pat");
        // Exactly one entity, from the single drop above, is counted across every loaded level.
        expect("clearitems", "1 dropped item entities removed across all loaded levels.");
        run(":give Pat wheat");
        run(":drop Pat");
        // The wait of 600 matches the 30-second countdown at the game's 20 ticks per second.
        expect("clearitems warn", "Clearing dropped items in 30 seconds; players are being warned.", "[Pat] Dropped items will be cleared in 30 seconds.");
        expect(":wait 600", "[Pat] Cleared 1 dropped items.");
        expect(":as Op npcprobe", "[Op] No CustomNPC within 24 blocks. Stand next to one and try again.");
    }

    @Test
    void updateBlocksSweeps() {
        // Puts Op on the flat ground at the origin, so the count of blocks the sweep reaches is
        // known.
        run(":tp Op 0 -60 0");
        // The finish line may only come during the following wait, so both outputs go into one
        // list.
        List<String> out = new java.util.ArrayList<>(run(":as Op updateblocks 2"));
        out.addAll(run(":wait 2"));
        // Radius 2 spans 5 blocks on each axis: 5 × 5 × 5 = 125.
        assertTrue(out.contains("[Op] Updating 125 blocks around you (radius 2)."), String.join("\n", out));
        // Flat ground: the sweep reaches the non-air blocks, two of its five layers.
        assertTrue(out.contains("[Op] Block update finished: 50 blocks updated."), String.join("\n", out));
        // Radius 2 in chunks gives 5 × 5 = 25 chunks, and 25 × 16 × 16 × 384 = 2457600 positions.
        expect(":as Op updateblocks area 2", "[Op] Updating 25 chunk(s) around you (2457600 positions).");
        // The area sweep is still running, and a player may run only one sweep at a time.
        expect(":as Op updateblocks 1", "[Op] You already have a block update running. Use /updateblocks cancel to stop it first.");
        expect(":as Op updateblocks cancel", "[Op] Stopping your running block update.");
        // The second cancel finds nothing left to stop.
        expect(":as Op updateblocks cancel", "[Op] You have no block update running.");
    }

    @Test
    void runesOnTheHeldItem() {
        // A new player, so the chestplate is the item in his hand.
        run(":join Rune");
        run(":op Rune");
        run(":give Rune iron_chestplate");
        // Checked with startsWith, since the reply may go on after the first sentence.
        assertTrue(run(":as Rune rune armor socket STR RARE").stream().anyMatch(l -> l.startsWith("[Rune] Socketed a Rare Strength rune.")));
        // A piece rolls one or two sockets; the third rune never fits.
        run(":as Rune rune armor socket VIT EPIC");
        expect(":as Rune rune armor socket PWR EPIC", "[Rune] Could not socket: the piece has no free slot.");
        assertTrue(run(":as Rune rune armor stat STR 5").stream().anyMatch(l -> l.startsWith("[Rune] Set Strength to +5.")));
        // The stat value is capped at 5, and the argument parser rejects 6 before the command
        // runs.
        assertTrue(run(":as Rune rune armor stat STR 6").stream().anyMatch(l -> l.contains("Integer must not be more than 5")));
        // Slot 0 holds the first rune socketed, the Rare Strength one.
        assertTrue(run(":as Rune rune armor unsocket 0").stream().anyMatch(l -> l.startsWith("[Rune] Removed the Rare Strength rune.")));
        run(":leave Rune");
        run(":join Runa");
        run(":op Runa");
        run(":give Runa dmz_ragnarok:rune_base");
        // A dormant rune refuses a tier; once it has a stat and a grade, the same command
        // succeeds.
        expect(":as Runa rune item tier EPIC", "[Runa] A dormant rune has no tier to set.");
        expect(":as Runa rune item stat VIT", "[Runa] Set stat. Rune: Vitality, Normal grade, Common tier.");
        assertTrue(run(":as Runa rune item grade PERFECT").stream().anyMatch(l -> l.startsWith("[Runa] Set grade. Rune: Vitality, Perfect grade, ")));
        expect(":as Runa rune item tier EPIC", "[Runa] Set tier. Rune: Vitality, Perfect grade, Epic tier.");
    }

    @Test
    void vanishWarpsKitsAndVaults() {
        expect(":as Op vanish", "[Op] You are now vanished.");
        // The warp is set at 30 -60 30, so Pat warping there lands within 0.6 of 30.5.
        run(":tp Op 30 -60 30");
        expect(":as Op warp set spawn", "[Op] Warp spawn set here.");
        // Pat is not an operator, so he cannot change the shared warps.
        expect(":as Pat warp set mine", "[Pat] You do not have permission to change warps.");
        expect(":as Pat warp spawn", "[Pat] Warped to spawn.");
        assertEquals(30.5, onServer(() -> player("Pat").m_20185_()), 0.6);
        expect(":as Pat pwarp set den", "[Pat] Personal warp den set here.");
        expect(":as Pat pwarp", "[Pat] Your warps: den");
        // Personal warps belong to their owner, so Op cannot use Pat's den.
        expect(":as Op pwarp den", "[Op] You have no warp called den.");
        run(":give Op wheat 3");
        // Puts a string and an int array in the tag of Op's stack, so the kit can be checked for
        // keeping both.
        onServer(() -> {
            player("Op").m_21205_().m_41784_().m_128359_("rune", "fire");
            player("Op").m_21205_().m_41784_().m_128385_("dmz_ragnarok:sockets", new int[] {1, 2, 3});
        });
        // The 60 is the kit's cooldown in seconds, shown as "1m 0s" at the second claim.
        expect(":as Op kit modify create bread 60", "[Op] Kit bread saved with 1 stack(s).");
        expect(":as Pat kit bread", "[Pat] You received the bread kit.");
        // Some stack in Pat's inventory must carry both tag values unchanged.
        assertTrue(onServer(() -> player("Pat").m_150109_().f_35974_.stream()
                .anyMatch(st -> st.m_41782_() && "fire".equals(st.m_41783_().m_128461_("rune"))
                        && java.util.Arrays.equals(new int[] {1, 2, 3}, st.m_41783_().m_128465_("dmz_ragnarok:sockets")))),
                "the kit keeps the stack's tag");
        expect(":as Pat kit bread", "[Pat] You can claim the bread kit again in 1m 0s.");
        // Vault 2 opens as a 9×6 container titled with its number.
        expect(":as Pat pv 2", "[Pat] packet ClientboundOpenScreenPacket containerId=1 type=minecraft:generic_9x6 title=Vault #2");
    }
}
