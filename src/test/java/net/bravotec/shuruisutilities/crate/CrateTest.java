/*
 * Runs crate management and opening through console and player commands on a test server, then
 * checks the weighted draw directly on a Crate object. The static setup joins both players before
 * /crate exists, so an unregistered command answers as unknown; registering CommandCrate with true
 * then makes it available to every test in the class. The first test is one long scenario whose
 * steps build on each other: the crate, its rewards, its key item and its bound block carry over
 * from step to step, so reordering them breaks it.
 */
package net.bravotec.shuruisutilities.crate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.bravotec.shuruisutilities.crate.commands.CommandCrate;
import net.bravotec.shuruisutilities.hub.EditorServer;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;

/** /crate behind the licence gate, and opening a bound crate with its key. */
class CrateTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        start("CrateTest");
        // Only Ann is made operator, so she gets the admin subcommands and the sneaking editor
        // while Bob stays a plain player.
        run(":join Ann", ":op Ann", ":join Bob");
        // Checked before registering, which proves the command is absent until it is registered
        // explicitly.
        assertTrue(has(run(":as Ann crate list"), "[Ann] Unknown or incomplete command"));
        register(new CommandCrate(true));
    }

    @Test
    void defineBindAndOpenACrateWithItsKey() {
        assertTrue(has(run(":as Ann crate create Vote"), "Created crate"));
        run(":give Ann minecraft:wheat 5");
        // The 5 wheat in hand go in with weight 3; with the weight-1 command reward added next,
        // the listing after the reload shows a total weight of 4.
        assertTrue(has(run(":as Ann crate additem Vote 3"), "Added 5x"));
        assertTrue(has(run(":as Ann crate addcommand Vote 1 tell %player hello winner"), "Added command reward (weight 1) to crate 'Vote'."));
        // The stacks come back whole from crates.json.
        onServer(() -> { ModuleCrate.getManager().load(); return null; });
        // Listing after the reload reads the rewards back from the saved file, so the indexes,
        // counts and weights shown prove that they round-tripped.
        List<String> items = run(":as Ann crate items Vote");
        assertTrue(has(items, "total weight 4") && has(items, "[0] 5x") && has(items, "[1] /tell %player hello winner (weight 1)"));
        // Removing index 1 leaves only the wheat, so every roll must give it; the later counts of
        // exactly 5 rely on this.
        assertTrue(has(run(":as Ann crate removeitem Vote 1"), "Removed reward /tell %player hello winner from 'Vote'."));
        assertTrue(has(run(":as Ann crate setkey Vote"), "Set key of 'Vote' to minecraft:wheat."));
        assertTrue(has(run(":as Ann crate list"), "- Vote (key: minecraft:wheat, rewards: 1)"));
        // Standing at y -60 and looking straight down makes 0, -61, 0 the targeted block, which is
        // the block that bind uses.
        run(":tp Ann 0 -60 0", ":look Ann 0 90");
        assertTrue(has(run(":as Ann crate bind Vote"), "Bound block 0, -61, 0 to crate 'Vote'."));

        // Bob without a key is turned away; with one he gets the crate's one reward after the spin.
        run(":tp Bob 1 -60 1");
        assertTrue(has(run(":use Bob 0 -61 0"), "[Bob] You need a Vote Key to open this crate."));
        assertTrue(has(run(":as Ann crate givekey Vote Bob 1"), "Gave 1 key(s) for 'Vote' to Bob."));
        // The 140 tick wait lets the spin finish before the inventory is counted.
        run(":use Bob 0 -61 0", ":wait 140");
        // Sums only the untagged wheat stacks in Bob's inventory on the server thread, which keeps
        // any tagged wheat out of the reward count.
        Supplier<Integer> wheat = () -> onServer(() -> {
            int n = 0;
            var inv = player("Bob").m_150109_();
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (s.m_41720_() == Items.f_42405_ && !s.m_41782_()) n += s.m_41613_();
            }
            return n;
        });
        assertEquals(5, wheat.get(), "one reward, and the key is used up");
        // He drops it, and leaves during the next spin: the prize is in his inventory when he is back.
        run(":drop Bob", ":as Ann crate givekey Vote Bob 1", ":use Bob 0 -61 0", ":wait 20", ":leave Bob", ":join Bob");
        assertEquals(5, wheat.get(), "the reward of a spin cut short by leaving");

        // A sneaking admin opens the editor; behind the gate, as /crate is, its edits change nothing.
        run(":sneak Ann on");
        assertTrue(has(run(":use Ann 0 -61 0"), "[Ann] packet PacketEditorData editor=crate"));
        run(":sneak Ann off");
        // Before the action handler is registered, the edit gets no editor data back, just as
        // /crate did before it was registered.
        assertFalse(has(run(":packet Ann PacketEditorAction crate weight 3 Vote 0 7"), "[Ann] packet PacketEditorData"));
        onServer(() -> PacketEditorAction.register(EditorServer.CRATE_SCREEN, EditorServer::crateAction));
        // Registered, the admin's edits are kept; anyone else's are ignored, and so is a weight under 1.
        run(":packet Bob PacketEditorAction crate weight 3 Vote 0 9");
        // Trace: Bob's weight 9 is dropped, Ann's 7 is kept, her 0 is refused, then the display
        // name and key change; the meta line shows the id, display name, key and the 7.
        List<String> edited = run(":packet Ann PacketEditorAction crate weight 3 Vote 0 7",
                ":packet Ann PacketEditorAction crate weight 3 Vote 0 0",
                ":packet Ann PacketEditorAction crate display 3 Vote Daily Vote",
                ":packet Ann PacketEditorAction crate key 2 Vote minecraft:stone");
        assertTrue(has(edited, "meta=[Vote, Daily Vote, minecraft:stone, 7]"), edited.toString());
        onServer(() -> { ModuleCrate.getManager().load(); return null; });
        // Read after a reload, so the 7 comes from the file and not only from memory.
        assertEquals(7, ModuleCrate.getManager().getCrate("Vote").rewards.get(0).weight);
        // Removing index 0 empties the list; the check that follows reads the manager without
        // reloading it.
        run(":packet Ann PacketEditorAction crate remove 2 Vote 0");
        assertTrue(ModuleCrate.getManager().getCrate("Vote").rewards.isEmpty());
        assertTrue(has(run(":as Ann crate unbind"), "Unbound crate block 0, -61, 0."));
        assertTrue(has(run(":as Ann crate delete Vote"), "Deleted crate"));
        assertNull(ModuleCrate.getManager().getCrate("Vote"));
    }

    @Test
    void rewardsAreDrawnByWeight() {
        // A crate with no rewards rolls null.
        Crate crate = new Crate("Odds");
        assertNull(crate.roll());
        CrateReward rare = new CrateReward(), common = new CrateReward(), never = new CrateReward();
        rare.weight = 1; common.weight = 9; never.weight = 0;
        crate.rewards.addAll(List.of(rare, common, never));
        Map<CrateReward, Integer> seen = new HashMap<>();
        // With weights 1, 9 and 0, 10,000 rolls should give about 1,000 rare and 9,000 common; the
        // bounds of 700 and 8,500 leave room for chance, and the weight-0 reward must never be
        // drawn.
        for (int i = 0; i < 10_000; i++) seen.merge(crate.roll(), 1, Integer::sum);
        assertNull(seen.get(never));
        assertTrue(seen.get(common) > 8_500 && seen.get(rare) > 700, seen.toString());
    }
}
