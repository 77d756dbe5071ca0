/*
 * Starts a server whose modules.cfg switches Teleport off, then checks how the start responded. It
 * checks which modules the launcher built and which commands the console and the plain player Bob
 * get. It also checks that the modules command writes modules.cfg for operators only, and that
 * network messages and entity types are registered. With no key present, the key gate must report
 * locked.
 */
package net.bravotec.shuruisutilities.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.ModuleLauncher;

/**
 * The suite's start and its switchboard, run as the console and as Bob, a plain player. The
 * operator switched Teleport off before this start.
 */
class CoreStartTest extends TestServer {

    /**
     * Kept so that tests can read the config files the server writes into this directory.
     */
    static Path dir;

    @BeforeAll
    static void start() throws IOException {
        dir = freshDir("core-start-test");
        Files.createDirectories(dir.resolve("config/dmz_ragnarok"));
        // Written before the start, since the switch is read when the modules are built.
        Files.writeString(dir.resolve("config/dmz_ragnarok/modules.cfg"), "Social.Teleport = false\n");
        start(dir, "Bob");
    }

    @Test
    void aModuleSwitchedOffIsNotBuilt() {
        assertTrue(ModuleLauncher.getModuleMap().containsKey("ScheduledRestart"));
        assertFalse(ModuleLauncher.getModuleMap().containsKey("Teleport"));
        // With Teleport not built, its rtp command is unknown to Bob.
        assertTrue(has(main.run(":as Bob rtp"), "[Bob] Unknown or incomplete command"));
        // A module with a config gets its file at the start.
        assertTrue(Files.isRegularFile(dir.resolve("config/dmz_ragnarok/ScheduledRestart.toml")));
    }

    @Test
    void modulesCommandSetsKnownKeysForOperatorsOnly() throws IOException {
        assertTrue(has(main.run("rg modules set Social.Guilds false"), "Social.Guilds = false, written to modules.cfg."));
        // The change is checked in the file itself, not only in the reply.
        assertTrue(Files.readString(dir.resolve("config/dmz_ragnarok/modules.cfg")).contains("Social.Guilds = false"));
        // Keys that name no module are refused.
        assertTrue(has(main.run("rg modules set No.Such false"), "No such module key: No.Such"));
        // Bob is no operator, so he does not get the modules listing.
        assertFalse(has(main.run(":as Bob rg modules"), "Modules (config/dmz_ragnarok/modules.cfg)"));
    }

    @Test
    void builderCommandsAnswerByWhoRunsThem() {
        assertTrue(has(main.run(":as Bob buy"), "[Bob] This server has not set a store link."));
        // /npcprobe is for players holding its operator-default node.
        assertTrue(has(main.run("npcprobe"), "This command can only be used by a player."));
        assertTrue(has(main.run(":as Bob npcprobe"), "[Bob] Unknown or incomplete command"));
        // Operator level 2 grants the node; level 0 after the check leaves Bob a plain player for
        // the other tests.
        main.run(":op Bob 2");
        assertTrue(has(main.run(":as Bob npcprobe"), "[Bob] No CustomNPC within 24 blocks."));
        main.run(":op Bob 0");
    }

    /** Messages and entity types are registered as the mod is built, before anything uses them. */
    @Test
    void messagesAndEntityTypesAreRegisteredAtTheStart() {
        for (String message : List.of("PacketOpenTrade", "PacketOpenAuction", "CrateRollPacket", "PacketMeleeClashScore")) {
            // Each message name must resolve to a registered channel.
            assertTrue(NetworkRegistry.findChannelFor(message).isPresent(), message);
        }
        assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation("dmz_ragnarok", "guild_raid_clone")));
        assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation("dmz_ragnarok", "chamber_spar")));
    }

    @Test
    void withNoKeyTheGateStaysShut() {
        // The fresh directory holds no key, so the gate is neither present nor unlocked, and
        // Guilds is not entitled.
        assertFalse(KeyGate.present());
        assertFalse(KeyGate.unlocked());
        assertFalse(PublicContent.moduleEntitled("Guilds"));
    }
}
