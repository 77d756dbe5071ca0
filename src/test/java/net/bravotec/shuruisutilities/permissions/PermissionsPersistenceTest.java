/*
 * Makes permission edits through the API, stops the server and starts it again on the same folder,
 * then checks each edit came back. The edits cover a group with a wildcard grant and a prefix,
 * Erin's group membership, a player property and an area zone in the overworld. erin is created
 * before the stop and reused after it to look up the player's entries.
 */
package net.bravotec.shuruisutilities.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.commons.selections.AreaBase;
import net.bravotec.shuruisutilities.commons.selections.Point;
import net.bravotec.shuruisutilities.api.permissions.AreaZone;

/** Edits made through the API are in the permissions file and come back on the next start. */
class PermissionsPersistenceTest extends TestServer {

    @Test
    void editsSurviveARestart() throws Exception {
        Path dir = freshDir("permissions-persistence-test");
        // The same folder is started twice, so the second start reads what the first one saved.
        start(dir, "Erin");
        UserIdent erin = UserIdent.get(player("Erin"));
        PermissionsTest.edit(p -> {
            p.createGroup("builders");
            p.setGroupPermission("builders", "su.pt.build.*", true);
            p.setGroupPermissionProperty("builders", "su.internal.prefix", "[B]");
            p.getServerZone().addPlayerToGroup(erin, "builders");
            p.setPlayerPermissionProperty(erin, "tempban.reason", "griefing");
            // The area zone is not added anywhere by this call, yet it is found in the overworld's
            // zones after the restart.
            new AreaZone(p.getServerZone().getWorldZone("minecraft:overworld"), "market",
                    new AreaBase(new Point(0, 0, 0), new Point(9, 9, 9)), p.getServerZone().nextZoneID());
        });
        stop();

        start(dir, "Erin");
        // su.pt.build.wall is granted only through the builders wildcard and Erin's membership, so
        // both had to be saved.
        assertTrue(PermissionsTest.check(player("Erin"), "su.pt.build.wall"));
        assertEquals("[B]", onServer(() -> APIRegistry.perms.getGroupPermissionProperty("builders", "su.internal.prefix")));
        assertEquals("griefing", onServer(() -> APIRegistry.perms.getServerZone().getPlayerPermissions(erin).get("tempban.reason")));
        assertNotNull(onServer(() -> APIRegistry.perms.getServerZone().getWorldZones().get("minecraft:overworld").getAreaZone("market")));
    }
}
