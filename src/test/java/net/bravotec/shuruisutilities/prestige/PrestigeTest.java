/*
 * Exercises /prestige on a test server that the static start method boots with Ann and Ben, making
 * only Ann an operator. Each step runs a console line through main.run, either ":as" a player, a
 * simulated packet, a join, a leave or an interact, and checks the returned output lines with
 * has(). Server-side state such as characters, inventories and prestige levels is read through
 * onServer. The tests share one server, so NPCs, kits, colours and the prestige floor persist
 * between them. Each test therefore cleans up what it adds: NPCs are deleted, extra players leave
 * and the floor is cleared.
 */
package net.bravotec.shuruisutilities.prestige;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.commands.item.CommandKit;
import net.bravotec.shuruisutilities.commands.util.Kit;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /prestige: the screen, prestige NPCs, the prestige floor, per-level kits and colours, quest gates. */
class PrestigeTest extends TestServer {

    /**
     * Ben stays a plain player so that operator-only subcommands can be shown to refuse him.
     */
    @BeforeAll
    static void start() throws IOException {
        start("PrestigeTest", "Ann", "Ben");
        main.run(":op Ann");
    }

    @Test
    void screenNpcsKitsColoursAndGates() {
        // For a player, bare /prestige only opens the screen by sending the editor packet named
        // prestige.
        assertTrue(has(main.run(":as Ben prestige"), "[Ben] packet PacketEditorData editor=prestige"));
        assertTrue(has(main.run(":as Ben prestige npc"), "permission"));
        assertTrue(has(main.run(":as Ann prestige npc"), "Spawned a prestige NPC (dmz_ragnarok:rgnpc)"));
        // The quoted id does not name a registered entity type, so no NPC is spawned.
        assertTrue(has(main.run(":as Ann prestige npc \"minecraft:nothing\""), "Unknown entity type"));
        // Interacting with an entity of the NPC's type opens the same screen that the command
        // does.
        assertTrue(has(main.run(":interact Ben dmz_ragnarok:rgnpc"), "[Ben] packet PacketEditorData editor=prestige"));
        // The second delete reports no NPC within 8 blocks, which shows that the first delete
        // removed the only one.
        assertTrue(has(main.run(":as Ann prestige delete"), "Removed the nearest prestige NPC"));
        assertTrue(has(main.run(":as Ann prestige delete"), "No prestige NPC within 8 blocks"));

        assertTrue(has(main.run(":as Ann prestige kit set 2 nokit"), "There is no kit called nokit"));
        // A plain number is accepted as a colour and reported as gold. The "color" spelling on the
        // next line reaches the same subcommand, where a formatting name like bold is refused.
        assertTrue(has(main.run(":as Ann prestige colour set 3 6"), "now show their name in gold"));
        assertTrue(has(main.run(":as Ann prestige color set 3 bold"), "is not a colour"));
        // The list shows each level as a lower bound: a colour set at 3 applies from prestige 3
        // upward.
        assertTrue(has(main.run(":as Ann prestige colour list"), "prestige 3+ => gold"));
        assertTrue(has(main.run(":as Ann prestige questgate set q1 2"), "Quest q1 now requires prestige 2"));
        // The gate was set as q1 and is cleared as Q1, so quest ids match regardless of case. The
        // repeat then finds nothing left to clear.
        assertTrue(has(main.run(":as Ann prestige questgate clear Q1"), "Cleared the prestige gate"));
        assertTrue(has(main.run(":as Ann prestige questgate clear q1"), "No prestige gate was set"));
    }

    /** A race granted while the player was away reaches his character screen when he joins, omega_shenron with its form skill. */
    @Test
    void raceLockSentAtLogin() {
        // Zed joins once so the server knows him and then leaves, so both grants are made while he
        // is offline.
        run(":join Zed", ":leave Zed", "raceunlock grant Zed shadow_dragon", "raceunlock grant Zed omega_shenron");
        List<String> out = run(":join Zed");
        // The unlocked list arrives at login in the order the races were granted.
        assertTrue(has(out, "[Zed] packet PacketRaceLock unlocked=[shadow_dragon, omega_shenron]"));
        assertTrue(has(out, "[Zed] packet SyncStatsS2C") && has(out, "formSkills:{omega_shenron:1b}"), String.join("\n", out));
        // Zed leaves so that he is not counted among the online players that forceall reports.
        run(":leave Zed");
    }

    /** The floor raises (and resets) everyone who had played before it was set, not later joiners. */
    @Test
    void prestigeFloor() {
        // Ben is given a created character on the server thread, which gives the floor something
        // to reset.
        onServer(() -> {
            DmzBridge.stats(player("Ben")).getCharacter().create("saiyan", "male", 0);
            return null;
        });
        // Leaving and rejoining makes Ben a player who had played before the floor is set.
        main.run(":leave Ben");
        main.run(":join Ben");
        // Setting the floor to 2 raises the two players online at that moment, Ann and Ben.
        assertTrue(has(main.run(":as Ann prestige forceall 2"), "2 online player(s) updated"));
        assertEquals(2, (int) onServer(() -> PrestigeManager.level(player("Ben"))));
        // The character was reset to scratch.
        assertTrue(onServer(() -> !DmzBridge.stats(player("Ben")).getStatus().isHasCreatedCharacter()));

        // Cal joins only after the floor is set, so he is left at level 0.
        main.run(":join Cal");
        assertEquals(0, (int) onServer(() -> PrestigeManager.level(player("Cal"))));
        // Without a level, forceall reports the current floor. A level of 0 then clears it, so
        // later joiners are unaffected.
        assertTrue(has(main.run(":as Ann prestige forceall"), "is being prestiged to 2"));
        assertTrue(has(main.run(":as Ann prestige forceall 0"), "Prestige floor cleared"));
    }

    /**
     * From the NPC's screen a player with a character prestiges, gets the level's kit once and shows
     * the level's name colour; an operator's sneak-right-click opens the configuration, whose buttons
     * run /prestige.
     */
    @Test
    void prestigeFromTheScreen() {
        main.run(":join Dan");
        // The kit is registered on the server thread and holds one stack of 3 items, which the
        // count below checks against.
        onServer(() -> CommandKit.addKit(new Kit("starter", List.of(new ItemStack(Items.f_42405_, 3)), 0)));
        // Level 1 gets the kit and the gold colour. The NPC is spawned for the sneak interactions
        // further down.
        run(":as Ann prestige kit set 1 starter", ":as Ann prestige colour set 1 gold", ":as Ann prestige npc");
        // Prestiging needs a character, so the screen's prestige action is refused before one
        // exists.
        assertTrue(has(main.run(":packet Dan PacketEditorAction prestige prestige 0"), "no character to prestige"));
        main.run(":packet Dan CreateCharacterC2S saiyan male 0");
        List<String> out = main.run(":packet Dan PacketEditorAction prestige prestige 0");
        assertTrue(has(out, "[Dan] You received the starter kit for prestige 1") && has(out, "You are now prestige 1"), out.toString());
        // Adding up the kit item's count across all inventory stacks gives exactly 3, which shows
        // that the kit was given once.
        assertEquals(3, (int) onServer(() -> player("Dan").m_150109_().f_35974_.stream()
                .filter(st -> st.m_41720_() == Items.f_42405_).mapToInt(ItemStack::m_41613_).sum()));
        assertTrue(onServer(() -> !DmzBridge.stats(player("Dan")).getStatus().isHasCreatedCharacter()));
        // The first child of Dan's name component must carry gold, the colour configured for level
        // 1.
        assertEquals(Style.f_131099_.m_131140_(ChatFormatting.GOLD).getColor(),
                onServer(() -> player("Dan").m_5446_().m_7360_().get(0).m_7383_().getColor()));
        // A level already rewarded gives no second kit.
        onServer(() -> PrestigeManager.resetPrestige(player("Dan")));
        // After the reset and a new character, prestiging to level 1 again produces no line
        // mentioning a kit, because that level was already rewarded.
        main.run(":packet Dan CreateCharacterC2S saiyan male 0");
        assertFalse(has(main.run(":packet Dan PacketEditorAction prestige prestige 0"), "kit"));

        // Sneaking does not open the configuration for a non-operator: Dan still gets the player
        // screen.
        main.run(":sneak Dan on");
        assertTrue(has(main.run(":interact Dan dmz_ragnarok:rgnpc"), "[Dan] packet PacketEditorData editor=prestige meta=[1, 0] "));
        main.run(":sneak Ann on");
        // For the sneaking operator, the configuration rows list level 1 with its starter kit and
        // gold colour.
        assertTrue(has(main.run(":interact Ann dmz_ragnarok:rgnpc"), ", config] rows=[[1, starter, gold, ]]"));
        main.run(":sneak Ann off");
        // The configuration buttons send an editor action whose trailing words run as /prestige
        // kit set 2 starter.
        assertTrue(has(main.run(":packet Ann PacketEditorAction prestige kit 3 set 2 starter"), "Prestige 2 now gives the starter kit"));
        // The same action from a non-operator is refused as if he had typed the command himself.
        assertTrue(has(main.run(":packet Dan PacketEditorAction prestige kit 3 set 3 starter"), "[Dan] You don't have permission"));
        run(":as Ann prestige delete", ":leave Dan");
    }
}
