/*
 * Starts a server whose module config switches Admin.Permissions off and checks that commands then
 * go by the default op levels alone. The config file is written into a fresh folder before start
 * so the module reads it during startup. Bob is a plain player and Dora a level-2 operator.
 */
package net.bravotec.shuruisutilities.permissions;

import static net.bravotec.shuruisutilities.permissions.PermissionsTest.edit;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;

/** Admin.Permissions switched off: Bob is a plain player, Dora an operator. */
class PermissionsOffTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        Path dir = freshDir("permissions-off-test");
        Files.createDirectories(dir.resolve("config/dmz_ragnarok"));
        // The config must exist before start; written afterwards it would not take effect in this
        // run.
        Files.writeString(dir.resolve("config/dmz_ragnarok/modules.cfg"), "Admin.Permissions = false\n");
        start(dir, "Bob", "Dora");
        run(":op Dora 2");
    }

    @Test
    void checksAnswerByDefaultLevelsAndTheEditorIsOff() {
        // A grant in the tree is kept but not asked.
        edit(p -> p.setGroupPermission("_ALL_", "command.npcprobe", true));
        // Bob has the grant in the tree but is still refused, because the tree is not asked.
        assertTrue(has(run(":as Bob npcprobe"), "[Bob] Unknown or incomplete command"));
        assertTrue(has(run(":as Dora npcprobe"), "[Dora] No CustomNPC within 24 blocks."));
        // The editor command is not registered at all while permissions are off.
        assertTrue(has(run(":as Dora permgui"), "[Dora] Unknown or incomplete command"));
    }
}
