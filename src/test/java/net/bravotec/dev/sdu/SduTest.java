package net.bravotec.dev.sdu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.dragonminez.common.events.DMZEvent;
import net.bravotec.TestServer;
import net.bravotec.dev.sdu.buff.TokenBuffStore;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.ocarina.OcarinaProgress;
import net.bravotec.shuruisutilities.ragnarok.RgNpcEntity;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.Zone;
import net.bravotec.shuruisutilities.energy.EnergyKind;
import net.bravotec.shuruisutilities.energy.EnergyManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SDU half and the DragonMineZ side: token buffs, source energy, the SSJ5 fusion and Hakai. */
class SduTest extends TestServer {

    @BeforeAll
    static void start() throws IOException {
        start("SduTest", "Ann", "Ben");
    }

    static CompoundTag buff(double value, long until) {
        CompoundTag t = new CompoundTag();
        t.m_128347_("value", value);
        t.m_128356_("until", until);
        return t;
    }

    /** A TP token bought by Ann: kept through death, synced at login, and it scales her TP gains. */
    @Test
    void tokenBuffsScaleTpAndSyncAtLogin() {
        long later = System.currentTimeMillis() + 600_000L;
        onServer(() -> {
            ListTag list = new ListTag();
            list.add(buff(0.25, later));
            list.add(buff(0.5, later));
            // Stronger but run out: it must not count.
            list.add(buff(0.9, System.currentTimeMillis() - 1));
            player("Ann").getPersistentData().m_128365_(TokenBuffStore.Category.TP.nbtKey, list);
            return null;
        });
        main.run(":leave Ann");
        List<String> login = main.run(":join Ann");
        assertTrue(has(login, "[Ann] packet TokenBuffSyncPacket"), login.toString());
        assertTrue(has(login, "tp=0.5"), login.toString());

        ServerPlayer dead = onServer(() -> {
            ServerPlayer ann = player("Ann");
            ann.m_6469_(ann.m_269291_().m_269075_(player("Ben")), 1000.0F);
            return ann;
        });
        // The respawn makes a new player entity; the Clone event carries the buffs over to it.
        assertEquals(3, (int) onServer(() -> player("Ann") == dead ? -1
                : player("Ann").getPersistentData().m_128437_(TokenBuffStore.Category.TP.nbtKey, 10).size()));
        int gained = onServer(() -> {
            DMZEvent.TPGainEvent gain = new DMZEvent.TPGainEvent(player("Ann"), 100);
            MinecraftForge.EVENT_BUS.post(gain);
            return gain.getTpGain();
        });
        // The strongest running buff (+50%) counts, not the sum and not the expired one.
        assertEquals(150, gained);
        int plain = onServer(() -> {
            DMZEvent.TPGainEvent gain = new DMZEvent.TPGainEvent(player("Ben"), 100);
            MinecraftForge.EVENT_BUS.post(gain);
            return gain.getTpGain();
        });
        assertEquals(100, plain);
    }

    /** Energy needs its node; a bar refills each second; spendAll needs a full bar and empties it. */
    @Test
    void energyRules() {
        assertFalse(onServer(() -> EnergyManager.spend(player("Ben"), EnergyKind.DESTRUCTION, 1.0F)));
        onServer(() -> {
            APIRegistry.perms.setGroupPermission(Zone.GROUP_DEFAULT, EnergyKind.DESTRUCTION.node, true);
            return null;
        });
        main.run(":wait 45");
        float bar = onServer(() -> EnergyManager.get(player("Ben"), EnergyKind.DESTRUCTION));
        assertTrue(bar >= 2.0F && bar < EnergyManager.MAX, "refilled " + bar);
        assertFalse(onServer(() -> EnergyManager.spendAll(player("Ben"), EnergyKind.DESTRUCTION)));
        assertTrue(onServer(() -> EnergyManager.spend(player("Ben"), EnergyKind.DESTRUCTION, 1.0F)));
        assertEquals(bar - 1.0F, onServer(() -> EnergyManager.get(player("Ben"), EnergyKind.DESTRUCTION)), 0.01F);
        onServer(() -> {
            EnergyManager.refund(player("Ben"), EnergyKind.DESTRUCTION, EnergyManager.MAX);
            return null;
        });
        assertTrue(onServer(() -> EnergyManager.spendAll(player("Ben"), EnergyKind.DESTRUCTION)));
        assertEquals(0.0F, onServer(() -> EnergyManager.drain(player("Ben"), EnergyKind.DESTRUCTION, 5.0F)));
        // Angelic energy is still not Ben's to use.
        assertFalse(onServer(() -> EnergyManager.hasAccess(player("Ben"), EnergyKind.ANGELIC)));
    }

    static void makeCharacter(String name) {
        onServer(() -> {
            DmzBridge.stats(player(name)).getCharacter().create("saiyan", "male", 0);
            return null;
        });
    }

    /** /dmzragnarok_ssj5fusion: the Potara pose plays, ends on its timer, and the character is in SSJ5. */
    @Test
    void ssj5FusionWithPotaraPose() {
        makeCharacter("Ann");
        List<String> out = main.run("dmzragnarok_ssj5fusion Ann");
        assertTrue(has(out, "[Ann] packet TriggerAnimationS2C") && has(out, "fusion.potara"), out.toString());
        assertTrue(has(out, "Super Saiyan 5"), out.toString());
        assertEquals("ssj5", onServer(() -> DmzBridge.stats(player("Ann")).getCharacter().getActiveForm()));
        List<String> later = main.run(":wait 101");
        assertTrue(has(later, "KI_ANIMATION_STOP"), later.toString());
        // Nothing for a player without a character, nor a second time.
        List<String> none = main.run("dmzragnarok_ssj5fusion Ben");
        assertFalse(has(none, "fusion.potara") || has(none, "Super Saiyan 5"), none.toString());
        assertFalse(has(main.run("dmzragnarok_ssj5fusion Ann"), "fusion.potara"));
    }

    /** /rgentity: list, spawn (a gated model refused without the key), the review grid and its clearing. */
    @Test
    void rgEntityCommands() {
        main.run(":op Ann");
        assertTrue(has(main.run(":as Ann rgentity list"), "4 display entries"));
        assertTrue(has(main.run(":as Ann rgentity spawn overlord"), "not available on this server"));
        assertTrue(has(main.run(":as Ann rgentity spawn nobody"), "Unknown model id"));
        assertTrue(has(main.run(":as Ann rgentity spawn elder bad+tex"), "Invalid texture"));
        List<String> grid = main.run(":as Ann rgentity gridall 2");
        long markers = onServer(() -> player("Ann").m_284548_().entityList().stream()
                .filter(e -> e instanceof RgNpcEntity npc && npc.isGridReviewMarker()).count());
        assertEquals(3L, markers, grid.toString());
        main.run(":as Ann rgentity gridclear");
        assertEquals(0L, (long) onServer(() -> player("Ann").m_284548_().entityList().stream()
                .filter(e -> e instanceof RgNpcEntity npc && npc.isGridReviewMarker() && e.m_6084_()).count()));
    }

    /** The Hakai key: the entity looked at is erased after the charge; a player is banned and kicked. */
    @Test
    void hakaiErasesEntityThenBansPlayer() {
        main.run(":op Ann");
        main.run(":tp Ann 0.5 120 0.5");
        main.run(":as Ann rgentity spawn warrior");
        RgNpcEntity npc = onServer(() -> (RgNpcEntity) player("Ann").m_284548_().entityList().stream()
                .filter(e -> e instanceof RgNpcEntity && e.m_6084_()).findFirst().orElseThrow());
        main.run(":tp Ann 0.5 120 -4.5");
        List<String> cast = main.run(":packet Ann PacketEditorAction hakai cast 0");
        assertTrue(has(cast, "ki.bigbang_cast"), cast.toString());
        main.run(":wait 200");
        assertFalse(onServer(npc::m_6084_));

        main.run(":join Cal");
        main.run(":tp Cal 0.5 120 0.5");
        main.run(":packet Ann PacketEditorAction hakai cast 0");
        List<String> erased = main.run(":wait 200");
        assertTrue(has(erased, "erased from existence"), erased.toString());
        assertTrue(onServer(() -> player("Cal") == null));
        // The ban holds: Cal cannot join again.
        assertTrue(has(main.run(":join Cal"), "[Cal] disconnected: You are banned from this server."));
        assertTrue(onServer(() -> player("Cal") == null));
        // Nobody in sight: no target.
        main.run(":tp Ann 0.5 120 500.5");
        assertTrue(has(main.run(":packet Ann PacketEditorAction hakai cast 0"), "No target for Hakai"));
    }

    /** The Ocarina: Minor Healing mends the player, then the cooldown holds; a locked song does nothing; Valour and Discord by level. */
    @Test
    void ocarinaMendingCooldownAndLevels() {
        makeCharacter("Ann");
        onServer(() -> {
            ServerPlayer ann = player("Ann");
            ann.m_21153_(4.0F);
            return null;
        });
        List<String> takeout = main.run(":packet Ann PacketEditorAction ocarina takeout 0");
        assertTrue(has(takeout, "ki.masenko"), takeout.toString());
        main.run(":packet Ann PacketEditorAction ocarina begin 1 valour");
        main.run(":packet Ann PacketEditorAction ocarina finish 1 32");
        assertEquals(4.0F, onServer(() -> player("Ann").m_21223_()));
        // The client is sent the seed of the chart it draws.
        List<String> begin = main.run(":packet Ann PacketEditorAction ocarina begin 1 mending");
        assertTrue(has(begin, "[Ann] packet PacketEditorData editor=ocarina meta=[MENDING, "), begin.toString());
        main.run(":packet Ann PacketEditorAction ocarina finish 1 32");
        float healed = onServer(() -> player("Ann").m_21223_());
        assertTrue(healed > 4.0F, "health " + healed);
        assertEquals(10, (int) onServer(() -> OcarinaProgress.xp(player("Ann"))));
        // On cooldown: the next song is not played.
        main.run(":packet Ann PacketEditorAction ocarina begin 1 mending");
        main.run(":packet Ann PacketEditorAction ocarina finish 1 32");
        assertEquals(healed, onServer(() -> player("Ann").m_21223_()));

        // At level 5 Valour is known: Ann and her party member get the buffs, Ben outside it is left alone.
        main.run(":join Dee");
        main.run(":as Dee party join Ann");
        main.run(":tp Ann 0.5 120 0.5");
        main.run(":tp Dee 0.5 120 3.5");
        main.run(":tp Ben 0.5 120 6.5");
        onServer(() -> {
            player("Ann").getPersistentData().m_128469_("PlayerPersisted").m_128405_("su_ocarina_xp", 450);
            // Past the cooldown, without a minute's wait.
            net.bravotec.shuruisutilities.ocarina.OcarinaService.clear();
            return null;
        });
        main.run(":packet Ann PacketEditorAction ocarina begin 1 valour");
        main.run(":packet Ann PacketEditorAction ocarina finish 1 32");
        assertTrue(onServer(() -> player("Dee").m_21023_(net.minecraft.world.effect.MobEffects.f_19600_)));
        assertFalse(onServer(() -> player("Ben").m_21023_(net.minecraft.world.effect.MobEffects.f_19600_)));

        // At level 10 Discord weakens Ben, who is outside the party, and spares Dee.
        onServer(() -> {
            player("Ann").getPersistentData().m_128469_("PlayerPersisted").m_128405_("su_ocarina_xp", 950);
            net.bravotec.shuruisutilities.ocarina.OcarinaService.clear();
            return null;
        });
        main.run(":packet Ann PacketEditorAction ocarina begin 1 discord");
        main.run(":packet Ann PacketEditorAction ocarina finish 1 32");
        assertTrue(onServer(() -> player("Ben").m_21023_(net.minecraft.world.effect.MobEffects.f_19613_)));
        assertFalse(onServer(() -> player("Dee").m_21023_(net.minecraft.world.effect.MobEffects.f_19613_)));
    }

    /** A song entry in ocarina.json that sets only some keys takes the built-in values for the rest. */
    @Test
    void ocarinaPartialSongEntry() throws IOException {
        main.run(":join Eve");
        makeCharacter("Eve");
        Path file = FMLPaths.CONFIGDIR.get().resolve("dmz_ragnarok/sdu/ocarina.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"default\": {\"valourLevel\": 0}}");
        try {
            run(":packet Eve PacketEditorAction ocarina begin 1 valour", ":packet Eve PacketEditorAction ocarina finish 1 32");
            assertTrue(onServer(() -> player("Eve").m_21023_(net.minecraft.world.effect.MobEffects.f_19600_)));
        } finally {
            Files.delete(file);
        }
    }
}
