package net.bravotec.shuruisutilities.tablist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.Main;
import net.bravotec.shuruisutilities.staff.StaffTest;

/** The tab list's header, footer and banner as players join. */
class TabListTest {

    @AfterAll
    static void stop() {
        StaffTest.main.stop();
    }

    @Test
    void headerFooterAndBanner() throws Exception {
        Path dir = StaffTest.freshDir("tablist-test");
        Files.createDirectories(dir.resolve("config/dmz_ragnarok"));
        Files.writeString(dir.resolve("config/dmz_ragnarok/TabList.toml"),
                "[General]\nenabled = true\nheader = \"&6{server}: hi {player}\"\nfooter = \"{online}/{max}\"\nserverName = \"Ragnarok\"\n");
        Files.createDirectories(dir.resolve("ShuruisUtilities/tablist"));
        Files.write(dir.resolve("ShuruisUtilities/tablist/banner.png"), new byte[1234]);
        StaffTest.main = Main.start(dir);
        List<String> ann = StaffTest.main.run(":join Ann");
        assertTrue(StaffTest.has(ann, "[Ann] packet ClientboundTabListPacket header=Ragnarok: hi Ann footer=1/20"), String.join("\n", ann));
        assertTrue(StaffTest.has(ann, "[Ann] packet PacketTabListBanner png=<1234 bytes>"));
        List<String> later = StaffTest.main.run(":join Ben");
        later.addAll(StaffTest.main.run(":wait 41"));
        assertTrue(StaffTest.has(later, "[Ann] packet ClientboundTabListPacket header=Ragnarok: hi Ann footer=2/20"), "the count follows joins");
        assertTrue(StaffTest.main.run(":wait 41").stream().noneMatch(l -> l.contains("ClientboundTabListPacket")), "unchanged lists are not re-sent");
    }
}
