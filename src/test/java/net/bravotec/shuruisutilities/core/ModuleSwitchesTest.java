package net.bravotec.shuruisutilities.core;

import static net.bravotec.shuruisutilities.permissions.PermissionsTest.edit;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.server.level.ServerPlayer;

/** Features the operator switched off before this start: Ann is a plain player, Dora an operator. */
class ModuleSwitchesTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        Path dir = freshDir("module-switches-test");
        Files.createDirectories(dir.resolve("config/dmz_ragnarok"));
        Files.writeString(dir.resolve("config/dmz_ragnarok/modules.cfg"),
                "Raids = false\nSdu.Hakai = false\nAdmin.Protection = false\n");
        start(dir, "Ann", "Dora");
        run(":op Dora 2");
    }

    @Test
    void aSwitchedOffModuleRegistersNoCommand() {
        assertTrue(has(run("rg rift list"), "Incorrect argument for command"));
    }

    @Test
    void theHakaiKeyDoesNothingWithHakaiOff() {
        // With it on, Dora's key plays the Hakai sound at Ann, who stands before her.
        assertFalse(has(run(":packet Dora PacketEditorAction hakai cast 0"), "sound=dmz_ragnarok:hakai"));
    }

    @Test
    void protectionOffEnforcesNoFlag() {
        edit(p -> p.setGroupPermissionProperty("_ALL_", "su.protection.break.*", "false"));
        ServerPlayer ann = player("Ann");
        int y = onServer(() -> ann.m_9236_().m_5736_() - 1);
        assertTrue(run(":break Ann 3 " + y + " 3").contains("Ann broke the block at 3 " + y + " 3"));
    }
}
