/*
 * Starts a server with Raids, Dungeons, Sdu.Hakai and Admin.Protection switched off in
 * modules.cfg, and with a saved overworld that already holds a crate chest. The tests check that
 * switched-off modules register no commands and enforce nothing. Their content must still be
 * registered in a fixed order, so that the saved crate still loads as the same block.
 */
package net.bravotec.shuruisutilities.core;

import static net.bravotec.shuruisutilities.permissions.PermissionsTest.edit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravotec.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Features the operator switched off before this start: Ann is a plain player, Dora an operator. */
class ModuleSwitchesTest extends TestServer {

    /**
     * Shared by the setup, which saves a crate here, and by the last test, which reads the block
     * back.
     */
    static final BlockPos CRATE = new BlockPos(3, 70, 3);

    @BeforeAll
    static void start() throws IOException {
        Path dir = freshDir("module-switches-test");
        Files.createDirectories(dir.resolve("config/dmz_ragnarok"));
        // Written before the start, since the switches are read when modules are built.
        Files.writeString(dir.resolve("config/dmz_ragnarok/modules.cfg"),
                "Raids = false\nDungeons = false\nSdu.Hakai = false\nAdmin.Protection = false\n");
        // The overworld as an earlier start saved it: a dungeon crate stands at 3 70 3.
        CompoundTag crate = new CompoundTag();
        // The palette has one entry: Positions holds CRATE's position as a long, and States points
        // it at palette index 0.
        crate.m_128359_("Name", "dmz_ragnarok:crate_chest");
        ListTag palette = new ListTag();
        palette.add(crate);
        CompoundTag blocks = new CompoundTag();
        blocks.m_128365_("Palette", palette);
        blocks.m_128388_("Positions", new long[] {CRATE.m_121878_()});
        blocks.m_128385_("States", new int[] {0});
        Files.createDirectories(dir.resolve("world"));
        try (OutputStream out = Files.newOutputStream(dir.resolve("world/blocks.dat"))) {
            NbtIo.m_128947_(blocks, out);
        }
        start(dir, "Ann", "Dora");
        // Dora gets operator level 2 so that her editor key is an operator's.
        run(":op Dora 2");
    }

    @Test
    void aSwitchedOffModuleRegistersNoCommand() {
        // The rift subcommand is not registered, so the parser stops at it.
        assertTrue(has(run("rg rift list"), "Incorrect argument for command"));
    }

    @Test
    void theHakaiKeyDoesNothingWithHakaiOff() {
        // With it on, Dora's key plays the Hakai sound at Ann, who stands before her.
        assertFalse(has(run(":packet Dora PacketEditorAction hakai cast 0"), "sound=dmz_ragnarok:hakai"));
    }

    @Test
    void protectionOffEnforcesNoFlag() {
        // Denies every break flag to the group _ALL_; with protection off, Ann's break still goes
        // through.
        edit(p -> p.setGroupPermissionProperty("_ALL_", "su.protection.break.*", "false"));
        ServerPlayer ann = player("Ann");
        // The y is derived on the server from Ann's level, minus one, so the break targets an
        // actual block.
        int y = onServer(() -> ann.m_9236_().m_5736_() - 1);
        assertTrue(run(":break Ann 3 " + y + " 3").contains("Ann broke the block at 3 " + y + " 3"));
    }

    /**
     * A switch keeps its module's handlers from acting, not its content: that is registered as the
     * mod is built, in a fixed order, before the world's saved blocks are read.
     */
    @Test
    void switchedOffContentIsRegisteredInAFixedOrder() {
        // Each list is the mod's ids in registry order, so any reordering or missing entry fails.
        assertEquals(List.of("shenron_idol", "guild_gravity_chamber", "crate_chest", "crate_barrel", "advanced_spawner"),
                suite(BuiltInRegistries.f_256975_));
        assertEquals(List.of("token_tp_boost", "token_stat_boost", "global_tp_boost"), suite(BuiltInRegistries.f_256974_));
        assertEquals(List.of("guild_raid_clone", "chamber_spar", "mini_clone", "saibaman_pet", "rgnpc", "dmz_fighter",
                "dimensional_tear"), suite(BuiltInRegistries.f_256780_));
        // The block read at CRATE resolves to crate_chest, so the saved world loaded with the
        // expected id.
        assertEquals("dmz_ragnarok:crate_chest", onServer(() -> String.valueOf(
                BuiltInRegistries.f_256975_.m_7981_(main.server().m_129783_().m_8055_(CRATE).m_60734_()))));
    }

    /**
     * Keeps only ids in the dmz_ragnarok namespace and returns their paths in the registry's own
     * order.
     */
    private static List<String> suite(Registry<?> registry) {
        return registry.m_6566_().stream().filter(id -> id.m_135827_().equals("dmz_ragnarok"))
                .map(ResourceLocation::m_135815_).toList();
    }
}
