/*
 * Drives the hologram feature through TestServer's scripted commands as the operator Ann, and
 * reads back what the world holds rather than trusting command replies alone. start first proves
 * /hologram is unknown until CommandHologram is registered. The tests then create, edit, style,
 * move, list, refresh and delete holograms, and check leaderboard placeholders and colour tags.
 * shown filters the world's text displays by the persistent "su_hologram" string on the server
 * thread. All tests share one server and use their own hologram names, Info and Board, so their
 * entities don't mix.
 */
package net.bravotec.shuruisutilities.hologram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.bravotec.shuruisutilities.hologram.commands.CommandHologram;

/** /hologram behind the licence gate; holograms as display entities of the world. */
class HologramTest extends TestServer {

    /** The text the world's display entities of a hologram show. */
    static List<String> shown(String name) {
        // Entities for which m_213877_ is true are skipped, so displays a delete or refresh has
        // dropped never reach the result; one hologram of several lines yields one string with the
        // lines joined by newlines, as the pattern checked below shows.
        return onServer(() -> main.server().m_129783_().entityList().stream()
                .filter(e -> e instanceof Display.TextDisplay && !e.m_213877_() && name.equals(e.getPersistentData().m_128461_("su_hologram")))
                .map(e -> ((Display.TextDisplay) e).text().getString()).toList());
    }

    @BeforeAll
    static void start() throws IOException {
        start("HologramTest", "Ann");
        run(":op Ann");
        // Behind the licence gate the command does not exist, so this reply must come before
        // register adds it for the rest of the class.
        assertTrue(has(run(":as Ann hologram list"), "[Ann] Unknown or incomplete command"));
        register(new CommandHologram(true));
    }

    @Test
    void createEditStyleMoveAndDelete() throws IOException {
        run(":tp Ann 10 -60 10");
        assertTrue(has(run(":as Ann hologram create Info &aWelcome"), "Created hologram 'Info'."));
        // The & colour code comes back as the § code in the shown text.
        assertEquals(List.of("§aWelcome"), shown("Info"));
        // After the three edits the lines are "Top||Bottom", "&bHello" and "Online: %online%":
        // insertline at 0 pushes Welcome down to index 1, where setline then replaces it.
        run(":as Ann hologram addline Info Online: %online%", ":as Ann hologram insertline Info 0 Top||Bottom",
                ":as Ann hologram setline Info 1 &bHello");
        // Only indexes 0 to 2 exist, so index 9 is refused and the lines are unchanged.
        assertTrue(has(run(":as Ann hologram setline Info 9 x"), "No line at index 9."));
        // The output is not inspected; the 21 ticks let the shown text pick up the placeholder
        // values before it is read.
        assertTrue(has(run(":wait 21"), ""));
        String text = shown("Info").get(0);
        // Either side of "||" may be the one shown when read, so the pattern takes Top or Bottom;
        // %online% reads 1 because Ann is the only player.
        assertTrue(text.matches("(Top|Bottom)\n§bHello\nOnline: 1"), text);
        assertTrue(has(run(":as Ann hologram removeline Info 0"), "Removed line 0 of 'Info'."));
        assertTrue(has(run(":as Ann hologram style Info scale 2.5"), "Set scale of 'Info' to 2.5."));
        assertTrue(has(run(":as Ann hologram style Info scale -1"), "isn't a valid value"));
        // The glow colour is RGB: an eight-digit value loses its alpha byte, and opaque white stays white.
        assertTrue(has(run(":as Ann hologram style Info glowcolor #FFFFFFFF"), "Set glowcolor of 'Info' to #FFFFFF."));
        // Info was created where Ann stood, and the reply gives Y with two decimals.
        assertTrue(has(run(":as Ann hologram movevertical Info -0.5"), "Moved 'Info' to Y -59.00."));
        List<String> info = run(":as Ann hologram info Info");
        assertTrue(has(info, "Hologram 'Info' @ minecraft:overworld [10.0, -59.0, 10.0]") && has(info, "scale 2.5"));
        // Ann still stands at 10 -60 10, so Info is reported about one metre away.
        assertTrue(has(run(":as Ann hologram near"), "Nearby: Info (1m)"));
        run(":tp Ann 100 -60 100");
        // From 100 -60 100 Info is about 127 blocks off horizontally (90 on X and Z), past the
        // 64-block search radius.
        assertTrue(has(run(":as Ann hologram near"), "No holograms within 64.0 blocks."));
        assertTrue(has(run(":as Ann hologram teleport Info"), "Teleported to 'Info'."));
        run(":tp Ann 50 -60 50");
        // The move takes the hologram to Ann's spot at 50 -60 50, which refresh and delete then
        // use.
        assertTrue(has(run(":as Ann hologram move Info"), "Moved hologram 'Info' to you."));
        assertTrue(has(run(":as Ann hologram list"), "Holograms: Info"));
        assertTrue(has(run(":as Ann hologram placeholders"), "Placeholders: %online%, %date%, %time%"));

        // A file dropped in the gif folder becomes the image named after it without the extension
        // once the reload runs.
        Files.write(HologramGifs.folder().toPath().resolve("spin.gif"), new byte[] {71, 73, 70});
        List<String> out = run(":as Ann hologram gifs reload");
        assertTrue(has(out, "Reloaded 1 image(s).") && has(out, "[Ann] packet PacketHologramImage name=spin"));
        assertTrue(has(run(":as Ann hologram gifs"), "Images: spin"));
        assertTrue(has(run(":as Ann hologram refresh"), ""));
        // The count must stay at one display, or refresh would be stacking copies.
        assertEquals(1, shown("Info").size(), "a refresh replaces the displays instead of adding more");

        // One entity is removed because the whole multi-line hologram lives in one display.
        assertTrue(has(run(":as Ann hologram delete Info"), "Deleted hologram 'Info' (1 display entity(s) removed)."));
        assertTrue(shown("Info").isEmpty());
        assertTrue(has(run(":as Ann hologram delete Info"), "No hologram named 'Info'."));
    }

    @Test
    void aDisplayLeftFromAnEarlierRunIsRefused() {
        boolean added = onServer(() -> {
            // A tagged display is built here by hand, not by HologramManager, as a leftover from
            // an earlier run would be.
            Display.TextDisplay old = EntityType.f_268607_.m_20615_(main.server().m_129783_());
            old.m_20049_(HologramManager.TAG);
            return main.server().m_129783_().m_7967_(old);
        });
        // The level must turn down the tagged entity, so the add call answers false.
        assertFalse(added);
    }

    @Test
    void leaderboardPlaceholdersAndColourEffects() {
        // Bo is not an online player; the scoreboard entry by name alone is enough to rank him.
        run("scoreboard objectives add kills playerKillCount", "scoreboard players set Ann kills 3",
                "scoreboard players set Bo kills 9", ":tp Ann 30 -60 30");
        run(":as Ann hologram create Board Best: %top:kills:1%, %top:kills:2%, %top:kills:3%, %top:deaths:1%");
        // Bo's 9 ranks above Ann's 3, rank 3 has no entry and the deaths objective does not exist,
        // so both of those print "---".
        assertEquals(List.of("Best: Bo 9, Ann 3, ---, ---"), shown("Board"));

        // The hex code, gradient and rainbow tags become styling only, so the plain text reads
        // "Red abxy".
        run(":as Ann hologram setline Board 0 &#ff0000Red <gradient:#000000:#0000ff>ab</gradient><rainbow>xy</rainbow>");
        assertEquals(List.of("Red abxy"), shown("Board"));
        // The serialised JSON of the same display carries the colours that the plain string drops.
        String json = onServer(() -> main.server().m_129783_().entityList().stream()
                .filter(e -> e instanceof Display.TextDisplay && !e.m_213877_() && "Board".equals(e.getPersistentData().m_128461_("su_hologram")))
                .map(e -> net.minecraft.network.chat.Component.Serializer.m_130703_(((Display.TextDisplay) e).text())).findFirst().orElseThrow());
        // The test expects each of these four upper-case hex colours in the JSON.
        for (String colour : List.of("#FF0000", "#000000", "#0000FF", "#00FFFF")) {
            assertTrue(json.contains("\"color\":\"" + colour + "\""), colour + " in " + json);
        }
        // Deleting Board keeps the shared world free of it for the other tests.
        run(":as Ann hologram delete Board");
    }
}
