/*
 * Places a gravity chamber at Ann's feet, then drives it through editor packets: the settings
 * view, the member picker, a gravity change and three spars, and finally a restart to see that the
 * setting is kept. Setup creates a character for both players and sets the spar cooldown to 0 so
 * that spars can start back to back. It also keeps the chamber position and Ben's UUID as strings
 * for the packet arguments. The single test is one ordered scenario in which each spar relies on
 * the chamber and TP left by the one before.
 */
package net.bravotec.shuruisutilities.gravitychamber;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.sparring.SparManager;

/**
 * A gravity chamber placed by Ann: the member picker, a copy of Ben, a win, a loss and a draw, and its
 * gravity kept over a restart.
 */
class GravityChamberTest extends TestServer {

    /**
     * Chamber block position as "x y z", filled in by setup and reused by every packet and use
     * command.
     */
    static String at;
    static String ben;

    /**
     * Sends the start action with the chamber position and Ben's UUID.
     */
    static List<String> startSpar() {
        return run(":packet Ann PacketEditorAction gravitychamber start 4 " + at + " " + ben);
    }

    /**
     * Reads Ann's training points on the server thread.
     */
    static int tp() {
        return onServer(() -> DmzBridge.stats(player("Ann")).getResources().getTrainingPoints());
    }

    @BeforeAll
    static void setUp() throws Exception {
        start("chamber-test", "Ann", "Ben");
        run(":as Ben party join Ann");
        int[] feet = onServer(() -> {
            for (String n : List.of("Ann", "Ben")) DmzBridge.stats(player(n)).getCharacter().create("human", "male", 0);
            SparManager.config().cooldownSeconds = 0;
            ServerPlayer ann = player("Ann");
            return new int[] {(int) Math.floor(ann.m_20185_()), (int) Math.floor(ann.m_20186_()), (int) Math.floor(ann.m_20189_())};
        });
        at = feet[0] + " " + feet[1] + " " + feet[2];
        ben = onServer(() -> player("Ben").m_20148_().toString());
        run(":give Ann dmz_ragnarok:guild_gravity_chamber");
        // The floored feet coordinates give the block Ann stands in; using the block below places
        // the chamber there.
        run(":use Ann " + feet[0] + " " + (feet[1] - 1) + " " + feet[2]);
    }

    @Test
    void pickerCopyWinLossAndDraw() {
        run(":sneak Ann");
        // The expected meta turns "x y z" into "x, y, z", first by swapping spaces for commas and
        // then by adding a space after each comma; for example "0 -60 0" becomes "0,-60,0" and
        // then "0, -60, 0".
        assertTrue(has(run(":use Ann " + at), "[Ann] packet PacketEditorData editor=gravitychamber meta=[" + at.replace(' ', ',').replace(",", ", ") + ", , 1, 1.0, true]"));
        run(":sneak Ann off");
        List<String> picker = run(":packet Ann PacketEditorAction gravitychamber spar 3 " + at);
        assertTrue(has(picker, "[Ann] packet PacketOpenChamberSpar pos=") && has(picker, "name=Ann (You)]")
                && has(picker, "name=Ben]"), String.join("\n", picker));

        // Five minutes on, the autosave has written the chamber as it was placed.
        run(":warp 6000");
        // Trace: gravity 1 shows 1.0, and each of the two steps up to 3 adds 0.1, giving 1.2.
        assertTrue(has(run(":packet Ann PacketEditorAction gravitychamber gravity 4 " + at + " 3"), ", 3, 1.2, true]"),
                "each gravity step adds a tenth to the TP");

        // Win: the copy of Ben goes down.
        assertTrue(has(startSpar(), "Chamber spar started against a copy of Ben."));
        // The copy's health is set to 1, so one attack wins.
        onServer(() -> {
            player("Ann").m_9236_().entityList().stream().filter(e -> e instanceof ChamberSparEntity)
                    .forEach(e -> ((ChamberSparEntity) e).m_21153_(1f));
            return null;
        });
        List<String> won = run(":attack Ann dmz_ragnarok:chamber_spar");
        assertTrue(has(won, "You beat the chamber dummy and earned"), String.join("\n", won));
        int afterWin = tp();
        assertTrue(afterWin > 72, "the win bonus and the gravity count: " + afterWin);

        // Loss: Ann is worn down to 1 HP; she still earns for the time spent, without the bonus.
        startSpar();
        onServer(() -> {
            player("Ann").m_21153_(1f);
            return null;
        });
        run(":wait 2");
        // Two ticks after Ann drops to 1 HP, the spar is over.
        assertTrue(!onServer(() -> ChamberSparManager.isPlayerInSpar(player("Ann").m_20148_())), "down to 1 HP loses");
        assertTrue(onServer(() -> player("Ann").m_21223_()) > 1f, "healed after the spar");
        // Equal TP before and after: a loss gives no bonus, and two ticks are too short to earn
        // anything for time spent.
        assertTrue(tp() == afterWin, "a loss earns no bonus, and a few ticks earn nothing");

        // Draw: leaving the chamber ends it without TP.
        startSpar();
        int before = tp();
        List<String> draw = run(":tp Ann 100 -60 100");
        // Output from the teleport and the two ticks after it is joined, so the end message is
        // found whichever of them prints it.
        draw.addAll(run(":wait 2"));
        assertTrue(has(draw, "Chamber spar ended. No training points earned."));
        assertTrue(tp() == before);

        // The directory is read before stopping, so the restart reopens the same world.
        Path dir = main.server().getServerDirectory();
        stop();
        start(dir, "Ann");
        run(":sneak Ann");
        // Only Ann rejoins; the view after the restart must still show gravity 3 and 1.2.
        assertTrue(has(run(":use Ann " + at), ", 3, 1.2, true]"), "the gravity set after the autosave is saved");
    }
}
