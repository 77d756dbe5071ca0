/*
 * Tests permission checks on a running server where Carl is a plain player and Dora a level-2
 * operator. edit and check run on the server thread through APIRegistry.perms, and PermGuiTest and
 * the other permission tests reuse them. The tests cover registered defaults by op level; groups
 * with wildcards, priority, parents and player entries; and zones nested from area to world to
 * root. Each test uses its own node prefix (deftest, rt, zt) so the shared server state of one
 * test does not change another's results.
 */
package net.bravotec.shuruisutilities.permissions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.api.permissions.AreaZone;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.api.permissions.WorldZone;
import net.bravotec.shuruisutilities.commons.selections.AreaBase;
import net.bravotec.shuruisutilities.commons.selections.Point;
import net.bravotec.shuruisutilities.commons.selections.WorldPoint;
import net.bravotec.shuruisutilities.permissions.core.ZonedPermissionHelper;

/**
 * The permission system on a running server: Carl is a plain player, Dora an operator (level 2).
 * Each test works on nodes and groups of its own.
 */
public class PermissionsTest extends TestServer {

    static ServerPlayer carl;
    static ServerPlayer dora;

    @BeforeAll
    static void start() throws IOException {
        start("permissions-test", "Carl", "Dora");
        run(":op Dora 2");
        carl = player("Carl");
        dora = player("Dora");
    }

    /** Changes the permissions on the server thread, where the game uses the permission system. */
    public static void edit(java.util.function.Consumer<ZonedPermissionHelper> change) {
        // The helper returns once onServer has run the change, so a check on the next line sees
        // it.
        onServer(() -> change.accept(APIRegistry.perms));
    }

    static boolean check(ServerPlayer player, String node) {
        return onServer(() -> APIRegistry.perms.checkPermission(player, node));
    }

    @Test
    void registeredDefaultsFollowOpLevel() {
        edit(p -> {
            p.registerPermission("su.deftest.all", DefaultPermissionLevel.ALL, "everyone");
            p.registerPermission("su.deftest.none", DefaultPermissionLevel.NONE, "nobody");
        });
        // su.gui.permissions is the editor's own OP node.
        assertFalse(check(carl, "su.gui.permissions"));
        assertTrue(check(dora, "su.gui.permissions"));
        assertTrue(check(carl, "su.deftest.all"));
        assertTrue(check(dora, "su.deftest.all"));
        // A NONE default denies even the operator.
        assertFalse(check(carl, "su.deftest.none"));
        assertFalse(check(dora, "su.deftest.none"));
        // A node nobody registered is denied.
        assertFalse(check(carl, "su.deftest.unregistered"));
    }

    @Test
    void groupsWildcardsParentsAndPriority() {
        UserIdent ident = UserIdent.get(carl);
        edit(p -> {
            p.createGroup("rt_a");
            p.createGroup("rt_b");
            p.createGroup("rt_base");
            p.getServerZone().addPlayerToGroup(ident, "rt_a");
            p.getServerZone().addPlayerToGroup(ident, "rt_b");
            p.setGroupPermission("rt_a", "su.rt.break.*", true);
            // The exact deny on tnt is set next to the wildcard grant on the same group.
            p.setGroupPermission("rt_a", "su.rt.break.tnt", false);
        });
        assertTrue(check(carl, "su.rt.break.stone"));
        assertFalse(check(carl, "su.rt.break.tnt"), "the exact node beats the wildcard");
        // Dora is in no rt_ group, so the wildcard does not reach her.
        assertFalse(check(dora, "su.rt.break.stone"), "a group grants only its members");

        // Same priority: the groups are asked by name, so rt_a's deny comes first.
        edit(p -> {
            p.setGroupPermission("rt_a", "su.rt.fly", false);
            p.setGroupPermission("rt_b", "su.rt.fly", true);
        });
        // rt_a and rt_b are both at the default priority and rt_a comes first by name, so its deny
        // wins.
        assertFalse(check(carl, "su.rt.fly"));
        edit(p -> p.setGroupPermissionProperty("rt_b", "su.internal.group.priority", "5"));
        // Priority 5 puts rt_b before rt_a, and its grant now wins.
        assertTrue(check(carl, "su.rt.fly"), "the higher priority group is asked first");

        edit(p -> p.setGroupPermission("rt_base", "su.rt.home", true));
        // rt_base grants the node but Carl is not in it yet.
        assertFalse(check(carl, "su.rt.home"));
        edit(p -> p.setGroupPermissionProperty("rt_a", "su.internal.group.parents", "rt_base"));
        assertTrue(check(carl, "su.rt.home"), "a group inherits its parents");

        edit(p -> p.setPlayerPermissionProperty(ident, "su.rt.home", "false"));
        // A player entry of "false" outweighs the true inherited through rt_a's parent.
        assertFalse(check(carl, "su.rt.home"), "the player's own entry beats the groups");

        // A server-wide _ALL_ entry overrides the registered OP default for everyone.
        edit(p -> p.registerPermission("su.rt.staff", DefaultPermissionLevel.OP, "staff"));
        // The OP default denies Carl until the _ALL_ grant below.
        assertFalse(check(carl, "su.rt.staff"));
        edit(p -> p.setGroupPermission("_ALL_", "su.rt.staff", true));
        assertTrue(check(carl, "su.rt.staff"));
    }

    @Test
    void zonesFromAreaToRoot() {
        // at is Carl's current spot, and the area below spans 3 blocks around it on each axis.
        WorldPoint at = new WorldPoint(carl);
        edit(p -> {
            p.registerPermission("su.zt.build", DefaultPermissionLevel.ALL, "build");
            WorldZone world = p.getServerZone().getWorldZone(at.getDimension());
            // The world zone denies for everyone, over the ALL default registered above.
            world.setGroupPermissionProperty("_ALL_", "su.zt.build", "false");
            AreaZone area = new AreaZone(world, "zt_spawn", new AreaBase(
                    new Point(at.getX() - 3, at.getY() - 3, at.getZ() - 3),
                    new Point(at.getX() + 3, at.getY() + 3, at.getZ() + 3)), p.getServerZone().nextZoneID());
            area.setGroupPermissionProperty("_ALL_", "su.zt.build", "true");
        });
        assertTrue(check(carl, "su.zt.build"), "the area beats its world");
        run(":tp Carl " + (at.getX() + 100) + " " + at.getY() + " " + at.getZ());
        // 100 blocks off on X is outside the area, so the world's deny is the nearest answer.
        assertFalse(check(carl, "su.zt.build"), "outside the area the world's deny beats the root default");
        // Carl is moved back so the other tests find him where they started.
        run(":tp Carl " + at.getX() + " " + at.getY() + " " + at.getZ());
    }
}
