/*
 * Tests /permgui and the PacketPermAction editor actions on a server where Carl is a plain player
 * and Dora a level-2 operator. Actions are sent as fake client packets and the replies are read
 * from logged PacketPermGui packets through packetSent; stored values are read back through
 * APIRegistry.perms. lastTree checks the command tree last sent to a client, so the test can see
 * that opening the permgui node to _ALL_ reaches Carl's command list after a short wait. Group
 * names start with gt_ to keep them apart from the other permission tests.
 */
package net.bravotec.shuruisutilities.permissions;

import static net.bravotec.shuruisutilities.permissions.PermissionsTest.edit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.APIRegistry;

/**
 * /permgui and the editor's client actions: Carl is a plain player, Dora an operator (level 2).
 */
class PermGuiTest extends TestServer {

    static ServerPlayer carl;

    @BeforeAll
    static void start() throws IOException {
        start("permgui-test", "Carl", "Dora");
        run(":op Dora 2");
        carl = player("Carl");
    }

    /** The commands at the root of the last command tree sent to the player's client. */
    static List<String> lastTree(ServerPlayer player) {
        // reduce keeps only the last commands packet sent; orElseThrow fails the test if none was
        // ever sent.
        return onServer(() -> player.f_8906_.sent().stream().filter(p -> p instanceof ClientboundCommandsPacket)
                .map(p -> ((ClientboundCommandsPacket) p).commands().stream().map(ClientboundCommandsPacket.Node::name).toList())
                .reduce((a, b) -> b).orElseThrow());
    }

    static boolean packetSent(List<String> out, String player, String fragment) {
        // Only PacketPermGui lines logged for that player count, and the fragment may sit anywhere
        // in the line.
        return out.stream().anyMatch(l -> l.startsWith("[" + player + "] packet PacketPermGui") && l.contains(fragment));
    }

    @Test
    void guiActionsEditGroupsAndDecideAccess() {
        // Registering su.gt.limit with default 5 lets the Values tab show it before any group sets
        // it.
        edit(p -> p.registerPermissionProperty("su.gt.limit", "5", "a limit"));

        assertFalse(packetSent(run(":as Carl permgui"), "Carl", "mode=0"), "/permgui is an OP command");
        assertTrue(packetSent(run(":as Dora permgui"), "Dora", "groups=[_ALL_"));

        // "-" fills argument slots the action does not use.
        assertTrue(packetSent(run(":packet Dora PacketPermAction create gt_vip - -"), "Dora", "gt_vip"));
        run(":packet Dora PacketPermAction prefix gt_vip [VIP] -");
        run(":packet Dora PacketPermAction parents gt_vip gt_base -");
        List<String> edited = run(":packet Dora PacketPermAction priority gt_vip 7 -");
        assertTrue(packetSent(edited, "Dora", "mode=1 group=gt_vip"));
        assertTrue(packetSent(edited, "Dora", "prefix=[VIP] suffix= priority=7 parents=gt_base"));
        // "high" is no number, so the stored priority stays 7.
        run(":packet Dora PacketPermAction priority gt_vip high -");
        assertEquals("7", onServer(() -> APIRegistry.perms.getGroupPermissionProperty("gt_vip", "su.internal.group.priority")));

        // The Values tab shows the group's value, else the registered default.
        assertTrue(packetSent(run(":packet Dora PacketPermAction viewcat gt_vip values -"), "Dora", "su.gt.limit|5|"));
        assertTrue(packetSent(run(":packet Dora PacketPermAction setprop gt_vip su.gt.limit 9"), "Dora", "su.gt.limit|9|"));

        // The first cycle takes the unset node to true and the second to false.
        run(":packet Dora PacketPermAction cycle gt_vip su.gui.permissions cat:core");
        assertEquals("true", onServer(() -> APIRegistry.perms.getGroupPermissionProperty("gt_vip", "su.gui.permissions")));
        run(":packet Dora PacketPermAction cycle gt_vip su.gui.permissions cat:core");
        assertEquals("false", onServer(() -> APIRegistry.perms.getGroupPermissionProperty("gt_vip", "su.gui.permissions")));

        // The built-in group refuses delete and rename with a message instead of a packet.
        assertTrue(run(":packet Dora PacketPermAction delete _ALL_ - -").contains("[Dora] Cannot delete the built-in group '_ALL_'."));
        assertTrue(run(":packet Dora PacketPermAction rename _ALL_ x -").contains("[Dora] Cannot rename the built-in group '_ALL_'."));
        assertTrue(packetSent(run(":packet Dora PacketPermAction rename gt_vip gt_gold -"), "Dora", "gt_gold"));
        assertTrue(onServer(() -> APIRegistry.perms.groupExists("gt_gold") && !APIRegistry.perms.groupExists("gt_vip")));

        // A player without op level or su.gui.permissions has every action ignored.
        run(":packet Carl PacketPermAction delete gt_gold - -");
        assertTrue(onServer(() -> APIRegistry.perms.groupExists("gt_gold")));
        run(":packet Dora PacketPermAction delete gt_gold - -");
        assertFalse(onServer(() -> APIRegistry.perms.groupExists("gt_gold")));

        // Opening the OP node to _ALL_ re-sends Carl's command tree, which now offers /permgui, and lets him run it.
        assertFalse(lastTree(carl).contains("permgui"));
        run(":packet Dora PacketPermAction cycle _ALL_ command.permgui cat:staff");
        // Two ticks let the server send Carl the rebuilt command tree.
        run(":wait 2");
        assertTrue(lastTree(carl).contains("permgui"));
        assertTrue(packetSent(run(":as Carl permgui"), "Carl", "mode=0"));
    }

    @Test
    void commandNodesSitOnTheTabOfTheirModule() {
        // Command nodes are listed on the tab of their module, here command.rtp under teleport.
        assertTrue(packetSent(run(":packet Dora PacketPermAction viewcat _ALL_ teleport -"), "Dora", "command.rtp|"));
    }
}
