/*
 * Writes a TabList.toml with placeholders and a 1234-byte banner file before start, then checks
 * the header, the footer and the banner packet sent on join, a refresh after another player joins,
 * no resend while nothing changes, and a resend on a quick rejoin.
 */
package net.bravotec.shuruisutilities.tablist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;

/** The tab list's header, footer and banner as players join. */
class TabListTest extends TestServer {

    @Test
    void headerFooterAndBanner() throws Exception {
        Path dir = freshDir("tablist-test");
        Files.createDirectories(dir.resolve("config/dmz_ragnarok"));
        // {server} takes serverName, {player} the viewer's name and {online}/{max} the counts, so
        // Ann alone sees 1/20; the &6 code does not appear in the expected header text.
        Files.writeString(dir.resolve("config/dmz_ragnarok/TabList.toml"),
                "[General]\nenabled = true\nheader = \"&6{server}: hi {player}\"\nfooter = \"{online}/{max}\"\nserverName = \"Ragnarok\"\n");
        Files.createDirectories(dir.resolve("ShuruisUtilities/tablist"));
        // Only the file's size is checked: the banner packet reports 1234 bytes.
        Files.write(dir.resolve("ShuruisUtilities/tablist/banner.png"), new byte[1234]);
        start(dir);
        List<String> ann = run(":join Ann");
        assertTrue(has(ann, "[Ann] packet ClientboundTabListPacket header=Ragnarok: hi Ann footer=1/20"), String.join("\n", ann));
        assertTrue(has(ann, "[Ann] packet PacketTabListBanner png=<1234 bytes>"));
        List<String> later = run(":join Ben");
        // The wait gives the tab list time to send Ann the new count of 2 after Ben joins.
        later.addAll(run(":wait 41"));
        assertTrue(has(later, "[Ann] packet ClientboundTabListPacket header=Ragnarok: hi Ann footer=2/20"), "the count follows joins");
        // A further wait of the same length with no joins must send no list packet at all.
        assertTrue(run(":wait 41").stream().noneMatch(l -> l.contains("ClientboundTabListPacket")), "unchanged lists are not re-sent");
        assertTrue(has(run(":leave Ann", ":join Ann"), "[Ann] packet ClientboundTabListPacket"), "a quick rejoin gets the text again");
    }
}
