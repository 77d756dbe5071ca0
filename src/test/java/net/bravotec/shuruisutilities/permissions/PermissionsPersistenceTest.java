package net.bravotec.shuruisutilities.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.server.Main;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.commons.selections.AreaBase;
import net.bravotec.shuruisutilities.commons.selections.Point;
import net.bravotec.shuruisutilities.api.permissions.AreaZone;

/**
 * Edits made through the API are in the permissions file and come back on the next start. The
 * helpers of {@link PermissionsTest} work on its {@code main}, so this test starts its servers there.
 */
class PermissionsPersistenceTest {

    @Test
    void editsSurviveARestart() throws Exception {
        Path dir = PermissionsTest.freshDir("permissions-persistence-test");
        PermissionsTest.main = Main.start(dir);
        PermissionsTest.main.run(":join Erin");
        UserIdent erin = UserIdent.get(PermissionsTest.main.server().m_6846_().m_11255_("Erin"));
        PermissionsTest.edit(p -> {
            p.createGroup("builders");
            p.setGroupPermission("builders", "su.pt.build.*", true);
            p.setGroupPermissionProperty("builders", "su.internal.prefix", "[B]");
            p.getServerZone().addPlayerToGroup(erin, "builders");
            p.setPlayerPermissionProperty(erin, "tempban.reason", "griefing");
            new AreaZone(p.getServerZone().getWorldZone("minecraft:overworld"), "market",
                    new AreaBase(new Point(0, 0, 0), new Point(9, 9, 9)), p.getServerZone().nextZoneID());
        });
        PermissionsTest.main.stop();

        PermissionsTest.main = Main.start(dir);
        try {
            PermissionsTest.main.run(":join Erin");
            assertTrue(PermissionsTest.check(PermissionsTest.main.server().m_6846_().m_11255_("Erin"), "su.pt.build.wall"));
            assertEquals("[B]", PermissionsTest.onServer(() -> APIRegistry.perms.getGroupPermissionProperty("builders", "su.internal.prefix")));
            assertEquals("griefing", PermissionsTest.onServer(() -> APIRegistry.perms.getServerZone().getPlayerPermissions(erin).get("tempban.reason")));
            assertNotNull(PermissionsTest.onServer(() -> APIRegistry.perms.getServerZone().getWorldZones().get("minecraft:overworld").getAreaZone("market")));
        } finally {
            PermissionsTest.main.stop();
        }
    }
}
