package net.bravotec.shuruisutilities.banitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.Main;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.banitem.commands.CommandBanItem;

/** /banitem behind the licence gate; the pickup, use and inventory sweeps that run without it. */
class BanItemTest {

    static Main main;

    static <T> T onServer(Supplier<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        main.server().execute(() -> {
            try { result.complete(call.get()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.join();
    }

    static boolean has(List<String> out, String fragment) {
        return out.stream().anyMatch(l -> l.contains(fragment));
    }

    static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(main.run(line));
        return out;
    }

    static int wheatOf(String name) {
        return onServer(() -> {
            var inv = main.server().m_6846_().m_11255_(name).m_150109_();
            int n = 0;
            for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_41720_() == Items.f_42405_) n += inv.m_8020_(i).m_41613_();
            return n;
        });
    }

    @BeforeAll
    static void start() throws IOException {
        Path dir = Path.of("target", "BanItemTest");
        if (Files.exists(dir)) try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
        main = Main.start(dir);
        run(":join Ann", ":op Ann", ":join Bob");
        assertTrue(has(run(":as Ann banitem list"), "[Ann] Unknown or incomplete command"));
        onServer(() -> {
            SUCommandManager.registerCommand(new CommandBanItem(true), main.server().m_129892_().m_82094_());
            return null;
        });
    }

    @AfterAll
    static void stop() {
        if (main != null) main.stop();
    }

    @Test
    void banSweepsBlocksPickupAndUnban() {
        assertTrue(has(run(":as Ann banitem"), "Hold the item you want to ban in your main hand."));
        run(":give Ann minecraft:wheat 3", ":give Bob minecraft:wheat 4");
        assertTrue(has(run(":as Ann banitem"), "is now banned."));
        assertTrue(has(run(":as Ann banitem"), "is already banned."));
        assertTrue(has(run(":as Ann banitem list"), "Banned items: minecraft:wheat"));
        run(":wait 45");
        assertEquals(0, wheatOf("Bob"), "the sweep clears what Bob holds");
        assertEquals(3, wheatOf("Ann"), "an operator bypasses the ban");
        boolean stopped = onServer(() -> {
            var bob = main.server().m_6846_().m_11255_("Bob");
            ItemEntity item = new ItemEntity(bob.m_284548_(), bob.m_20185_(), bob.m_20186_(), bob.m_20189_(), new ItemStack(Items.f_42405_));
            return MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(bob, item));
        });
        assertTrue(stopped);
        assertTrue(has(run(":as Ann banitem unban"), "is no longer banned."));
        assertTrue(has(run(":as Ann banitem list"), "No items are banned."));
        run(":give Bob minecraft:wheat 2", ":wait 45");
        assertEquals(2, wheatOf("Bob"));
        assertFalse(ModuleBanItem.isBanned(new ItemStack(Items.f_42405_)));
    }
}
